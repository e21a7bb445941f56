// Local stand-in for the hosts besides the Twitter API that the app fetches from, used by the start
// command and tests: link preview cards (twitter.com, pbs.twimg.com), the reply page
// (mobile.twitter.com), GIF search (api.giphy.com, media.giphy.com), reading positions
// (api.tweetmarker.net), Flickr (api.flickr.com, live.staticflickr.com) and YouTube thumbnails
// (img.youtube.com). The app reaches them through the JVM proxy settings (useForApp): a proxy port
// that passes plain HTTP requests on, and for CONNECT speaks TLS with the certificate for these
// names in hosts-key.p12, to one HTTP server that answers by the Host header. Cards and reply pages
// are made from the Twitter stand-in's statuses; the GIFs, Flickr photos and reading positions are
// this class's own state; every picture is a generated placeholder.
package standin.twitter;

import standin.twitter.Model.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class OutsideHosts {
  static final File KEY_STORE = new File("stubs/server/hosts-key.p12");
  static final File TRUST_STORE = new File("stubs/server/hosts-trust.p12");
  static final String PASSWORD = "standin";
  static final List<String> HOSTS = Arrays.asList("twitter.com", "pbs.twimg.com", "mobile.twitter.com", "api.giphy.com",
      "media.giphy.com", "api.tweetmarker.net", "api.flickr.com", "live.staticflickr.com", "img.youtube.com");

  /** The GIFs held: title, then tags. */
  private static final String[][] GIFS = {
      {"Cat typing on a keyboard", "cat kitten typing work"},
      {"Cat falls off the sofa", "cat fail oops"},
      {"Dog waves hello", "dog hello wave hi"},
      {"Thumbs up", "yes ok thumbs approve"},
      {"Mind blown", "wow amazed mind blown"},
      {"Slow clap", "clap applause bravo"},
  };
  /** The Flickr photos held: id, owner, server, secret, original width and height. */
  private static final String[][] PHOTOS = {
      {"52011230001", "carol", "65535", "a1b2c3d4e5", "2048", "1365"},
      {"52011230002", "carol", "65535", "f6a7b8c9d0", "1600", "1200"},
      {"52011230003", "alice", "65535", "0a1b2c3d4e", "800", "600"},
  };
  /** Flickr photosets: id, primary photo. */
  private static final String[][] PHOTOSETS = {{"72177720001", "52011230002"}};
  /** Flickr's size labels, suffixes and longest sides (0: the original). */
  private static final Object[][] SIZES = {{"Square", "s", 75}, {"Thumbnail", "t", 100}, {"Small", "m", 240},
      {"Medium", "", 500}, {"Medium 640", "z", 640}, {"Large", "b", 1024}, {"Large 1600", "h", 1600}, {"Original", "o", 0}};
  private static final Pattern TOKEN = Pattern.compile("oauth_token=\"(\\d+)-");

  private final StandInServer twitter;
  private final HttpServer http;
  private final ServerSocket proxy;
  private final SSLContext tls;
  private final ExecutorService executor;
  private final Object lock = new Object();
  private final int[] gifShares = new int[GIFS.length];
  /** Reading positions: user (lower case) to collection to {id, time}. */
  private final Map<String, Map<String, long[]>> positions = new LinkedHashMap<>();
  private final List<String> served = new ArrayList<>();

  OutsideHosts(StandInServer twitter) throws IOException {
    this.twitter = twitter;
    executor = Executors.newCachedThreadPool(task -> {
      Thread thread = new Thread(task, "standin-outside-hosts");
      thread.setDaemon(true);
      return thread;
    });
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    http.setExecutor(executor);
    http.createContext("/", this::handle);
    proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    try (InputStream in = new FileInputStream(KEY_STORE)) {
      KeyStore keys = KeyStore.getInstance("PKCS12");
      keys.load(in, PASSWORD.toCharArray());
      KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      factory.init(keys, PASSWORD.toCharArray());
      tls = SSLContext.getInstance("TLS");
      tls.init(factory.getKeyManagers(), null, null);
    } catch (GeneralSecurityException e) {
      throw new IOException("Cannot read " + KEY_STORE, e);
    }
  }

  void start() {
    http.start();
    executor.execute(() -> {
      while (!proxy.isClosed()) {
        try {
          Socket client = proxy.accept();
          executor.execute(() -> tunnel(client));
        } catch (IOException e) {
          return;
        }
      }
    });
  }

  void stop() {
    try {
      proxy.close();
    } catch (IOException ignored) {
      // closing anyway
    }
    http.stop(0);
    executor.shutdownNow();
  }

  /** Forgets the reading positions, the GIFs' shares and the requests served. */
  void reset() {
    synchronized (lock) {
      Arrays.fill(gifShares, 0);
      positions.clear();
      served.clear();
    }
  }

  public int proxyPort() {
    return proxy.getLocalPort();
  }

  /**
   * The JVM settings that send the app's calls to the outside hosts here, set as system properties:
   * the HTTP and HTTPS proxy (127.0.0.1 stays direct, as the JVM's default non-proxy hosts say), a
   * blank twitter4j proxy (twitter4j takes http.proxyHost for its own and ignores the non-proxy
   * hosts), and the trust store holding this stand-in's certificate. Call it before anything
   * opens TLS: the default trust is read once.
   */
  public Map<String, String> settings() {
    Map<String, String> p = new LinkedHashMap<>();
    for (String scheme : new String[] {"http", "https"}) {
      p.put(scheme + ".proxyHost", "127.0.0.1");
      p.put(scheme + ".proxyPort", String.valueOf(proxyPort()));
    }
    p.put("twitter4j.http.proxyHost", "");
    p.put("javax.net.ssl.trustStore", TRUST_STORE.getAbsolutePath());
    p.put("javax.net.ssl.trustStorePassword", PASSWORD);
    p.put("javax.net.ssl.trustStoreType", "PKCS12");
    return p;
  }

  public void useForApp() {
    for (Map.Entry<String, String> e : settings().entrySet()) System.setProperty(e.getKey(), e.getValue());
  }

  /** The requests answered since the last reset, as "GET host/path". */
  public List<String> served() {
    synchronized (lock) {
      return new ArrayList<>(served);
    }
  }

  /** The stored reading position of a user's collection, or -1. */
  public long readingPosition(String screenName, String collection) {
    synchronized (lock) {
      long[] marker = positions.getOrDefault(screenName.toLowerCase(), new LinkedHashMap<>()).get(collection);
      return marker == null ? -1 : marker[0];
    }
  }

  /** The ids of the Flickr photos held. */
  public List<String> flickrPhotos() {
    List<String> ids = new ArrayList<>();
    for (String[] photo : PHOTOS) ids.add(photo[0]);
    return ids;
  }

  // ---- the proxy: CONNECT is answered with TLS, plain requests are passed on as they are

  private void tunnel(Socket client) {
    try {
      String head = readHead(client.getInputStream());
      String[] line = head.split("\r\n", 2)[0].split(" ");
      boolean connect = line[0].equals("CONNECT");
      String host = connect ? line[1].replaceFirst(":\\d+$", "") : URI.create(line[1]).getHost();
      if (!HOSTS.contains(host)) {
        client.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
            .getBytes(StandardCharsets.ISO_8859_1));
        client.close();
        return;
      }
      Socket inner = new Socket(InetAddress.getLoopbackAddress(), http.getAddress().getPort());
      Socket outer = client;
      if (connect) {
        client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(client, host, client.getPort(), true);
        secure.setUseClientMode(false);
        outer = secure;
      } else {
        inner.getOutputStream().write(head.getBytes(StandardCharsets.ISO_8859_1));
      }
      Socket from = outer;
      executor.execute(() -> pipe(inner, from));
      pipe(from, inner);
    } catch (IOException | RuntimeException e) {
      System.err.println("stand-in proxy: " + e);
      close(client);
    }
  }

  private static String readHead(InputStream in) throws IOException {
    StringBuilder head = new StringBuilder();
    for (int c; !head.toString().endsWith("\r\n\r\n"); ) {
      if ((c = in.read()) < 0) throw new IOException("Closed before the request head");
      head.append((char) c);
    }
    return head.toString();
  }

  private static void pipe(Socket from, Socket to) {
    byte[] buffer = new byte[16384];
    try {
      InputStream in = from.getInputStream();
      OutputStream out = to.getOutputStream();
      for (int n; (n = in.read(buffer)) > 0; ) {
        out.write(buffer, 0, n);
        out.flush();
      }
    } catch (IOException ignored) {
      // one side closed
    } finally {
      close(from);
      close(to);
    }
  }

  private static void close(Socket socket) {
    try {
      socket.close();
    } catch (IOException ignored) {
      // closed already
    }
  }

  // ---- the hosts, told apart by the Host header

  private void handle(HttpExchange exchange) {
    String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
    try {
      Request request = new Request(exchange);
      synchronized (lock) {
        served.add(request.method + " " + host + request.path);
      }
      String[] parts = request.path.substring(1).split("/");
      switch (host) {
        case "twitter.com":
          if (request.path.startsWith("/i/cards/tfw/v1/")) {
            card(exchange, number(parts[parts.length - 1]));
            return;
          }
          break;
        case "pbs.twimg.com":
          if (parts.length == 2 && parts[0].equals("card_img") && cardLink(number(parts[1].replace(".png", ""))) != null) {
            send(exchange, 200, "image/png", picture(number(parts[1].replace(".png", "")), 600, 314, "png"));
            return;
          }
          break;
        case "mobile.twitter.com":
          if (parts.length == 3 && parts[1].equals("status")) {
            replies(exchange, parts[0], number(parts[2]));
            return;
          }
          break;
        case "api.giphy.com":
          gifs(exchange, request);
          return;
        case "media.giphy.com":
          gifFile(exchange, parts);
          return;
        case "api.tweetmarker.net":
          lastRead(exchange, request);
          return;
        case "api.flickr.com":
          flickr(exchange, request);
          return;
        case "live.staticflickr.com":
          flickrFile(exchange, parts);
          return;
        case "img.youtube.com":
          youtube(exchange, parts);
          return;
        default:
          break;
      }
      send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
    } catch (Exception e) {
      e.printStackTrace();
      try {
        send(exchange, 500, "text/plain", "Internal error".getBytes(StandardCharsets.UTF_8));
      } catch (IOException | RuntimeException ignored) {
        // the headers were already sent
      }
    } finally {
      exchange.close();
    }
  }

  private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    if (body.length > 0) {
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    }
  }

  private static void json(HttpExchange exchange, int status, Object value) throws IOException {
    send(exchange, status, "application/json;charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
  }

  private static void html(HttpExchange exchange, String body) throws IOException {
    String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>";
    send(exchange, 200, "text/html;charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
  }

  private <T> T read(Function<Store, T> query) {
    return twitter.read(query);
  }

  // ---- twitter.com/i/cards/tfw/v1/{id}: the summary card of a public status's first link

  /** The first link typed in a public status (not the stand-in's own media links), or null. */
  private String cardLink(long id) {
    return read(store -> {
      Tweet tweet = store.tweets.get(id);
      User author = tweet == null ? null : store.users.get(tweet.userId);
      if (author == null || author.isProtected) return null;
      Matcher m = Store.LINK.matcher(tweet.text).region(tweet.displayStart, tweet.displayEnd);
      while (m.find()) {
        if (!m.group().startsWith(store.base)) return m.group();
      }
      return null;
    });
  }

  private void card(HttpExchange exchange, long id) throws IOException {
    String link = cardLink(id);
    if (link == null) {
      send(exchange, 404, "text/plain", "No card".getBytes(StandardCharsets.UTF_8));
      return;
    }
    URI uri = URI.create(link);
    String domain = uri.getHost().replaceFirst("^www\\.", "");
    String[] segments = String.valueOf(uri.getPath()).split("/");
    String last = segments.length == 0 ? "" : segments[segments.length - 1].replaceFirst("\\.\\w+$", "").replaceAll("[-_+]", " ").trim();
    String title = last.isEmpty() ? domain : Character.toUpperCase(last.charAt(0)) + last.substring(1);
    html(exchange, "<div class=\"TwitterCard\"><a class=\"SummaryCard\" href=\"" + escape(link) + "\">"
        + "<div class=\"SummaryCard-image\"><img data-src=\"https://pbs.twimg.com/card_img/" + id + ".png\" alt=\"\"></div>"
        + "<div class=\"SummaryCard-content\"><h2 class=\"TwitterCard-title\">" + escape(title) + "</h2>"
        + "<span class=\"SummaryCard-destination\">" + escape(domain) + "</span></div></a></div>");
  }

  // ---- mobile.twitter.com/{screen}/status/{id}: the status and the ids of its public replies

  private void replies(HttpExchange exchange, String screenName, long id) throws IOException {
    String page = read(store -> {
      Tweet tweet = store.tweets.get(id);
      User author = tweet == null ? null : store.users.get(tweet.userId);
      if (author == null || author.isProtected || !author.screenName.equalsIgnoreCase(screenName)) return null;
      StringBuilder out = new StringBuilder("<div class=\"main-tweet\">" + tweetMarkup(store, tweet) + "</div>");
      StringBuilder replies = new StringBuilder();
      for (Tweet reply : store.tweets.values()) {
        User by = store.users.get(reply.userId);
        if (reply.inReplyToStatusId == id && reply.retweetOf == 0 && by != null && !by.isProtected) {
          replies.append(tweetMarkup(store, reply));
        }
      }
      if (replies.length() > 0) out.append("<div class=\"replies\">").append(replies).append("</div>");
      return out.toString();
    });
    if (page == null) send(exchange, 404, "text/plain", "Sorry, that page doesn't exist".getBytes(StandardCharsets.UTF_8));
    else html(exchange, page);
  }

  private static String tweetMarkup(Store store, Tweet tweet) {
    return "<div class=\"tweet\"><span class=\"username\">@" + escape(store.users.get(tweet.userId).screenName) + "</span>"
        + "<div class=\"tweet-text\" data-id=\"" + tweet.id + "\">" + escape(tweet.text) + "</div></div>";
  }

  // ---- api.giphy.com/v1/gifs/{trending,search} and media.giphy.com/media/{id}/{name}.gif

  private void gifs(HttpExchange exchange, Request request) throws IOException {
    // Any api_key that is not empty is accepted here, while Giphy itself rejects keys it did not
    // issue.
    if (request.param("api_key") == null || request.param("api_key").isEmpty()) {
      json(exchange, 401, Json.obj("message", "No API key found in request."));
      return;
    }
    List<Integer> found = new ArrayList<>();
    synchronized (lock) {
      if (request.path.equals("/v1/gifs/trending")) {
        for (int i = 0; i < GIFS.length; i++) found.add(i);
        found.sort((a, b) -> gifShares[b] - gifShares[a]);
      } else if (request.path.equals("/v1/gifs/search")) {
        String[] words = String.valueOf(request.param("q")).toLowerCase().trim().split("\\s+");
        for (int i = 0; i < GIFS.length; i++) {
          List<String> tokens = Arrays.asList((GIFS[i][0] + " " + GIFS[i][1]).toLowerCase().split("\\W+"));
          boolean all = !words[0].isEmpty();
          for (String word : words) all &= tokens.stream().anyMatch(t -> t.startsWith(word));
          if (all) found.add(i);
        }
      } else {
        json(exchange, 404, Json.obj("message", "Not found"));
        return;
      }
    }
    int total = found.size();
    int offset = Math.min(request.intParam("offset", 0), total);
    found = found.subList(offset, Math.min(total, offset + Math.max(1, request.intParam("limit", 25))));
    List<Object> data = new ArrayList<>();
    for (int i : found) {
      String base = "https://media.giphy.com/media/" + gifId(i) + "/";
      data.add(Json.obj("type", "gif", "id", gifId(i), "title", GIFS[i][0], "images", Json.obj(
          "fixed_height_still", Json.obj("url", base + "200_s.gif", "width", "356", "height", "200"),
          "fixed_height_downsampled", Json.obj("url", base + "200_d.gif", "width", "356", "height", "200"),
          "original", Json.obj("url", base + "giphy.gif", "width", "480", "height", "270"))));
    }
    json(exchange, 200, Json.obj("data", data, "pagination", Json.obj("total_count", total, "count", data.size(), "offset", offset),
        "meta", Json.obj("status", 200, "msg", "OK")));
  }

  private static String gifId(int index) {
    return "gif" + Integer.toString(1000 + index * 37, 36);
  }

  /** The original is what a user picks, so fetching it counts as a share and moves it up the trending list. */
  private void gifFile(HttpExchange exchange, String[] parts) throws IOException {
    for (int i = 0; i < GIFS.length; i++) {
      if (parts.length != 3 || !parts[0].equals("media") || !parts[1].equals(gifId(i))) continue;
      boolean original = parts[2].equals("giphy.gif");
      if (!original && !parts[2].equals("200_s.gif") && !parts[2].equals("200_d.gif")) break;
      if (original) {
        synchronized (lock) {
          gifShares[i]++;
        }
      }
      send(exchange, 200, "image/gif", original ? picture(i, 480, 270, "gif") : picture(i, 356, 200, "gif"));
      return;
    }
    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
  }

  // ---- api.tweetmarker.net/v2/lastread: reading positions per user and collection

  private void lastRead(HttpExchange exchange, Request request) throws IOException {
    String username = request.param("username");
    if (!request.path.equals("/v2/lastread") || username == null || request.param("api_key") == null) {
      json(exchange, 400, Json.obj("error", "username and api_key are required"));
      return;
    }
    Map<String, long[]> markers;
    synchronized (lock) {
      markers = positions.computeIfAbsent(username.toLowerCase(), k -> new LinkedHashMap<>());
    }
    if (request.method.equals("POST")) {
      // OAuth Echo: the header signs verify_credentials for the user whose access token it carries.
      Matcher m = TOKEN.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("X-Verify-Credentials-Authorization")));
      long userId = m.find() ? Long.parseLong(m.group(1)) : -1;
      String owner = read(store -> store.users.containsKey(userId) ? store.users.get(userId).screenName : null);
      if (owner == null || !owner.equalsIgnoreCase(username)) {
        json(exchange, 401, Json.obj("error", "Could not verify the credentials of " + username));
        return;
      }
      synchronized (lock) {
        for (Map.Entry<String, Object> e : Json.map(request.json).entrySet()) {
          long id = Json.lng(Json.map(e.getValue()).get("id"));
          long[] old = markers.get(e.getKey());
          markers.put(e.getKey(), new long[] {id, System.currentTimeMillis(), old == null ? 1 : old[2] + 1});
        }
      }
    }
    Map<String, Object> answer = new LinkedHashMap<>();
    SimpleDateFormat date = new SimpleDateFormat("EEE MMM d HH:mm:ss Z yyyy", Locale.US);
    date.setTimeZone(TimeZone.getTimeZone("UTC"));
    synchronized (lock) {
      String asked = request.param("collection");
      for (Map.Entry<String, long[]> e : markers.entrySet()) {
        if (asked != null && !Arrays.asList(asked.split(",")).contains(e.getKey())) continue;
        long[] marker = e.getValue();
        answer.put(e.getKey(), Json.obj("id", marker[0], "updated_at", date.format(new Date(marker[1])), "version", marker[2]));
      }
    }
    json(exchange, 200, answer);
  }

  // ---- api.flickr.com/services/rest and live.staticflickr.com/{server}/{id}_{secret}_{suffix}.jpg

  private void flickr(HttpExchange exchange, Request request) throws IOException {
    String method = String.valueOf(request.param("method"));
    if (method.equals("flickr.photos.getSizes")) {
      String[] photo = photo(request.param("photo_id"));
      if (photo == null) {
        json(exchange, 200, Json.obj("stat", "fail", "code", 1, "message", "Photo not found"));
        return;
      }
      List<Object> sizes = new ArrayList<>();
      int width = Integer.parseInt(photo[4]);
      int height = Integer.parseInt(photo[5]);
      for (Object[] size : SIZES) {
        int side = (Integer) size[2];
        if (side >= Math.max(width, height)) continue;
        int[] scaled = size[0].equals("Square") ? new int[] {side, side} : scaled(width, height, side);
        String suffix = size[1].equals("") ? "" : "_" + size[1];
        sizes.add(Json.obj("label", size[0], "width", scaled[0], "height", scaled[1],
            "source", "https://live.staticflickr.com/" + photo[2] + "/" + photo[0] + "_" + photo[3] + suffix + ".jpg",
            "url", "https://www.flickr.com/photos/" + photo[1] + "/" + photo[0] + "/sizes/" + (suffix.isEmpty() ? "m" : size[1]) + "/",
            "media", "photo"));
      }
      json(exchange, 200, Json.obj("sizes", Json.obj("canblog", 0, "canprint", 0, "candownload", 1, "size", sizes), "stat", "ok"));
    } else if (method.equals("flickr.photosets.getInfo")) {
      for (String[] set : PHOTOSETS) {
        if (set[0].equals(request.param("photoset_id"))) {
          String[] primary = photo(set[1]);
          json(exchange, 200, Json.obj("photoset", Json.obj("id", set[0], "owner", primary[1], "primary", set[1],
              "secret", primary[3], "server", primary[2]), "stat", "ok"));
          return;
        }
      }
      json(exchange, 200, Json.obj("stat", "fail", "code", 1, "message", "Photoset not found"));
    } else {
      json(exchange, 200, Json.obj("stat", "fail", "code", 112, "message", "Method \"" + method + "\" not found"));
    }
  }

  private static String[] photo(String id) {
    for (String[] photo : PHOTOS) {
      if (photo[0].equals(id)) return photo;
    }
    return null;
  }

  private static int[] scaled(int width, int height, int side) {
    if (side == 0) return new int[] {width, height};
    return width >= height ? new int[] {side, Math.max(1, height * side / width)} : new int[] {Math.max(1, width * side / height), side};
  }

  private void flickrFile(HttpExchange exchange, String[] parts) throws IOException {
    Matcher m = Pattern.compile("(\\d+)_(\\w+?)(?:_(\\w))?\\.jpg").matcher(parts.length == 2 ? parts[1] : "");
    String[] photo = m.matches() ? photo(m.group(1)) : null;
    if (photo != null && photo[2].equals(parts[0]) && photo[3].equals(m.group(2))) {
      for (Object[] size : SIZES) {
        if (size[1].equals(m.group(3) == null ? "" : m.group(3))) {
          int[] scaled = size[0].equals("Square") ? new int[] {75, 75}
              : scaled(Integer.parseInt(photo[4]), Integer.parseInt(photo[5]), (Integer) size[2]);
          send(exchange, 200, "image/jpeg", picture(Long.parseLong(photo[0]), scaled[0], scaled[1], "jpg"));
          return;
        }
      }
    }
    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
  }

  // ---- img.youtube.com/vi/{id}/{name}.jpg

  private void youtube(HttpExchange exchange, String[] parts) throws IOException {
    String[] names = {"default", "mqdefault", "hqdefault", "sddefault", "maxresdefault"};
    int[][] sizes = {{120, 90}, {320, 180}, {480, 360}, {640, 480}, {1280, 720}};
    int which = parts.length == 3 && parts[0].equals("vi") && parts[1].matches("[\\w-]{11}")
        ? Arrays.asList(names).indexOf(parts[2].replace(".jpg", "")) : -1;
    if (which < 0) {
      send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
      return;
    }
    send(exchange, 200, "image/jpeg", picture(parts[1].hashCode() & 0xFFFF, sizes[which][0], sizes[which][1], "jpg"));
  }

  // ---- helpers

  /** A plain picture in a colour picked from the seed, with a darker band across its middle. */
  private static byte[] picture(long seed, int width, int height, String format) {
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    float hue = (seed * 47 % 360) / 360f;
    int light = Color.HSBtoRGB(hue, 0.45f, 0.85f);
    int dark = Color.HSBtoRGB(hue, 0.6f, 0.5f);
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) image.setRGB(x, y, Math.abs(y - height / 2) < height / 8 ? dark : light);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      ImageIO.write(image, format, out);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return out.toByteArray();
  }

  private static String escape(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  private static long number(String s) {
    try {
      return Long.parseLong(s);
    } catch (NumberFormatException e) {
      return -1;
    }
  }
}
