/*
 * Shows up to four images, from a tweet or from a list of paths, in four ImageView children that
 * are created once and reused. Each bindTo hides every child, then shows and loads the first N
 * through Glide, so the visible children are always the leading indices. onMeasure and onLayout
 * count the visible children and pick a one-, two-, three- or four-tile arrangement from that
 * count. A single image can size the whole view from its aspect ratio. The listeners and the
 * compact flag are only stored, and bindTo reads them, so set them before binding.
 */
package it.tallarel.android.fenix2.tweet

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.tweet.entities.FlickrLoader
import it.tallarel.android.fenix2.tweet.entities.InstagramLoader
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity
import kotlin.math.max

class ImageLayout(context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs) {
    /**
     * The default listeners do nothing, so a tap before a listener is set is ignored.
     */
    private var clickListener: (entity: MediaEntity, view: View) -> Unit = { _, _ -> }
    private var longClickListener: (entity: MediaEntity) -> Unit = {}
    /**
     * Read once at construction, so a settings change later does not affect views that already
     * exist.
     */
    private val showFullsizeMedia = FenixApp.settings.fullsizeMedia
    /**
     * A value of 0.0 means no known ratio; onMeasure uses the ratio only when it is greater than
     * zero.
     */
    private var aspectRatio = 0.0
    private val images = arrayOf(ImageView(context), ImageView(context), ImageView(context), ImageView(context))
    /**
     * Half the gap between tiles: each side of a split gives up this much, so the visible gap is
     * twice this value.
     */
    private val internalPadding = resources.getDimension(R.dimen.images_layout_internal_padding).toInt()
    private val imageBackground = ContextCompat.getDrawable(context, R.drawable.background_media_preview)
    private var isCompactLayout = false

    fun setClickListener(listener: (entity: MediaEntity, view: View) -> Unit) {
        clickListener = listener
    }

    fun setLongClickListener(listener: (entity: MediaEntity) -> Unit) {
        longClickListener = listener
    }

    /**
     * Only stores the flag without asking for a new layout, so call it before bindTo, which reads
     * it when choosing the crop and before the next measure.
     */
    fun setCompactLayout(compactLayout: Boolean) {
        isCompactLayout = compactLayout
    }

    /**
     * The children are added in index order and are the only children, so the index in images
     * matches the drawing and layout slot.
     */
    init {
        for (iv in images) {
            iv.scaleType = ImageView.ScaleType.CENTER_CROP
            addView(iv)
        }
    }

    fun bindTo(tweet: Tweet) {
        images.forEach {
            it.visibility = View.GONE
            it.setOnClickListener(null)
        }
        // Capped at four because only four image views exist.
        val media = tweet.filterImageEntities()?.take(4)
        if (media.isNullOrEmpty()) {
            visibility = View.GONE
            return
        }
        val single = media.size == 1
        // Reset so a ratio from an earlier bind cannot size a multi-image or non-Image tweet.
        aspectRatio = 0.0
        if (single) {
            val mediaEntity = media.first()
            if (mediaEntity is MediaEntity.Image) {
                aspectRatio = mediaEntity.aspectRatio
                // Forces a new measure pass so the height is recomputed from the new ratio.
                requestLayout()
            }
        }
        visibility = View.VISIBLE
        media.forEachIndexed { index, entity ->
            images[index].visibility = View.VISIBLE
            with(Glide.with(context)) {
                val request = when (entity) {
                    is MediaEntity.Flickr -> using(FlickrLoader()).load(entity.thumbUrl)
                    is MediaEntity.Instagram -> using(InstagramLoader()).load(entity.url)
                    else -> load(entity.thumbUrl)
                }
                // Cropped tiles are used unless this is a single image, the full-size setting is
                // on and the layout is not compact; only that case uses fitCenter to show the
                // whole image.
                if (!showFullsizeMedia || !single || isCompactLayout) {
                    request.diskCacheStrategy(DiskCacheStrategy.ALL)
                            .placeholder(imageBackground)
                            .thumbnail(0.1f)
                            .centerCrop()
                            .into(images[index])
                } else {
                    request.diskCacheStrategy(DiskCacheStrategy.ALL)
                            .placeholder(imageBackground)
                            .thumbnail(0.1f)
                            .fitCenter()
                            .into(images[index])
                }
            }
            images[index].setOnClickListener { v ->
                images.forEach { i -> i.transitionName = null }
                v.transitionName = "tweetImage"
                clickListener(entity, v)
            }
            images[index].setOnLongClickListener {
                longClickListener(entity)
                // Returning true consumes the long press, so no ordinary click follows it.
                true
            }
        }
    }

    /**
     * Always crops, and leaves aspectRatio and the listeners unchanged, so each path is shown as a
     * square-cropped tile.
     */
    fun bindTo(paths: List<String>) {
        images.forEach {
            it.visibility = View.GONE
            it.setOnClickListener(null)
        }
        if (paths.isEmpty()) {
            visibility = View.GONE
            return
        }
        visibility = View.VISIBLE
        paths.forEachIndexed { index, s ->
            images[index].visibility = View.VISIBLE
            Glide.with(context).load(s)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(imageBackground)
                    .thumbnail(0.1f)
                    .centerCrop()
                    .into(images[index])
        }
    }

    override fun generateLayoutParams(attrs: AttributeSet?): ViewGroup.LayoutParams {
        return android.view.ViewGroup.LayoutParams(context, attrs)
    }

    override fun generateDefaultLayoutParams(): ViewGroup.LayoutParams {
        return android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Visible children are always the first count indices, because both bindTo methods show
        // them in index order.
        val count = images.count { it.visibility != View.GONE }
        when (count) {
            1 -> {
                images[0].layout(0, 0, r - l, b - t)
            }
            2 -> {
                // Side by side: with a width of 1000 and a padding of 4, the tiles span 0..496 and
                // 504..1000.
                val midWidth = (r - l) / 2
                val h = b - t
                images[0].layout(0, 0, midWidth - internalPadding, h)
                images[1].layout(midWidth + internalPadding, 0, r - l, h)
            }
            3 -> {
                val width = r - l
                val height = b - t
                val midWidth = width / 2
                val midHeight = height / 2
                // One tall tile on the left, with two tiles stacked on the right that share the
                // height around midHeight.
                images[0].layout(0, 0, midWidth - internalPadding, height)
                images[1].layout(midWidth + internalPadding, 0, width, midHeight - internalPadding)
                images[2].layout(midWidth + internalPadding, midHeight + internalPadding, width, height)
            }
            4 -> {
                val midWidth = (r - l) / 2
                val midHeight = (b - t) / 2
                images[0].layout(0, 0, midWidth - internalPadding, midHeight - internalPadding)
                // midWidth * 2 is used as the right edge; for an odd width such as 1001, midWidth
                // is 500, so the tiles end at 1000.
                images[1].layout(midWidth + internalPadding, 0, midWidth * 2, midHeight - internalPadding)
                images[2].layout(0, midHeight + internalPadding, midWidth - internalPadding, midHeight * 2)
                images[3].layout(midWidth + internalPadding, midHeight + internalPadding, midWidth * 2, midHeight * 2)
            }
        }
    }

    /**
     * The arrangement is fixed here by setting this view's size, and then each visible child is
     * measured with exact specs that match the rectangles onLayout will give it.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var w = View.MeasureSpec.getSize(widthMeasureSpec)
        var h = View.MeasureSpec.getSize(widthMeasureSpec)
        val count = images.count { it.visibility != View.GONE }
        // Only a single full-size image in the non-compact layout sizes itself from its aspect
        // ratio; every other case keeps a height the parent fixes, or is as tall as it is wide.
        if (showFullsizeMedia && count == 1 && aspectRatio > 0 && !isCompactLayout) {
            // Height follows the image's aspect ratio, capped at width / 0.9
            h = (w / max(aspectRatio, 0.9)).toInt()
            // With a width of 1000, a ratio of 2.0 gives a height of 500, and a ratio of 0.5 is
            // raised to 0.9, which gives 1111.
            super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY))
        } else {
            // An exact height from the parent is kept; otherwise h, which still equals the width,
            // makes the view square.
            super.onMeasure(widthMeasureSpec, if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) heightMeasureSpec
                    else MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY))
        }
        when (count) {
            1 -> {
                measureChild(images[0], MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY))
            }
            2 -> {
                // Each half width takes off internalPadding, which matches the gap that onLayout
                // leaves around midWidth.
                val childSpec = MeasureSpec.makeMeasureSpec(w / 2 - internalPadding, MeasureSpec.EXACTLY)
                val fullHeightChildSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
                measureChild(images[0], childSpec, fullHeightChildSpec)
                measureChild(images[1], childSpec, fullHeightChildSpec)
            }
            3 -> {
                val childSpec = MeasureSpec.makeMeasureSpec(w / 2 - internalPadding, MeasureSpec.EXACTLY)
                // The two right-hand tiles get half the height minus the padding; the left tile in
                // the three-image case spans the full height.
                val halfHeightChildSpec = MeasureSpec.makeMeasureSpec(h / 2 - internalPadding, MeasureSpec.EXACTLY)
                val fullHeightChildSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
                measureChild(images[0], childSpec, fullHeightChildSpec)
                measureChild(images[1], childSpec, halfHeightChildSpec)
                measureChild(images[2], childSpec, halfHeightChildSpec)
            }
            4 -> {
                val childSpec = MeasureSpec.makeMeasureSpec(w / 2 - internalPadding, MeasureSpec.EXACTLY)
                val childHeightSpec = MeasureSpec.makeMeasureSpec(h / 2 - internalPadding, MeasureSpec.EXACTLY)
                measureChild(images[0], childSpec, childHeightSpec)
                measureChild(images[1], childSpec, childHeightSpec)
                measureChild(images[2], childSpec, childHeightSpec)
                measureChild(images[3], childSpec, childHeightSpec)
            }
        }
    }
}
