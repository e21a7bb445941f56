/*
 * Full-screen viewer for one image, opened through the start overloads with a "url", "entity" or
 * "user" extra. onCreate postpones the enter transition, then picks a loader from the extra
 * present. loadImage, loadPrivateImage and loadUserProfileImage each attach SimpleRequestListener
 * callbacks that call scheduleStartPostponedTransition. Those calls resume the shared-element
 * animation once Glide delivers an image. A null entity or user ends the activity at once. The
 * entity field, set in onCreate, is what the save, share and view-on-web menu actions use.
 */
package it.tallarel.android.fenix2.images

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityOptionsCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.github.chrisbanes.photoview.OnPhotoTapListener
import com.github.chrisbanes.photoview.OnSingleFlingListener
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.messages.DmImageLoader
import it.tallarel.android.fenix2.tweet.entities.FlickrLoader
import it.tallarel.android.fenix2.tweet.entities.InstagramLoader
import it.tallarel.android.fenix2.tweet.entities.MediaEntityDownloader
import it.tallarel.android.fenix2.tweet.entities.display.DisplayMediaEntity
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity
import it.tallarel.android.fenix2.tweet.entities.media.share
import it.tallarel.android.fenix2.util.applyCurrentTheme
import it.tallarel.android.fenix2.util.launchUrl
import kotlinx.android.synthetic.main.activity_single_image.*
import timber.log.Timber

class SingleImageActivity : AppCompatActivity() {

    companion object {
        /**
         * Passes only the URL string and starts with no shared-element transition. onCreate turns
         * the URL into a MediaEntity.Image.
         */
        fun start(context: Context, displayMediaEntity: DisplayMediaEntity) {
            val intent = Intent(context, SingleImageActivity::class.java)
            intent.putExtra("url", displayMediaEntity.url)
            context.startActivity(intent)
        }

        fun start(context: Context, mediaEntity: MediaEntity, view: View? = null) {
            val intent = Intent(context, SingleImageActivity::class.java)
            intent.putExtra("entity", mediaEntity)
            if (view != null) {
                // When a view is given, context must be an Activity or this cast throws.
                // "tweetImage" must match the transitionName set on the image in onCreate, or no
                // shared-element animation runs.
                val options = ActivityOptionsCompat.makeSceneTransitionAnimation(context as Activity, view, "tweetImage")
                context.startActivity(intent, options.toBundle())
            } else
                context.startActivity(intent)
        }

        fun start(context: Context, user: User, view: View? = null) {
            val intent = Intent(context, SingleImageActivity::class.java)
            intent.putExtra("user", user)
            if (view != null) {
                val options = ActivityOptionsCompat.makeSceneTransitionAnimation(context as Activity, view, "tweetImage")
                context.startActivity(intent, options.toBundle())
            } else
                context.startActivity(intent)
        }
    }

    /**
     * Stays null on the user-profile path, so the menu actions that read it then do nothing.
     */
    private var entity: MediaEntity? = null
    private val mediaEntityDownloader = MediaEntityDownloader(this)


    /**
     * A null entity finishes the activity. For MediaEntity.Image, the thumb URL loads first as a
     * Glide thumbnail, then the ":orig" request replaces it. Flickr and Instagram entities use
     * their own loaders for the thumb only. Any other type gets the thumbnail request alone.
     */
    private fun loadImage(view: ImageView, entity: MediaEntity?) {
        if (entity == null) {
            finish()
            return
        }
        val thumb = entity.thumbUrl

        val glide = Glide.with(view.context)

        val thumbListener = SimpleRequestListener({ model, resource, isFirstResource ->
            if (isFirstResource) scheduleStartPostponedTransition(view)
            Timber.d("STANDART res image ready $model")
            false
        }, { e, model, isFirstResource ->
            Timber.e(e, "Cannot load image $model")
            false
        })

        val maxListener = SimpleRequestListener({ model, resource, isFirstResource ->
            if (isFirstResource) scheduleStartPostponedTransition(view)
            Timber.d("HIGH res image ready $model")
            false
        }, { e, model, isFirstResource ->
            Timber.e(e, "Cannot load image $model")
            false
        })

        val thumbnail = glide.load(thumb).diskCacheStrategy(DiskCacheStrategy.ALL)
                .fitCenter()
                .dontAnimate()
                .listener(thumbListener)
        // Chaining thumbnail(thumbnail) lets Glide show the thumb URL while this request is in
        // flight. Both requests share DiskCacheStrategy.ALL, so both source and transformed
        // results are cached.
        val request = glide.load("$thumb:orig")
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .dontAnimate()
                .fitCenter()
                .thumbnail(thumbnail)
                .listener(maxListener)
        if (entity is MediaEntity.Image) {
            request.into(view)
        } else if (entity is MediaEntity.Flickr) {
            glide.using(FlickrLoader()).load(thumb)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .fitCenter()
                    .dontAnimate()
                    .listener(thumbListener)
                    .into(view)
        } else if (entity is MediaEntity.Instagram) {
            glide.using(InstagramLoader()).load(thumb)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .fitCenter()
                    .dontAnimate()
                    .listener(thumbListener)
                    .into(view)
        } else {
            // The thumbnail request runs here as a standalone load, with thumbListener as its only
            // listener.
            thumbnail.into(view)
        }
    }

    private fun loadPrivateImage(view: ImageView, entity: MediaEntity?) {

        if (entity == null) {
            finish()
            return
        }

        val glide = Glide.with(view.context)

        val listener = SimpleRequestListener({ model, resource, isFirstResource ->
            scheduleStartPostponedTransition(view)
            Timber.d("Private image loaded $model")
            false
        }, { e, model, isFirstResource ->
            scheduleStartPostponedTransition(view)
            Timber.e(e, "Cannot load image $model")
            false
        })
        // Flickr and Instagram entities keep their own loaders. Every other entity type is fetched
        // through DmImageLoader, built with the current account from FenixApp.settings.
        val dmLoader = DmImageLoader(FenixApp.settings.currentAccount)
        glide.using(when (entity) {
            is MediaEntity.Flickr -> FlickrLoader()
            is MediaEntity.Instagram -> InstagramLoader()
            else -> dmLoader
        })
                .load(entity.thumbUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .fitCenter()
                .dontAnimate()
                .listener(listener)
                .into(view)
    }


    /**
     * Loads profileImageUrl first. On error, the error callback starts the transition and then
     * loads profileImageThumbnail into the same view. That fallback request has no listener, so
     * its own failure is not logged.
     */
    private fun loadUserProfileImage(view: ImageView, user: User?) {

        if (user == null) {
            finish()
            return
        }

        val listener = SimpleRequestListener({ model, resource, isFirstResource ->
            scheduleStartPostponedTransition(view)
            Timber.d("Profile image loaded $model")
            false
        }, { e, model, isFirstResource ->
            scheduleStartPostponedTransition(view)
            Timber.e(e, "Cannot load high res profile image $model. Fallback to low res version")
            Glide.with(this@SingleImageActivity)
                    .load(user.profileImageThumbnail)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .dontAnimate()
                    .fitCenter()
                    .into(view)
            false
        })

        Glide.with(this)
                .load(user.profileImageUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .dontAnimate()
                .fitCenter()
                .listener(listener)
                .into(view)
    }

    private fun scheduleStartPostponedTransition(sharedElement: View) {
        // If no layout is pending, the view already has its final size and the transition can
        // start now. Otherwise the transition waits for the next pre-draw, when the view has been
        // measured.
        if (!sharedElement.isLayoutRequested) {
            startPostponedEnterTransition()
        } else {
            sharedElement.viewTreeObserver.addOnPreDrawListener(
                    object : ViewTreeObserver.OnPreDrawListener {
                        override fun onPreDraw(): Boolean {
                            // Removing the listener first makes it fire only once. Otherwise
                            // startPostponedEnterTransition would run on every later frame.
                            sharedElement.viewTreeObserver.removeOnPreDrawListener(this)
                            startPostponedEnterTransition()
                            return true
                        }
                    })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate and setContentView, so the inflated layout
        // picks it up.
        applyCurrentTheme()
        super.onCreate(savedInstanceState)
        // Postponed before the content is set. The enter animation then waits until a load
        // callback calls scheduleStartPostponedTransition.
        postponeEnterTransition()
        setContentView(R.layout.activity_single_image)

        setSupportActionBar(toolbar)
        title = ""
        supportActionBar?.setDisplayShowTitleEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // A tap on the photo toggles the action bar between shown and hidden. If there is no
        // support action bar, the tap does nothing.
        image.setOnPhotoTapListener(object : OnPhotoTapListener {
            override fun onPhotoTap(view: ImageView?, x: Float, y: Float) {

                val ab = supportActionBar ?: return
                if (ab.isShowing) {
                    ab.hide()
                } else {
                    ab.show()
                }
            }
        })

        image.setOnSingleFlingListener(object : OnSingleFlingListener {
            override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float,
                                 velocityY: Float): Boolean {
                // Any fling, in any direction or at any speed, closes the viewer.
                finish()
                return true
            }

        })

        val im = image
        im.transitionName = "tweetImage"

        // The extras are checked in a fixed order: "entity", then "url", and anything else is
        // treated as a user. An intent with none of them reaches loadUserProfileImage with null
        // and finishes.
        when {
            intent.hasExtra("entity") -> {
                entity = intent.getParcelableExtra("entity")
                loadPrivateImage(im, entity)
            }
            intent.hasExtra("url") -> {
                val img = intent.getStringExtra("url")!!
                // The URL string fills both string arguments, so in loadImage the thumb URL and
                // the ":orig" request both derive from it. The image then goes through the
                // MediaEntity.Image branch.
                entity = MediaEntity.Image(img, img, 0.0)
                loadImage(im, entity)
            }
            else -> {
                val user = intent.getParcelableExtra<User?>("user")
                loadUserProfileImage(im, user)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.activity_image, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home finishes and returns true. The save, share and web actions act only when entity is
        // non-null, then fall through to the superclass result.
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.action_save_image -> {
                entity?.let { mediaEntityDownloader.save(it) }
            }
            R.id.action_share_image -> {
                entity?.let { it.share(this) }
            }
            R.id.action_view_on_web -> {
                entity?.let { launchUrl(this, it.url) }
            }
        }
        return super.onOptionsItemSelected(item)
    }

}
