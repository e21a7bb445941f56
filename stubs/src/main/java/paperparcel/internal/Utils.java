// Stand-in for the PaperParcel runtime (not served): only the members this app calls.
package paperparcel.internal;

import android.os.Parcel;

import paperparcel.TypeAdapter;

/** Nullable values: an int marker (1 present, 0 null), then the value through its adapter. */
public final class Utils {
  public static <T> T readNullable(Parcel source, TypeAdapter<T> adapter) {
    return source.readInt() == 1 ? adapter.readFromParcel(source) : null;
  }

  public static <T> void writeNullable(T value, Parcel dest, int flags, TypeAdapter<T> adapter) {
    if (value == null) {
      dest.writeInt(0);
    } else {
      dest.writeInt(1);
      adapter.writeToParcel(value, dest, flags);
    }
  }

  private Utils() {
  }
}
