// Stand-in for the PaperParcel runtime (not served): only the members this app calls.
package paperparcel.internal;

import android.os.Parcel;
import android.os.Parcelable;

import paperparcel.TypeAdapter;

/**
 * A Parcelable field, null included. With a creator the value is written bare after a presence
 * marker; without one (as the app's PaperParcel classes build it) Parcel.writeParcelable records
 * the class name, so subclasses and nested PaperParcel types read back as themselves.
 */
public final class ParcelableAdapter<T extends Parcelable> implements TypeAdapter<T> {
  private final Parcelable.Creator<T> creator;

  public ParcelableAdapter(Parcelable.Creator<T> creator) {
    this.creator = creator;
  }

  @Override
  @SuppressWarnings("unchecked")
  public T readFromParcel(Parcel source) {
    if (creator == null) {
      return (T) source.readParcelable(ParcelableAdapter.class.getClassLoader());
    }
    return source.readInt() == 1 ? creator.createFromParcel(source) : null;
  }

  @Override
  public void writeToParcel(T value, Parcel dest, int flags) {
    if (creator == null) {
      dest.writeParcelable(value, flags);
    } else if (value == null) {
      dest.writeInt(0);
    } else {
      dest.writeInt(1);
      value.writeToParcel(dest, flags);
    }
  }
}
