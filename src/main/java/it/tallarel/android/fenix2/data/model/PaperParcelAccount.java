/*
 * Converts Account to and from a Parcel. writeToParcel writes twelve fields in a fixed order: the
 * id, six strings, the verified flag, the join date and three more strings. CREATOR reads them
 * back in that exact order to call the Account constructor. The join date is encoded by the app's
 * DateAdapter, and the strings by the shared string adapter.
 */
package it.tallarel.android.fenix2.data.model;

import static paperparcel.internal.StaticAdapters.STRING_ADAPTER;

import android.os.Parcel;
import android.os.Parcelable;

import it.tallarel.android.fenix2.util.DateAdapter;

import java.util.Date;

@SuppressWarnings("all")
final class PaperParcelAccount {
  static final Parcelable.Creator<Account> CREATOR = new Parcelable.Creator<Account>() {
    @Override
    public Account createFromParcel(Parcel source) {
      // Reading order must mirror writeToParcel field for field. The seven strings share one
      // adapter, so an order change would not fail but would put values into the wrong fields.
      long id = source.readLong();
      String name = STRING_ADAPTER.readFromParcel(source);
      String screenName = STRING_ADAPTER.readFromParcel(source);
      String profileImageUrl = STRING_ADAPTER.readFromParcel(source);
      String backgroundUrl = STRING_ADAPTER.readFromParcel(source);
      String accessToken = STRING_ADAPTER.readFromParcel(source);
      String accessTokenSecret = STRING_ADAPTER.readFromParcel(source);
      // The flag is stored as an int, 1 for true and 0 for false. Any value other than 1 reads
      // back as false.
      boolean verified = source.readInt() == 1;
      // Unlike the nullable wrappers used elsewhere, the join date is read directly through
      // DateAdapter, with no presence marker before it.
      Date joined = DateAdapter.INSTANCE.readFromParcel(source);
      String description = STRING_ADAPTER.readFromParcel(source);
      String location = STRING_ADAPTER.readFromParcel(source);
      String website = STRING_ADAPTER.readFromParcel(source);
      return new Account(id, name, screenName, profileImageUrl, backgroundUrl, accessToken, accessTokenSecret,
          verified, joined, description, location, website);
    }

    @Override
    public Account[] newArray(int size) {
      return new Account[size];
    }
  };

  private PaperParcelAccount() {
  }

  /**
   * Each write here must keep its position in step with the matching read in CREATOR above.
   */
  static void writeToParcel(Account value, Parcel parcel, int flags) {
    parcel.writeLong(value.getId());
    STRING_ADAPTER.writeToParcel(value.getName(), parcel, flags);
    STRING_ADAPTER.writeToParcel(value.getScreenName(), parcel, flags);
    STRING_ADAPTER.writeToParcel(value.getProfileImageUrl(), parcel, flags);
    STRING_ADAPTER.writeToParcel(value.getBackgroundUrl(), parcel, flags);
    STRING_ADAPTER.writeToParcel(value.getAccessToken(), parcel, flags);
    STRING_ADAPTER.writeToParcel(value.getAccessTokenSecret(), parcel, flags);
    parcel.writeInt(value.isVerified() ? 1 : 0);
    DateAdapter.INSTANCE.writeToParcel(value.getJoined(), parcel, flags);
    STRING_ADAPTER.writeToParcel(value.getDescription(), parcel, flags);
    STRING_ADAPTER.writeToParcel(value.getLocation(), parcel, flags);
    STRING_ADAPTER.writeToParcel(value.getWebsite(), parcel, flags);
  }
}
