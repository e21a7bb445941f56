/*
 * Converts DirectMessage to and from a Parcel. Shared adapter fields handle the message type enum,
 * the user, and the lists of display and media entities. Both CREATOR and writeToParcel visit the
 * eight fields in one order: two longs, the text, the time, the type, the user and the two entity
 * lists. Both entity lists pass through Utils.readNullable and writeNullable, so a message can
 * carry null lists.
 */
package it.tallarel.android.fenix2.data.model;

import static paperparcel.internal.StaticAdapters.STRING_ADAPTER;

import android.os.Parcel;
import android.os.Parcelable;

import it.tallarel.android.fenix2.tweet.entities.display.DisplayEntity;
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity;
import it.tallarel.android.fenix2.util.DateAdapter;

import java.util.Date;
import java.util.List;

import paperparcel.TypeAdapter;
import paperparcel.internal.EnumAdapter;
import paperparcel.internal.ListAdapter;
import paperparcel.internal.ParcelableAdapter;
import paperparcel.internal.Utils;

@SuppressWarnings("all")
final class PaperParcelDirectMessage {
  /**
   * Enum values of DirectMessage.Type are written and read through this single adapter, so both
   * directions agree on the encoding.
   */
  static final TypeAdapter<DirectMessage.Type> DIRECT_MESSAGE__TYPE_ENUM_ADAPTER = new EnumAdapter<>(DirectMessage.Type.class);

  static final TypeAdapter<User> USER_PARCELABLE_ADAPTER = new ParcelableAdapter<>(null);

  static final TypeAdapter<DisplayEntity> DISPLAY_ENTITY_PARCELABLE_ADAPTER = new ParcelableAdapter<>(null);

  /**
   * Each list adapter wraps the element adapter declared just above it and applies it to each
   * entry in turn.
   */
  static final TypeAdapter<List<DisplayEntity>> DISPLAY_ENTITY_LIST_ADAPTER = new ListAdapter<>(DISPLAY_ENTITY_PARCELABLE_ADAPTER);

  static final TypeAdapter<MediaEntity> MEDIA_ENTITY_PARCELABLE_ADAPTER = new ParcelableAdapter<>(null);

  static final TypeAdapter<List<MediaEntity>> MEDIA_ENTITY_LIST_ADAPTER = new ListAdapter<>(MEDIA_ENTITY_PARCELABLE_ADAPTER);

  static final Parcelable.Creator<DirectMessage> CREATOR = new Parcelable.Creator<DirectMessage>() {
    @Override
    public DirectMessage createFromParcel(Parcel source) {
      // Values are read in the same order writeToParcel wrote them: id, account id, text, time,
      // type, user, then the two entity lists.
      long id = source.readLong();
      long accountId = source.readLong();
      String text = STRING_ADAPTER.readFromParcel(source);
      Date time = DateAdapter.INSTANCE.readFromParcel(source);
      DirectMessage.Type type = DIRECT_MESSAGE__TYPE_ENUM_ADAPTER.readFromParcel(source);
      User user = USER_PARCELABLE_ADAPTER.readFromParcel(source);
      // The entity lists are read as nullable, so null lists written by writeToParcel come back as
      // null, not as empty lists.
      List<DisplayEntity> displayEntities = Utils.readNullable(source, DISPLAY_ENTITY_LIST_ADAPTER);
      List<MediaEntity> mediaEntities = Utils.readNullable(source, MEDIA_ENTITY_LIST_ADAPTER);
      return new DirectMessage(id, accountId, text, time, type, user, displayEntities, mediaEntities);
    }

    @Override
    public DirectMessage[] newArray(int size) {
      return new DirectMessage[size];
    }
  };

  private PaperParcelDirectMessage() {
  }

  /**
   * The two ids are raw longs at the start of the stream; the remaining fields go through their
   * adapters in the order CREATOR expects.
   */
  static void writeToParcel(DirectMessage value, Parcel parcel, int flags) {
    parcel.writeLong(value.getId());
    parcel.writeLong(value.getAccountId());
    STRING_ADAPTER.writeToParcel(value.getText(), parcel, flags);
    DateAdapter.INSTANCE.writeToParcel(value.getTime(), parcel, flags);
    DIRECT_MESSAGE__TYPE_ENUM_ADAPTER.writeToParcel(value.getType(), parcel, flags);
    USER_PARCELABLE_ADAPTER.writeToParcel(value.getUser(), parcel, flags);
    Utils.writeNullable(value.getDisplayEntities(), parcel, flags, DISPLAY_ENTITY_LIST_ADAPTER);
    Utils.writeNullable(value.getMediaEntities(), parcel, flags, MEDIA_ENTITY_LIST_ADAPTER);
  }
}
