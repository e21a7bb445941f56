/*
 * Turns touches on a tweet view into configured actions. Setting it up installs a gesture detector
 * as the view's touch listener. Single tap, double tap and long press each map to an Action read
 * from settings when this object is built. Each of these gestures sends its action to the onAction
 * callback. When tweet actions are always shown, a gesture mapped to quick actions sends
 * SHOW_DETAILS instead.
 */
package it.tallarel.android.fenix2.tweet

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.core.view.GestureDetectorCompat
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.settings.SettingDropDown

class TweetViewGestures(view: TweetView,
                        private val onAction: (Action) -> Unit) : GestureDetector.SimpleOnGestureListener() {

    /**
     * This listener receives the gesture callbacks from the detector.
     */
    private val detector = GestureDetectorCompat(view.context, this)
    private val singleTapAction = FenixApp.settings.singleTapGesture
    private val doubleTapAction = FenixApp.settings.doubleTapGesture
    private val longPressAction = FenixApp.settings.longPressGesture
    private val alwaysShowTweetActions = FenixApp.settings.alwaysShowTweetActions

    init {
        // Replaces any existing touch listener on the view and returns whatever the detector
        // returns for the event.
        view.setOnTouchListener { _, event -> detector.onTouchEvent(event) }
    }

    override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
        // Fires only after the detector rules out a double tap, so a double tap never also sends
        // the single-tap action.
        if (alwaysShowTweetActions && singleTapAction == Action.SHOW_QUICK_ACTIONS) {
            onAction(Action.SHOW_DETAILS)
        } else {
            onAction(singleTapAction)
        }
        // Returning true marks the tap as handled.
        return true
    }

    override fun onDoubleTap(e: MotionEvent?): Boolean {
        if (alwaysShowTweetActions && doubleTapAction == Action.SHOW_QUICK_ACTIONS) {
            onAction(Action.SHOW_DETAILS)
        } else {
            onAction(doubleTapAction)
        }
        return true
    }

    override fun onLongPress(e: MotionEvent?) {
        if (alwaysShowTweetActions && longPressAction == Action.SHOW_QUICK_ACTIONS) {
            onAction(Action.SHOW_DETAILS)
        } else {
            onAction(longPressAction)
        }
    }

    /**
     * Each value carries a string resource that label resolves for the settings drop-down.
     */
    enum class Action(private var labelId: Int) : SettingDropDown.Value {
        IGNORE(R.string.ignore),
        SHOW_DETAILS(R.string.show_tweet_details),
        SHOW_QUICK_ACTIONS(R.string.show_quick_actions),
        REPLY(R.string.reply),
        QUOTE(R.string.quote),
        RETWEET(R.string.retweet),
        LIKE(R.string.like);

        override fun label(context: Context): String = context.getString(this.labelId)
    }
}
