/*
 * Converts TwitterList to and from a Parcel. writeToParcel writes the list id and account id as
 * longs, then the name and description as strings. CREATOR reads these four values back in that
 * order to build the TwitterList.
 */
package it.tallarel.android.fenix2.data.model;

import static paperparcel.internal.StaticAdapters.STRING_ADAPTER;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("all")
final class PaperParcelTwitterList {
  static final Parcelable.Creator<TwitterList> CREATOR = new Parcelable.Creator<TwitterList>() {
    @Override
    public TwitterList createFromParcel(Parcel source) {
      // The two ids are both longs, so swapping their order would not fail but would exchange
      // their values.
      long id = source.readLong();
      long accountId = source.readLong();
      String name = STRING_ADAPTER.readFromParcel(source);
      String description = STRING_ADAPTER.readFromParcel(source);
      return new TwitterList(id, accountId, name, description);
    }

    @Override
    public TwitterList[] newArray(int size) {
      return new TwitterList[size];
    }
  };

  private PaperParcelTwitterList() {
  }

  /**
   * The write order here must stay in step with the reads in CREATOR.
   */
  static void writeToParcel(TwitterList value, Parcel parcel, int flags) {
    parcel.writeLong(value.getId());
    parcel.writeLong(value.getAccountId());
    STRING_ADAPTER.writeToParcel(value.getName(), parcel, flags);
    STRING_ADAPTER.writeToParcel(value.getDescription(), parcel, flags);
  }
}
