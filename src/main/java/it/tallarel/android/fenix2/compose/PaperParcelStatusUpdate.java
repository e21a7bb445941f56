/*
 * Converts StatusUpdate to and from a Parcel. Adapter fields are built once and shared by CREATOR
 * and writeToParcel. Nested tweets and users go through Parcelable adapters, and the attachment
 * and recipient lists go through list adapters that wrap an element adapter. Both methods visit
 * the seven fields in one fixed order: text, reply target, quoted tweet, attachments, excluded
 * recipients, longitude and latitude.
 */
package it.tallarel.android.fenix2.compose;

import static paperparcel.internal.StaticAdapters.DOUBLE_ADAPTER;
import static paperparcel.internal.StaticAdapters.STRING_ADAPTER;

import android.os.Parcel;
import android.os.Parcelable;

import it.tallarel.android.fenix2.data.model.Tweet;
import it.tallarel.android.fenix2.data.model.User;

import java.util.List;

import paperparcel.TypeAdapter;
import paperparcel.internal.ListAdapter;
import paperparcel.internal.ParcelableAdapter;
import paperparcel.internal.Utils;

@SuppressWarnings("all")
final class PaperParcelStatusUpdate {
  static final TypeAdapter<Tweet> TWEET_PARCELABLE_ADAPTER = new ParcelableAdapter<>(null);

  static final TypeAdapter<Attachment> ATTACHMENT_PARCELABLE_ADAPTER = new ParcelableAdapter<>(null);

  /**
   * Each list adapter delegates every element to the matching single-value adapter declared above
   * it, so list entries are encoded exactly like standalone values.
   */
  static final TypeAdapter<List<Attachment>> ATTACHMENT_LIST_ADAPTER = new ListAdapter<>(ATTACHMENT_PARCELABLE_ADAPTER);

  static final TypeAdapter<User> USER_PARCELABLE_ADAPTER = new ParcelableAdapter<>(null);

  static final TypeAdapter<List<User>> USER_LIST_ADAPTER = new ListAdapter<>(USER_PARCELABLE_ADAPTER);

  static final Parcelable.Creator<StatusUpdate> CREATOR = new Parcelable.Creator<StatusUpdate>() {
    @Override
    public StatusUpdate createFromParcel(Parcel source) {
      String text = STRING_ADAPTER.readFromParcel(source);
      // Both the reply target and the quoted tweet use the same Tweet adapter. Only their position
      // in the stream tells them apart.
      Tweet inReplyToStatus = TWEET_PARCELABLE_ADAPTER.readFromParcel(source);
      Tweet quotedTweet = TWEET_PARCELABLE_ADAPTER.readFromParcel(source);
      List<Attachment> attachments = ATTACHMENT_LIST_ADAPTER.readFromParcel(source);
      List<User> excludeRecipients = USER_LIST_ADAPTER.readFromParcel(source);
      // Coordinates are boxed Doubles read through Utils.readNullable, so a status without a
      // location round-trips as null rather than a number. Longitude comes before latitude,
      // matching writeToParcel.
      Double longitude = Utils.readNullable(source, DOUBLE_ADAPTER);
      Double latitude = Utils.readNullable(source, DOUBLE_ADAPTER);
      return new StatusUpdate(text, inReplyToStatus, quotedTweet, attachments, excludeRecipients, longitude, latitude);
    }

    @Override
    public StatusUpdate[] newArray(int size) {
      return new StatusUpdate[size];
    }
  };

  private PaperParcelStatusUpdate() {
  }

  static void writeToParcel(StatusUpdate value, Parcel parcel, int flags) {
    STRING_ADAPTER.writeToParcel(value.getText(), parcel, flags);
    TWEET_PARCELABLE_ADAPTER.writeToParcel(value.getInReplyToStatus(), parcel, flags);
    TWEET_PARCELABLE_ADAPTER.writeToParcel(value.getQuotedTweet(), parcel, flags);
    ATTACHMENT_LIST_ADAPTER.writeToParcel(value.getAttachments(), parcel, flags);
    USER_LIST_ADAPTER.writeToParcel(value.getExcludeRecipients(), parcel, flags);
    // writeNullable pairs with readNullable in CREATOR. Changing one of them without the other
    // breaks the read of every later field.
    Utils.writeNullable(value.getLongitude(), parcel, flags, DOUBLE_ADAPTER);
    Utils.writeNullable(value.getLatitude(), parcel, flags, DOUBLE_ADAPTER);
  }
}
