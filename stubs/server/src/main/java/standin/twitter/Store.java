// Local stand-in for the Twitter API, used by the start command and tests: the in-memory state and
// the rules that change it (posting, retweets, likes, follows, blocks, timelines, media, seed).
package standin.twitter;

import standin.twitter.Model.*;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Store {
  static final Pattern HASHTAG =
      Pattern.compile("(?<![\\w#&])#([\\p{L}\\p{M}\\p{N}_]*[\\p{L}\\p{M}_][\\p{L}\\p{M}\\p{N}_]*)");
  static final Pattern MENTION = Pattern.compile("(?<![\\w@])@(\\w{1,15})");
  static final Pattern LINK = Pattern.compile("https?://[^\\s]*[^\\s.,;:!?)\\]'\"]");
  private static final Pattern STATUS_LINK = Pattern.compile("/status(?:es)?/(\\d+)");
  private static final long ID_EPOCH = 1288834974657L;
  private static final int MAX_WEIGHTED_LENGTH = 280;
  private static final int LINK_WEIGHT = 23;

  final Map<Long, User> users = new LinkedHashMap<>();
  final TreeMap<Long, Tweet> tweets = new TreeMap<>();
  final Map<Long, Media> media = new HashMap<>();
  final TreeMap<Long, Message> messages = new TreeMap<>();
  final Map<Long, UserList> lists = new LinkedHashMap<>();
  final Map<Long, SavedSearch> savedSearches = new LinkedHashMap<>();
  final List<Place> places = new ArrayList<>();
  /** Base of the URLs the server hands out for media, e.g. http://127.0.0.1:8080 */
  String base = "";
  private long lastId;

  /** Time-ordered ids, shaped like Twitter's: milliseconds since its epoch, shifted left by 22 bits. */
  long nextId() {
    lastId = Math.max(lastId + 1, (System.currentTimeMillis() - ID_EPOCH) << 22);
    return lastId;
  }

  // ---- users and relations

  User user(long id) {
    User user = users.get(id);
    if (user == null) throw ApiException.noUser();
    return user;
  }

  User userByName(String screenName) {
    if (screenName == null) return null;
    String name = screenName.startsWith("@") ? screenName.substring(1) : screenName;
    for (User user : users.values()) {
      if (user.screenName.equalsIgnoreCase(name)) return user;
    }
    return null;
  }

  User addUser(String screenName, String name) {
    if (userByName(screenName) != null) throw new ApiException(403, 44, "screen_name is taken.");
    User user = new User();
    user.id = nextId();
    user.screenName = screenName;
    user.name = name == null ? screenName : name;
    user.createdAt = System.currentTimeMillis();
    users.put(user.id, user);
    return user;
  }

  List<User> followers(User user) {
    List<User> result = new ArrayList<>();
    for (User other : users.values()) {
      if (other.following.contains(user.id)) result.add(other);
    }
    return result;
  }

  static boolean blocked(User a, User b) {
    return a.blocking.contains(b.id) || b.blocking.contains(a.id);
  }

  void follow(User user, User target) {
    if (user == target) throw new ApiException(403, 158, "You can't follow yourself.");
    if (target.blocking.contains(user.id)) {
      throw new ApiException(403, 162, "You have been blocked from following this account at the request of the user.");
    }
    // The follow takes effect at once, even when the target is protected, whereas Twitter only
    // records a pending follow request that the protected account must accept.
    user.following.add(target.id);
  }

  void block(User user, User target) {
    user.blocking.add(target.id);
    user.following.remove(target.id);
    target.following.remove(user.id);
  }

  // ---- statuses

  Tweet tweet(long id) {
    Tweet tweet = tweets.get(id);
    if (tweet == null) throw ApiException.noStatus();
    return tweet;
  }

  Tweet original(Tweet tweet) {
    Tweet original = tweet.retweetOf != 0 ? tweets.get(tweet.retweetOf) : null;
    return original == null ? tweet : original;
  }

  /** Blocks and protected accounts hide statuses, as on Twitter. */
  boolean canSee(User viewer, Tweet tweet) {
    User author = users.get(tweet.userId);
    if (author == null) return false;
    if (author != viewer) {
      if (blocked(viewer, author)) return false;
      if (author.isProtected && !viewer.following.contains(author.id)) return false;
    }
    return tweet.retweetOf == 0 || tweets.get(tweet.retweetOf) == null || canSee(viewer, original(tweet));
  }

  Tweet visible(User viewer, long id) {
    Tweet tweet = tweet(id);
    User author = user(tweet.userId);
    if (author.blocking.contains(viewer.id)) {
      throw new ApiException(403, 136, "You have been blocked from the author of this tweet.");
    }
    if (!canSee(viewer, tweet)) throw new ApiException(403, 179, "Sorry, you are not authorized to see this status.");
    return tweet;
  }

  /** Screen names mentioned in the text before the media link, in order. */
  static List<String> mentions(Tweet tweet) {
    List<String> names = new ArrayList<>();
    Matcher m = MENTION.matcher(tweet.text.substring(0, tweet.displayEnd));
    while (m.find()) names.add(m.group(1));
    return names;
  }

  boolean mentions(Tweet tweet, User user) {
    for (String name : mentions(tweet)) {
      if (name.equalsIgnoreCase(user.screenName)) return true;
    }
    return false;
  }

  Tweet post(User author, String typed, long replyTo, boolean autoPopulate, Set<Long> excludeReplyUserIds,
             long[] mediaIds, String attachmentUrl, Double latitude, Double longitude) {
    typed = typed == null ? "" : typed;
    if (typed.trim().isEmpty() && mediaIds.length == 0) {
      throw new ApiException(400, 170, "Missing required parameter: status.");
    }
    if (weightedLength(typed) > MAX_WEIGHTED_LENGTH) {
      throw new ApiException(403, 186, "Tweet needs to be a bit shorter.");
    }
    for (Tweet other : tweets.values()) {
      if (other.userId == author.id && other.retweetOf == 0 && !typed.isEmpty()
          && other.text.substring(other.displayStart, other.displayEnd).equals(typed)) {
        throw new ApiException(403, 187, "Status is a duplicate.");
      }
    }
    Tweet tweet = new Tweet();
    StringBuilder prefix = new StringBuilder();
    if (replyTo > 0) {
      Tweet parent = tweets.get(replyTo);
      if (parent == null || !canSee(author, parent)) {
        throw new ApiException(403, 385, "You attempted to reply to a Tweet that is deleted or not visible to you.");
      }
      User parentAuthor = user(parent.userId);
      Tweet typedOnly = new Tweet();
      typedOnly.text = typed;
      typedOnly.displayEnd = typed.length();
      Set<String> named = new LinkedHashSet<>();
      for (String name : mentions(typedOnly)) named.add(name.toLowerCase());
      if (autoPopulate) {
        List<User> replyUsers = new ArrayList<>();
        replyUsers.add(parentAuthor);
        for (String name : mentions(parent)) {
          User mentioned = userByName(name);
          if (mentioned != null && !excludeReplyUserIds.contains(mentioned.id)) replyUsers.add(mentioned);
        }
        for (User user : replyUsers) {
          if (user != author && named.add(user.screenName.toLowerCase())) prefix.append('@').append(user.screenName).append(' ');
        }
      }
      // Without automatic reply metadata a status is a reply only when it names the parent's author.
      if (autoPopulate || parentAuthor == author || named.contains(parentAuthor.screenName.toLowerCase())) {
        tweet.inReplyToStatusId = parent.id;
        tweet.inReplyToUserId = parentAuthor.id;
      }
    }
    if (attachmentUrl != null) {
      Matcher m = STATUS_LINK.matcher(attachmentUrl);
      if (!m.find() || !tweets.containsKey(Long.parseLong(m.group(1)))) {
        throw new ApiException(400, 44, "attachment_url parameter is invalid.");
      }
      tweet.quotedId = Long.parseLong(m.group(1));
    }
    checkMedia(author, mediaIds);
    tweet.id = nextId();
    tweet.userId = author.id;
    tweet.createdAt = System.currentTimeMillis();
    tweet.displayStart = prefix.length();
    tweet.text = prefix + typed;
    tweet.displayEnd = tweet.text.length();
    if (mediaIds.length > 0) {
      tweet.text += (tweet.text.isEmpty() ? "" : " ") + mediaLink(mediaIds[0]);
      tweet.mediaIds = mediaIds.clone();
    }
    tweet.latitude = latitude;
    tweet.longitude = longitude;
    tweets.put(tweet.id, tweet);
    return tweet;
  }

  String mediaLink(long mediaId) {
    return base + "/m/" + mediaId;
  }

  private static int weightedLength(String text) {
    int length = text.codePointCount(0, text.length());
    Matcher m = LINK.matcher(text);
    while (m.find()) length += LINK_WEIGHT - m.group().codePointCount(0, m.group().length());
    return length;
  }

  private void checkMedia(User author, long[] mediaIds) {
    int photos = 0;
    int others = 0;
    for (long id : mediaIds) {
      Media item = media.get(id);
      if (item == null || item.ownerId != author.id || item.data == null) {
        throw new ApiException(400, 324, "Some of the submitted media were not valid.");
      }
      if (item.type.equals("photo")) photos++;
      else others++;
    }
    if (photos > 4 || others > 1 || (others == 1 && photos > 0)) {
      throw new ApiException(400, 324, "Some of the submitted media were not valid.");
    }
  }

  Tweet retweet(User user, Tweet target) {
    Tweet original = original(target);
    User author = user(original.userId);
    if (author != user && author.isProtected) throw new ApiException(403, 328, "Retweet is not permitted for this status.");
    if (retweetBy(user, original) != null) throw new ApiException(403, 327, "You have already retweeted this Tweet.");
    Tweet retweet = new Tweet();
    retweet.id = nextId();
    retweet.userId = user.id;
    retweet.createdAt = System.currentTimeMillis();
    retweet.retweetOf = original.id;
    String head = "RT @" + author.screenName + ": ";
    retweet.text = head + original.text.substring(original.displayStart);
    retweet.displayEnd = head.length() + original.displayEnd - original.displayStart;
    retweet.mediaIds = original.mediaIds;
    tweets.put(retweet.id, retweet);
    return retweet;
  }

  Tweet retweetBy(User user, Tweet original) {
    for (Tweet tweet : tweets.values()) {
      if (tweet.retweetOf == original.id && tweet.userId == user.id) return tweet;
    }
    return null;
  }

  List<Tweet> retweetsOf(Tweet original) {
    List<Tweet> result = new ArrayList<>();
    for (Tweet tweet : tweets.descendingMap().values()) {
      if (tweet.retweetOf == original.id) result.add(tweet);
    }
    return result;
  }

  /** Removes a status with its retweets and the likes it had. */
  void delete(Tweet tweet) {
    for (Tweet retweet : retweetsOf(tweet)) delete(retweet);
    tweets.remove(tweet.id);
    for (long userId : tweet.likedBy) users.get(userId).likes.remove(tweet.id);
  }

  void like(User user, Tweet tweet) {
    Tweet original = original(tweet);
    if (!original.likedBy.add(user.id)) throw new ApiException(403, 139, "You have already favorited this status.");
    user.likes.add(original.id);
  }

  void unlike(User user, Tweet tweet) {
    Tweet original = original(tweet);
    if (!original.likedBy.remove(user.id)) throw ApiException.noStatus();
    user.likes.remove(original.id);
  }

  // ---- timelines: newest first, since_id exclusive, max_id inclusive

  List<Tweet> timeline(Request request, Iterable<Tweet> newestFirst, Predicate<Tweet> filter, int maxCount) {
    int count = Math.max(1, Math.min(request.intParam("count", 20), maxCount));
    return collect(newestFirst, filter, request.longParam("since_id", 0), request.longParam("max_id", Long.MAX_VALUE), count);
  }

  List<Tweet> collect(Iterable<Tweet> newestFirst, Predicate<Tweet> filter, long sinceId, long maxId, int count) {
    List<Tweet> result = new ArrayList<>();
    for (Tweet tweet : newestFirst) {
      if (result.size() >= count) break;
      if (tweet.id > sinceId && tweet.id <= maxId && filter.test(tweet)) result.add(tweet);
    }
    return result;
  }

  Iterable<Tweet> newestFirst() {
    return tweets.descendingMap().values();
  }

  boolean inHome(User viewer, Tweet tweet) {
    if (tweet.userId != viewer.id && !viewer.following.contains(tweet.userId)) return false;
    if (tweet.retweetOf != 0 && viewer.noRetweets.contains(tweet.userId)) return false;
    return canSee(viewer, tweet);
  }

  boolean isMention(User viewer, Tweet tweet) {
    return tweet.retweetOf == 0 && tweet.userId != viewer.id && mentions(tweet, viewer) && canSee(viewer, tweet);
  }

  // ---- media

  Media newMedia(User owner, String category, String mimeType, long totalBytes) {
    Media item = new Media();
    item.id = nextId();
    item.ownerId = owner.id;
    item.category = category == null ? "tweet_image" : category;
    item.mimeType = mimeType;
    item.totalBytes = totalBytes;
    media.put(item.id, item);
    return item;
  }

  /** Keeps the bytes and works out the kind of media, its size and, for video, its length. */
  void finish(Media item, byte[] data) {
    item.data = data;
    Images.Info info = Images.inspect(data);
    item.extension = info.extension;
    item.width = info.width;
    item.height = info.height;
    item.durationMillis = info.durationMillis;
    boolean video = info.extension.equals("mp4") || item.category.endsWith("_video")
        || (item.mimeType != null && item.mimeType.startsWith("video/"));
    boolean gif = item.category.endsWith("_gif");
    // The kind depends only on the sniffed extension, the upload category and the MIME type, so
    // bytes in an unexpected format are still stored as a photo; the size and duration come from
    // Images.inspect rather than from any transcoding.
    item.type = video ? "video" : gif ? "animated_gif" : "photo";
  }

  // ---- seed

  /**
   * Loads users, follows and statuses from a small JSON file; statuses go through post() like any
   * other. Shape: {"users":[{"screen_name",...}], "follows":[["a","b"]], "statuses":[{"by","text",
   * "reply_to":index,"liked_by":[names],"retweeted_by":[names]}], "places":[{"woeid",...}]}
   */
  void seed(File file) throws IOException {
    Map<String, Object> root = Json.map(Json.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
    for (Object item : Json.list(root.get("users"))) {
      Map<String, Object> u = Json.map(item);
      User user = addUser(Json.str(u.get("screen_name")), Json.str(u.get("name")));
      if (u.containsKey("description")) user.description = Json.str(u.get("description"));
      if (u.containsKey("location")) user.location = Json.str(u.get("location"));
      user.url = Json.str(u.get("url"));
      user.verified = Boolean.TRUE.equals(u.get("verified"));
      user.isProtected = Boolean.TRUE.equals(u.get("protected"));
      user.openDms = Boolean.TRUE.equals(u.get("open_dms"));
    }
    for (Object pair : Json.list(root.get("follows"))) {
      List<Object> names = Json.list(pair);
      follow(seedUser(names.get(0)), seedUser(names.get(1)));
    }
    List<Tweet> posted = new ArrayList<>();
    for (Object item : Json.list(root.get("statuses"))) {
      Map<String, Object> s = Json.map(item);
      long replyTo = s.containsKey("reply_to") ? posted.get((int) Json.lng(s.get("reply_to"))).id : -1;
      Tweet tweet = post(seedUser(s.get("by")), Json.str(s.get("text")), replyTo, replyTo > 0,
          new LinkedHashSet<Long>(), new long[0], null, null, null);
      posted.add(tweet);
      for (Object name : Json.list(s.get("liked_by"))) like(seedUser(name), tweet);
      for (Object name : Json.list(s.get("retweeted_by"))) retweet(seedUser(name), tweet);
    }
    for (Object item : Json.list(root.get("places"))) {
      Map<String, Object> p = Json.map(item);
      Place place = new Place();
      place.woeid = (int) Json.lng(p.get("woeid"));
      place.name = Json.str(p.get("name"));
      if (p.containsKey("country")) place.country = Json.str(p.get("country"));
      place.countryCode = Json.str(p.get("countryCode"));
      if (p.get("lat") instanceof Number) place.latitude = ((Number) p.get("lat")).doubleValue();
      if (p.get("long") instanceof Number) place.longitude = ((Number) p.get("long")).doubleValue();
      places.add(place);
    }
  }

  private User seedUser(Object name) {
    User user = userByName(Json.str(name));
    if (user == null) throw new IllegalArgumentException("Seed names an unknown user: " + name);
    return user;
  }
}
