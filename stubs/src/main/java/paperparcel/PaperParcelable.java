// Stand-in for the PaperParcel runtime (not served): only the members this app calls.
package paperparcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Parcelable whose writeToParcel hands the object to the static
 * {@code writeToParcel(T, Parcel, int)} of its PaperParcel class: for {@code a.b.Outer$Inner}
 * that is {@code a.b.PaperParcelOuter_Inner}. Reading goes through the CREATOR the class declares.
 */
public interface PaperParcelable extends Parcelable {

  @Override
  default int describeContents() {
    return 0;
  }

  @Override
  default void writeToParcel(Parcel dest, int flags) {
    Method write = Writers.of(getClass());
    try {
      write.invoke(null, this, dest, flags);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    } catch (InvocationTargetException e) {
      Throwable cause = e.getCause();
      if (cause instanceof RuntimeException) throw (RuntimeException) cause;
      if (cause instanceof Error) throw (Error) cause;
      throw new IllegalStateException(cause);
    }
  }
}

/** Looks up (once per class) the writer method of the PaperParcel class. */
final class Writers {
  private static final ConcurrentHashMap<Class<?>, Method> CACHE = new ConcurrentHashMap<>();

  private Writers() {
  }

  static Method of(Class<?> type) {
    Method cached = CACHE.get(type);
    if (cached != null) return cached;
    String name = type.getName();
    int dot = name.lastIndexOf('.');
    String packagePrefix = dot < 0 ? "" : name.substring(0, dot + 1);
    String simpleNames = name.substring(dot + 1).replace('$', '_');
    String generated = packagePrefix + "PaperParcel" + simpleNames;
    try {
      Class<?> writer = Class.forName(generated, false, type.getClassLoader());
      Method method = writer.getDeclaredMethod("writeToParcel", type, Parcel.class, int.class);
      method.setAccessible(true);
      CACHE.put(type, method);
      return method;
    } catch (ClassNotFoundException | NoSuchMethodException e) {
      throw new IllegalStateException("No " + generated + ".writeToParcel for " + name, e);
    }
  }
}
