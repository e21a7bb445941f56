// Local stand-in for the Twitter API, used by the start command and tests: JSON writing and a small parser.
package standin.twitter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
  private Json() {
  }

  /** An object from alternating keys and values; null values are written as JSON null. */
  static Map<String, Object> obj(Object... keysAndValues) {
    Map<String, Object> map = new LinkedHashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      map.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return map;
  }

  static List<Object> arr(Object... values) {
    return new ArrayList<>(Arrays.asList(values));
  }

  static String write(Object value) {
    StringBuilder out = new StringBuilder();
    write(out, value);
    return out.toString();
  }

  private static void write(StringBuilder out, Object value) {
    if (value == null) {
      out.append("null");
    } else if (value instanceof String) {
      quote(out, (String) value);
    } else if (value instanceof Number || value instanceof Boolean) {
      out.append(value);
    } else if (value instanceof Map) {
      out.append('{');
      boolean first = true;
      for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
        if (!first) out.append(',');
        first = false;
        quote(out, String.valueOf(e.getKey()));
        out.append(':');
        write(out, e.getValue());
      }
      out.append('}');
    } else if (value instanceof Iterable) {
      out.append('[');
      boolean first = true;
      for (Object item : (Iterable<?>) value) {
        if (!first) out.append(',');
        first = false;
        write(out, item);
      }
      out.append(']');
    } else if (value instanceof long[]) {
      out.append('[');
      long[] array = (long[]) value;
      for (int i = 0; i < array.length; i++) {
        if (i > 0) out.append(',');
        out.append(array[i]);
      }
      out.append(']');
    } else {
      quote(out, value.toString());
    }
  }

  private static void quote(StringBuilder out, String s) {
    out.append('"');
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '"': out.append("\\\""); break;
        case '\\': out.append("\\\\"); break;
        case '\n': out.append("\\n"); break;
        case '\r': out.append("\\r"); break;
        case '\t': out.append("\\t"); break;
        default:
          if (c < 0x20 || c == '\u2028' || c == '\u2029') {
            out.append(String.format("\\u%04x", (int) c));
          } else {
            out.append(c);
          }
      }
    }
    out.append('"');
  }

  /** Parses JSON into Map, List, String, Long, Double, Boolean or null. */
  static Object parse(String text) {
    Parser p = new Parser(text);
    Object value = p.value();
    p.skipSpace();
    if (p.pos != text.length()) throw p.error();
    return value;
  }

  @SuppressWarnings("unchecked")
  static Map<String, Object> map(Object value) {
    return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<String, Object>();
  }

  @SuppressWarnings("unchecked")
  static List<Object> list(Object value) {
    return value instanceof List ? (List<Object>) value : new ArrayList<Object>();
  }

  static String str(Object value) {
    return value == null ? null : value.toString();
  }

  /** A number or a numeric string as a long; 0 when absent. */
  static long lng(Object value) {
    if (value instanceof Number) return ((Number) value).longValue();
    if (value instanceof String && !((String) value).isEmpty()) return Long.parseLong((String) value);
    return 0;
  }

  private static final class Parser {
    private final String s;
    private int pos;

    Parser(String s) {
      this.s = s;
    }

    IllegalArgumentException error() {
      return new IllegalArgumentException("Malformed JSON at " + pos);
    }

    void skipSpace() {
      while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
    }

    Object value() {
      skipSpace();
      if (pos >= s.length()) throw error();
      char c = s.charAt(pos);
      if (c == '{') {
        pos++;
        Map<String, Object> map = new LinkedHashMap<>();
        skipSpace();
        if (s.charAt(pos) == '}') {
          pos++;
          return map;
        }
        while (true) {
          skipSpace();
          if (s.charAt(pos) != '"') throw error();
          String key = string();
          skipSpace();
          if (s.charAt(pos++) != ':') throw error();
          map.put(key, value());
          skipSpace();
          char next = s.charAt(pos++);
          if (next == '}') return map;
          if (next != ',') throw error();
        }
      }
      if (c == '[') {
        pos++;
        List<Object> list = new ArrayList<>();
        skipSpace();
        if (s.charAt(pos) == ']') {
          pos++;
          return list;
        }
        while (true) {
          list.add(value());
          skipSpace();
          char next = s.charAt(pos++);
          if (next == ']') return list;
          if (next != ',') throw error();
        }
      }
      if (c == '"') return string();
      if (s.startsWith("true", pos)) {
        pos += 4;
        return Boolean.TRUE;
      }
      if (s.startsWith("false", pos)) {
        pos += 5;
        return Boolean.FALSE;
      }
      if (s.startsWith("null", pos)) {
        pos += 4;
        return null;
      }
      int start = pos;
      while (pos < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos)) >= 0) pos++;
      String number = s.substring(start, pos);
      if (number.isEmpty()) throw error();
      if (number.matches("-?\\d+")) return Long.parseLong(number);
      return Double.parseDouble(number);
    }

    String string() {
      pos++;
      StringBuilder out = new StringBuilder();
      while (true) {
        char c = s.charAt(pos++);
        if (c == '"') return out.toString();
        if (c != '\\') {
          out.append(c);
          continue;
        }
        char e = s.charAt(pos++);
        switch (e) {
          case 'n': out.append('\n'); break;
          case 'r': out.append('\r'); break;
          case 't': out.append('\t'); break;
          case 'b': out.append('\b'); break;
          case 'f': out.append('\f'); break;
          case 'u':
            out.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
            pos += 4;
            break;
          default: out.append(e);
        }
      }
    }
  }
}
