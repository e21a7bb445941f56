/*
 * Renders one tweet by filling child views found by id, and hands its measure and layout passes to
 * a TweetLayout that is chosen once at construction from a styled attribute or the app's layout
 * setting. The display settings (media previews, autoplay, web previews, emoji style, date format)
 * are read once when the view is built, and fixed values are used in the layout editor.
 * onFinishInflate caches the reply indicators, wires listeners that turn user actions into
 * TweetViewEvent or PeekEvent callbacks, and applies the font settings. bindTo then fills the
 * children for a given tweet and stores it in currentTweet, which the like, retweet and peek
 * handlers read at click time.
 */
package it.tallarel.android.fenix2.tweet

import android.animation.Animator
import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.OvershootInterpolator
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.emoji.EmojiSetting
import it.tallarel.android.fenix2.link_preview.WebPreviewLayout
import it.tallarel.android.fenix2.link_preview.WebPreviewManager
import it.tallarel.android.fenix2.peek.PeekEvent
import it.tallarel.android.fenix2.settings.DateFormat
import it.tallarel.android.fenix2.settings.FontType
import it.tallarel.android.fenix2.settings.TweetLayoutSetting
import it.tallarel.android.fenix2.tweet.entities.display.UrlEntity
import it.tallarel.android.fenix2.tweet.layout.CompactLayout
import it.tallarel.android.fenix2.tweet.layout.CondensedLayout
import it.tallarel.android.fenix2.tweet.layout.RegularLayout
import it.tallarel.android.fenix2.tweet.layout.TweetLayout
import it.tallarel.android.fenix2.tweet.layout.WideLayout
import it.tallarel.android.fenix2.ui.widget.AvatarView
import it.tallarel.android.fenix2.user.UserProfileActivity
import it.tallarel.android.fenix2.util.AbsoluteDateFormatter
import it.tallarel.android.fenix2.util.DateFormatter
import it.tallarel.android.fenix2.util.RelativeDateFormatter
import it.tallarel.android.fenix2.util.ShortRelativeDateFormatter
import it.tallarel.android.fenix2.util.gone
import it.tallarel.android.fenix2.util.isNotVisible
import it.tallarel.android.fenix2.util.isVisible
import it.tallarel.android.fenix2.util.toShortString
import it.tallarel.android.fenix2.util.visible
import it.tallarel.android.fenix2.widget.ClickableTextView
import it.tallarel.android.utils.extension.clearTint
import it.tallarel.android.utils.extension.getStyledColor
import it.tallarel.android.utils.extension.tint
import it.tallarel.android.utils.view.SimpleAnimatorListener
import timber.log.Timber

/**
 * Child views are looked up by id on each access rather than held in fields. Any layout used must
 * therefore supply the ids whose lookups are not null-safe: text, timestamp, username,
 * userScreenName, verifiedBadge, profileImage, retweetedBy, images, video, autoplay, quotedTweet,
 * quotedTweetImages, quotedTweetVideo and tweetAction. Ids looked up with ?. are optional.
 */
class TweetView(context: Context, attributeSet: AttributeSet?) : ViewGroup(context, attributeSet) {

    /**
     * Until setOnEventListener replaces it, every event only produces this warning log and is
     * otherwise dropped.
     */
    private var onEventListener: (TweetViewEvent) -> Unit = { Timber.w("TweetView onEventListener not implemented") }

    fun setOnEventListener(listener: (TweetViewEvent) -> Unit) {
        onEventListener = listener
    }

    /**
     * Set by bindTo. While it is null, the like and retweet handlers treat the tweet as not liked
     * or retweeted with a count of zero, and the peek events receive null.
     */
    internal var currentTweet: Tweet? = null

    /**
     * Resolved from the theme once and reused for action icon tints, the pressed colour of the
     * text and entity styling in buildStyledText.
     */
    internal val colorAccent = context.getStyledColor(R.attr.colorAccent)

    /**
     * Captured once at construction, so a later change to the setting does not reach a view that
     * already exists. In edit mode FenixApp.settings is not read, and previews and autoplay count
     * as enabled.
     */
    private val showMediaPreviews = if (isInEditMode) true else FenixApp.settings.showMediaPreviews
    private val autoplayMedia = if (isInEditMode) true else FenixApp.settings.autoplayMedia

    /**
     * Read once like the media settings above. bindTo uses it to decide whether the webPreview
     * child may show at all.
     */
    private val showWebPreviews = if (isInEditMode) true else FenixApp.settings.showWebPreviews

    /**
     * In edit mode OREO is used, which makes bindTo pass the user name through processEmojis.
     */
    private val emojiStyle = if (isInEditMode) EmojiSetting.OREO
        else FenixApp.settings.emojiStyle

    /**
     * Assigned in init before any measure or layout pass. onMeasure, onLayout, onFinishInflate and
     * the font helpers all depend on it being set.
     */
    private lateinit var tweetLayout: TweetLayout

    /**
     * One formatter per view, picked from the date format setting; the when covers the three
     * DateFormat values. Edit mode always gets the relative formatter.
     */
    private val dateFormatter: DateFormatter = if (!isInEditMode) {
        when(FenixApp.settings.dateFormat) {
            DateFormat.ABSOLUTE -> AbsoluteDateFormatter(context)
            DateFormat.RELATIVE -> RelativeDateFormatter()
            DateFormat.SHORT_RELATIVE -> ShortRelativeDateFormatter()
        }
    } else {
        RelativeDateFormatter()
    }

    /**
     * Cached in onFinishInflate. They stay null when the inflated layout lacks these ids, and
     * bindTo then skips them.
     */
    private var inReplyIndicator : View? = null
    private var hasReplyIndicator : View? = null

    init {
        // Attribute index 0 of the TweetView styleable picks the layout: 0 forces RegularLayout
        // and 1 forces WideLayout. Any other value, including the -1 fallback when the attribute
        // is absent, defers to the user's layout setting, or to RegularLayout in edit mode.
        // Compact and Condensed are reachable only through the setting.
        context.theme.obtainStyledAttributes(attributeSet, R.styleable.TweetView, 0, 0).apply {
            try {
                val layoutAttr = getInteger(0, -1)
                tweetLayout = when (layoutAttr) {
                    // REGULAR
                    0 -> RegularLayout(this@TweetView)
                    // WIDE
                    1 -> WideLayout(this@TweetView)
                    // DEFAULT
                    else -> {
                        if (!isInEditMode) {
                            when (FenixApp.settings.tweetLayout) {
                                TweetLayoutSetting.REGULAR -> RegularLayout(this@TweetView)
                                TweetLayoutSetting.WIDE -> WideLayout(this@TweetView)
                                TweetLayoutSetting.COMPACT -> CompactLayout(this@TweetView)
                                TweetLayoutSetting.CONDENSED -> CondensedLayout(this@TweetView)
                            }
                        } else RegularLayout(this@TweetView)
                    }
                }
            } finally {
                // Runs in finally so the TypedArray is released even if building a layout throws.
                recycle()
            }
        }

        // Placeholder listeners make the view clickable and log a warning. The long-click one
        // returns false so the press is not consumed.
        setOnClickListener { Timber.w("Tweet view click listener not implemented")  }
        setOnLongClickListener { Timber.w("Tweet view long-click listener not implemented"); false }
    }

    /**
     * Children get MarginLayoutParams so the cast in measureChildWithMargins holds. The default is
     * full width and content height.
     */
    override fun generateDefaultLayoutParams(): LayoutParams = MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

    override fun generateLayoutParams(attrs: AttributeSet): LayoutParams = MarginLayoutParams(context, attrs)

    /**
     * With ignorePadding set, the child spec subtracts only the margins and the used space, not
     * this view's padding. Without it, the ViewGroup version subtracts padding as well. Example:
     * for an exact 1080px width, 32px padding on each side, zero margins and widthUsed 0, the
     * child may take 1080px with ignorePadding and 1016px without it. The cast throws if a child's
     * params are not MarginLayoutParams.
     */
    private fun measureChildWithMargins(child: View, parentWidthMeasureSpec: Int, widthUsed: Int, parentHeightMeasureSpec: Int, heightUsed: Int, ignorePadding: Boolean = false) {
        if (ignorePadding) {
            val params = child.layoutParams as MarginLayoutParams
            child.measure(
                    getChildMeasureSpec(parentWidthMeasureSpec, params.leftMargin + params.rightMargin + widthUsed, params.width),
                    getChildMeasureSpec(parentHeightMeasureSpec, params.topMargin + params.bottomMargin + heightUsed, params.height))
        } else super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed)
    }

    /**
     * Applies the font-size setting in sp units. Layouts that hide the full name give
     * userScreenName the user-name size instead of the screen-name size.
     */
    private fun updateFontSize() {

        if (isInEditMode) return

        val fontSize = FenixApp.settings.fontSize

        findViewById<ClickableTextView>(R.id.text).setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize.tweetText())
        findViewById<TextView>(R.id.timestamp).setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize.tweetTimestamp())
        findViewById<TextView>(R.id.username).setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize.userName())
        findViewById<TextView>(R.id.userScreenName).setTextSize(TypedValue.COMPLEX_UNIT_SP,
                if (tweetLayout.showFullName) fontSize.screenName() else fontSize.userName())

        // The reply label is optional, so the ?. skips layouts that lack it.
        findViewById<TextView>(R.id.inReplyToLabel)?.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize.tweetText())
    }

    /**
     * When the layout hides the full name, userScreenName is made bold and given the primary text
     * colour. This happens before the DEFAULT check, so it applies for every font type. For any
     * other font type, each text view gets a typeface of that family name.
     */
    private fun updateFontType() {

        if (isInEditMode) return

        if (!tweetLayout.showFullName) {
            // Keeps the current typeface family and forces the bold style.
            findViewById<TextView>(R.id.userScreenName).setTypeface(findViewById<TextView>(R.id.userScreenName).typeface, Typeface.BOLD)
            findViewById<TextView>(R.id.userScreenName).setTextColor(context.getStyledColor(android.R.attr.textColorPrimary))
        }

        val fontType = FenixApp.settings.fontType

        if (fontType == FontType.DEFAULT) return

        val fontName = fontType.fontName

        // Typeface.create with the view's current style keeps bold or italic while swapping the
        // family.
        findViewById<ClickableTextView>(R.id.text).typeface =
                Typeface.create(fontName, findViewById<ClickableTextView>(R.id.text).typeface.style)

        findViewById<TextView>(R.id.username).typeface =
                Typeface.create(fontName, findViewById<TextView>(R.id.username).typeface.style)

        findViewById<TextView>(R.id.userScreenName).typeface =
                Typeface.create(fontName, findViewById<TextView>(R.id.userScreenName).typeface.style)

        findViewById<TextView>(R.id.timestamp).typeface =
                Typeface.create(fontName, findViewById<TextView>(R.id.timestamp).typeface.style)

        findViewById<TextView>(R.id.inReplyToLabel)?.let {
            it.typeface = Typeface.create(fontName, it.typeface.style)
        }
    }

    fun bindReplyView(tweet: Tweet) {
        val inReplyTo = "@${tweet.inReplyToScreenName}"
        if (tweet.displayTextStart > 0) {
            // Throws if text is null while displayTextStart is positive.
            val replyToConversation = tweet.text!!.substring(0, tweet.displayTextStart)
            val conversation = replyToConversation.split(' ').filter { it.isNotBlank() }
                    .filter { it != inReplyTo }.map { it.replace(".", "") }

            // Requires the view to live in an AppCompatActivity context, since the cast throws
            // otherwise.
            val clickListener: (View) -> Unit = {view : View ->
                ConversationDialog.newInstance(listOf(inReplyTo)+conversation)
                        .show((context as AppCompatActivity).supportFragmentManager, null) }

            // With no other mentions, a tap opens the reply target's profile. With one, the label
            // names both; with more, it shows the count of extra names.
            findViewById<TextView>(R.id.inReplyToLabel)?.text = when (conversation.size) {
                0 -> {
                    findViewById<LinearLayout>(R.id.inReplyTo)?.setOnClickListener {
                        // inReplyToScreenName must be non-null, because the !! throws when tapped
                        // otherwise.
                        UserProfileActivity.start(context, tweet.inReplyToScreenName!!)
                    }
                    inReplyTo
                }
                1 -> {
                    findViewById<LinearLayout>(R.id.inReplyTo)?.setOnClickListener (clickListener)
                    "$inReplyTo and ${conversation[0]}"
                }
                else -> {
                    findViewById<LinearLayout>(R.id.inReplyTo)?.setOnClickListener (clickListener)
                    "$inReplyTo and ${conversation.size} others"
                }
            }
        } else {
            // Without a mention prefix, the label shows only the reply target and a tap opens that
            // profile.
            findViewById<LinearLayout>(R.id.inReplyTo)?.setOnClickListener {
                UserProfileActivity.start(context, tweet.inReplyToScreenName!!)
            }
            findViewById<TextView>(R.id.inReplyToLabel)?.text = inReplyTo
        }
    }

    /**
     * Fills every child for one tweet; isReply and hasReply toggle the thread indicators. Most
     * branches set both the shown and the hidden state, so a view reused for another tweet does
     * not keep stale visibility.
     */
    fun bindTo(tweet: Tweet, isReply: Boolean = false, hasReply: Boolean = false) {

        // Stored first so the handlers wired in onFinishInflate act on this tweet.
        currentTweet = tweet

        if (isReply) inReplyIndicator?.visible() else inReplyIndicator?.gone()
        if (hasReply) hasReplyIndicator?.visible() else hasReplyIndicator?.gone()

        findViewById<TextView>(R.id.username).text =
                when (emojiStyle) {
                    // Only the OREO emoji style runs the name through processEmojis; other styles
                    // show it unchanged.
                    EmojiSetting.OREO -> processEmojis(tweet.user.name)
                    else -> tweet.user.name
                }
        findViewById<TextView>(R.id.userScreenName).text = "@${tweet.user.screenName}"

        // The last boolean passed is true when media previews are off. Taps on styled entities are
        // forwarded as DisplayEntityClick.
        val displayText = buildStyledText(tweet, colorAccent,
                emojiStyle, !showMediaPreviews) { onEventListener(TweetViewEvent.DisplayEntityClick(it)) }

        if (tweet.isReply) {
            findViewById<LinearLayout>(R.id.inReplyTo)?.visible()
            bindReplyView(tweet)
        } else {
            findViewById<LinearLayout>(R.id.inReplyTo)?.gone()
        }

        // Blank display text hides the text view entirely instead of leaving an empty line.
        if (displayText.isNotBlank()) {
            findViewById<ClickableTextView>(R.id.text).visibility = View.VISIBLE
            findViewById<ClickableTextView>(R.id.text).text = displayText
        } else findViewById<ClickableTextView>(R.id.text).visibility = View.GONE

        findViewById<TextView>(R.id.timestamp).text = dateFormatter.format(tweet.time)

        // The verified badge follows the user's flag and is reset on each bind.
        if (tweet.user.isVerified) {
            findViewById<ImageView>(R.id.verifiedBadge).visible()
        } else findViewById<ImageView>(R.id.verifiedBadge).gone()

        tweet.user.showProfileImage(context, findViewById(R.id.profileImage))

        // The retweeter banner shows only for retweets and is otherwise gone.
        if (tweet.isRetweet) {
            findViewById<View>(R.id.retweetedBy).visibility = View.VISIBLE
            findViewById<RetweeterView>(R.id.retweetedBy).bindTo(tweet.retweeter)
        } else findViewById<View>(R.id.retweetedBy).visibility = View.GONE

        //images & video
        if (!showMediaPreviews) {
            // With previews off, all three media views are hidden and none is bound.
            findViewById<ImageLayout>(R.id.images).gone()
            findViewById<VideoLayout>(R.id.video).gone()
            findViewById<AutoplayLayout>(R.id.autoplay).gone()
        } else {
            // Without autoplay, video takes precedence. VideoLayout.bindTo sets its own
            // visibility, and images are bound only if the video stayed hidden, so at most one of
            // the two shows.
            if (!autoplayMedia) {
                findViewById<AutoplayLayout>(R.id.autoplay).gone()
                findViewById<VideoLayout>(R.id.video).bindTo(tweet)
                if (findViewById<VideoLayout>(R.id.video).isNotVisible()) {
                    findViewById<ImageLayout>(R.id.images).bindTo(tweet)
                } else findViewById<ImageLayout>(R.id.images).gone()
            } else if (autoplayMedia) {
                // With autoplay, the precedence is autoplay, then video, then images. Each later
                // view is bound only when the earlier one stayed hidden, and video and images
                // start out gone.
                findViewById<VideoLayout>(R.id.video).gone()
                findViewById<ImageLayout>(R.id.images).gone()
                findViewById<AutoplayLayout>(R.id.autoplay).bindTo(tweet)
                if (findViewById<AutoplayLayout>(R.id.autoplay).isNotVisible()) {
                    findViewById<VideoLayout>(R.id.video).bindTo(tweet)
                    if (findViewById<VideoLayout>(R.id.video).isNotVisible) {
                        findViewById<ImageLayout>(R.id.images).bindTo(tweet)
                    } else findViewById<ImageLayout>(R.id.images).gone()
                }
            }
        }

        //quoted tweet
        findViewById<QuotedTweetView>(R.id.quotedTweet)
                .bindTo(tweet.quotedTweetId, tweet.quoteTweet)

        // The web preview shows only when enabled and when no media view and no quoted tweet is
        // visible. It relies on the visibilities set just above, so moving this block earlier
        // would read state left from the previous tweet. The first UrlEntity in displayEntities is
        // used, and the child must be a WebPreviewLayout for the cast.
        findViewById<View>(R.id.webPreview)?.let {
            if (!showWebPreviews) {
                it.gone()
            } else if (findViewById<VideoLayout>(R.id.video).isNotVisible &&
                    findViewById<ImageLayout>(R.id.images).isNotVisible &&
                    findViewById<AutoplayLayout>(R.id.autoplay).isNotVisible &&
                    findViewById<View>(R.id.quotedTweet).isNotVisible) {

                val urlEntity = tweet.displayEntities
                        ?.firstOrNull {it is UrlEntity}
                if (urlEntity != null) {
                    // Visibility is not changed here when a download starts; only the hidden cases
                    // are set in this method.
                    WebPreviewManager.startDownload(urlEntity as UrlEntity, tweet.id, it as WebPreviewLayout)
                }  else it.gone()

            } else it.gone()
        }

        //Like & Retweets

        if (tweet.isRetweetedByMe) {
            // The tint reflects the tweet's own retweet flag and is cleared for tweets not
            // retweeted by the user.
            findViewById<ImageButton>(R.id.actionRetweetImage)?.tint(colorAccent)
        } else findViewById<ImageButton>(R.id.actionRetweetImage)?.clearTint()

        if (tweet.isFavoritedByMe) {
            findViewById<ImageButton>(R.id.actionLikeImage)?.tint(colorAccent)
            findViewById<ImageView>(R.id.likedByMe)?.visible()
        } else {
            findViewById<ImageView>(R.id.likedByMe)?.gone()
            findViewById<ImageButton>(R.id.actionLikeImage)?.clearTint()
        }

        // Counts are written only when both count views exist, so a layout with just one of them
        // gets neither updated.
        if (findViewById<TextView>(R.id.actionRetweetCount) != null
                && findViewById<TextView>(R.id.actionLikeCount) != null) {

            // A count of zero or less shows an empty label, not "0".
            if (tweet.retweetCount > 0) {
                findViewById<TextView>(R.id.actionRetweetCount).text =
                        tweet.retweetCount.toShortString()
            } else findViewById<TextView>(R.id.actionRetweetCount).text = ""

            if (tweet.favoriteCount > 0) {
                findViewById<TextView>(R.id.actionLikeCount).text =
                        tweet.favoriteCount.toShortString()
            } else findViewById<TextView>(R.id.actionLikeCount).text = ""
        }

        // Re-set on each bind so the peek carries this tweet's user. Returning true consumes the
        // long press.
        findViewById<AvatarView>(R.id.profileImage).setOnLongClickListener {
            onPeekListener(PeekEvent.UserPeek(tweet.user))
            true
        }
    }

    /**
     * Until setOnPeekListener replaces it, every peek event only produces this warning log.
     */
    private var onPeekListener: (PeekEvent) -> Unit = { Timber.w("TweetView onPeekListener not implemented") }

    fun setOnPeekListener(listener: (PeekEvent) -> Unit) {
        onPeekListener = listener
    }

    /**
     * Layout and measure are delegated entirely to tweetLayout. Its onMeasure must call
     * doSetMeasuredDimension, because the View class throws IllegalStateException when onMeasure
     * sets no dimension.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        tweetLayout.onLayout(changed, left, top, right, bottom)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int){
        tweetLayout.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * These public wrappers let TweetLayout reach the private measure helper and the protected
     * setMeasuredDimension.
     */
    fun doMeasureChildWithMargins(child: View, parentWidthMeasureSpec: Int, widthUsed: Int, parentHeightMeasureSpec: Int, heightUsed: Int, ignorePadding: Boolean = false) {
        measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed, ignorePadding)
    }

    fun doSetMeasuredDimension(width: Int, height: Int) { setMeasuredDimension(width,height) }

    /**
     * Wiring happens once, after the children exist. The handlers read currentTweet at click time,
     * so they follow later binds without being re-set. tweetLayout.onFinishInflate runs before any
     * listener is attached.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        inReplyIndicator = findViewById<View>(R.id.in_reply_indicator)
        hasReplyIndicator = findViewById<View>(R.id.has_reply_indicator)

        tweetLayout.onFinishInflate()

        // Made clickable so the entity taps and long-taps handled by ClickableTextView receive
        // touches.
        findViewById<ClickableTextView>(R.id.text).isClickable = true
        findViewById<ClickableTextView>(R.id.text).setPressedColor(colorAccent)

        findViewById<ClickableTextView>(R.id.text).setEntityLongClick {
            onEventListener(TweetViewEvent.DisplayEntityLongClick(it))
        }

        findViewById<AvatarView>(R.id.profileImage).setOnClickListener {
            onEventListener(TweetViewEvent.UserClick)
        }
        findViewById<View>(R.id.quotedTweet).setOnClickListener {
            onEventListener(TweetViewEvent.QuotedTweetClick)
        }

        findViewById<ImageLayout>(R.id.images).setClickListener { entity, view ->
            onEventListener(TweetViewEvent.MediaEntityClick(entity, view)) }
        findViewById<VideoLayout>(R.id.video).setClickListener { entity ->
            onEventListener(TweetViewEvent.MediaEntityClick(entity)) }
        findViewById<AutoplayLayout>(R.id.autoplay).setClickListener { entity, pos ->
            onEventListener(TweetViewEvent.MediaEntityClick(entity, startPosition = pos)) }

        findViewById<TextView>(R.id.retweeterName)?.setOnClickListener {
            onEventListener(TweetViewEvent.RetweeterClick)
        }

        findViewById<ImageLayout>(R.id.quotedTweetImages)?.setClickListener { entity, view ->
            onEventListener(TweetViewEvent.QuotedMediaEntityClick(entity, view)) }
        findViewById<VideoLayout>(R.id.quotedTweetVideo)?.setClickListener { entity ->
            onEventListener(TweetViewEvent.QuotedMediaEntityClick(entity)) }

        findViewById<LinearLayout>(R.id.actionReply)?.setOnClickListener {
            onEventListener(TweetViewEvent.Reply)
        }

        // Fires Retweet and then updates the UI from the flags held before the tap. If the tweet
        // was not retweeted, the icon pops in and, when the animation ends, is tinted and shows
        // the count plus 1. If it was, the tint clears at once and the count drops by 1.
        // currentTweet is not changed here. Example: retweetCount 5 gives 6 or 4, while 0 with a
        // prior retweet gives -1 and an empty label.
        findViewById<LinearLayout>(R.id.actionRetweet)?.setOnClickListener {
            onEventListener(TweetViewEvent.Retweet)

            val isRetweeted = currentTweet?.isRetweetedByMe ?: false

            val doCount = { value: Int ->
                val count = (currentTweet?.retweetCount ?: 0) + value
                if (count > 0) {
                    findViewById<TextView>(R.id.actionRetweetCount)?.text = count.toShortString()
                } else findViewById<TextView>(R.id.actionRetweetCount)?.text = ""
            }

            if (!isRetweeted) {
                // Starting at 0.1 scale makes the animation to 1 read as a pop.
                // OvershootInterpolator(4f) swings past full size before settling within 350ms.
                findViewById<ImageButton>(R.id.actionRetweetImage).scaleX = 0.1f
                findViewById<ImageButton>(R.id.actionRetweetImage).scaleY = 0.1f
                findViewById<ImageButton>(R.id.actionRetweetImage).animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .setInterpolator(OvershootInterpolator(4f))
                        .setDuration(350)
                        .setListener(object : SimpleAnimatorListener() {

                            // Tint and count change only when the pop finishes, not on the tap
                            // itself.
                            override fun onAnimationEnd(animation: Animator) {
                                findViewById<ImageButton>(R.id.actionRetweetImage)?.tint(colorAccent)
                                doCount(1)
                            }
                        })
            } else {
                findViewById<ImageButton>(R.id.actionRetweetImage)?.clearTint()
                doCount(-1)
            }
        }

        findViewById<LinearLayout>(R.id.actionQuote)?.setOnClickListener {
            onEventListener(TweetViewEvent.Quote)
        }

        // Mirrors the retweet handler using favoriteCount and the like icon. The likedByMe
        // indicator is not touched here, only in bindTo.
        findViewById<LinearLayout>(R.id.actionLike)?.setOnClickListener {
            onEventListener(TweetViewEvent.Like)

            val isFavorited = currentTweet?.isFavoritedByMe ?: false

            val doCount = { value: Int ->

                val count = (currentTweet?.favoriteCount ?: 0) + value

                if (count > 0) {
                    findViewById<TextView>(R.id.actionLikeCount)?.text = count.toShortString()
                } else findViewById<TextView>(R.id.actionLikeCount)?.text = ""

            }

            if (!isFavorited) {
                findViewById<ImageButton>(R.id.actionLikeImage).scaleX = 0.1f
                findViewById<ImageButton>(R.id.actionLikeImage).scaleY = 0.1f
                findViewById<ImageButton>(R.id.actionLikeImage).animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .setInterpolator(OvershootInterpolator(4f))
                        .setDuration(350)
                        .setListener(object : SimpleAnimatorListener() {

                            override fun onAnimationEnd(animation: Animator) {
                                findViewById<ImageButton>(R.id.actionLikeImage)?.tint(colorAccent)
                                doCount(1)
                            }
                        })
            } else {
                findViewById<ImageButton>(R.id.actionLikeImage)?.clearTint()
                doCount(-1)
            }
        }

        findViewById<ImageButton>(R.id.more)?.setOnClickListener {
            onEventListener(TweetViewEvent.Actions)
        }

        // A long press opens the retweet chooser; returning true keeps the plain click handler
        // from also firing.
        findViewById<LinearLayout>(R.id.actionRetweet)?.setOnLongClickListener {
            onEventListener(TweetViewEvent.RetweetChooser)
            true
        }

        findViewById<LinearLayout>(R.id.actionLike)?.setOnLongClickListener {
            onEventListener(TweetViewEvent.LikeChooser)
            true
        }

        // PEEK LISTENERS
        findViewById<ImageLayout>(R.id.images).setLongClickListener {
            // The peek carries currentTweet as it is at the moment of the long press.
            onPeekListener(PeekEvent.ImagePeek(it, currentTweet))
        }
        findViewById<VideoLayout>(R.id.video).setLongClickListener {
            onPeekListener(PeekEvent.VideoPeek(it, currentTweet))
        }
        findViewById<ImageLayout>(R.id.quotedTweetImages).setLongClickListener {
            // For the quoted media, the peek gets the current tweet's quoteTweet, which is null
            // when no tweet is bound or when it quotes nothing.
            onPeekListener(PeekEvent.ImagePeek(it, currentTweet?.quoteTweet))
        }
        findViewById<VideoLayout>(R.id.quotedTweetVideo).setLongClickListener {
            onPeekListener(PeekEvent.VideoPeek(it, currentTweet?.quoteTweet))
        }

        // Reads the UrlEntity stored on the view under tag_web_preview. A tap does nothing when
        // the tag is absent or holds another type.
        findViewById<View>(R.id.webPreview)?.setOnClickListener {
            val entity = it.getTag(R.id.tag_web_preview)
            if (entity is UrlEntity) {
                onEventListener(TweetViewEvent.DisplayEntityClick(entity))
            }
        }

        // Reads the setting directly rather than tweetLayout, so a layout forced through the XML
        // attribute still gets the player mode of the user's setting. ZOOM crops the video to fill
        // the player, and FIXED_WIDTH keeps the width and adapts the height to the video's aspect
        // ratio.
        if (FenixApp.settings.tweetLayout == TweetLayoutSetting.COMPACT ||
                FenixApp.settings.tweetLayout == TweetLayoutSetting.CONDENSED) {
            findViewById<AutoplayLayout>(R.id.autoplay).playerView.resizeMode =
                    AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        } else {
            findViewById<AutoplayLayout>(R.id.autoplay).playerView.resizeMode =
                    AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
        }

        // Fonts are applied here because they need the inflated children and the chosen
        // tweetLayout.
        updateFontSize()
        updateFontType()
    }

    fun collapse() {
        // Hides the action bar at once, with no animation.
        findViewById<LinearLayout>(R.id.tweetAction).gone()
    }

    /**
     * When animated and the action bar is hidden, a one-shot pre-draw listener removes itself and
     * grows the bar from zero height scale over 200ms on the first frame after it becomes visible.
     * If the bar is already visible or animated is false, it is simply shown.
     */
    fun expand(animated: Boolean = false) {
        if (animated) {
            val linearLayout = findViewById<LinearLayout>(R.id.tweetAction)
            if (linearLayout.isNotVisible) {
                linearLayout.viewTreeObserver.addOnPreDrawListener(
                        object : ViewTreeObserver.OnPreDrawListener {
                            override fun onPreDraw(): Boolean {
                                linearLayout.viewTreeObserver.removeOnPreDrawListener(this)
                                linearLayout.scaleY = 0f
                                linearLayout.animate().setDuration(200).scaleY(1f)
                                return true
                            }
                        }
                )
            }
        }
        findViewById<LinearLayout>(R.id.tweetAction).visible()
    }

    /**
     * Tracks only the action bar's visibility, as set by expand and collapse.
     */
    val isExpanded get() = findViewById<LinearLayout>(R.id.tweetAction).isVisible

    /**
     * True for the Wide and Compact layouts; Regular and Condensed return false.
     */
    fun hasWideContent() = tweetLayout is WideLayout || tweetLayout is CompactLayout

    /**
     * True when any of the three media views is visible, as left by the last bindTo.
     */
    val isMediaViewVisible get() =
        findViewById<VideoLayout>(R.id.video).isVisible ||
        findViewById<ImageLayout>(R.id.images).isVisible ||
        findViewById<AutoplayLayout>(R.id.autoplay).isVisible
}
