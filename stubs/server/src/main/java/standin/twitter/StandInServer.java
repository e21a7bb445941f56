// Local stand-in for the Twitter API, used by the start command and tests: the HTTP server on
// 127.0.0.1 (REST under /1.1/, OAuth 1.0a sign-in under /oauth/, and the media, avatar and banner
// files it hands out), with start/stop for tests and a main() for the start command.
package standin.twitter;

import standin.twitter.Model.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer {
  /** The twitter4j HTTP client that sends upload-host calls here (see useForTwitter4j). */
  public static final String HTTP_CLIENT_HOOK = "twitter4j.StandInHttpClient";
  /** System property the hook reads: where https://upload.twitter.com/1.1/ calls go instead. */
  public static final String UPLOAD_BASE_PROPERTY = "standin.twitter.uploadBaseURL";

  private static final boolean LOG = Boolean.getBoolean("standin.twitter.log");

  private static final class RequestToken {
    String token;
    String callback;
    String verifier;
    long userId;
  }

  private final Object lock = new Object();
  private final HttpServer http;
  private final ExecutorService executor;
  private final SecureRandom random = new SecureRandom();
  private final Map<String, Long> accessTokens = new HashMap<>();
  private final Map<String, RequestToken> requestTokens = new HashMap<>();
  private final OutsideHosts outsideHosts;
  private final java.util.List<String> requests = new java.util.ArrayList<>();
  private Store store;
  private Api api;

  private StandInServer(int port) throws IOException {
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    executor = Executors.newCachedThreadPool(task -> {
      Thread thread = new Thread(task, "standin-twitter");
      thread.setDaemon(true);
      return thread;
    });
    http.setExecutor(executor);
    http.createContext("/", this::handle);
    outsideHosts = new OutsideHosts(this);
  }

  /** Binds 127.0.0.1:port (0 = any free port), loads the seed file if given, and starts serving. */
  public static StandInServer start(int port, File seed) throws IOException {
    StandInServer server = new StandInServer(port);
    server.reset(seed);
    server.http.start();
    server.outsideHosts.start();
    return server;
  }

  /** Forgets everything (statuses, tokens, media...) and loads the seed again. */
  public void reset(File seed) throws IOException {
    synchronized (lock) {
      store = new Store();
      store.base = baseUrl();
      api = new Api(store);
      accessTokens.clear();
      requestTokens.clear();
      requests.clear();
      if (seed != null) store.seed(seed);
    }
    outsideHosts.reset();
  }

  public void stop() {
    http.stop(0);
    executor.shutdownNow();
    outsideHosts.stop();
  }

  /** The stand-ins of the other hosts the app fetches from, reached through a proxy port. */
  public OutsideHosts outsideHosts() {
    return outsideHosts;
  }

  /** The requests received since the last reset, as "GET /1.1/statuses/lookup.json". */
  public java.util.List<String> requests() {
    synchronized (lock) {
      return new java.util.ArrayList<>(requests);
    }
  }

  <T> T read(java.util.function.Function<Store, T> query) {
    synchronized (lock) {
      return query.apply(store);
    }
  }

  public int port() {
    return http.getAddress().getPort();
  }

  public String baseUrl() {
    return "http://127.0.0.1:" + port();
  }

  /** Issues an access token for a user, as the sign-in would: {token, secret}. */
  public String[] accessToken(String screenName) {
    synchronized (lock) {
      User user = store.userByName(screenName);
      if (user == null) throw new IllegalArgumentException("No user " + screenName);
      return issue(user);
    }
  }

  /** The user id of a screen name, or -1. */
  public long userId(String screenName) {
    synchronized (lock) {
      User user = store.userByName(screenName);
      return user == null ? -1 : user.id;
    }
  }

  /** The twitter4j settings (keys without the "twitter4j." prefix) that point it here. */
  public Properties twitter4jProperties() {
    Properties p = new Properties();
    p.setProperty("restBaseURL", baseUrl() + "/1.1/");
    p.setProperty("oauth.requestTokenURL", baseUrl() + "/oauth/request_token");
    p.setProperty("oauth.authorizationURL", baseUrl() + "/oauth/authorize");
    p.setProperty("oauth.accessTokenURL", baseUrl() + "/oauth/access_token");
    p.setProperty("oauth.authenticationURL", baseUrl() + "/oauth/authenticate");
    return p;
  }

  /**
   * Sets the twitter4j.* system properties and the upload-host hook. Call it before twitter4j is
   * first used in this JVM: the hook class and the default configuration are read only once.
   */
  public void useForTwitter4j() {
    for (String key : twitter4jProperties().stringPropertyNames()) {
      System.setProperty("twitter4j." + key, twitter4jProperties().getProperty(key));
    }
    System.setProperty("twitter4j.http.httpClient", HTTP_CLIENT_HOOK);
    System.setProperty(UPLOAD_BASE_PROPERTY, baseUrl() + "/1.1/");
  }

  private String[] issue(User user) {
    String token = user.id + "-" + hex(16);
    accessTokens.put(token, user.id);
    // The secret is handed out but never kept, so requests made with this token succeed whatever
    // secret signs them.
    return new String[] {token, hex(20)};
  }

  private String hex(int bytes) {
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < bytes; i++) out.append(String.format("%02x", random.nextInt(256)));
    return out.toString();
  }

  // ---- HTTP

  private void handle(HttpExchange exchange) {
    int status = 500;
    try {
      Request request = new Request(exchange);
      String path = request.path;
      synchronized (lock) {
        requests.add(request.method + " " + path);
      }
      if (path.startsWith("/1.1/")) {
        String body;
        synchronized (lock) {
          request.viewer = viewer(request, true);
          Object result = api.handle(request);
          if (result instanceof Api.Empty) {
            status = ((Api.Empty) result).status;
            send(exchange, status, null, null);
            return;
          }
          body = Json.write(result);
        }
        status = 200;
        send(exchange, status, "application/json;charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
      } else if (path.startsWith("/oauth/")) {
        status = oauth(exchange, request);
      } else {
        status = file(exchange, request);
      }
    } catch (ApiException e) {
      status = e.status;
      String body = Json.write(Json.obj("errors", Json.arr(Json.obj("code", e.code, "message", e.getMessage()))));
      trySend(exchange, status, body);
      if (e.code == 34) System.err.println("stand-in: no route for " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
    } catch (IllegalArgumentException e) {
      status = 400;
      trySend(exchange, status, Json.write(Json.obj("errors", Json.arr(Json.obj("code", 44, "message", "Invalid parameter: " + e.getMessage())))));
    } catch (Exception e) {
      e.printStackTrace();
      trySend(exchange, 500, Json.write(Json.obj("errors", Json.arr(Json.obj("code", 131, "message", "Internal error.")))));
    } finally {
      if (LOG) System.err.println("stand-in: " + status + " " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
      exchange.close();
    }
  }

  private static void trySend(HttpExchange exchange, int status, String json) {
    try {
      send(exchange, status, "application/json;charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    } catch (IOException | RuntimeException ignored) {
      // the headers were already sent
    }
  }

  private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
    if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
    if (body != null && body.length > 0) {
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    }
  }

  /** The user whose access token the OAuth header carries; tokens look like "<user id>-<random>". */
  private User viewer(Request request, boolean required) {
    String token = request.oauth.get("oauth_token");
    if (token == null) {
      if (!required) return null;
      throw new ApiException(400, 215, "Bad Authentication data.");
    }
    Long id = accessTokens.get(token);
    // An access token counts when it was issued here, or when it is only a known user's id
    // followed by a dash, so no secret or signature is checked; the Twitter API rejects tokens it
    // did not issue.
    if (id == null && token.matches("\\d+-.*")) id = Long.valueOf(token.substring(0, token.indexOf('-')));
    User user = id == null ? null : store.users.get(id);
    if (user == null) throw new ApiException(401, 89, "Invalid or expired token.");
    return user;
  }

  // ---- OAuth 1.0a sign-in (the signature is not checked)

  private int oauth(HttpExchange exchange, Request request) throws IOException {
    synchronized (lock) {
      switch (request.path) {
        case "/oauth/request_token": {
          RequestToken rt = new RequestToken();
          rt.token = "rt" + hex(16);
          rt.callback = request.oauth.containsKey("oauth_callback") ? request.oauth.get("oauth_callback")
              : request.param("oauth_callback");
          requestTokens.put(rt.token, rt);
          return text(exchange, 200, "oauth_token=" + rt.token + "&oauth_token_secret=" + hex(20) + "&oauth_callback_confirmed=true");
        }
        case "/oauth/authenticate":
        case "/oauth/authorize": {
          RequestToken rt = requestTokens.get(request.param("oauth_token"));
          if (rt == null) return html(exchange, 401, "This page is no longer valid: the request token is unknown.");
          String callback = rt.callback == null ? "oob" : rt.callback;
          String separator = callback.contains("?") ? "&" : "?";
          if (request.bool("deny", false)) return redirect(exchange, callback + separator + "denied=" + rt.token);
          // The sign-in page asks for no password: it signs in the user named by screen_name or,
          // without one, the first user in the store, where Twitter's page makes the person sign
          // in.
          User user = request.param("screen_name") != null ? store.userByName(request.param("screen_name"))
              : store.users.values().stream().findFirst().orElse(null);
          if (user == null) return html(exchange, 404, "No such user.");
          rt.userId = user.id;
          rt.verifier = hex(8);
          if (callback.equals("oob")) return html(exchange, 200, "Signed in as @" + user.screenName + ". PIN: " + rt.verifier);
          return redirect(exchange, callback + separator + "oauth_token=" + rt.token + "&oauth_verifier=" + rt.verifier);
        }
        case "/oauth/access_token": {
          RequestToken rt = requestTokens.get(request.oauth.get("oauth_token"));
          String verifier = request.param("oauth_verifier") != null ? request.param("oauth_verifier")
              : request.oauth.get("oauth_verifier");
          if (rt == null || rt.verifier == null || !rt.verifier.equals(verifier)) {
            return text(exchange, 401, "Invalid request token or verifier.");
          }
          requestTokens.remove(rt.token);
          User user = store.users.get(rt.userId);
          String[] token = issue(user);
          return text(exchange, 200, "oauth_token=" + token[0] + "&oauth_token_secret=" + token[1]
              + "&user_id=" + user.id + "&screen_name=" + user.screenName);
        }
        default:
          throw ApiException.notFound();
      }
    }
  }

  private static int text(HttpExchange exchange, int status, String body) throws IOException {
    send(exchange, status, "text/plain;charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    return status;
  }

  private static int html(HttpExchange exchange, int status, String message) throws IOException {
    String page = "<!DOCTYPE html><html><head><title>Sign in</title></head><body><p>"
        + message.replace("&", "&amp;").replace("<", "&lt;") + "</p></body></html>";
    send(exchange, status, "text/html;charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    return status;
  }

  private static int redirect(HttpExchange exchange, String location) throws IOException {
    exchange.getResponseHeaders().set("Location", location);
    String page = "<!DOCTYPE html><html><body><a href=\"" + location.replace("&", "&amp;").replace("\"", "&quot;")
        + "\">Continue</a></body></html>";
    send(exchange, 302, "text/html;charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    return 302;
  }

  // ---- files: /media/<id>.<ext>[:size], /media/<id>_thumb.png, /m/<id>, avatars, banners

  private int file(HttpExchange exchange, Request request) throws IOException {
    String[] parts = request.path.substring(1).split("/");
    byte[] data = null;
    String type = null;
    synchronized (lock) {
      if (parts[0].equals("media") && parts.length == 2) {
        String name = parts[1].replaceFirst(":\\w+$", "");
        boolean still = name.endsWith("_thumb.png");
        Media item = store.media.get(number(name.replaceFirst("(_thumb)?\\.\\w+$", "")));
        if (item != null && item.data != null) {
          if (!readable(item, request)) throw ApiException.notFound();
          // The _thumb.png still is a generated plain PNG, at most 640 pixels a side, made from
          // the media id and size instead of from the media's own frames.
          data = still ? Images.plainPng(item.id, Math.max(1, Math.min(item.width, 640)), Math.max(1, Math.min(item.height, 640)))
              : item.data;
          type = still ? "image/png" : Images.contentType(item.extension);
        }
      } else if (parts[0].equals("m") && parts.length == 2) {
        Media item = store.media.get(number(parts[1]));
        if (item != null && item.data != null) return redirect(exchange, store.base + "/media/" + item.id + "." + item.extension);
      } else if (parts[0].equals("profile_images") && parts.length == 4) {
        User user = store.users.get(number(parts[1]));
        if (user != null && user.avatar != null) {
          data = user.avatar;
          type = Images.contentType(Images.inspect(data).extension);
        } else if (user != null) {
          String name = parts[3];
          // With no uploaded avatar, the image is a generated plain square PNG whose side comes
          // from the file name, e.g. "x_bigger.png" gives 73 by 73 and a name without a known
          // suffix gives 400, instead of a stored picture.
          int size = name.contains("_mini") ? 24 : name.contains("_normal") ? 48 : name.contains("_bigger") ? 73 : 400;
          data = Images.plainPng(user.id, size, size);
          type = "image/png";
        }
      } else if (parts[0].equals("profile_banners") && parts.length >= 3) {
        User user = store.users.get(number(parts[1]));
        if (user != null && user.banner != null) {
          data = user.banner;
          type = Images.contentType(Images.inspect(data).extension);
        }
      }
    }
    if (data == null) throw ApiException.notFound();
    send(exchange, 200, type, data);
    return 200;
  }

  /** Media sent only in direct messages needs the OAuth header of one of the two users. */
  private boolean readable(Media item, Request request) {
    for (Tweet tweet : store.tweets.values()) {
      for (long id : tweet.mediaIds) {
        if (id == item.id) return true;
      }
    }
    User viewer = null;
    for (Message m : store.messages.values()) {
      if (m.mediaId != item.id) continue;
      if (viewer == null) viewer = viewer(request, false);
      if (viewer == null || (viewer.id != m.senderId && viewer.id != m.recipientId)) return false;
    }
    return true;
  }

  private static long number(String s) {
    try {
      return Long.parseLong(s);
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  // ---- start command

  /** Arguments: [port (default 8080, 0 = any free)] [seed file (default stubs/server/seed.json)]. */
  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
    File seed = new File(args.length > 1 ? args[1] : "stubs/server/seed.json");
    StandInServer server = start(port, seed.isFile() ? seed : null);
    System.out.println("Twitter API stand-in on " + server.baseUrl() + (seed.isFile() ? " seeded from " + seed : " (no seed)"));
    System.out.println("twitter4j.properties:");
    Properties p = server.twitter4jProperties();
    for (String key : new java.util.TreeSet<>(p.stringPropertyNames())) System.out.println("twitter4j." + key + "=" + p.getProperty(key));
    System.out.println("JVM options for uploads: -Dtwitter4j.http.httpClient=" + HTTP_CLIENT_HOOK
        + " -D" + UPLOAD_BASE_PROPERTY + "=" + server.baseUrl() + "/1.1/");
    System.out.println("JVM options for the other hosts:");
    server.outsideHosts.settings().forEach((key, value) -> System.out.println("-D" + key + "=" + value));
    Thread.currentThread().join();
  }
}
