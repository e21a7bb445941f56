package it.tallarel.android.fenix2.widget;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.customview.view.AbsSavedState;

import com.jakewharton.rxbinding.support.v4.view.RxViewPager;

import rx.Observable;

/**
 * ViewPager that keeps the current page in a state its subclasses can read back, reports page
 * selections as a stream, and survives the multi-touch events that zoomable children hand it.
 */
public class ViewPager extends androidx.viewpager.widget.ViewPager {

  public ViewPager(Context context) {
    super(context);
  }

  public ViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Emits the current page on subscription, then every newly selected page.
   */
  public Observable<Integer> pageSelections() {
    return RxViewPager.pageSelections(this);
  }

  /**
   * A zoomable child can pass a pinch whose pointer index is already gone ("pointerIndex out of
   * range"); such an event is not intercepted instead of crashing the pager.
   */
  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    // Only IllegalArgumentException is caught; any other failure still propagates.
    try {
      return super.onInterceptTouchEvent(ev);
    } catch (IllegalArgumentException e) {
      // False leaves the event to the child, as if the pager had not looked at it.
      return false;
    }
  }

  @Override
  public Parcelable onSaveInstanceState() {
    // The page current at save time, readable by subclasses from the restored state.
    return new SavedState(super.onSaveInstanceState(), getCurrentItem());
  }

  /**
   * Unwraps the pager's own state before handing it on; subclasses that call super first can then
   * read {@link SavedState#getPosition()} from the same object.
   */
  @Override
  public void onRestoreInstanceState(Parcelable state) {
    if (state instanceof SavedState) {
      // The wrapped state is the androidx pager's own, so it restores its adapter state and page
      // as before.
      super.onRestoreInstanceState(((SavedState) state).getSuperState());
    } else {
      // A state saved without this wrapper is passed on as it is.
      super.onRestoreInstanceState(state);
    }
  }

  /**
   * The androidx listener with empty callbacks, reachable as ViewPager.SimpleOnPageChangeListener
   * from Kotlin, which does not look up nested classes through a subclass.
   */
  public static class SimpleOnPageChangeListener
      extends androidx.viewpager.widget.ViewPager.SimpleOnPageChangeListener {
  }

  /**
   * The pager's saved state plus the page that was current when it was saved.
   */
  public static class SavedState extends AbsSavedState {
    private final int position;

    SavedState(Parcelable superState, int position) {
      super(superState);
      this.position = position;
    }

    SavedState(Parcel source, ClassLoader loader) {
      // Reads in the order writeToParcel writes: the super state first, then the position.
      super(source, loader);
      position = source.readInt();
    }

    public int getPosition() {
      return position;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      super.writeToParcel(dest, flags);
      // Must stay after the super state; the Parcel constructor reads it in that order.
      dest.writeInt(position);
    }

    /**
     * A ClassLoaderCreator, so the loader reaches the wrapped state when it is unparcelled.
     */
    public static final Creator<SavedState> CREATOR = new ClassLoaderCreator<SavedState>() {
      @Override
      public SavedState createFromParcel(Parcel source, ClassLoader loader) {
        return new SavedState(source, loader);
      }

      @Override
      public SavedState createFromParcel(Parcel source) {
        // No loader given, so the wrapped state is read with none.
        return new SavedState(source, null);
      }

      @Override
      public SavedState[] newArray(int size) {
        return new SavedState[size];
      }
    };
  }
}
