/*
 * Shows one tweet in detail as a custom ViewGroup that measures and places its inflated children
 * itself. bindTo copies a Tweet into the children and decides which of them are visible. onMeasure
 * and onLayout then walk the visible children in the same order: a header with the avatar, names
 * and timestamp, then a stacked body, a five-column action row, media and the source. Clicks go
 * out through two listener lambdas, one for general tweet events and one for detail actions.
 * Several settings are read once at construction, so a setting changed later only affects views
 * created afterwards.
 */
package it.tallarel.android.fenix2.detail

import android.content.Context
import android.graphics.Typeface
import android.text.Html
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.emoji.EmojiSetting
import it.tallarel.android.fenix2.link_preview.WebPreviewLayout
import it.tallarel.android.fenix2.link_preview.WebPreviewManager
import it.tallarel.android.fenix2.settings.DateFormat
import it.tallarel.android.fenix2.settings.FontType
import it.tallarel.android.fenix2.tweet.QuotedTweetView
import it.tallarel.android.fenix2.tweet.RetweeterView
import it.tallarel.android.fenix2.tweet.TweetViewEvent
import it.tallarel.android.fenix2.tweet.buildStyledText
import it.tallarel.android.fenix2.tweet.processEmojis
import it.tallarel.android.fenix2.tweet.entities.display.UrlEntity
import it.tallarel.android.fenix2.util.AbsoluteDateFormatter
import it.tallarel.android.fenix2.util.DateFormatter
import it.tallarel.android.fenix2.util.RelativeDateFormatter
import it.tallarel.android.fenix2.util.ShortRelativeDateFormatter
import it.tallarel.android.fenix2.util.getHeightWithMargins
import it.tallarel.android.fenix2.util.getMeasuredHeightWithMargins
import it.tallarel.android.fenix2.util.getMeasuredWidthWithMargins
import it.tallarel.android.fenix2.util.getWidthWithMargins
import it.tallarel.android.fenix2.util.gone
import it.tallarel.android.fenix2.util.isNotVisible
import it.tallarel.android.fenix2.util.isVisible
import it.tallarel.android.fenix2.util.layoutView
import it.tallarel.android.fenix2.util.toShortString
import it.tallarel.android.fenix2.util.visible
import it.tallarel.android.utils.extension.clearTint
import it.tallarel.android.utils.extension.getStyledColor
import it.tallarel.android.utils.extension.tint
import kotlinx.android.synthetic.main.view_tweet_detail.view.*

class TweetDetailView(context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs) {
  // Set by each bindTo call. It is internal, so module code that holds this view can read which
  // tweet is shown.
  internal var currentTweet: Tweet? = null
  // Chosen once at construction from the date format setting. In the editor preview,
  // RelativeDateFormatter is used and FenixApp.settings is not read.
  private val dateFormatter: DateFormatter =
    if (isInEditMode)
      RelativeDateFormatter()
    else
      when (FenixApp.settings.dateFormat) {
        DateFormat.ABSOLUTE -> AbsoluteDateFormatter(context)
        DateFormat.RELATIVE -> RelativeDateFormatter()
        DateFormat.SHORT_RELATIVE -> ShortRelativeDateFormatter()
      }

  // Both listeners default to no-ops, so clicks that happen before a listener is assigned are
  // dropped.
  var onEventListener: (TweetViewEvent) -> Unit = {}
  var onDetailEventListener: (TweetDetailViewEvent) -> Unit = {}
  // Resolved once from the theme. It is used for the like and retweet tint, the pressed text
  // colour and the styled text in bindTo.
  internal val colorAccent = context.getStyledColor(R.attr.colorAccent)
  // These three settings are a snapshot taken when the view is built. bindTo reads these fields,
  // not the live settings.
  private val autoplayMedia = FenixApp.settings.autoplayMedia
  private val showWebPreviews = FenixApp.settings.showWebPreviews
  private val emojiStyle = FenixApp.settings.emojiStyle
  private val replyIndicatorPadding = context.resources.getDimension(R.dimen.reply_indicator_padding).toInt()

  // The listener is attached to the view tree so the count view can animate on its next draw. At
  // that point the layout has already given it a position. The update methods call this only when
  // a count goes from hidden to shown.
  private fun animateCountView(view: View) {
    view.viewTreeObserver.addOnPreDrawListener(
      AnimateCountPreDrawListener(view)
    )
  }

  // Children must carry MarginLayoutParams because the private measureChildWithMargins casts to
  // it, and the margin helpers read margins.
  override fun generateDefaultLayoutParams(): LayoutParams {
    return MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
  }

  override fun generateLayoutParams(attrs: AttributeSet): LayoutParams {
    return MarginLayoutParams(context, attrs)
  }

  // Measures a child with margins. With ignorePadding, it subtracts only the margins and the used
  // space, not this view's padding. Example: with an exact width of 1080, padding of 32 on each
  // side and no margins, a MATCH_PARENT child gets 1080 here but 1016 through super. Video and
  // autoplay use this because onLayout places them at x = 0 across the full width.
  private fun measureChildWithMargins(child: View, parentWidthMeasureSpec: Int, widthUsed: Int, parentHeightMeasureSpec: Int, heightUsed: Int, ignorePadding: Boolean = false) {
    if (ignorePadding) {
      val lp = child.layoutParams as MarginLayoutParams
      val childWidthMeasureSpec = ViewGroup.getChildMeasureSpec(parentWidthMeasureSpec,
                                                                lp.leftMargin + lp.rightMargin + widthUsed,
                                                                lp.width)
      val childHeightMeasureSpec = ViewGroup.getChildMeasureSpec(parentHeightMeasureSpec,
                                                                 lp.topMargin + lp.bottomMargin + heightUsed,
                                                                 lp.height)
      child.measure(childWidthMeasureSpec, childHeightMeasureSpec)
    } else {
      super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed)
    }
  }

  private fun renderLike(isLikedByMe: Boolean) {
    if (isLikedByMe) {
      like.tint(colorAccent)
    } else {
      like.clearTint()
    }
  }

  private fun renderRetweet(isRetweetedByMe: Boolean) {
    if (isRetweetedByMe) {
      retweet.tint(colorAccent)
    } else {
      retweet.clearTint()
    }
  }


  // Runs after the XML children exist, which the synthetic accessors below need. Listeners are set
  // once here. The `?.` calls allow layouts where those children are absent.
  override fun onFinishInflate() {
    super.onFinishInflate()
    text.isClickable = true
    text.setPressedColor(colorAccent)
    text.setEntityLongClick { entity -> onEventListener(TweetViewEvent.DisplayEntityLongClick(entity)) }
    profileImage.setOnClickListener { onEventListener(TweetViewEvent.UserClick) }
    quotedTweet.setOnClickListener { onEventListener(TweetViewEvent.QuotedTweetClick) }
    images.setClickListener { entity, thumbnail -> onEventListener(TweetViewEvent.MediaEntityClick(entity, thumbnail)) }
    video.setClickListener { entity -> onEventListener(TweetViewEvent.MediaEntityClick(entity)) }
    autoplay.setClickListener { entity, position ->
      onEventListener(TweetViewEvent.MediaEntityClick(entity, null, position))
    }
    retweetedBy.setOnClickListener { onEventListener(TweetViewEvent.RetweeterClick) }
    quotedTweetImages?.setClickListener { entity, thumbnail -> onEventListener(TweetViewEvent.QuotedMediaEntityClick(entity, thumbnail)) }
    quotedTweetVideo?.setClickListener { entity -> onEventListener(TweetViewEvent.QuotedMediaEntityClick(entity)) }
    // The preview's UrlEntity is read from the view tag. If the tag holds anything else, or
    // nothing, the click is ignored.
    webPreview?.setOnClickListener { view: View ->
      val entity = view.getTag(R.id.tag_web_preview)
      if (entity is UrlEntity)
        onEventListener(TweetViewEvent.DisplayEntityClick(entity))
    }

    // Action buttons report to onDetailEventListener. Content clicks above report to
    // onEventListener.
    reply.setOnClickListener { onDetailEventListener(TweetDetailViewEvent.Reply) }
    quote.setOnClickListener { onDetailEventListener(TweetDetailViewEvent.Quote) }

    retweet.setOnClickListener(RetweetClickListener(this))
    like.setOnClickListener(LikeClickListener(this))

    more?.setOnClickListener { onDetailEventListener(TweetDetailViewEvent.ShowActions) }
    // The long-click handlers return true, which consumes the event so no plain click follows.
    retweet.setOnLongClickListener { onDetailEventListener(TweetDetailViewEvent.ShowRetweetChooser);true }
    like.setOnLongClickListener { onDetailEventListener(TweetDetailViewEvent.ShowLikeChooser);true }
    updateFontType()
  }

  // Swaps only the font family. Each view keeps its current style (bold or italic) because the
  // style comes from its existing typeface. With FontType.DEFAULT, the fonts from the layout stay
  // as they are.
  private fun updateFontType() {
    if (isInEditMode) return
    val font = FenixApp.settings.fontType
    if (font === FontType.DEFAULT) return
    val fontFamily = font.fontName
    text.typeface = Typeface.create(fontFamily, text.typeface.style)
    username.typeface = Typeface.create(fontFamily, username.typeface.style)
    userScreenName.typeface = Typeface.create(fontFamily, userScreenName.typeface.style)
    timestamp.typeface = Typeface.create(fontFamily, timestamp.typeface.style)
    source.typeface = Typeface.create(fontFamily, source.typeface.style)
  }

  // A count of zero or less hides the view. The animation runs only on a hidden-to-visible change:
  // 0→1 animates, but 1→2 only updates the text.
  internal fun updateLikeCountView(count: Int) {
    if (count > 0) {
      val visible = likeCount.isVisible()
      likeCount.text = count.toShortString()
      likeCount.visibility = View.VISIBLE
      if (!visible) {
        animateCountView(likeCount)
      }
    } else {
      likeCount.visibility = View.GONE
    }
  }

  internal fun updateRetweetCountView(count: Int) {
    if (count > 0) {
      val visible = retweetCount.isVisible()
      retweetCount.text = count.toShortString()
      retweetCount.visibility = View.VISIBLE
      if (!visible) {
        animateCountView(retweetCount)
      }
    } else {
      retweetCount.visibility = View.GONE
    }
  }

  // Must run before the next measure pass, because onMeasure and onLayout read only the visibility
  // set here. The order matters. Autoplay is bound before video, and video is bound only when
  // autoplay is hidden. The web preview is decided last, after all media and the quote.
  fun bindTo(tweet: Tweet) {
    currentTweet = tweet
    username.text = when (emojiStyle) {
      EmojiSetting.OREO -> tweet.user.name.processEmojis()
      else -> tweet.user.name
    }
    userScreenName.text = "@${tweet.user.screenName}"
    // The source may contain markup. fromHtml followed by toString keeps only its plain text.
    source.text = Html.fromHtml("via ${tweet.source}").toString()
    source.setOnClickListener { onEventListener(TweetViewEvent.SourceClick) }
    val styledText = buildStyledText(tweet, colorAccent, emojiStyle) { entity ->
      onEventListener(TweetViewEvent.DisplayEntityClick(entity))
    }
    // Blank styled text hides the text view, so measuring and layout skip it.
    if (!styledText.isBlank()) {
      text.visibility = View.VISIBLE
      text.text = styledText
    } else {
      text.visibility = View.GONE
    }
    timestamp.text = dateFormatter.format(tweet.time)
    tweet.user.showProfileImage(context, profileImage)
    if (tweet.user.isVerified) {
      verifiedBadge.visible()
    } else {
      verifiedBadge.gone()
    }
    renderRetweet(tweet.isRetweetedByMe)
    renderLike(tweet.isFavoritedByMe)
    if (tweet.isRetweet) {
      retweetedBy.visibility = View.VISIBLE
      (retweetedBy as RetweeterView).bindTo(tweet.retweeter)
    } else {
      retweetedBy.visibility = View.GONE
    }
    images.bindTo(tweet)
    if (autoplayMedia)
      autoplay.bindTo(tweet)
    else
      autoplay.visibility = View.GONE
    // Autoplay is hidden either because the setting is off or because its bindTo hid it. In both
    // cases, the plain video view is bound instead.
    if (autoplay.isNotVisible())
      video.bindTo(tweet)
    else
      video.visibility = View.GONE
    (quotedTweet as QuotedTweetView).bindTo(tweet.quotedTweetId, tweet.quoteTweet)
    // A null webPreview means the inflated layout has no preview view, so this whole step is
    // skipped.
    if (webPreview != null) {
      // web previews enabled
      if (showWebPreviews) {
        // A link preview appears only when the tweet shows no video, images, autoplay or quote.
        if (video.isNotVisible() && images.isNotVisible() && autoplay.isNotVisible() && quotedTweet.isNotVisible()) {
          // Only the first UrlEntity is previewed. With no display entities, or no URL among them,
          // the preview is hidden.
          val entity = tweet.displayEntities?.firstOrNull { it is UrlEntity }
          if (entity != null) {
            WebPreviewManager.startDownload(entity as UrlEntity, tweet.id, webPreview as WebPreviewLayout)
          } else {
            webPreview!!.gone()
          }
        } else {
          webPreview!!.gone()
        }
      } else {
        webPreview!!.gone()
      }
    }

    updateRetweetCountView(tweet.retweetCount)
    // These listeners are set again on every bind so they capture the current tweet. originalId is
    // used when present; otherwise the tweet's own id is used.
    retweetCount.setOnClickListener {
      val fm = (context as AppCompatActivity).supportFragmentManager
      RetweetersDialog.newInstance(tweet.originalId ?: tweet.id).show(fm, null)
    }

    updateLikeCountView(tweet.favoriteCount)
    likeCount.setOnClickListener {
      val fm = (context as AppCompatActivity).supportFragmentManager
      LikesDialog.newInstance(tweet.originalId ?: tweet.id).show(fm, null)
    }

    // A null or zero inReplyToStatusId counts as not a reply.
    if ((tweet.inReplyToStatusId ?: 0L) > 0L) {
      inReplyIndicator.visible()
    } else {
      inReplyIndicator.gone()
    }
  }

  // Uses the measured sizes from onMeasure, in the same order. Positions are relative to this
  // view: right - left is its width. ct is the running top of the next row.
  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    val contentTop = paddingTop

    // position profile image
    profileImage.layoutView(paddingLeft, contentTop, profileImage.measuredWidth, profileImage.measuredHeight)

    if (inReplyIndicator.isVisible()) {
      // The indicator runs from y = 0 down to replyIndicatorPadding above the avatar, starting at
      // the avatar's horizontal centre. Example: avatar top 24 and padding 8 give a height of 16.
      val top = profileImage.top - replyIndicatorPadding
      val left = profileImage.left + profileImage.measuredWidth / 2
      inReplyIndicator.layoutView(left, 0, inReplyIndicator.measuredWidth, top)
    }

    if (verifiedBadge.isVisible()) {
      // The badge overlaps the avatar's bottom-right corner by two thirds of its size. Example: a
      // width of 30 gives 30/3*2 = 20, so 10 px stick out past the avatar's right edge.
      val right = profileImage.right - (verifiedBadge.measuredWidth / 3 * 2)
      val bottom = profileImage.bottom - (verifiedBadge.measuredHeight / 3 * 2)
      verifiedBadge.layoutView(right, bottom, verifiedBadge.measuredWidth, verifiedBadge.measuredHeight)
    }

    // right to left
    val timestampLeft = (right - left - paddingRight) - timestamp.getMeasuredWidthWithMargins()
    timestamp.layoutView(timestampLeft, contentTop, timestamp.measuredWidth, timestamp.measuredHeight)
    // left to right
    var cl = profileImage.getWidthWithMargins() + paddingLeft
    // The names get the width between the avatar and the timestamp, so long names cannot overlap
    // it.
    val tw = (right - left) - cl - timestamp.getWidthWithMargins() - paddingRight
    username.layoutView(cl, contentTop, tw, username.measuredHeight)
    val userScreenNameTop = contentTop + username.getHeightWithMargins()
    userScreenName.layoutView(cl, userScreenNameTop, tw, userScreenName.measuredHeight)

    // left to right
    cl = paddingLeft
    // Body rows use the full width between the left and right padding.
    val cw = (right - left) - paddingLeft - paddingRight
    var ct = userScreenNameTop + userScreenName.getHeightWithMargins()
    if (text.isVisible()) {
      text.layoutView(cl, ct, cw, text.measuredHeight)
      ct += text.getHeightWithMargins()
    }
    if (quotedTweet.isVisible()) {
      quotedTweet.layoutView(cl, ct, cw, quotedTweet.measuredHeight)
      ct += quotedTweet.getHeightWithMargins()
    }
    if (webPreview?.isVisible() ?: false) {
      webPreview!!.layoutView(cl, ct, cw, webPreview.measuredHeight)
      ct += webPreview.getHeightWithMargins()
    }
    if (retweetedBy.isVisible()) {
      retweetedBy.layoutView(cl, ct, cw, retweetedBy.measuredHeight)
      ct += retweetedBy.getHeightWithMargins()
    }
    // The five action columns span the whole width, ignoring padding. Integer division drops the
    // remainder: a width of 1082 gives w = 216, leaving 2 px unused at the right.
    val w = (right - left) / 5
    reply.layoutView(0, ct, w, reply.measuredHeight)
    quote.layoutView(w, ct, w, quote.measuredHeight)
    retweet.layoutView(w * 2, ct, w, retweet.measuredHeight)
    like.layoutView(w * 3, ct, w, like.measuredHeight)
    more.layoutView(w * 4, ct, w, more.measuredHeight)
    ct += reply.getHeightWithMargins()
    if (retweetCount.isVisible()) {
      // Centres the count under the retweet column. Example: w = 216 and a count width of 40 give
      // 432 + 88 = 520.
      val rl = w * 2 + (w - retweetCount.measuredWidth) / 2
      retweetCount.layoutView(rl, ct, retweetCount.measuredWidth, retweetCount.measuredHeight)
    }
    if (likeCount.isVisible()) {
      val ll = w * 3 + (w - likeCount.measuredWidth) / 2
      likeCount.layoutView(ll, ct, likeCount.measuredWidth, likeCount.measuredHeight)
    }
    if (likeCount.isVisible() || retweetCount.isVisible()) {
      // Both counts share one row, so only one height is added. likeCount's height is used when it
      // is visible.
      ct += if (likeCount.isVisible()) likeCount.getHeightWithMargins() else retweetCount.getHeightWithMargins()
    }

    if (images.isVisible()) {
      images.layoutView(0, ct, right - left, images.measuredHeight)
      ct += images.getHeightWithMargins()
    }
    if (video.isVisible()) {
      video.layoutView(0, ct, right - left, video.measuredHeight)
      ct += video.getHeightWithMargins()
    }
    if (autoplay.isVisible()) {
      autoplay.layoutView(0, ct, right - left, autoplay.measuredHeight)
      ct += autoplay.getHeightWithMargins()
    }
    // The source is right-aligned inside the padding, below everything else.
    source.layoutView(right - left - paddingRight - source.getMeasuredWidthWithMargins(), ct, source.measuredWidth, source.measuredHeight)
  }

  // Builds the height by stacking children in the same order onLayout places them. ch collects the
  // used height and is passed as heightUsed, so later children get less height under a bounded
  // spec. The width is always the spec size.
  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    // measure profile image
    val width = MeasureSpec.getSize(widthMeasureSpec)
    profileImage.run {
      measureChildWithMargins(this, widthMeasureSpec, 0, heightMeasureSpec, 0)
    }
    // Header children are measured with the avatar's width already used, and the names also with
    // the timestamp's width.
    var cw = profileImage.getMeasuredWidthWithMargins()
    if (verifiedBadge.isVisible()) {
      verifiedBadge.run {
        measureChildWithMargins(this, widthMeasureSpec, cw, heightMeasureSpec, 0)
      }
    }
    timestamp.run {
      measureChildWithMargins(this, widthMeasureSpec, cw, heightMeasureSpec, 0)
    }
    cw += timestamp.getMeasuredWidthWithMargins()
    username.run { measureChildWithMargins(this, widthMeasureSpec, cw, heightMeasureSpec, 0) }
    val h = username.getMeasuredHeightWithMargins()
    userScreenName.run { measureChildWithMargins(this, widthMeasureSpec, cw, heightMeasureSpec, h) }
    var ch = h + userScreenName.getMeasuredHeightWithMargins()
    // sub views
    cw = 0
    if (text.isVisible()) {
      text.run {
        measureChildWithMargins(this, widthMeasureSpec, cw, heightMeasureSpec, ch)
        ch += this.getMeasuredHeightWithMargins()
      }
    }
    if (quotedTweet.isVisible()) {
      quotedTweet.run {
        measureChildWithMargins(this, widthMeasureSpec, cw, heightMeasureSpec, ch)
        ch += this.getMeasuredHeightWithMargins()
      }
    }
    if (webPreview?.isVisible() ?: false) {
      webPreview!!.run {
        measureChildWithMargins(this, widthMeasureSpec, cw, heightMeasureSpec, ch)
        ch += this.getMeasuredHeightWithMargins()
      }
    }
    if (retweetedBy.isVisible()) {
      retweetedBy.run {
        measureChildWithMargins(this, widthMeasureSpec, cw, heightMeasureSpec, ch)
        ch += this.getMeasuredHeightWithMargins()
      }
    }
    // Each action button is measured with an exact fifth of the width, matching the columns in
    // onLayout.
    val w = MeasureSpec.makeMeasureSpec(width / 5, MeasureSpec.EXACTLY)
    measureChild(reply, w, heightMeasureSpec)
    measureChild(quote, w, heightMeasureSpec)
    measureChild(like, w, heightMeasureSpec)
    measureChild(retweet, w, heightMeasureSpec)
    measureChild(more, w, heightMeasureSpec)
    ch += more.getMeasuredHeightWithMargins()
    if (retweetCount.isVisible()) {
      // With a wrap_content width, the exact column spec becomes an upper bound, so a count is
      // never wider than its column.
      measureChild(retweetCount, w, heightMeasureSpec)
    }
    if (likeCount.isVisible()) {
      measureChild(likeCount, w, heightMeasureSpec)
    }
    if (likeCount.isVisible() || retweetCount.isVisible()) {
      ch += if (likeCount.isVisible()) likeCount.getMeasuredHeightWithMargins() else retweetCount.getMeasuredHeightWithMargins()
    }
    if (images.isVisible()) {
      images.run {
        measureChildWithMargins(this, widthMeasureSpec, cw, heightMeasureSpec, ch)
        ch += this.getMeasuredHeightWithMargins()
      }
    }
    if (video.isVisible()) {
      video.run {
        // These are measured without the horizontal padding to match their full-width layout.
        measureChildWithMargins(this, widthMeasureSpec, cw, heightMeasureSpec, ch, true)
        ch += this.getMeasuredHeightWithMargins()
      }
    }
    if (autoplay.isVisible()) {
      autoplay.run {
        measureChildWithMargins(this, widthMeasureSpec, cw, heightMeasureSpec, ch, true)
        ch += this.getMeasuredHeightWithMargins()
      }
    }
    source.run {
      measureChildWithMargins(this, widthMeasureSpec, cw, heightMeasureSpec, ch)
      ch += this.getMeasuredHeightWithMargins()
    }
    // Measured but never added to ch. Its drawn height comes from the avatar's position in
    // onLayout.
    inReplyIndicator.run {
      measureChildWithMargins(this, widthMeasureSpec, 0, heightMeasureSpec, ch)
    }

    // The final height is the stacked content plus vertical padding. The reply indicator and badge
    // add nothing because they overlap other children.
    setMeasuredDimension(width,
      ch + paddingTop + paddingBottom)
  }
}
