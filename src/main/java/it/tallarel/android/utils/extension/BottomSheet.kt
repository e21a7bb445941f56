/*
 * Extensions that switch a BottomSheetBehavior between collapsed and expanded by setting its
 * state, and check whether it is expanded.
 */
package it.tallarel.android.utils.extension

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior

fun<T : View> BottomSheetBehavior<T>.collapse() {
    state = BottomSheetBehavior.STATE_COLLAPSED
}
fun<T : View> BottomSheetBehavior<T>.expand() {
    state = BottomSheetBehavior.STATE_EXPANDED
}
fun<T : View> BottomSheetBehavior<T>.isExpanded(): Boolean = state == BottomSheetBehavior.STATE_EXPANDED
/**
 * Only the collapsed state becomes expanded; every other state, including expanded, hidden or
 * mid-drag, is set to collapsed.
 */
fun<T : View> BottomSheetBehavior<T>.toggle() {
    state = if (state == BottomSheetBehavior.STATE_COLLAPSED) BottomSheetBehavior.STATE_EXPANDED else BottomSheetBehavior.STATE_COLLAPSED
}
