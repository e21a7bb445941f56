// Stand-in for the PaperParcel runtime (not served): only the members this app calls.
package paperparcel;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class whose Parcelable code lives in the checked-in PaperParcel&lt;Name&gt; class of the
 * same package (no annotation processor runs in this build).
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface PaperParcel {
}
