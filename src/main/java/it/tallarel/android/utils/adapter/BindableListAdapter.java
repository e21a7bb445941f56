package it.tallarel.android.utils.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * An ArrayAdapter whose rows are created by {@link #newView} and filled by {@link #bindView}:
 * a row is only created when there is no recycled one, and is bound every time it is shown.
 */
public abstract class BindableListAdapter<T> extends ArrayAdapter<T> {
  private final LayoutInflater inflater;

  public BindableListAdapter(Context context, int resource, List<T> items) {
    // Backed by the given list, so adding or removing through the adapter changes that list.
    super(context, resource, items);
    inflater = LayoutInflater.from(context);
  }

  /**
   * Backed by the array itself, so the items cannot be added to or removed.
   */
  public BindableListAdapter(Context context, int resource, T[] items) {
    super(context, resource, items);
    inflater = LayoutInflater.from(context);
  }

  /**
   * Only creates the row; filling it is left to bindView.
   */
  public abstract View newView(LayoutInflater inflater, int position, ViewGroup container);

  public abstract void bindView(T item, int position, View view);

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = convertView;
    // Created only when there is no recycled row to reuse.
    if (view == null) {
      view = newView(inflater, position, parent);
    }
    // Bound on every call; a recycled row still shows its earlier item, so bindView must set
    // everything it shows.
    bindView(getItem(position), position, view);
    return view;
  }
}
