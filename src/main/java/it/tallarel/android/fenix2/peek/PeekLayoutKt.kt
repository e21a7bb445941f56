/*
 * Function types for peek-action callbacks and one-shot pre-draw hooks.
 */
package it.tallarel.android.fenix2.peek

import android.view.View

typealias OnPeekAction = (action: PeekAction) -> Unit
typealias OnPreDrawAction = (view: View) -> Unit
