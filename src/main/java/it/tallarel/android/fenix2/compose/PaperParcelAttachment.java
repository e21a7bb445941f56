/*
 * Converts Attachment to and from a Parcel. writeToParcel writes the path, the type and the alt
 * text, and CREATOR reads the same three values back in that order to rebuild the attachment.
 */
package it.tallarel.android.fenix2.compose;

import static paperparcel.internal.StaticAdapters.STRING_ADAPTER;

import android.os.Parcel;
import android.os.Parcelable;

import paperparcel.TypeAdapter;
import paperparcel.internal.EnumAdapter;

@SuppressWarnings("all")
final class PaperParcelAttachment {
  /**
   * The Attachment.Type enum adapter is shared by both directions, so a type is always encoded and
   * decoded the same way.
   */
  static final TypeAdapter<Attachment.Type> ATTACHMENT__TYPE_ENUM_ADAPTER = new EnumAdapter<>(Attachment.Type.class);

  static final Parcelable.Creator<Attachment> CREATOR = new Parcelable.Creator<Attachment>() {
    @Override
    public Attachment createFromParcel(Parcel source) {
      // The path, type and alt-text order here must stay identical to writeToParcel. The two
      // strings are written with the same adapter, so swapping them would silently exchange path
      // and alt text.
      String path = STRING_ADAPTER.readFromParcel(source);
      Attachment.Type type = ATTACHMENT__TYPE_ENUM_ADAPTER.readFromParcel(source);
      String altText = STRING_ADAPTER.readFromParcel(source);
      return new Attachment(path, type, altText);
    }

    @Override
    public Attachment[] newArray(int size) {
      return new Attachment[size];
    }
  };

  private PaperParcelAttachment() {
  }

  static void writeToParcel(Attachment value, Parcel parcel, int flags) {
    STRING_ADAPTER.writeToParcel(value.getPath(), parcel, flags);
    ATTACHMENT__TYPE_ENUM_ADAPTER.writeToParcel(value.getType(), parcel, flags);
    STRING_ADAPTER.writeToParcel(value.getAltText(), parcel, flags);
  }
}
