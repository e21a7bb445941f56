/*
 * Converts Tweet to and from a Parcel. CREATOR rebuilds a Tweet from twenty-three values, and
 * writeToParcel writes them in the identical order. Shared adapter fields handle the nested user
 * and retweeter, the display and media entity lists, and a nested quoted Tweet. Optional numbers,
 * the retweet time and the entity lists are wrapped in Utils.readNullable and writeNullable so
 * nulls survive the round trip. Booleans are stored as ints. Any field added to or moved in one
 * method must be matched in the other, or every later field is misread.
 */
package it.tallarel.android.fenix2.data.model;

import static paperparcel.internal.StaticAdapters.LONG_ADAPTER;
import static paperparcel.internal.StaticAdapters.STRING_ADAPTER;

import android.os.Parcel;
import android.os.Parcelable;

import it.tallarel.android.fenix2.tweet.entities.display.DisplayEntity;
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity;
import it.tallarel.android.fenix2.util.DateAdapter;

import java.util.Date;
import java.util.List;

import paperparcel.TypeAdapter;
import paperparcel.internal.ListAdapter;
import paperparcel.internal.ParcelableAdapter;
import paperparcel.internal.Utils;

@SuppressWarnings("all")
final class PaperParcelTweet {
  /**
   * This single User adapter serves both the author and the retweeter fields.
   */
  static final TypeAdapter<User> USER_PARCELABLE_ADAPTER = new ParcelableAdapter<>(null);

  static final TypeAdapter<DisplayEntity> DISPLAY_ENTITY_PARCELABLE_ADAPTER = new ParcelableAdapter<>(null);

  static final TypeAdapter<List<DisplayEntity>> DISPLAY_ENTITY_LIST_ADAPTER = new ListAdapter<>(DISPLAY_ENTITY_PARCELABLE_ADAPTER);

  static final TypeAdapter<MediaEntity> MEDIA_ENTITY_PARCELABLE_ADAPTER = new ParcelableAdapter<>(null);

  static final TypeAdapter<List<MediaEntity>> MEDIA_ENTITY_LIST_ADAPTER = new ListAdapter<>(MEDIA_ENTITY_PARCELABLE_ADAPTER);

  /**
   * This adapter lets a Tweet contain another Tweet, the quoted one. The nested tweet is encoded
   * by the same Parcelable logic, recursively.
   */
  static final TypeAdapter<Tweet> TWEET_PARCELABLE_ADAPTER = new ParcelableAdapter<>(null);

  static final Parcelable.Creator<Tweet> CREATOR = new Parcelable.Creator<Tweet>() {
    @Override
    public Tweet createFromParcel(Parcel source) {
      // The order of reads below is the wire format and must match writeToParcel exactly.
      long id = source.readLong();
      long accountId = source.readLong();
      User user = USER_PARCELABLE_ADAPTER.readFromParcel(source);
      String text = STRING_ADAPTER.readFromParcel(source);
      Date time = DateAdapter.INSTANCE.readFromParcel(source);
      // The local is named source_ because source already names the Parcel parameter.
      String source_ = STRING_ADAPTER.readFromParcel(source);
      // Each flag is stored as an int: 1 reads back as true, and any other value as false.
      boolean favoritedByMe = source.readInt() == 1;
      boolean retweetedByMe = source.readInt() == 1;
      // The reply status id, reply user id, original id and quoted tweet id are boxed Longs read
      // as nullable, so a tweet that is not a reply, retweet or quote keeps null instead of a
      // number.
      Long inReplyToStatusId = Utils.readNullable(source, LONG_ADAPTER);
      String inReplyToScreenName = STRING_ADAPTER.readFromParcel(source);
      Long inReplyToUserId = Utils.readNullable(source, LONG_ADAPTER);
      boolean retweet = source.readInt() == 1;
      User retweeter = USER_PARCELABLE_ADAPTER.readFromParcel(source);
      // The main time is read directly, but the retweet time is nullable, since a tweet that is
      // not a retweet may have none.
      Date retweetTime = Utils.readNullable(source, DateAdapter.INSTANCE);
      Long originalId = Utils.readNullable(source, LONG_ADAPTER);
      int favoriteCount = source.readInt();
      int retweetCount = source.readInt();
      List<DisplayEntity> displayEntities = Utils.readNullable(source, DISPLAY_ENTITY_LIST_ADAPTER);
      List<MediaEntity> mediaEntities = Utils.readNullable(source, MEDIA_ENTITY_LIST_ADAPTER);
      Long quotedTweetId = Utils.readNullable(source, LONG_ADAPTER);
      // The quoted tweet is read through the Tweet adapter, which runs this same decoding for the
      // nested tweet before the outer read continues with the display range.
      Tweet quoteTweet = TWEET_PARCELABLE_ADAPTER.readFromParcel(source);
      // The display text start and end are plain ints and the last two values in the stream.
      int displayTextStart = source.readInt();
      int displayTextEnd = source.readInt();
      return new Tweet(id, accountId, user, text, time, source_, favoritedByMe, retweetedByMe, inReplyToStatusId,
          inReplyToScreenName, inReplyToUserId, retweet, retweeter, retweetTime, originalId, favoriteCount,
          retweetCount, displayEntities, mediaEntities, quotedTweetId, quoteTweet, displayTextStart, displayTextEnd);
    }

    @Override
    public Tweet[] newArray(int size) {
      return new Tweet[size];
    }
  };

  private PaperParcelTweet() {
  }

  /**
   * Writes follow exactly the order CREATOR reads.
   */
  static void writeToParcel(Tweet value, Parcel parcel, int flags) {
    parcel.writeLong(value.getId());
    parcel.writeLong(value.getAccountId());
    USER_PARCELABLE_ADAPTER.writeToParcel(value.getUser(), parcel, flags);
    STRING_ADAPTER.writeToParcel(value.getText(), parcel, flags);
    DateAdapter.INSTANCE.writeToParcel(value.getTime(), parcel, flags);
    STRING_ADAPTER.writeToParcel(value.getSource(), parcel, flags);
    parcel.writeInt(value.isFavoritedByMe() ? 1 : 0);
    parcel.writeInt(value.isRetweetedByMe() ? 1 : 0);
    Utils.writeNullable(value.getInReplyToStatusId(), parcel, flags, LONG_ADAPTER);
    STRING_ADAPTER.writeToParcel(value.getInReplyToScreenName(), parcel, flags);
    Utils.writeNullable(value.getInReplyToUserId(), parcel, flags, LONG_ADAPTER);
    parcel.writeInt(value.isRetweet() ? 1 : 0);
    USER_PARCELABLE_ADAPTER.writeToParcel(value.getRetweeter(), parcel, flags);
    Utils.writeNullable(value.getRetweetTime(), parcel, flags, DateAdapter.INSTANCE);
    Utils.writeNullable(value.getOriginalId(), parcel, flags, LONG_ADAPTER);
    parcel.writeInt(value.getFavoriteCount());
    parcel.writeInt(value.getRetweetCount());
    Utils.writeNullable(value.getDisplayEntities(), parcel, flags, DISPLAY_ENTITY_LIST_ADAPTER);
    Utils.writeNullable(value.getMediaEntities(), parcel, flags, MEDIA_ENTITY_LIST_ADAPTER);
    Utils.writeNullable(value.getQuotedTweetId(), parcel, flags, LONG_ADAPTER);
    TWEET_PARCELABLE_ADAPTER.writeToParcel(value.getQuoteTweet(), parcel, flags);
    parcel.writeInt(value.getDisplayTextStart());
    parcel.writeInt(value.getDisplayTextEnd());
  }
}
