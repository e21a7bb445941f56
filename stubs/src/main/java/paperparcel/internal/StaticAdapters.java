// Stand-in for the PaperParcel runtime (not served): only the members this app calls.
package paperparcel.internal;

import android.os.Parcel;

import paperparcel.TypeAdapter;

/** Adapters for the plain types the PaperParcel classes of the app write. */
public final class StaticAdapters {
  /** Null-safe: Parcel.writeString carries null. */
  public static final TypeAdapter<String> STRING_ADAPTER = new TypeAdapter<String>() {
    @Override
    public String readFromParcel(Parcel source) {
      return source.readString();
    }

    @Override
    public void writeToParcel(String value, Parcel dest, int flags) {
      dest.writeString(value);
    }
  };

  /** Non-null values only; nullable ones go through Utils.writeNullable. */
  public static final TypeAdapter<Long> LONG_ADAPTER = new TypeAdapter<Long>() {
    @Override
    public Long readFromParcel(Parcel source) {
      return source.readLong();
    }

    @Override
    public void writeToParcel(Long value, Parcel dest, int flags) {
      dest.writeLong(value);
    }
  };

  /** Non-null values only; nullable ones go through Utils.writeNullable. */
  public static final TypeAdapter<Double> DOUBLE_ADAPTER = new TypeAdapter<Double>() {
    @Override
    public Double readFromParcel(Parcel source) {
      return source.readDouble();
    }

    @Override
    public void writeToParcel(Double value, Parcel dest, int flags) {
      dest.writeDouble(value);
    }
  };

  private StaticAdapters() {
  }
}
