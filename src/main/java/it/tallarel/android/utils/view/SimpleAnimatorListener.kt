package it.tallarel.android.utils.view

import android.animation.Animator

/**
 * An Animator.AnimatorListener that does nothing, so only the callbacks needed are overridden.
 */
open class SimpleAnimatorListener : Animator.AnimatorListener {

    /**
     * Every callback is empty, so subclasses need not call super.
     */
    override fun onAnimationStart(animation: Animator) {}

    override fun onAnimationEnd(animation: Animator) {}

    override fun onAnimationCancel(animation: Animator) {}

    override fun onAnimationRepeat(animation: Animator) {}
}
