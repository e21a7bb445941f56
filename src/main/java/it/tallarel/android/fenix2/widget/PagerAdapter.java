package it.tallarel.android.fenix2.widget;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

/**
 * The androidx PagerAdapter with the page callbacks redeclared without nullability annotations,
 * so that adapters written in Kotlin may take and return nullable values.
 */
public abstract class PagerAdapter extends androidx.viewpager.widget.PagerAdapter {

  @Override
  public abstract int getCount();

  @Override
  public abstract boolean isViewFromObject(View view, Object object);

  /**
   * Creates the page at the given position, adds it to the container and returns the object that
   * stands for it.
   */
  @Override
  public abstract Object instantiateItem(ViewGroup container, int position);

  /**
   * Removes the page that instantiateItem created for the given position.
   */
  @Override
  public abstract void destroyItem(ViewGroup container, int position, Object object);

  @Override
  public void finishUpdate(ViewGroup container) {
    super.finishUpdate(container);
  }

  @Override
  public Parcelable saveState() {
    return super.saveState();
  }

  @Override
  public void restoreState(Parcelable state, ClassLoader loader) {
    super.restoreState(state, loader);
  }
}
