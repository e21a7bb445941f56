/*
 * Shows a full-screen peek (image, user profile or video) over a dimmed backdrop on the activity's
 * root view, and routes touches to it while the peek lasts. show() picks the peek view by event
 * type, adds the overlay and then the peek view to the root, and sets isPeeking. The host then
 * forwards touch events: moves go to the current peek view, and an up or cancel removes the peek.
 * The three peek views are inflated once and reused. A one-time pre-draw listener pads them by the
 * space above and below the content view.
 */
package it.tallarel.android.fenix2.peek

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity
import it.tallarel.android.fenix2.util.oncePreDraw

import timber.log.Timber

class PeekLayout(
    context: Context
) {

    private val imagePeekView: ImagePeekView
    private val userPeekView: UserProfilePeekView
    private val videoPeekView: VideoPeekView
    /**
     * Gap below the content view, measured once in the pre-draw listener. It stays 0 until the
     * first draw.
     */
    private var maxY: Int = 0
    /**
     * Gap above the content view, taken from its window y position.
     */
    private var minY: Int = 0

    private var currentPeekView: PeekView? = null
    /**
     * True from show() until the peek is removed. Both touch methods return it, so while a peek is
     * up the host's gesture handling is bypassed.
     */
    private var isPeeking = false

    // Only the image peek view receives the action.
    fun setOnPeekAction(value: OnPeekAction) {
        imagePeekView.onPeekAction = value
    }

    private val interpolator = OvershootInterpolator()
    private val overlayView = View(context)
    /**
     * The context must be an Activity, or this cast throws during construction.
     */
    private val contentView: FrameLayout = (context as Activity).findViewById(android.R.id.content)
    private val rootView = contentView.rootView as ViewGroup
    /**
     * -1 is MATCH_PARENT, so the overlay and each peek view fill the root. The same params object
     * is shared by both.
     */
    private val lp = FrameLayout.LayoutParams(-1, -1)
    /**
     * Starts the peek at 90% scale and overshoots to full size in 150 ms. isAnimating stays true
     * until the end action runs. Views that are not a PeekView are left alone.
     */
    private val peekAnimation: OnPreDrawAction = { view ->
        if (view is PeekView) {
            Timber.d("Animating peek view $view")
            view.scaleX = 0.9f
            view.scaleY = 0.9f
            view.isAnimating = true
            view.animate()
                .setDuration(150)
                .setInterpolator(interpolator)
                .withEndAction {
                    view.isAnimating = false
                }
                .scaleX(1f)
                .scaleY(1f)
        }
    }

    init {
        imagePeekView = LayoutInflater.from(context).inflate(R.layout.peek_image, null) as ImagePeekView
        userPeekView = LayoutInflater.from(context).inflate(R.layout.peek_user, null) as UserProfilePeekView
        videoPeekView = LayoutInflater.from(context).inflate(R.layout.peek_video, null) as VideoPeekView
        // Translucent black that dims the content behind the peek.
        overlayView.setBackgroundColor(Color.parseColor("#bb000000"))
        // Once laid out, pad the peek views by the space above and below the content view
        contentView.viewTreeObserver.addOnPreDrawListener(object: ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // The listener removes itself, so the insets are measured only on the first draw
                // pass.
                contentView.viewTreeObserver.removeOnPreDrawListener(this)
                val loc = intArrayOf(-1, -1)
                contentView.getLocationInWindow(loc)
                minY = loc[1]
                // Example: content at y=80 in a 1920 px root with height 1760 gives minY=80 and
                // maxY=1920-80-1760=80.
                maxY = rootView.height - minY - contentView.height
                // The insets are added to the padding from the layout. This keeps the peek content
                // clear of system bars while the view still covers the whole root.
                imagePeekView.setPadding(imagePeekView.paddingLeft, imagePeekView.paddingTop + minY, imagePeekView.paddingRight, imagePeekView.paddingBottom + maxY)
                userPeekView.setPadding(userPeekView.paddingLeft, userPeekView.paddingTop + minY, userPeekView.paddingRight, userPeekView.paddingBottom + maxY)
                videoPeekView.setPadding(videoPeekView.paddingLeft, videoPeekView.paddingTop + minY, videoPeekView.paddingRight, videoPeekView.paddingBottom + maxY)
                return true
            }
        })
    }

    fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
            // After removal isPeeking is false, so this last event is not intercepted and the host
            // still sees the up or cancel.
            removePeekingView()
        }
        return isPeeking
    }

    fun onTouchEvent(ev: MotionEvent): Boolean {
        when(ev.actionMasked) {
            // Raw screen coordinates are passed on, not coordinates relative to the view.
            MotionEvent.ACTION_MOVE -> currentPeekView?.onMove(ev.rawX.toInt(), ev.rawY.toInt())
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> removePeekingView()
        }
        return isPeeking
    }

    fun show(event: PeekEvent) {
        // Set before dispatch. An unrecognised event type clears it again.
        isPeeking = true
        if (event is PeekEvent.ImagePeek) {
            peekImage(event.entity, event.tweet)
        } else if (event is PeekEvent.UserPeek) {
            peekUser(event.user)
        } else if (event is PeekEvent.VideoPeek) {
            peekVideo(event.entity, event.tweet)
        } else {
            isPeeking = false
        }
    }

    private fun peekImage(entity: MediaEntity, tweet: Tweet?) {
        peekView(imagePeekView)
        imagePeekView.peek(entity, tweet)
    }

    private fun peekUser(user: User) {
        peekView(userPeekView)
        userPeekView.peek(user)
    }

    private fun peekView(view: PeekView, animate: Boolean = true) {
        // The overlay is added first so it sits beneath the peek view.
        rootView.addView(overlayView, lp)
        currentPeekView = view
        if (animate) {
            // The hook is registered before addView, so it fires on the view's first draw.
            view.oncePreDraw(peekAnimation)
        }
        rootView.addView(view, lp)
    }

    private fun peekVideo(entity: MediaEntity, tweet: Tweet?) {
        if (entity is MediaEntity.Video) {
            // Video peeks appear without the scale animation.
            peekView(videoPeekView, false)
            videoPeekView.peek(entity, tweet)
        }
    }

    private fun removePeekingView() {
        // clear() runs while the view is still attached, and its result is ignored.
        currentPeekView?.clear()
        rootView.removeView(overlayView)
        currentPeekView?.let { rootView.removeView(it) }
        currentPeekView = null
        isPeeking = false
    }

}
