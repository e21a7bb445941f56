// Local stand-in for the Twitter API, used by the start command and tests: the JSON of users,
// statuses (with entities), media, direct message events, lists and relationships, as seen by one
// user, in the field set twitter4j 4.0.7 parses.
package standin.twitter;

import standin.twitter.Model.*;

import java.math.BigInteger;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

final class Render {
  private static final DateTimeFormatter CREATED_AT =
      DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).withZone(ZoneOffset.UTC);
  private static final DateTimeFormatter AS_OF =
      DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).withZone(ZoneOffset.UTC);

  private final Store store;
  private final User viewer;
  private final boolean extended;

  Render(Store store, User viewer, boolean extended) {
    this.store = store;
    this.viewer = viewer;
    this.extended = extended;
  }

  static String date(long millis) {
    return CREATED_AT.format(Instant.ofEpochMilli(millis));
  }

  static String asOf(long millis) {
    return AS_OF.format(Instant.ofEpochMilli(millis));
  }

  private static List<Object> indices(String text, int start, int end) {
    return Json.arr(text.codePointCount(0, start), text.codePointCount(0, end));
  }

  // ---- users

  Map<String, Object> user(User user) {
    String avatar = store.base + "/profile_images/" + user.id + "/" + user.avatarVersion + "/avatar_normal."
        + (user.avatar == null ? "png" : Images.inspect(user.avatar).extension);
    int listed = 0;
    for (UserList list : store.lists.values()) {
      if (list.members.contains(user.id)) listed++;
    }
    int statuses = 0;
    for (Tweet tweet : store.tweets.values()) {
      if (tweet.userId == user.id) statuses++;
    }
    Map<String, Object> entities = Json.obj("description", Json.obj("urls", links(user.description, user.description.length())));
    if (user.url != null) entities.put("url", Json.obj("urls", links(user.url, user.url.length())));
    // default_profile is always true, utc_offset, time_zone and lang are always null, and
    // geo_enabled, follow_request_sent and notifications are always false here, whatever the
    // account's settings, unlike Twitter, which fills them from the account.
    return Json.obj(
        "id", user.id, "id_str", String.valueOf(user.id),
        "name", user.name, "screen_name", user.screenName,
        "location", user.location, "description", user.description, "url", user.url,
        "entities", entities,
        "protected", user.isProtected, "verified", user.verified,
        "followers_count", store.followers(user).size(), "friends_count", user.following.size(),
        "listed_count", listed, "favourites_count", user.likes.size(), "statuses_count", statuses,
        "created_at", date(user.createdAt),
        "utc_offset", null, "time_zone", null, "geo_enabled", false, "lang", null,
        "profile_image_url", avatar, "profile_image_url_https", avatar,
        "profile_banner_url", user.banner == null ? null : store.base + "/profile_banners/" + user.id + "/" + user.bannerVersion,
        "default_profile", true, "default_profile_image", user.avatar == null,
        "following", viewer.following.contains(user.id), "follow_request_sent", false, "notifications", false,
        "blocking", viewer.blocking.contains(user.id), "blocked_by", user.blocking.contains(viewer.id));
  }

  List<Object> users(Iterable<User> users) {
    List<Object> result = new ArrayList<>();
    for (User user : users) result.add(user(user));
    return result;
  }

  // ---- statuses

  Map<String, Object> status(Tweet tweet) {
    return status(tweet, true);
  }

  List<Object> statuses(Iterable<Tweet> tweets) {
    List<Object> result = new ArrayList<>();
    for (Tweet tweet : tweets) result.add(status(tweet));
    return result;
  }

  private Map<String, Object> status(Tweet tweet, boolean withQuote) {
    Tweet original = store.original(tweet);
    User author = store.users.get(tweet.userId);
    Map<String, Object> json = Json.obj(
        "created_at", date(tweet.createdAt), "id", tweet.id, "id_str", String.valueOf(tweet.id));
    if (extended) {
      json.put("full_text", tweet.text);
    } else {
      json.put("text", tweet.text);
    }
    // truncated is always false and the whole text is sent even when extended is false, unlike
    // Twitter, which cuts long tweets in that mode and sets truncated to true.
    json.put("truncated", false);
    json.put("display_text_range", indices(tweet.text, tweet.displayStart, tweet.displayEnd));
    // symbols is always an empty array in this stub, unlike Twitter, which lists the $cashtags
    // found in the text.
    Map<String, Object> entities = Json.obj(
        "hashtags", hashtags(tweet.text, tweet.displayEnd), "symbols", Json.arr(),
        "user_mentions", mentions(tweet.text, tweet.displayEnd), "urls", links(tweet.text, tweet.displayEnd));
    json.put("entities", entities);
    if (tweet.mediaIds.length > 0) {
      List<Object> media = tweetMedia(tweet, author);
      entities.put("media", Json.arr(media.get(0)));
      json.put("extended_entities", Json.obj("media", media));
    }
    json.put("source", "<a href=\"" + store.base + "\" rel=\"nofollow\">" + tweet.client + "</a>");
    User replied = store.users.get(tweet.inReplyToUserId);
    boolean reply = tweet.inReplyToStatusId != 0;
    json.put("in_reply_to_status_id", reply ? tweet.inReplyToStatusId : null);
    json.put("in_reply_to_status_id_str", reply ? String.valueOf(tweet.inReplyToStatusId) : null);
    json.put("in_reply_to_user_id", reply ? tweet.inReplyToUserId : null);
    json.put("in_reply_to_user_id_str", reply ? String.valueOf(tweet.inReplyToUserId) : null);
    json.put("in_reply_to_screen_name", reply && replied != null ? replied.screenName : null);
    json.put("user", user(author));
    if (tweet.latitude != null) {
      json.put("geo", Json.obj("type", "Point", "coordinates", Json.arr(tweet.latitude, tweet.longitude)));
      json.put("coordinates", Json.obj("type", "Point", "coordinates", Json.arr(tweet.longitude, tweet.latitude)));
    } else {
      json.put("geo", null);
      json.put("coordinates", null);
    }
    // place is always null here, unlike Twitter, which fills it for tweets tagged with a place.
    json.put("place", null);
    json.put("is_quote_status", tweet.quotedId != 0);
    if (tweet.quotedId != 0) {
      json.put("quoted_status_id", tweet.quotedId);
      json.put("quoted_status_id_str", String.valueOf(tweet.quotedId));
      Tweet quoted = store.tweets.get(tweet.quotedId);
      if (quoted != null && withQuote && store.canSee(viewer, quoted)) {
        String link = permalink(quoted);
        json.put("quoted_status_permalink", Json.obj("url", link, "expanded", link, "display", display(link)));
        json.put("quoted_status", status(quoted, false));
      }
    }
    if (original != tweet) json.put("retweeted_status", status(original, true));
    Tweet myRetweet = store.retweetBy(viewer, original);
    json.put("retweet_count", store.retweetsOf(original).size());
    json.put("favorite_count", original.likedBy.size());
    json.put("favorited", original.likedBy.contains(viewer.id));
    json.put("retweeted", myRetweet != null);
    if (myRetweet != null) {
      json.put("current_user_retweet", Json.obj("id", myRetweet.id, "id_str", String.valueOf(myRetweet.id)));
    }
    // possibly_sensitive is always false and lang is always und in this stub, unlike Twitter,
    // which flags sensitive media and sets a detected language code.
    json.put("possibly_sensitive", false);
    json.put("lang", "und");
    return json;
  }

  String permalink(Tweet tweet) {
    return store.base + "/" + store.users.get(tweet.userId).screenName + "/status/" + tweet.id;
  }

  private static String display(String link) {
    String shown = link.replaceFirst("^https?://(www\\.)?", "");
    return shown.length() > 26 ? shown.substring(0, 25) + "\u2026" : shown;
  }

  private List<Object> hashtags(String text, int end) {
    List<Object> result = new ArrayList<>();
    Matcher m = Store.HASHTAG.matcher(text).region(0, end);
    while (m.find()) result.add(Json.obj("text", m.group(1), "indices", indices(text, m.start(), m.end())));
    return result;
  }

  private List<Object> mentions(String text, int end) {
    List<Object> result = new ArrayList<>();
    Matcher m = Store.MENTION.matcher(text).region(0, end);
    while (m.find()) {
      User user = store.userByName(m.group(1));
      if (user == null) continue;
      result.add(Json.obj("screen_name", user.screenName, "name", user.name, "id", user.id,
          "id_str", String.valueOf(user.id), "indices", indices(text, m.start(), m.end())));
    }
    return result;
  }

  private static List<Object> links(String text, int end) {
    List<Object> result = new ArrayList<>();
    Matcher m = Store.LINK.matcher(text).region(0, end);
    while (m.find()) {
      // url and expanded_url are both the matched text in this stub, unlike Twitter, where url is
      // the shortened t.co link that wraps expanded_url.
      result.add(Json.obj("url", m.group(), "expanded_url", m.group(), "display_url", display(m.group()),
          "indices", indices(text, m.start(), m.end())));
    }
    return result;
  }

  // ---- media

  private List<Object> tweetMedia(Tweet tweet, User author) {
    Tweet original = store.original(tweet);
    String link = store.mediaLink(tweet.mediaIds[0]);
    int start = tweet.text.lastIndexOf(link);
    List<Object> result = new ArrayList<>();
    for (int i = 0; i < tweet.mediaIds.length; i++) {
      Media item = store.media.get(tweet.mediaIds[i]);
      String page = permalink(original) + (item.type.equals("photo") ? "/photo/" : "/video/") + (i + 1);
      result.add(media(item, link, indices(tweet.text, start, start + link.length()), page));
    }
    return result;
  }

  Map<String, Object> media(Media item, String link, List<Object> indices, String page) {
    String file = store.base + "/media/" + item.id + "." + item.extension;
    String still = item.type.equals("photo") ? file : store.base + "/media/" + item.id + "_thumb.png";
    int width = Math.max(1, item.width);
    int height = Math.max(1, item.height);
    Map<String, Object> json = Json.obj(
        "id", item.id, "id_str", String.valueOf(item.id), "indices", indices,
        "media_url", still, "media_url_https", still,
        "url", link, "display_url", display(link), "expanded_url", page, "type", item.type,
        "sizes", Json.obj(
            "thumb", Json.obj("w", 150, "h", 150, "resize", "crop"),
            "small", fit(width, height, 680), "medium", fit(width, height, 1200), "large", fit(width, height, 2048)),
        "ext_alt_text", item.altText);
    if (!item.type.equals("photo")) {
      int gcd = BigInteger.valueOf(width).gcd(BigInteger.valueOf(height)).intValue();
      Map<String, Object> variant = Json.obj("content_type", Images.contentType(item.extension), "url", file);
      if (item.type.equals("video")) variant.put("bitrate", item.durationMillis > 0 ? item.data.length * 8000L / item.durationMillis : 0);
      Map<String, Object> info = Json.obj("aspect_ratio", Json.arr(width / gcd, height / gcd), "variants", Json.arr(variant));
      if (item.type.equals("video")) info.put("duration_millis", item.durationMillis);
      json.put("video_info", info);
    }
    return json;
  }

  private static Map<String, Object> fit(int width, int height, int box) {
    double scale = Math.min(1.0, (double) box / Math.max(width, height));
    return Json.obj("w", (int) Math.round(width * scale), "h", (int) Math.round(height * scale), "resize", "fit");
  }

  // ---- direct messages, lists, saved searches, relationships

  Map<String, Object> message(Message message) {
    String link = message.mediaId != 0 ? store.mediaLink(message.mediaId) : null;
    int end = link == null ? message.text.length() : message.text.length() - link.length();
    Map<String, Object> data = Json.obj("text", message.text, "entities", Json.obj(
        "hashtags", hashtags(message.text, end), "symbols", Json.arr(),
        "user_mentions", mentions(message.text, end), "urls", links(message.text, end)));
    Media item = store.media.get(message.mediaId);
    if (item != null) {
      String page = store.base + "/messages/" + message.senderId + "-" + message.recipientId + "/" + message.id;
      data.put("attachment", Json.obj("type", "media",
          "media", media(item, link, indices(message.text, end, message.text.length()), page)));
    }
    return Json.obj("type", "message_create", "id", String.valueOf(message.id),
        "created_timestamp", String.valueOf(message.createdAt),
        "message_create", Json.obj(
            "target", Json.obj("recipient_id", String.valueOf(message.recipientId)),
            "sender_id", String.valueOf(message.senderId),
            "message_data", data));
  }

  Map<String, Object> list(UserList list) {
    User owner = store.users.get(list.ownerId);
    String slug = list.name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]+", "-");
    // subscriber_count is always 0 and following is always false in this stub, unlike Twitter,
    // which counts real subscribers and reports whether the viewer subscribes.
    return Json.obj("id", list.id, "id_str", String.valueOf(list.id), "name", list.name,
        "slug", slug, "full_name", "@" + owner.screenName + "/" + slug, "uri", "/" + owner.screenName + "/lists/" + slug,
        "description", list.description, "mode", list.isPublic ? "public" : "private",
        "member_count", list.members.size(), "subscriber_count", 0, "following", false,
        "created_at", date(list.createdAt), "user", user(owner));
  }

  static Map<String, Object> savedSearch(SavedSearch search) {
    return Json.obj("id", search.id, "id_str", String.valueOf(search.id), "query", search.query,
        "name", search.query, "position", null, "created_at", date(search.createdAt));
  }

  static Map<String, Object> relationship(User source, User target) {
    // muting, notifications_enabled, all_replies, marked_spam, following_received and
    // following_requested are fixed to false in this stub, unlike Twitter, which reports the
    // actual state between the two accounts.
    return Json.obj("relationship", Json.obj(
        "source", Json.obj("id", source.id, "id_str", String.valueOf(source.id), "screen_name", source.screenName,
            "following", source.following.contains(target.id), "followed_by", target.following.contains(source.id),
            "blocking", source.blocking.contains(target.id), "blocked_by", target.blocking.contains(source.id),
            "muting", false, "want_retweets", !source.noRetweets.contains(target.id),
            "notifications_enabled", false, "all_replies", false, "marked_spam", false,
            "can_dm", target.following.contains(source.id) || target.openDms,
            "following_received", false, "following_requested", false),
        "target", Json.obj("id", target.id, "id_str", String.valueOf(target.id), "screen_name", target.screenName,
            "following", target.following.contains(source.id), "followed_by", source.following.contains(target.id),
            "following_received", false, "following_requested", false)));
  }
}
