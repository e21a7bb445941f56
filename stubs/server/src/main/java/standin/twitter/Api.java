// Local stand-in for the Twitter API, used by the start command and tests: the REST routes under
// /1.1/ (and media/upload.json, which the upload host serves on Twitter), worked out on the Store.
package standin.twitter;

import standin.twitter.Model.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers REST calls by path: handle strips the /1.1/ prefix and .json suffix, moves a trailing
 * numeric segment into the id parameter, then switches on the method plus path. Each route reads
 * or changes the shared Store in place and builds its JSON through Render for the requesting user.
 * Routes that match nothing raise not-found, and failed checks throw ApiException with an HTTP
 * status and an error code.
 */
final class Api {
  /** A reply with a status and no body. */
  static final class Empty {
    final int status;

    Empty(int status) {
      this.status = status;
    }
  }

  private static final Pattern QUERY_TOKEN = Pattern.compile("(-?)(\"[^\"]*\"|\\S+)");

  private final Store store;

  Api(Store store) {
    this.store = store;
  }

  Object handle(Request r) {
    String path = r.path.substring("/1.1/".length());
    if (path.endsWith(".json")) path = path.substring(0, path.length() - ".json".length());
    int slash = path.lastIndexOf('/');
    if (slash > 0 && path.substring(slash + 1).matches("\\d+")) {
      r.params.put("id", path.substring(slash + 1));
      path = path.substring(0, slash);
    }
    final User me = r.viewer;
    Render out = new Render(store, me, "extended".equals(r.param("tweet_mode")));
    switch (r.method + " " + path) {
      // ---- timelines and statuses
      case "GET statuses/home_timeline":
        return out.statuses(store.timeline(r, store.newestFirst(), t -> store.inHome(me, t), 200));
      case "GET statuses/mentions_timeline":
        return out.statuses(store.timeline(r, store.newestFirst(), t -> store.isMention(me, t), 200));
      case "GET statuses/user_timeline": {
        User target = targetOr(r, me);
        boolean noReplies = r.bool("exclude_replies", false);
        boolean retweets = r.bool("include_rts", true);
        return out.statuses(store.timeline(r, store.newestFirst(), t -> t.userId == target.id
            && !(noReplies && t.inReplyToStatusId != 0) && (retweets || t.retweetOf == 0) && store.canSee(me, t), 200));
      }
      case "GET statuses/retweets_of_me":
        return out.statuses(store.timeline(r, store.newestFirst(), t -> t.userId == me.id && t.retweetOf == 0
            && !store.retweetsOf(t).isEmpty(), 100));
      case "GET statuses/retweets": {
        List<Tweet> retweets = store.retweetsOf(store.original(store.visible(me, id(r))));
        retweets.removeIf(t -> !store.canSee(me, t));
        return out.statuses(retweets.subList(0, Math.min(retweets.size(), Math.max(1, Math.min(r.intParam("count", 100), 100)))));
      }
      case "GET statuses/retweeters/ids": {
        List<Long> ids = new ArrayList<>();
        for (Tweet t : store.retweetsOf(store.original(store.visible(me, id(r))))) ids.add(t.userId);
        return cursored(r, "ids", ids, 100, 100, id -> id);
      }
      case "GET statuses/liking_users": {
        List<Long> ids = new ArrayList<>(store.original(store.visible(me, id(r))).likedBy);
        Collections.reverse(ids);
        int count = Math.max(1, Math.min(r.intParam("count", 100), 100));
        List<User> likers = new ArrayList<>();
        for (Long id : ids.subList(0, Math.min(count, ids.size()))) likers.add(store.users.get(id));
        return out.users(likers);
      }
      case "GET statuses/show":
        return out.status(store.visible(me, id(r)));
      case "GET statuses/lookup":
      case "POST statuses/lookup": {
        List<Tweet> found = new ArrayList<>();
        for (long id : ids(r.require("id"))) {
          Tweet t = store.tweets.get(id);
          if (t != null && store.canSee(me, t)) found.add(t);
        }
        return out.statuses(found);
      }
      case "POST statuses/update": {
        Set<Long> exclude = new LinkedHashSet<>();
        for (long id : ids(r.param("exclude_reply_user_ids"))) exclude.add(id);
        String lat = r.param("lat");
        String lon = r.param("long");
        Tweet t = store.post(me, r.params.get("status"), r.longParam("in_reply_to_status_id", -1),
            r.bool("auto_populate_reply_metadata", false), exclude, ids(r.param("media_ids")), r.param("attachment_url"),
            lat == null ? null : Double.valueOf(lat), lon == null ? null : Double.valueOf(lon));
        String client = r.oauth.get("oauth_consumer_key");
        if (client != null) t.client = client;
        return out.status(t);
      }
      case "POST statuses/destroy": {
        Tweet t = store.tweet(id(r));
        if (t.userId != me.id) throw new ApiException(403, 183, "You may not delete another user's status.");
        Map<String, Object> json = out.status(t);
        store.delete(t);
        return json;
      }
      case "POST statuses/retweet":
        return out.status(store.retweet(me, store.visible(me, id(r))));
      case "POST statuses/unretweet": {
        Tweet original = store.original(store.tweet(id(r)));
        Tweet retweet = store.retweetBy(me, original);
        if (retweet != null) store.delete(retweet);
        return out.status(original);
      }

      // ---- likes
      case "GET favorites/list": {
        User target = targetOr(r, me);
        List<Tweet> liked = new ArrayList<>();
        for (Long id : target.likes) liked.add(0, store.tweets.get(id));
        return out.statuses(store.timeline(r, liked, t -> store.canSee(me, t), 200));
      }
      case "POST favorites/create": {
        Tweet t = store.visible(me, id(r));
        store.like(me, t);
        return out.status(store.original(t));
      }
      case "POST favorites/destroy": {
        Tweet t = store.tweet(id(r));
        store.unlike(me, t);
        return out.status(store.original(t));
      }

      // ---- search, saved searches, trends
      case "GET search/tweets":
        return search(r, me, out);
      case "GET saved_searches/list": {
        List<Object> result = new ArrayList<>();
        for (SavedSearch s : store.savedSearches.values()) {
          if (s.userId == me.id) result.add(Render.savedSearch(s));
        }
        return result;
      }
      case "POST saved_searches/create": {
        String query = r.require("query");
        for (SavedSearch s : store.savedSearches.values()) {
          if (s.userId == me.id && s.query.equals(query)) throw new ApiException(403, 172, "You have already saved this search.");
        }
        SavedSearch s = new SavedSearch();
        s.id = store.nextId();
        s.userId = me.id;
        s.query = query;
        s.createdAt = System.currentTimeMillis();
        store.savedSearches.put(s.id, s);
        return Render.savedSearch(s);
      }
      case "POST saved_searches/destroy":
        return Render.savedSearch(store.savedSearches.remove(savedSearch(r, me).id));
      case "GET trends/place":
        return trends(r, place(r.longParam("id", 0)));
      case "GET trends/available":
        return places(store.places);
      case "GET trends/closest": {
        double lat = Double.parseDouble(r.require("lat"));
        double lon = Double.parseDouble(r.require("long"));
        List<Place> towns = new ArrayList<>();
        for (Place p : store.places) {
          if (p.woeid != 1) towns.add(p);
        }
        towns.sort(Comparator.comparingDouble(p -> Math.hypot(p.latitude - lat, p.longitude - lon)));
        return places(towns.isEmpty() ? store.places.subList(0, Math.min(1, store.places.size())) : towns.subList(0, 1));
      }

      // ---- lists
      case "GET lists/list": {
        User target = targetOr(r, me);
        List<Object> owned = new ArrayList<>();
        for (UserList list : store.lists.values()) {
          if (list.ownerId == target.id && (list.isPublic || target == me)) owned.add(out.list(list));
        }
        return owned;
      }
      case "GET lists/memberships": {
        User target = targetOr(r, me);
        boolean ownedOnly = r.bool("filter_to_owned_lists", false);
        List<UserList> found = new ArrayList<>();
        for (UserList list : store.lists.values()) {
          if (list.members.contains(target.id) && (list.isPublic || list.ownerId == me.id)
              && (!ownedOnly || list.ownerId == me.id)) {
            found.add(list);
          }
        }
        return cursored(r, "lists", found, 20, 1000, out::list);
      }
      case "GET lists/statuses": {
        UserList list = list(r, me, false);
        boolean retweets = r.bool("include_rts", true);
        return out.statuses(store.timeline(r, store.newestFirst(), t -> list.members.contains(t.userId)
            && (retweets || t.retweetOf == 0) && store.canSee(me, t), 200));
      }
      case "GET lists/members": {
        List<User> members = new ArrayList<>();
        for (Long id : list(r, me, false).members) members.add(store.users.get(id));
        return cursored(r, "users", members, 20, 5000, out::user);
      }
      case "POST lists/create": {
        String name = r.require("name");
        if (name.length() > 25) throw new ApiException(403, 44, "name parameter is invalid.");
        UserList list = new UserList();
        list.id = store.nextId();
        list.ownerId = me.id;
        list.createdAt = System.currentTimeMillis();
        list.name = name;
        list.isPublic = !"private".equals(r.param("mode"));
        if (r.param("description") != null) list.description = r.param("description");
        store.lists.put(list.id, list);
        return out.list(list);
      }
      case "POST lists/destroy": {
        UserList list = list(r, me, true);
        store.lists.remove(list.id);
        return out.list(list);
      }
      case "POST lists/members/create": {
        UserList list = list(r, me, true);
        list.members.add(target(r).id);
        return out.list(list);
      }
      case "POST lists/members/destroy": {
        UserList list = list(r, me, true);
        list.members.remove(target(r).id);
        return out.list(list);
      }

      // ---- users, friendships, blocks
      case "GET users/show":
        return out.user(target(r));
      case "GET users/lookup":
      case "POST users/lookup": {
        List<User> found = usersIn(r);
        if (found.isEmpty()) throw new ApiException(404, 17, "No user matches for specified terms.");
        return out.users(found);
      }
      case "GET users/search": {
        String[] words = r.require("q").toLowerCase(Locale.ROOT).split("\\s+");
        List<User> found = new ArrayList<>();
        for (User user : store.users.values()) {
          String about = (user.screenName + " " + user.name + " " + user.description).toLowerCase(Locale.ROOT);
          boolean all = !user.blocking.contains(me.id);
          for (String word : words) all &= about.contains(word.startsWith("@") ? word.substring(1) : word);
          if (all) found.add(user);
        }
        found.sort(Comparator.comparingInt((User u) -> -store.followers(u).size()));
        int count = Math.max(1, Math.min(r.intParam("count", 20), 20));
        int from = (Math.max(1, r.intParam("page", 1)) - 1) * count;
        return out.users(found.subList(Math.min(from, found.size()), Math.min(from + count, found.size())));
      }
      case "POST users/report_spam": {
        User target = target(r);
        if (r.bool("perform_block", true)) store.block(me, target);
        return out.user(target);
      }
      case "GET friends/ids":
      case "GET followers/ids": {
        User target = targetOr(r, me);
        List<Long> ids = new ArrayList<>();
        if (path.startsWith("friends")) {
          ids.addAll(target.following);
        } else {
          for (User user : store.followers(target)) ids.add(user.id);
        }
        Collections.reverse(ids);
        return cursored(r, "ids", ids, 5000, 5000, id -> id);
      }
      case "GET friends/list":
      case "GET followers/list": {
        User target = targetOr(r, me);
        List<User> found = new ArrayList<>();
        if (path.startsWith("friends")) {
          for (Long id : target.following) found.add(store.users.get(id));
        } else {
          found.addAll(store.followers(target));
        }
        Collections.reverse(found);
        return cursored(r, "users", found, 20, 200, out::user);
      }
      case "GET friendships/show": {
        User source = r.param("source_id") != null ? store.user(r.longParam("source_id", 0))
            : r.param("source_screen_name") != null ? named(r.param("source_screen_name")) : me;
        User target = r.param("target_id") != null ? store.user(r.longParam("target_id", 0))
            : named(r.require("target_screen_name"));
        return Render.relationship(source, target);
      }
      case "GET friendships/lookup": {
        List<Object> result = new ArrayList<>();
        for (User user : usersIn(r)) {
          List<Object> connections = new ArrayList<>();
          if (me.following.contains(user.id)) connections.add("following");
          if (user.following.contains(me.id)) connections.add("followed_by");
          if (me.blocking.contains(user.id)) connections.add("blocking");
          // Only following, followed_by, blocking and none are reported here; Twitter also reports
          // connections such as muting and following_requested, which this stub never returns.
          if (connections.isEmpty()) connections.add("none");
          result.add(Json.obj("name", user.name, "screen_name", user.screenName, "id", user.id,
              "id_str", String.valueOf(user.id), "connections", connections));
        }
        return result;
      }
      case "GET friendships/no_retweets/ids":
        return new ArrayList<>(me.noRetweets);
      case "POST friendships/create": {
        User target = target(r);
        store.follow(me, target);
        return out.user(target);
      }
      case "POST friendships/destroy": {
        User target = target(r);
        me.following.remove(target.id);
        me.noRetweets.remove(target.id);
        return out.user(target);
      }
      case "POST friendships/update": {
        User target = target(r);
        if (r.param("retweets") != null) {
          if (r.bool("retweets", true)) me.noRetweets.remove(target.id);
          else me.noRetweets.add(target.id);
        }
        return Render.relationship(me, target);
      }
      case "GET blocks/list":
      case "GET blocks/ids": {
        List<User> blocked = new ArrayList<>();
        for (Long id : me.blocking) blocked.add(store.users.get(id));
        Collections.reverse(blocked);
        if (path.equals("blocks/ids")) return cursored(r, "ids", blocked, 5000, 5000, u -> u.id);
        return cursored(r, "users", blocked, 20, 200, out::user);
      }
      case "POST blocks/create": {
        User target = target(r);
        store.block(me, target);
        return out.user(target);
      }
      case "POST blocks/destroy": {
        User target = target(r);
        me.blocking.remove(target.id);
        return out.user(target);
      }

      // ---- own account
      case "GET account/verify_credentials":
        return out.user(me);
      case "POST account/update_profile": {
        if (r.param("name") != null) me.name = r.param("name");
        if (r.params.containsKey("url")) me.url = r.param("url");
        if (r.params.containsKey("location")) me.location = r.params.get("location");
        if (r.params.containsKey("description")) me.description = r.params.get("description");
        if (me.name.length() > 50 || me.description.length() > 160) {
          throw new ApiException(403, 120, "Account update failed: value is too long.");
        }
        return out.user(me);
      }
      case "POST account/update_profile_image": {
        byte[] image = r.file("image", "image");
        if (image == null) throw ApiException.missing("image");
        me.avatar = image;
        me.avatarVersion++;
        return out.user(me);
      }
      case "POST account/update_profile_banner": {
        byte[] banner = r.file("banner", "banner");
        if (banner == null) throw ApiException.missing("banner");
        me.banner = banner;
        me.bannerVersion = System.currentTimeMillis() / 1000;
        return new Empty(201);
      }

      // ---- direct messages
      case "GET direct_messages/events/list": {
        List<Message> mine = new ArrayList<>();
        for (Message m : store.messages.descendingMap().values()) {
          if ((m.senderId == me.id || m.recipientId == me.id) && !m.deletedFor.contains(me.id)) mine.add(m);
        }
        int count = Math.max(1, Math.min(r.intParam("count", 20), 50));
        // The cursor is a decimal offset into the newest-first message list, so a non-numeric
        // cursor fails to parse; Twitter's direct-message cursors are opaque strings.
        int from = r.param("cursor") == null ? 0 : Integer.parseInt(r.param("cursor"));
        List<Object> events = new ArrayList<>();
        for (Message m : mine.subList(Math.min(from, mine.size()), Math.min(from + count, mine.size()))) events.add(out.message(m));
        Map<String, Object> json = Json.obj("events", events);
        if (from + count < mine.size()) json.put("next_cursor", String.valueOf(from + count));
        return json;
      }
      case "GET direct_messages/events/show":
        return Json.obj("event", out.message(message(r, me)));
      case "DELETE direct_messages/events/destroy":
        message(r, me).deletedFor.add(me.id);
        return new Empty(204);
      case "POST direct_messages/events/new":
        return Json.obj("event", out.message(sendMessage(r, me)));

      // ---- media (the upload host)
      case "POST media/upload":
      case "GET media/upload":
        return upload(r, me);
      case "POST media/metadata/create": {
        Map<String, Object> body = Json.map(r.json);
        Media item = store.media.get(Json.lng(body.get("media_id")));
        if (item == null || item.ownerId != me.id) throw new ApiException(400, 324, "Some of the submitted media were not valid.");
        String text = Json.str(Json.map(body.get("alt_text")).get("text"));
        if (text != null && text.codePointCount(0, text.length()) > 1000) {
          throw new ApiException(400, 44, "alt_text parameter is invalid.");
        }
        item.altText = text;
        return new Empty(200);
      }
      default:
        throw ApiException.notFound();
    }
  }

  // ---- parameters

  private static long id(Request r) {
    return r.longParam("id", 0);
  }

  static long[] ids(String csv) {
    if (csv == null || csv.trim().isEmpty()) return new long[0];
    String[] parts = csv.split(",");
    long[] ids = new long[parts.length];
    for (int i = 0; i < parts.length; i++) ids[i] = Long.parseLong(parts[i].trim());
    return ids;
  }

  private User named(String screenName) {
    User user = store.userByName(screenName);
    if (user == null) throw ApiException.noUser();
    return user;
  }

  private User target(Request r) {
    if (r.param("user_id") != null) return store.user(r.longParam("user_id", 0));
    if (r.param("screen_name") != null) return named(r.param("screen_name"));
    throw ApiException.missing("user_id or screen_name");
  }

  private User targetOr(Request r, User me) {
    return r.param("user_id") == null && r.param("screen_name") == null ? me : target(r);
  }

  /** The users named by the user_id and screen_name lists, known ones only. */
  private List<User> usersIn(Request r) {
    List<User> found = new ArrayList<>();
    for (long id : ids(r.param("user_id"))) {
      if (store.users.containsKey(id)) found.add(store.users.get(id));
    }
    for (String name : r.param("screen_name") == null ? new String[0] : r.param("screen_name").split(",")) {
      User user = store.userByName(name.trim());
      if (user != null && !found.contains(user)) found.add(user);
    }
    return found;
  }

  private SavedSearch savedSearch(Request r, User me) {
    SavedSearch s = store.savedSearches.get(id(r));
    if (s == null || s.userId != me.id) throw ApiException.notFound();
    return s;
  }

  private UserList list(Request r, User me, boolean mustOwn) {
    UserList found = store.lists.get(r.longParam("list_id", 0));
    if (found == null || (!found.isPublic && found.ownerId != me.id)) throw ApiException.notFound();
    if (mustOwn && found.ownerId != me.id) throw new ApiException(403, 34, "You may not change a list you do not own.");
    return found;
  }

  private Message message(Request r, User me) {
    Message m = store.messages.get(id(r));
    if (m == null || (m.senderId != me.id && m.recipientId != me.id) || m.deletedFor.contains(me.id)) {
      throw ApiException.notFound();
    }
    return m;
  }

  /**
   * Cursors are offsets into the whole result: -1 (or 0) is the first page, a positive cursor is
   * the offset of a later page and a negative one below -1 leads back (offset = -cursor - 1).
   */
  private static <T> Map<String, Object> cursored(Request r, String key, List<T> all, int defaultCount, int maxCount,
                                                  Function<T, Object> render) {
    // Twitter's cursors carry no offset meaning that clients may compute with; they only pass back
    // values returned earlier, while this stub derives them from positions in the list.
    long cursor = r.longParam("cursor", -1);
    int from = (int) Math.min(all.size(), cursor > 0 ? cursor : cursor < -1 ? -cursor - 1 : 0);
    int count = Math.max(1, Math.min(r.intParam("count", defaultCount), maxCount));
    int to = Math.min(all.size(), from + count);
    List<Object> items = new ArrayList<>();
    for (T item : all.subList(from, to)) items.add(render.apply(item));
    long next = to < all.size() ? to : 0;
    long previous = from > 0 ? -(Math.max(0, from - count) + 1) : 0;
    return Json.obj(key, items, "next_cursor", next, "next_cursor_str", String.valueOf(next),
        "previous_cursor", previous, "previous_cursor_str", String.valueOf(previous));
  }

  // ---- search: words, "phrases", #tags, @names, from:, to:, filter:, - for not, OR between terms

  private Object search(Request r, User me, Render out) {
    String q = r.require("q");
    List<List<Predicate<Tweet>>> clauses = new ArrayList<>();
    boolean or = false;
    Matcher m = QUERY_TOKEN.matcher(q);
    while (m.find()) {
      String token = m.group(2);
      if (m.group(1).isEmpty() && token.equals("AND")) continue;
      if (m.group(1).isEmpty() && token.equals("OR")) {
        or = true;
        continue;
      }
      Predicate<Tweet> term = term(token);
      if (!m.group(1).isEmpty()) term = term.negate();
      if (or && !clauses.isEmpty()) clauses.get(clauses.size() - 1).add(term);
      else clauses.add(new ArrayList<>(Collections.singletonList(term)));
      or = false;
    }
    Predicate<Tweet> matches = t -> {
      if (!store.canSee(me, t) || Store.blocked(me, store.users.get(t.userId))) return false;
      for (List<Predicate<Tweet>> clause : clauses) {
        boolean any = false;
        for (Predicate<Tweet> term : clause) any |= term.test(t);
        if (!any) return false;
      }
      return true;
    };
    boolean popular = "popular".equals(r.param("result_type"));
    Iterable<Tweet> source = store.newestFirst();
    if (popular) {
      List<Tweet> ranked = new ArrayList<>();
      for (Tweet t : store.newestFirst()) {
        if (t.retweetOf == 0 && (!t.likedBy.isEmpty() || !store.retweetsOf(t).isEmpty())) ranked.add(t);
      }
      ranked.sort(Comparator.comparingInt((Tweet t) -> -(t.likedBy.size() + store.retweetsOf(t).size())));
      source = ranked;
    }
    int count = Math.max(1, Math.min(r.intParam("count", 15), 100));
    List<Tweet> found = store.collect(source, matches, r.longParam("since_id", 0), r.longParam("max_id", Long.MAX_VALUE), count + 1);
    boolean more = found.size() > count;
    if (more) found = found.subList(0, count);
    String encoded = encode(q);
    long maxId = found.isEmpty() ? 0 : found.get(0).id;
    // completed_in is always 0.001 in this stub, whereas Twitter reports the time the search
    // actually took.
    Map<String, Object> meta = Json.obj("completed_in", 0.001, "max_id", maxId, "max_id_str", String.valueOf(maxId),
        "query", encoded, "refresh_url", "?since_id=" + maxId + "&q=" + encoded + "&include_entities=1",
        "count", count, "since_id", r.longParam("since_id", 0), "since_id_str", String.valueOf(r.longParam("since_id", 0)));
    if (more && !popular) {
      meta.put("next_results", "?max_id=" + (found.get(found.size() - 1).id - 1) + "&q=" + encoded + "&count=" + count
          + "&include_entities=1" + (r.param("result_type") != null ? "&result_type=" + r.param("result_type") : ""));
    }
    return Json.obj("statuses", out.statuses(found), "search_metadata", meta);
  }

  private Predicate<Tweet> term(String token) {
    String lower = token.toLowerCase(Locale.ROOT);
    if (lower.startsWith("from:")) {
      return t -> store.users.get(t.userId).screenName.equalsIgnoreCase(token.substring(5));
    }
    if (lower.startsWith("to:")) {
      return t -> {
        User replied = store.users.get(t.inReplyToUserId);
        return replied != null && replied.screenName.equalsIgnoreCase(token.substring(3));
      };
    }
    switch (lower) {
      case "filter:replies": return t -> t.inReplyToStatusId != 0;
      case "filter:retweets":
      case "filter:nativeretweets": return t -> t.retweetOf != 0;
      case "filter:media": return t -> t.mediaIds.length > 0;
      case "filter:links": return t -> t.mediaIds.length > 0 || Store.LINK.matcher(t.text).find();
      case "filter:quote": return t -> t.quotedId != 0;
      default: break;
    }
    String word = lower.startsWith("\"") ? lower.substring(1, Math.max(1, lower.length() - 1)) : lower;
    Pattern pattern = Pattern.compile("(?<![\\w#@])" + Pattern.quote(word) + "(?!\\w)");
    return t -> pattern.matcher(t.text.toLowerCase(Locale.ROOT)).find();
  }

  private static String encode(String s) {
    try {
      return java.net.URLEncoder.encode(s, "UTF-8").replace("+", "%20");
    } catch (java.io.UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  // ---- trends: the hashtags of recent statuses, ranked by how many users posted them

  private Place place(long woeid) {
    for (Place p : store.places) {
      if (p.woeid == woeid) return p;
    }
    throw ApiException.notFound();
  }

  private Object trends(Request r, Place place) {
    // Hashtag counts here cover seven days and tweet_volume counts every use in that window;
    // Twitter reports volume for the last 24 hours, or null where it has none.
    long since = System.currentTimeMillis() - 7L * 24 * 3600 * 1000;
    Map<String, String> names = new LinkedHashMap<>();
    Map<String, Set<Long>> users = new LinkedHashMap<>();
    Map<String, Integer> volume = new LinkedHashMap<>();
    for (Tweet t : store.tweets.values()) {
      User author = store.users.get(t.userId);
      if (t.createdAt < since || author.isProtected) continue;
      if (place.woeid != 1 && !author.location.toLowerCase(Locale.ROOT).contains(place.name.toLowerCase(Locale.ROOT))) continue;
      Matcher m = Store.HASHTAG.matcher(t.text).region(0, t.displayEnd);
      while (m.find()) {
        String key = m.group(1).toLowerCase(Locale.ROOT);
        names.putIfAbsent(key, "#" + m.group(1));
        users.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(t.userId);
        volume.merge(key, 1, Integer::sum);
      }
    }
    List<String> keys = new ArrayList<>(names.keySet());
    keys.sort(Comparator.comparingInt((String k) -> -users.get(k).size()).thenComparingInt(k -> -volume.get(k)));
    List<Object> trends = new ArrayList<>();
    for (String key : keys.subList(0, Math.min(10, keys.size()))) {
      String query = encode(names.get(key));
      trends.add(Json.obj("name", names.get(key), "url", store.base + "/search?q=" + query, "promoted_content", null,
          "query", query, "tweet_volume", volume.get(key)));
    }
    String now = Render.asOf(System.currentTimeMillis());
    return Json.arr(Json.obj("trends", trends, "as_of", now, "created_at", now,
        "locations", Json.arr(Json.obj("name", place.name, "woeid", place.woeid))));
  }

  private Object places(List<Place> places) {
    List<Object> result = new ArrayList<>();
    for (Place p : places) {
      boolean country = p.woeid != 1 && p.name.equals(p.country);
      result.add(Json.obj("name", p.name, "woeid", p.woeid, "country", p.country, "countryCode", p.countryCode,
          "placeType", Json.obj("code", p.woeid == 1 ? 19 : country ? 12 : 7, "name", p.woeid == 1 ? "Supername" : country ? "Country" : "Town"),
          "parentid", p.woeid == 1 ? 0 : 1, "url", store.base + "/trends/" + p.woeid));
    }
    return result;
  }

  // ---- direct messages and media

  private Message sendMessage(Request r, User me) {
    Map<String, Object> create = Json.map(Json.map(Json.map(r.json).get("event")).get("message_create"));
    long recipientId = Json.lng(Json.map(create.get("target")).get("recipient_id"));
    Map<String, Object> data = Json.map(create.get("message_data"));
    User recipient = store.users.get(recipientId);
    if (recipient == null) throw new ApiException(404, 108, "Cannot find specified user.");
    if (recipient != me && (Store.blocked(me, recipient) || !(recipient.following.contains(me.id) || recipient.openDms))) {
      throw new ApiException(403, 150, "You cannot send messages to users who are not following you.");
    }
    String text = Json.str(data.get("text"));
    long mediaId = Json.lng(Json.map(Json.map(data.get("attachment")).get("media")).get("id"));
    if ((text == null || text.isEmpty()) && mediaId == 0) throw ApiException.missing("text");
    Message message = new Message();
    message.text = text == null ? "" : text;
    if (mediaId != 0) {
      Media item = store.media.get(mediaId);
      if (item == null || item.ownerId != me.id || item.data == null) {
        throw new ApiException(400, 324, "Some of the submitted media were not valid.");
      }
      message.mediaId = mediaId;
      message.text += (message.text.isEmpty() ? "" : " ") + store.mediaLink(mediaId);
    }
    message.id = store.nextId();
    message.senderId = me.id;
    message.recipientId = recipient.id;
    message.createdAt = System.currentTimeMillis();
    store.messages.put(message.id, message);
    return message;
  }

  private Object upload(Request r, User me) {
    String command = r.param("command");
    if (command == null) {
      byte[] data = r.file("media", "media_data");
      if (data == null) throw ApiException.missing("media");
      Media item = store.newMedia(me, r.param("media_category"), null, data.length);
      store.finish(item, data);
      return uploaded(item);
    }
    if (command.equals("INIT")) {
      long total = r.longParam("total_bytes", -1);
      if (total < 0) throw ApiException.missing("total_bytes");
      Media item = store.newMedia(me, r.param("media_category"), r.require("media_type"), total);
      return Json.obj("media_id", item.id, "media_id_string", String.valueOf(item.id), "expires_after_secs", 86400);
    }
    Media item = store.media.get(r.longParam("media_id", 0));
    if (item == null || item.ownerId != me.id) throw new ApiException(400, 324, "Some of the submitted media were not valid.");
    switch (command) {
      case "APPEND": {
        byte[] data = r.file("media", "media_data");
        if (data == null) throw ApiException.missing("media");
        if (item.data != null) throw new ApiException(400, 324, "The media was already finalized.");
        item.segments.put(r.intParam("segment_index", 0), data);
        return new Empty(204);
      }
      case "FINALIZE": {
        java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
        for (byte[] segment : item.segments.values()) all.write(segment, 0, segment.length);
        if (all.size() != item.totalBytes) {
          throw new ApiException(400, 324, "Segments do not add up to the provided total file size.");
        }
        item.segments.clear();
        store.finish(item, all.toByteArray());
        return uploaded(item);
      }
      case "STATUS":
        if (item.data == null) throw new ApiException(400, 324, "The media is not finalized.");
        return uploaded(item);
      default:
        throw new ApiException(400, 44, "command parameter is invalid.");
    }
  }

  /** Processing (size, length) is done while finalizing, so async categories report success at once. */
  private static Map<String, Object> uploaded(Media item) {
    Map<String, Object> json = Json.obj("media_id", item.id, "media_id_string", String.valueOf(item.id),
        "size", item.data.length, "expires_after_secs", 86400);
    if (item.type.equals("video")) {
      json.put("video", Json.obj("video_type", Images.contentType(item.extension)));
    } else {
      json.put("image", Json.obj("image_type", Images.contentType(item.extension), "w", item.width, "h", item.height));
    }
    if (item.category.endsWith("_video") || item.category.endsWith("_gif")) {
      // Twitter answers an asynchronous FINALIZE with state pending and a check_after_secs value,
      // and clients poll STATUS until it succeeds; this stub never reports pending.
      json.put("processing_info", Json.obj("state", "succeeded", "progress_percent", 100));
    }
    return json;
  }
}
