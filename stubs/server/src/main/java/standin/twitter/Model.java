// Local stand-in for the Twitter API, used by the start command and tests: the in-memory records
// (users, statuses, media, direct messages, lists, saved searches, trend places).
package standin.twitter;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeMap;

final class Model {
  private Model() {
  }

  static final class User {
    long id;
    long createdAt;
    String screenName;
    String name;
    String description = "";
    String location = "";
    String url;
    boolean verified;
    boolean isProtected;
    /** Accepts direct messages from anyone, not only from the users it follows. */
    boolean openDms;
    /** In order: ids this user follows, hides retweets of, blocks, and the statuses it liked. */
    final LinkedHashSet<Long> following = new LinkedHashSet<>();
    final LinkedHashSet<Long> noRetweets = new LinkedHashSet<>();
    final LinkedHashSet<Long> blocking = new LinkedHashSet<>();
    final LinkedHashSet<Long> likes = new LinkedHashSet<>();
    byte[] avatar;
    int avatarVersion = 1;
    byte[] banner;
    long bannerVersion;
  }

  static final class Tweet {
    long id;
    long userId;
    long createdAt;
    /** The whole text: automatic reply mentions, the typed text, then the media link if any. */
    String text;
    /** The typed part of text, in chars: [displayStart, displayEnd). */
    int displayStart;
    int displayEnd;
    long inReplyToStatusId;
    long inReplyToUserId;
    long quotedId;
    long retweetOf;
    long[] mediaIds = new long[0];
    /** The application that posted it: the OAuth consumer key. */
    String client = "web";
    Double latitude;
    Double longitude;
    final LinkedHashSet<Long> likedBy = new LinkedHashSet<>();
  }

  static final class Media {
    long id;
    long ownerId;
    String category;
    String mimeType;
    long totalBytes;
    /** APPEND segments by index until FINALIZE joins them into data. */
    final TreeMap<Integer, byte[]> segments = new TreeMap<>();
    byte[] data;
    /** photo, animated_gif or video */
    String type;
    String extension;
    int width;
    int height;
    long durationMillis;
    String altText;
  }

  static final class Message {
    long id;
    long senderId;
    long recipientId;
    long createdAt;
    String text;
    long mediaId;
    final Set<Long> deletedFor = new HashSet<>();
  }

  static final class UserList {
    long id;
    long ownerId;
    long createdAt;
    String name;
    String description = "";
    boolean isPublic = true;
    final LinkedHashSet<Long> members = new LinkedHashSet<>();
  }

  static final class SavedSearch {
    long id;
    long userId;
    long createdAt;
    String query;
  }

  static final class Place {
    int woeid;
    String name;
    String country = "";
    String countryCode;
    double latitude;
    double longitude;
  }
}
