// Local stand-in for the Twitter API, used by the start command and tests: one HTTP request with
// query, form, multipart and JSON parameters merged, and the OAuth header fields.
package standin.twitter;

import standin.twitter.Model.*;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Request {
  private static final Pattern OAUTH_FIELD = Pattern.compile("(\\w+)=\"([^\"]*)\"");

  final String method;
  final String path;
  final Map<String, String> params = new LinkedHashMap<>();
  final Map<String, byte[]> files = new LinkedHashMap<>();
  final Map<String, String> oauth = new LinkedHashMap<>();
  Object json;
  User viewer;

  Request(HttpExchange exchange) throws IOException {
    method = exchange.getRequestMethod();
    path = exchange.getRequestURI().getPath();
    decodeForm(exchange.getRequestURI().getRawQuery());
    byte[] body = readAll(exchange.getRequestBody());
    String type = exchange.getRequestHeaders().getFirst("Content-Type");
    type = type == null ? "" : type.toLowerCase();
    if (type.startsWith("multipart/form-data")) {
      decodeMultipart(body, exchange.getRequestHeaders().getFirst("Content-Type"));
    } else if (type.startsWith("application/json")) {
      json = body.length == 0 ? null : Json.parse(new String(body, StandardCharsets.UTF_8));
    } else if (body.length > 0) {
      decodeForm(new String(body, StandardCharsets.UTF_8));
    }
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    // The fields are only parsed: nothing checks oauth_signature, which Twitter verifies,
    // answering a bad one with 401.
    if (authorization != null && authorization.startsWith("OAuth ")) {
      Matcher m = OAUTH_FIELD.matcher(authorization);
      while (m.find()) oauth.put(m.group(1), decode(m.group(2)));
    }
  }

  static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[16384];
    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
    return out.toByteArray();
  }

  static String decode(String s) {
    try {
      return URLDecoder.decode(s, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  private void decodeForm(String form) {
    if (form == null || form.isEmpty()) return;
    for (String pair : form.split("&")) {
      if (pair.isEmpty()) continue;
      int eq = pair.indexOf('=');
      if (eq < 0) params.put(decode(pair), "");
      else params.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
    }
  }

  private void decodeMultipart(byte[] body, String contentType) {
    Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
    if (!m.find()) return;
    byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
    int at = indexOf(body, delimiter, 0);
    while (at >= 0) {
      int start = at + delimiter.length;
      if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
      start += 2;
      int next = indexOf(body, delimiter, start);
      if (next < 0) break;
      int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
      if (headersEnd < 0 || headersEnd > next) break;
      String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
      int dataEnd = next - 2;
      byte[] data = new byte[Math.max(0, dataEnd - headersEnd - 4)];
      System.arraycopy(body, headersEnd + 4, data, 0, data.length);
      Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
      if (name.find()) {
        if (headers.contains("filename=")) files.put(name.group(1), data);
        else params.put(name.group(1), new String(data, StandardCharsets.UTF_8));
      }
      at = next;
    }
  }

  private static int indexOf(byte[] data, byte[] pattern, int from) {
    outer:
    for (int i = from; i <= data.length - pattern.length; i++) {
      for (int j = 0; j < pattern.length; j++) {
        if (data[i + j] != pattern[j]) continue outer;
      }
      return i;
    }
    return -1;
  }

  String param(String name) {
    String value = params.get(name);
    return value == null || value.isEmpty() ? null : value;
  }

  String require(String name) {
    String value = param(name);
    if (value == null) throw ApiException.missing(name);
    return value;
  }

  long longParam(String name, long fallback) {
    String value = param(name);
    if (value == null) return fallback;
    try {
      return Long.parseLong(value.trim());
    } catch (NumberFormatException e) {
      throw new ApiException(400, 44, name + " parameter is invalid.");
    }
  }

  int intParam(String name, int fallback) {
    return (int) longParam(name, fallback);
  }

  boolean bool(String name, boolean fallback) {
    String value = param(name);
    if (value == null) return fallback;
    return value.equals("true") || value.equals("1") || value.equals("t");
  }

  /** A file part, or a base64 text parameter of the same name (as media_data or image). */
  byte[] file(String name, String base64Name) {
    byte[] data = files.get(name);
    if (data == null && param(base64Name) != null) data = Base64.getMimeDecoder().decode(param(base64Name));
    return data;
  }
}
