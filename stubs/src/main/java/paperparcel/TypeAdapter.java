// Stand-in for the PaperParcel runtime (not served): only the members this app calls.
package paperparcel;

import android.os.Parcel;

/** Writes one value of type T to a Parcel and reads it back, in the same order. */
public interface TypeAdapter<T> {
  T readFromParcel(Parcel source);

  void writeToParcel(T value, Parcel dest, int flags);
}
