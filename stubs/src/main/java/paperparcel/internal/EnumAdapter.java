// Stand-in for the PaperParcel runtime (not served): only the members this app calls.
package paperparcel.internal;

import android.os.Parcel;

import paperparcel.TypeAdapter;

/** An enum constant by name (null allowed), so reading needs the same constant names. */
public final class EnumAdapter<T extends Enum<T>> implements TypeAdapter<T> {
  private final Class<T> enumClass;

  public EnumAdapter(Class<T> enumClass) {
    this.enumClass = enumClass;
  }

  @Override
  public T readFromParcel(Parcel source) {
    String name = source.readString();
    return name == null ? null : Enum.valueOf(enumClass, name);
  }

  @Override
  public void writeToParcel(T value, Parcel dest, int flags) {
    dest.writeString(value == null ? null : value.name());
  }
}
