/*
 * Converts ColumnScrollState to and from a Parcel. writeToParcel stores the scroll item id as a
 * long and then the offset as an int. CREATOR reads the two values back in that same order and
 * passes them to the constructor.
 */
package it.tallarel.android.fenix2.columns.view;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("all")
final class PaperParcelColumnScrollState {
  static final Parcelable.Creator<ColumnScrollState> CREATOR = new Parcelable.Creator<ColumnScrollState>() {
    @Override
    public ColumnScrollState createFromParcel(Parcel source) {
      // Reads must match the write order in writeToParcel: a long, then an int. If either side is
      // reordered, each value is read from the wrong bytes.
      long scrollItemId = source.readLong();
      int scrollOffset = source.readInt();
      return new ColumnScrollState(scrollItemId, scrollOffset);
    }

    @Override
    public ColumnScrollState[] newArray(int size) {
      return new ColumnScrollState[size];
    }
  };

  private PaperParcelColumnScrollState() {
  }

  static void writeToParcel(ColumnScrollState value, Parcel parcel, int flags) {
    parcel.writeLong(value.getScrollItemId());
    parcel.writeInt(value.getScrollOffset());
  }
}
