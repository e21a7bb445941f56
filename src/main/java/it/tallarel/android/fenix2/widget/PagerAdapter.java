package it.tallarel.android.fenix2.widget;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

/**
 * The androidx PagerAdapter with the page callbacks redeclared as taking and returning nullable
 * values, so that adapters written in Kotlin override them with nullable types. (Leaving the
 * annotations out is not enough: Kotlin would take them from the androidx declarations.)
 */
public abstract class PagerAdapter extends androidx.viewpager.widget.PagerAdapter {

  @Override
  public abstract int getCount();

  /**
   * True when view is the page that object stands for.
   */
  @Override
  public abstract boolean isViewFromObject(@Nullable View view, @Nullable Object object);

  /**
   * Creates the page at the given position, adds it to the container and returns the object that
   * stands for it.
   */
  @Nullable
  @Override
  public abstract Object instantiateItem(@Nullable ViewGroup container, int position);

  /**
   * Removes the page that instantiateItem created for the given position.
   */
  @Override
  public abstract void destroyItem(@Nullable ViewGroup container, int position, @Nullable Object object);

  /**
   * Redeclared only for the nullable parameter; the behaviour is the androidx one.
   */
  @Override
  public void finishUpdate(@Nullable ViewGroup container) {
    super.finishUpdate(container);
  }

  /**
   * May be null; the androidx default saves nothing.
   */
  @Nullable
  @Override
  public Parcelable saveState() {
    return super.saveState();
  }

  /**
   * Redeclared only for the nullable parameters; the behaviour is the androidx one.
   */
  @Override
  public void restoreState(@Nullable Parcelable state, @Nullable ClassLoader loader) {
    super.restoreState(state, loader);
  }
}
