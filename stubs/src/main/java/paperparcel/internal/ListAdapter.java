// Stand-in for the PaperParcel runtime (not served): only the members this app calls.
package paperparcel.internal;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import paperparcel.TypeAdapter;

/** A list as its size (-1 for null) followed by each item through the item adapter. */
public final class ListAdapter<T> implements TypeAdapter<List<T>> {
  private final TypeAdapter<T> itemAdapter;

  public ListAdapter(TypeAdapter<T> itemAdapter) {
    this.itemAdapter = itemAdapter;
  }

  @Override
  public List<T> readFromParcel(Parcel source) {
    int size = source.readInt();
    if (size < 0) return null;
    List<T> list = new ArrayList<>(size);
    for (int i = 0; i < size; i++) {
      list.add(itemAdapter.readFromParcel(source));
    }
    return list;
  }

  @Override
  public void writeToParcel(List<T> value, Parcel dest, int flags) {
    if (value == null) {
      dest.writeInt(-1);
      return;
    }
    dest.writeInt(value.size());
    for (T item : value) {
      itemAdapter.writeToParcel(item, dest, flags);
    }
  }
}
