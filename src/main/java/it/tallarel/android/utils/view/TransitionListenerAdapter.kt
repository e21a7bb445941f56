package it.tallarel.android.utils.view

import android.transition.Transition

/**
 * A Transition.TransitionListener that does nothing, so only the callbacks needed are overridden.
 */
open class TransitionListenerAdapter : Transition.TransitionListener {

    /**
     * Every callback is empty, so subclasses need not call super and override only what they use.
     */
    override fun onTransitionStart(transition: Transition) {}

    override fun onTransitionEnd(transition: Transition) {}

    override fun onTransitionCancel(transition: Transition) {}

    override fun onTransitionPause(transition: Transition) {}

    override fun onTransitionResume(transition: Transition) {}
}
