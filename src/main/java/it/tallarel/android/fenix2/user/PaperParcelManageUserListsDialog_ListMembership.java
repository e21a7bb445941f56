/*
 * Parcels a list membership as the list, written through a Parcelable adapter, followed by the
 * membership flag as an int, 1 for true and 0 for false. CREATOR reads those two fields back and
 * rebuilds the object. The class holds only static members, and its private constructor keeps it
 * from being instantiated.
 */
package it.tallarel.android.fenix2.user;

import android.os.Parcel;
import android.os.Parcelable;

import it.tallarel.android.fenix2.data.model.TwitterList;

import paperparcel.TypeAdapter;
import paperparcel.internal.ParcelableAdapter;

@SuppressWarnings("all")
final class PaperParcelManageUserListsDialog_ListMembership {
  static final TypeAdapter<TwitterList> TWITTER_LIST_PARCELABLE_ADAPTER = new ParcelableAdapter<>(null);

  static final Parcelable.Creator<ManageUserListsDialog.ListMembership> CREATOR = new Parcelable.Creator<ManageUserListsDialog.ListMembership>() {
    @Override
    public ManageUserListsDialog.ListMembership createFromParcel(Parcel source) {
      // Read order must match writeToParcel: the list, then the membership flag.
      TwitterList list = TWITTER_LIST_PARCELABLE_ADAPTER.readFromParcel(source);
      // Any stored value other than 1 reads back as false.
      boolean isMember = source.readInt() == 1;
      return new ManageUserListsDialog.ListMembership(list, isMember);
    }

    @Override
    public ManageUserListsDialog.ListMembership[] newArray(int size) {
      return new ManageUserListsDialog.ListMembership[size];
    }
  };

  private PaperParcelManageUserListsDialog_ListMembership() {
  }

  static void writeToParcel(ManageUserListsDialog.ListMembership value, Parcel parcel, int flags) {
    TWITTER_LIST_PARCELABLE_ADAPTER.writeToParcel(value.getList(), parcel, flags);
    parcel.writeInt(value.isMember() ? 1 : 0);
  }
}
