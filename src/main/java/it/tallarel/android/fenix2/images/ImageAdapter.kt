/*
 * Shows a list of tweet and media pairs as pages of zoomable images, one PhotoView per page.
 * instantiateItem inflates a page, wires its gestures, starts a Glide load chosen by media type,
 * and adds a play or YouTube overlay that routes to the media. Taps on or outside the photo go to
 * onTap, while a fling or a long press goes to finish. The loaded callback gets the page's image
 * view when its load fails or is served from memory cache. The object returned for a page is the
 * page view itself, which destroyItem and isViewFromObject rely on.
 */
package it.tallarel.android.fenix2.images

import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.github.chrisbanes.photoview.OnOutsidePhotoTapListener
import com.github.chrisbanes.photoview.OnPhotoTapListener
import com.github.chrisbanes.photoview.OnSingleFlingListener
import com.github.chrisbanes.photoview.PhotoView

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.tweet.entities.FlickrLoader
import it.tallarel.android.fenix2.tweet.entities.InstagramLoader
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity
import it.tallarel.android.fenix2.tweet.entities.routeEntity
import it.tallarel.android.fenix2.util.visible
import it.tallarel.android.fenix2.widget.PagerAdapter

import timber.log.Timber

class ImageAdapter(private val entities: List<Pair<Tweet, MediaEntity>>, private val initialPosition: Int,
                   onTap: () -> Unit, private val loaded: (View) -> Unit, private val finish: () -> Unit) : PagerAdapter() {

    /**
     * Any single fling closes the viewer, whatever its direction or speed, and returning true
     * consumes the gesture.
     */
    private val onFlingListener = object : OnSingleFlingListener {
        override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            finish()
            return true
        }
    }

    /**
     * Taps on the photo and taps outside it both go to the same onTap callback.
     */
    private val onTapListener = object : OnPhotoTapListener {
        override fun onPhotoTap(view: ImageView?, x: Float, y: Float) {
            onTap()
        }
    }

    private val onOutsideTapListener = object : OnOutsidePhotoTapListener {
        override fun onOutsidePhotoTap(imageView: ImageView) {
            onTap()
        }
    }

    /**
     * Picks a Glide request by media type and loads it into the view, reporting through loaded.
     */
    private fun loadImage(view: ImageView, entity: MediaEntity) {
        // Shared by the thumbnail, Flickr and Instagram requests. loaded fires only for a
        // memory-cache hit or on failure, and both callbacks return false.
        val standardListener = SimpleRequestListener(
                { model, resource, isFromMemoryCache ->
                    if (isFromMemoryCache) loaded(view)
                    Timber.d("STANDART res image ready $model")
                    false
                }, { e, model, isFirstResource ->
            Timber.e(e, "Cannot load image $model")
            loaded(view)
            false
        })

        // The thumbnail is loaded on its own for unmatched types and also serves as the
        // placeholder for the high-resolution request.
        val thumbRequest = Glide.with(view.context).load(entity.thumbUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter().dontAnimate().listener(standardListener)

        // full-resolution version, showing the thumbnail while it loads
        val hiresRequest = Glide.with(view.context).load(entity.thumbUrl + ":orig")
                .diskCacheStrategy(DiskCacheStrategy.ALL).dontAnimate().fitCenter().thumbnail(thumbRequest).listener(SimpleRequestListener(
                { model, resource, isFromMemoryCache ->
                    if (isFromMemoryCache) loaded(view)
                    Timber.d("HIGH res image ready $model")
                    false
                }, { e, model, isFirstResource ->
            Timber.e(e, "Cannot load image $model")
            false
        }))

        // Image gets the high-resolution request with the thumbnail. Flickr loads thumbUrl through
        // FlickrLoader, and Instagram loads url through InstagramLoader. Any other type, such as
        // Video, Gif or Youtube, shows only the thumbnail.
        when (entity) {
            is MediaEntity.Image -> hiresRequest.into(view)
            is MediaEntity.Flickr -> Glide.with(view.context).using(FlickrLoader()).load(entity.thumbUrl)
                    .diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter().dontAnimate().listener(standardListener).into(view)
            is MediaEntity.Instagram -> Glide.with(view.context).using(InstagramLoader()).load(entity.url)
                    .diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter().dontAnimate().listener(standardListener).into(view)
            else -> thumbRequest.into(view)
        }
    }

    /**
     * Makes the overlay visible and sets the given drawable resource as its icon.
     */
    private fun showOverlay(overlay: ImageView, type: Int) {
        overlay.visible()
        overlay.setImageResource(type)
    }

    /**
     * Removes the page that instantiateItem added, casting the stored object back to the inflated
     * View.
     */
    override fun destroyItem(container: ViewGroup?, position: Int, view: Any?) {
        container?.removeView(view as View)
    }

    override fun getCount() = entities.size

    /**
     * Gives callers the tweet and media pair for a page.
     */
    operator fun get(position: Int) = entities[position]

    /**
     * Returns null without inflating anything when there is no container.
     */
    override fun instantiateItem(container: ViewGroup?, position: Int): Any? {
        if (container == null) return null
        val (tweet, entity) = entities[position]
        // attachToRoot is false because the view is added explicitly further down.
        val view = LayoutInflater.from(container.context).inflate(R.layout.view_zoomable_image_view, container, false)
        val imageView = view.findViewById<PhotoView>(R.id.image)
        imageView.setOnPhotoTapListener(onTapListener)
        imageView.setOnOutsidePhotoTapListener(onOutsideTapListener)
        imageView.setOnSingleFlingListener(onFlingListener)
        // A long press closes the viewer too and consumes the click.
        imageView.setOnLongClickListener {
            finish()
            true
        }
        // Replaces the layout id with the page position, so R.id.image no longer finds this view
        // afterwards.
        imageView.id = position

        // Only the page the viewer opened at gets the shared transition name.
        if (initialPosition == position) {
            imageView.transitionName = "tweetImage"
        }

        container.addView(view)

        loadImage(imageView, entity)

        val overlay = view.findViewById<ImageView>(R.id.overlay)
        // Only Video, Gif and Youtube get an overlay. A click runs the route from routeEntity, and
        // nothing happens when it returns null.
        when (entity) {
            is MediaEntity.Video, is MediaEntity.Gif -> {
                showOverlay(overlay, R.drawable.ic_play)
                overlay.setOnClickListener {
                    routeEntity(entity, tweet)?.run(container.context)
                }
            }
            is MediaEntity.Youtube -> {
                showOverlay(overlay, R.drawable.ic_youtube)
                overlay.setOnClickListener {
                    routeEntity(entity, tweet)?.run(container.context)
                }
            }
            else -> {}
        }

        return view
    }

    /**
     * Identity comparison works because instantiateItem returns the inflated page view as the key.
     */
    override fun isViewFromObject(view: View?, `object`: Any?) = view === `object`
}
