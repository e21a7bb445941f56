package it.tallarel.android.fenix2.detail

import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.OvershootInterpolator

// Pops the count view in from a small scale right before it is first drawn
class AnimateCountPreDrawListener(private val view: View) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        // Removed first so the pop runs once, on the first draw only, not on every later frame.
        view.viewTreeObserver.removeOnPreDrawListener(this)
        view.scaleX = 0.1f
        view.scaleY = 0.1f
        view.animate().scaleX(1f).scaleY(1f).setInterpolator(OvershootInterpolator()).duration = 600
        // Returning true lets this frame draw; the view appears at a tenth of its size and grows.
        return true
    }
}
