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
    int[] at = {0};
    Object value = value(text, at);
    if (skip(text, at) != text.length()) throw new IllegalArgumentException("Malformed JSON at " + at[0]);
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

  private static int skip(String s, int[] at) {
    while (at[0] < s.length() && Character.isWhitespace(s.charAt(at[0]))) at[0]++;
    return at[0];
  }

  private static char next(String s, int[] at) {
    if (skip(s, at) >= s.length()) throw new IllegalArgumentException("Malformed JSON at " + at[0]);
    return s.charAt(at[0]++);
  }

  private static Object value(String s, int[] at) {
    char c = next(s, at);
    if (c == '{' || c == '[') {
      char close = c == '{' ? '}' : ']';
      Map<String, Object> map = new LinkedHashMap<>();
      List<Object> list = new ArrayList<>();
      if (skip(s, at) < s.length() && s.charAt(at[0]) == close) {
        at[0]++;
      } else {
        do {
          if (close == '}') {
            String key = (String) value(s, at);
            if (next(s, at) != ':') throw new IllegalArgumentException("Malformed JSON at " + at[0]);
            map.put(key, value(s, at));
          } else {
            list.add(value(s, at));
          }
          c = next(s, at);
        } while (c == ',');
        if (c != close) throw new IllegalArgumentException("Malformed JSON at " + at[0]);
      }
      return close == '}' ? map : list;
    }
    if (c == '"') {
      StringBuilder out = new StringBuilder();
      for (char d; (d = s.charAt(at[0]++)) != '"'; ) {
        if (d != '\\') {
          out.append(d);
        } else if ((d = s.charAt(at[0]++)) == 'u') {
          out.append((char) Integer.parseInt(s.substring(at[0], at[0] + 4), 16));
          at[0] += 4;
        } else {
          // An unknown escape such as \x gives the character after the backslash here, whereas
          // strict JSON (RFC 8259) rejects it.
          out.append(d == 'n' ? '\n' : d == 'r' ? '\r' : d == 't' ? '\t' : d == 'b' ? '\b' : d == 'f' ? '\f' : d);
        }
      }
      return out.toString();
    }
    int start = --at[0];
    while (at[0] < s.length() && "+-0123456789.eEtrufalsn".indexOf(s.charAt(at[0])) >= 0) at[0]++;
    String word = s.substring(start, at[0]);
    if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
    if (word.equals("null")) return null;
    // Leading zeros or a plus sign, as in "01" or "+1", parse as numbers here, whereas strict JSON
    // rejects both.
    return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
  }
}
