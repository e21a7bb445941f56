package it.tallarel.android.utils.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * A BaseAdapter whose rows are created by {@link #newView} and filled by {@link #bindView}:
 * a row is only created when there is no recycled one, and is bound every time it is shown.
 */
public abstract class BindableAdapter<T> extends BaseAdapter {
  private final Context context;
  /**
   * Built once from the constructor's context and handed to every newView call.
   */
  private final LayoutInflater inflater;

  public BindableAdapter(Context context) {
    this.context = context;
    inflater = LayoutInflater.from(context);
  }

  public Context getContext() {
    return context;
  }

  @Override
  public abstract T getItem(int position);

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
