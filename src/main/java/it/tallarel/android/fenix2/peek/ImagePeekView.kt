/*
 * Shows a peeked image with a header and a row of action buttons, and turns finger movement into a
 * chosen action. peek loads the thumbnail through Glide; once the drawable is set, the view
 * measures the scaled image height, places the header, background and actions around it, and then
 * records each action's screen bounds. onMove tests the finger against those bounds and shows a
 * toast above the action it hits, keeping that action's id in the toast tag. clear reads the tag
 * and passes the matching PeekAction to onPeekAction. Bounds must be recorded before onMove can
 * match anything, and onDetachedFromWindow empties them again.
 */
package it.tallarel.android.fenix2.peek

import android.content.Context
import android.graphics.Matrix
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity
import it.tallarel.android.fenix2.ui.widget.AvatarView
import it.tallarel.android.fenix2.util.gone
import it.tallarel.android.fenix2.util.invisible
import it.tallarel.android.fenix2.util.isNotVisible
import it.tallarel.android.fenix2.util.isVisible
import it.tallarel.android.fenix2.util.visible
import it.tallarel.android.utils.extension.clearTint
import it.tallarel.android.utils.extension.getStyledColor
import it.tallarel.android.utils.extension.tint

class ImagePeekView(context: Context, attrs: AttributeSet?) : PeekView(context, attrs) {

    /**
     * Resolved once at construction and used to tint the like button when the tweet is already
     * liked.
     */
    private val colorAccent = context.getStyledColor(R.attr.colorAccent)

    /**
     * Both are set by peek and passed into the dispatched actions, so an action fired before any
     * peek carries null.
     */
    private var entity: MediaEntity? = null
    private var tweet: Tweet? = null
    /**
     * Assigned in onFinishInflate; touching it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var actionViews: List<PeekActionView>

    /**
     * Inflated without attaching so onFinishInflate can add it after the layout's own children;
     * its tag doubles as the id of the selected action.
     */
    val toast = LayoutInflater.from(context).inflate(R.layout.peek_action_toast, this, false) as TextView
    val toastInterpolator = OvershootInterpolator()
    /**
     * Gap in pixels kept between the toast's bottom edge and the top of the action it labels.
     */
    val toastBottomMargin = resources.getDimension(R.dimen.peek_toast_bottom_margin)

    /**
     * Holds the bounds update that was deferred while isAnimating was true.
     */
    private var pendingOnAnimationEnd: (() -> Unit)? = null

    // prevent array allocation
    val tmp = FloatArray(9)

    /**
     * The default throws, so a caller must assign a handler before clear can dispatch anything.
     */
    var onPeekAction: (PeekAction) -> Unit = {
        throw NotImplementedError("onPeekAction not implemented")
    }

    override var isAnimating: Boolean = false
        set(value) {
            field = value

            // The deferred work runs only when the flag turns false, and is then dropped so it
            // runs at most once.
            if (!value) {
                pendingOnAnimationEnd?.let {
                    it()
                    pendingOnAnimationEnd = null
                }
            }
        }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // List order is the hit-test order in onMove, so the first action whose bounds contain the
        // point wins.
        actionViews = listOf(
                findViewById<PeekActionView>(R.id.share),
                findViewById<PeekActionView>(R.id.like),
                findViewById<PeekActionView>(R.id.download),
                findViewById<PeekActionView>(R.id.open)
        )

        // Kept invisible rather than gone, so it is still measured and laid out while hidden.
        addView(toast)
        toast.invisible()

        findViewById<PeekActionView>(R.id.share).label = resources.getString(R.string.share_image)
        findViewById<PeekActionView>(R.id.like).label = resources.getString(R.string.like_tweet)
        findViewById<PeekActionView>(R.id.download).label = resources.getString(R.string.download)
        findViewById<PeekActionView>(R.id.open).label = resources.getString(R.string.open)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // An empty Rect contains no point, so after detaching onMove matches nothing until
        // updateActionsBounds runs again.
        actionViews.forEach {
            it.clearBounds()
        }

        // This also nulls the tag, so a later clear reports that no action was selected.
        hideActionToast()
    }

    /**
     * Bounds come from getLocationOnScreen, so x and y only match when they are screen coordinates
     * too.
     */
    public override fun onMove(x: Int, y: Int) {
        actionViews.forEach {
            if (it.onMove(x, y)) {
                showActionToast(it.id, it.bounds, it.label)
                // Returning here keeps the hide step below from running once an action is hit.
                return
            }
        }

        if (toast.isVisible()) hideActionToast()
    }

    /**
     * Returns true only when the finger was on an action. It leaves the toast and its tag as they
     * are.
     */
    public override fun clear(): Boolean {
        // the toast tag holds the id of the action under the finger
        if (toast.tag != null) {
            when (toast.tag) {
                R.id.share -> onPeekAction(PeekAction.ShareImage(entity))
                R.id.open -> onPeekAction(PeekAction.OpenImage(entity, tweet))
                R.id.download -> onPeekAction(PeekAction.SaveImage(entity))
                R.id.like -> onPeekAction(PeekAction.LikeTweet(tweet))
            }

            return true
        }

        return false
    }

    private fun hideActionToast() {
        toast.tag = null
        toast.invisible()
    }

    private fun showActionToast(id: Int, bounds: Rect, label: String) {
        toast.tag = id

        // Moving within the same action only refreshes the tag; the toast is placed and animated
        // again only when it appears or its text changes.
        if (toast.isNotVisible() || toast.text != label) {
            toast.text = label

            // The toast's size for the new text is known only at the next pre-draw, and the
            // listener removes itself so it fires once.
            toast.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    toast.viewTreeObserver.removeOnPreDrawListener(this)

                    // For example, with an action top of 800, a toast height of 60 and a margin of
                    // 16, the toast is placed at y = 724.
                    toast.y = bounds.top - toast.height - toastBottomMargin
                    // Centres the toast on the action and clamps it to the range [0, width − toast
                    // width]: with a width of 1080, a toast width of 300 and a centre of 1000,
                    // min(850, 780) gives x = 780.
                    toast.x = Math.min(bounds.exactCenterX() - toast.width / 2, width - toast.width.toFloat()).coerceAtLeast(0f)

                    // Starts at 90% and overshoots to full size over 150 ms.
                    toast.scaleX = .9f
                    toast.scaleY = .9f

                    toast.animate()
                            .setDuration(150L)
                            .setInterpolator(toastInterpolator)
                            .scaleX(1f).scaleY(1f)

                    return true
                }
            })
        }

        toast.visible()
    }

    fun peek(entity: MediaEntity, tweet: Tweet?) {
        this.entity = entity
        this.tweet = tweet

        // The actions and header stay invisible rather than gone, so the header keeps the height
        // that setResource subtracts.
        findViewById<LinearLayout>(R.id.actions).invisible()
        findViewById<View>(R.id.contentBackground).gone()
        findViewById<LinearLayout>(R.id.header).invisible()

        if (tweet != null) {
            findViewById<TextView>(R.id.userScreenName).text = "@${tweet.user.screenName}"
            tweet.user.showProfileImage(context, findViewById<AvatarView>(R.id.profileImage))

            // A tweet already liked shows the accent tint and the undo label; otherwise the tint
            // is cleared and the plain label is restored.
            if (tweet.isFavoritedByMe) {
                findViewById<PeekActionView>(R.id.like)?.tint(colorAccent)
                findViewById<PeekActionView>(R.id.like).label = resources.getString(R.string.undo_like)
            } else {
                findViewById<PeekActionView>(R.id.like).label = resources.getString(R.string.like_tweet)
                findViewById<PeekActionView>(R.id.like)?.clearTint()
            }
        }

        Glide.with(context)
                .load(entity.thumbUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .dontAnimate()
                .into(object : GlideDrawableImageViewTarget(findViewById<ImageView>(R.id.peekImage)) {
                    override fun setResource(resource: GlideDrawable?) {
                        super.setResource(resource)

                        // MSCALE_Y is the vertical scale the ImageView applied to the drawable.
                        // For example, an intrinsic height of 1000 at a scale of 0.6 gives a
                        // displayed height of 600.
                        findViewById<ImageView>(R.id.peekImage).imageMatrix.getValues(tmp)
                        val scale = tmp[Matrix.MSCALE_Y]

                        val bitmapHeight = findViewById<ImageView>(R.id.peekImage).drawable.intrinsicHeight
                        val imageHeight = scale * bitmapHeight

                        // With a view height of 1200 and a displayed image height of 600, the
                        // actions move 900 down, the background moves 300 down with a height of
                        // 600, and the header moves to 300 minus its own height.
                        findViewById<LinearLayout>(R.id.actions).translationY =
                                (findViewById<ImageView>(R.id.peekImage).height / 2) + (imageHeight / 2)

                        findViewById<View>(R.id.contentBackground).layoutParams.height = imageHeight.toInt()

                        val contentBackgroundTranslationY =
                                (findViewById<ImageView>(R.id.peekImage).height / 2) - (imageHeight / 2)
                        findViewById<View>(R.id.contentBackground).translationY = contentBackgroundTranslationY
                        findViewById<LinearLayout>(R.id.header).translationY =
                                contentBackgroundTranslationY - findViewById<LinearLayout>(R.id.header).height

                        findViewById<LinearLayout>(R.id.actions).visible()
                        findViewById<View>(R.id.contentBackground).visible()
                        findViewById<LinearLayout>(R.id.header).visible()

                        // While a peek animation runs, reading screen positions is put off until
                        // isAnimating turns false, so the bounds come from the final positions.
                        if (isAnimating) pendingOnAnimationEnd = { updateActionsBounds() }
                        else updateActionsBounds()
                    }
                })
    }

    /**
     * Internal, so code elsewhere in the module can also refresh the hit areas.
     */
    internal fun updateActionsBounds() {
        actionViews.forEach(PeekActionView::updateBounds)
    }
}
