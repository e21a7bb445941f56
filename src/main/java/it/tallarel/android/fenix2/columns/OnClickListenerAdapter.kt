/*
 * Adapts a Kotlin function to View.OnClickListener, forwarding each clicked view.
 */
package it.tallarel.android.fenix2.columns

import android.view.View

private class OnClickListenerAdapter(val function: (View) -> Unit) : View.OnClickListener {
    override fun onClick(v: View) {
        function.invoke(v)
    }

}
