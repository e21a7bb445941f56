/*
 * Converts User to and from a Parcel. writeToParcel writes the id, five strings through the shared
 * string adapter, and three boolean flags stored as ints. CREATOR reads the same nine values back
 * in that order and passes them to the User constructor.
 */
package it.tallarel.android.fenix2.data.model;

import static paperparcel.internal.StaticAdapters.STRING_ADAPTER;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("all")
final class PaperParcelUser {
  static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
    @Override
    public User createFromParcel(Parcel source) {
      // Reads mirror the write order. The five strings share one adapter and the three flags share
      // one int format, so a misordered read would not fail but would put values into the wrong
      // fields.
      long id = source.readLong();
      String name = STRING_ADAPTER.readFromParcel(source);
      String screenName = STRING_ADAPTER.readFromParcel(source);
      String profileImageUrl = STRING_ADAPTER.readFromParcel(source);
      String description = STRING_ADAPTER.readFromParcel(source);
      String backgroundImage = STRING_ADAPTER.readFromParcel(source);
      // Each flag is stored as 1 or 0. Only 1 reads back as true, and any other value reads as
      // false.
      boolean verified = source.readInt() == 1;
      boolean follower = source.readInt() == 1;
      boolean followed = source.readInt() == 1;
      return new User(id, name, screenName, profileImageUrl, description, backgroundImage, verified, follower,
          followed);
    }

    @Override
    public User[] newArray(int size) {
      return new User[size];
    }
  };

  private PaperParcelUser() {
  }

  /**
   * The verified, follower and followed flags are written last, in the order CREATOR reads them.
   */
  static void writeToParcel(User value, Parcel parcel, int flags) {
    parcel.writeLong(value.getId());
    STRING_ADAPTER.writeToParcel(value.getName(), parcel, flags);
    STRING_ADAPTER.writeToParcel(value.getScreenName(), parcel, flags);
    STRING_ADAPTER.writeToParcel(value.getProfileImageUrl(), parcel, flags);
    STRING_ADAPTER.writeToParcel(value.getDescription(), parcel, flags);
    STRING_ADAPTER.writeToParcel(value.getBackgroundImage(), parcel, flags);
    parcel.writeInt(value.isVerified() ? 1 : 0);
    parcel.writeInt(value.isFollower() ? 1 : 0);
    parcel.writeInt(value.isFollowed() ? 1 : 0);
  }
}
