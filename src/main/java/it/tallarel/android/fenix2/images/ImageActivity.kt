/*
 * Shows a swipeable, full-screen gallery of tweet images, with a bottom sheet giving the author,
 * text, time and actions for the image on screen. onCreate reads the launch extras and builds an
 * ImagePresenter, wires the sheet and buttons, then calls presenter.start. The presenter answers
 * through the View callbacks: showImages installs the pager adapter and binds the first tweet, and
 * renderLike/renderRetweet tint the action icons. The enter transition is postponed in onCreate
 * and resumed only when the adapter reports the shared image view through
 * scheduleStartPostponedTransition. Most actions read the pager's current index at the moment they
 * run.
 */
package it.tallarel.android.fenix2.images

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityOptionsCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.compose.ComposeActivity
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.detail.TweetDetailActivity
import it.tallarel.android.fenix2.tweet.buildStyledText
import it.tallarel.android.fenix2.tweet.actions.buildTweetDisplayText
import it.tallarel.android.fenix2.tweet.entities.MediaEntityDownloader
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity
import it.tallarel.android.fenix2.tweet.entities.media.share
import it.tallarel.android.fenix2.user.UserProfileActivity
import it.tallarel.android.fenix2.util.applyCurrentTheme
import it.tallarel.android.fenix2.util.launchUrl
import it.tallarel.android.fenix2.util.RelativeDateFormatter
import it.tallarel.android.fenix2.util.sharePlainText
import it.tallarel.android.fenix2.util.gone
import it.tallarel.android.fenix2.util.isVisible
import it.tallarel.android.fenix2.util.visible
import it.tallarel.android.fenix2.widget.ViewPager
import it.tallarel.android.utils.extension.getStyledColor
import it.tallarel.android.utils.extension.tint
import it.tallarel.android.utils.extension.clearTint
import it.tallarel.android.utils.extension.toggle
import kotlin.Pair
import kotlinx.android.synthetic.main.activity_image.*

class ImageActivity : AppCompatActivity(), ImagePresenter.View {
	
	// Looks up the adapter entry at the pager's current index; this is valid only after showImages
	// has installed an ImageAdapter.
	private fun currentItem(): Pair<Tweet, MediaEntity> =
			(viewPager.adapter as ImageAdapter)[viewPager.currentItem]
	private val dateFormatter = RelativeDateFormatter()
	private lateinit var presenter: ImagePresenter
	private val mediaEntityDownloader = MediaEntityDownloader(this)
	// Read once when the activity is constructed, so a settings change takes effect only in a new
	// instance.
	private val emojiStyle = FenixApp.settings.emojiStyle
	
	// Black only until onCreate replaces it with the theme's accent, which is used for link
	// styling and for the like/retweet tint.
	private var colorAccent: Int = Color.BLACK
	
	// Passed to the adapter as its tap handler; it hides or shows the action bar, the fullscreen
	// flag and the details sheet together so they stay in step.
	private val toggleDetailView: () -> Unit = {
		if (tweetDetails.isVisible()) {
			supportActionBar?.hide()
			window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
			tweetDetails.gone()
		} else {
			supportActionBar?.show()
			window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
			tweetDetails.visible()
		}
	}
	
	// If the view still needs layout, the transition waits for the next pre-draw so it animates
	// from measured bounds. The listener removes itself so it fires once, and returning true lets
	// that frame draw.
	private fun scheduleStartPostponedTransition(sharedElement: View) {
		if (!sharedElement.isLayoutRequested) {
			startPostponedEnterTransition()
		} else {
			sharedElement.viewTreeObserver.addOnPreDrawListener(
					object : ViewTreeObserver.OnPreDrawListener {
						override fun onPreDraw(): Boolean {
							sharedElement.viewTreeObserver.removeOnPreDrawListener(this)
							startPostponedEnterTransition()
							return true
						}
					})
		}
	}
	
	// Shows a one-based counter only for multi-image sets: position 0 of 3 passes 1 and 3 to the
	// format string, while a single image gets an empty title.
	private fun updateTitle(currentPosition: Int, total: Int) {
		if (total > 1) {
			title = getString(R.string.image_pager_title, currentPosition + 1, total)
		} else {
			title = ""
		}
	}
	
	// Rebinds the whole sheet on every page change, including the click listeners, so profile and
	// detail taps open the tweet of the current page.
	private fun updateTweetView(tweet: Tweet) {
		tweet.user.showProfileImage(this, profileImage)
		username.text = tweet.user.name
		userScreenName.text = "@${tweet.user.screenName}"
		
		if (tweet.user.isVerified)
			verifiedBadge.visible()
		else verifiedBadge.gone()
		
		// A blank result hides the text view entirely instead of leaving an empty row in the
		// sheet.
		val text = buildStyledText(tweet, colorAccent, emojiStyle)
		if (text.isNotBlank()) {
			this.text.visibility = View.VISIBLE
			this.text.text = text
		} else {
			this.text.visibility = View.GONE
		}
		
		timestamp.text = dateFormatter.format(tweet.time)
		
		profileImage.setOnClickListener {
			UserProfileActivity.start(this, tweet.user)
		}
		
		this.text.setOnClickListener {
			TweetDetailActivity.start(this, tweet)
		}
		
		renderRetweet(tweet.isRetweetedByMe)
	}
	
	// After swiping away from the launch image, the activity closes with a plain finish so the
	// shared-element return does not animate toward a different image. On the launch image, the
	// default back handling runs that return transition.
	override fun onBackPressed() {
		if (viewPager.currentItem != presenter.getInitialPosition())
			finish()
		else
			super.onBackPressed()
	}
	
	override fun onCreate(savedInstanceState: Bundle?) {
		// The theme is applied before super.onCreate so it is in effect when the layout is
		// inflated.
		applyCurrentTheme()
		super.onCreate(savedInstanceState)
		postponeEnterTransition()
		colorAccent = getStyledColor(R.attr.colorAccent)
		setContentView(R.layout.activity_image)
		setSupportActionBar(toolbar)
		title = ""
		supportActionBar?.setDisplayShowTitleEnabled(true)
		supportActionBar?.setDisplayHomeAsUpEnabled(true)

		// A "tweet" extra selects the single-tweet mode; "entity" is absent when the tweet-only
		// start overload was used. Without "tweet", a "user" extra is required and the position
		// defaults to 0.
		if (intent.hasExtra("tweet")) {
			val tweet = intent.getParcelableExtra<Tweet>("tweet")
			val mediaEntity = intent.getParcelableExtra<MediaEntity>("entity")
			presenter = ImagePresenter(mediaEntity, tweet!!, this)
		} else {
			val user = intent.getParcelableExtra<User>("user")
			val position = intent.getIntExtra("position", 0)
			presenter = ImagePresenter(user!!, position, this)
		}
		
		val behavior = BottomSheetBehavior.from(tweetDetails)

		// The peek height can only be read after layout, so it is set on the first pre-draw; the
		// collapsed sheet then shows exactly the user row.
		tweetDetails.viewTreeObserver.addOnPreDrawListener(
				object : ViewTreeObserver.OnPreDrawListener {
					override fun onPreDraw(): Boolean {
						tweetDetails.viewTreeObserver.removeOnPreDrawListener(this)
						behavior.peekHeight = userInfo.height
						return true
					}
				})

		behavior.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
			override fun onStateChanged(bottomSheet: View, newState: Int) {
				// The expander arrow points up when collapsed (0°) and flips 180° for every other
				// state.
				expander.animate().setDuration(200).rotation(if (newState == BottomSheetBehavior.STATE_COLLAPSED) 0f else 180f)
			}
			
			override fun onSlide(bottomSheet: View, slideOffset: Float) {
			}
		})
		
		expander.setOnClickListener { behavior.toggle() }
		
		reply.setOnClickListener {
			ComposeActivity.reply(this, currentItem().first)
		}
		
		quote.setOnClickListener {
			ComposeActivity.quote(this, currentItem().first)
		}
		
		// Retweet, like and share pass the current index to the presenter, which reports back
		// through renderRetweet, renderLike or shareTweet.
		retweet.setOnClickListener {
			presenter.retweet(viewPager.currentItem)
		}
		
		like.setOnClickListener {
			presenter.like(viewPager.currentItem)
		}
		
		share.setOnClickListener {
			presenter.shareTweet(viewPager.currentItem)
		}
		
		presenter.start()
	}
	
	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		menuInflater.inflate(R.menu.activity_image, menu)
		return true
	}
	
	override fun onDestroy() {
		super.onDestroy()
		presenter.stop()
	}
	
	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when (item.itemId) {
			android.R.id.home -> {
				finish()
				return true
			}
			// Save, share and view-on-web all act on the media of the page on screen; these cases
			// fall through to the superclass result.
			R.id.action_save_image -> {
				val mediaEntity = currentItem().second
				mediaEntityDownloader.save(mediaEntity)
			}
			R.id.action_share_image -> currentItem().second.share(this)
			R.id.action_view_on_web -> {
				val mediaEntity = currentItem().second
				launchUrl(mediaEntity.url)
			}
		}
		return super.onOptionsItemSelected(item)
	}
	
	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
	                                        grantResults: IntArray) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		// Forwarded so the downloader can continue with the result of any permission request it
		// made.
		mediaEntityDownloader.onRequestPermissionsResult(requestCode, permissions, grantResults)
	}
	
	override fun renderLike(favoritedByMe: Boolean) {
		if (favoritedByMe) {
			like.tint(colorAccent)
		} else {
			like.clearTint()
		}
	}
	
	override fun renderRetweet(retweetedByMe: Boolean) {
		if (retweetedByMe) {
			retweet.tint(colorAccent)
		} else {
			retweet.clearTint()
		}
	}
	
	override fun shareTweet(tweet: Tweet) {
		sharePlainText(buildTweetDisplayText(tweet), getString(R.string.tweet_from, tweet.user.screenName))
	}
	
	// An empty list closes the activity. An out-of-range initial position still makes the sheet
	// show the first entry's tweet: with 3 entries and position 5, entities[0] is bound.
	override fun showImages(initialPosition: Int, entities: List<Pair<Tweet, MediaEntity>>) {
		if (entities.isEmpty()) {
			finish()
			return
		}
		val tweet = if (initialPosition in 0 until entities.size)
			entities[initialPosition].first
		else entities[0].first
		
		viewPager.adapter = ImageAdapter(entities,
				initialPosition,
				toggleDetailView,
    			{ scheduleStartPostponedTransition(it) },
				{finish()})
		updateTweetView(tweet)
		viewPager.currentItem = initialPosition
		updateTitle(initialPosition, entities.size)
		
		// Keeps the sheet and the title counter in step with each newly selected page.
		viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
			override fun onPageSelected(position: Int) {
				updateTweetView(entities[position].first)
				updateTitle(position, entities.size)
			}
		})
	}
	
	companion object {
		fun start(context: Context, tweet: Tweet) {
			val starter = Intent(context, ImageActivity::class.java)
			starter.putExtra("tweet", tweet)
			context.startActivity(starter)
		}
		
		fun start(context: Context, user: User, position: Int) {
			val starter = Intent(context, ImageActivity::class.java)
			starter.putExtra("user", user)
			starter.putExtra("position", position)
			context.startActivity(starter)
		}
		
		/**
		 * With a view, that view becomes the shared element named "tweetImage", and the context
		 * must then be an Activity for the cast to succeed.
		 */
		fun start(context: Context, mediaEntity: MediaEntity, tweet: Tweet, view: View?) {
			val starter = Intent(context, ImageActivity::class.java)
			starter.putExtra("entity", mediaEntity)
			starter.putExtra("tweet", tweet)
			
			if (view != null) {
				val options = ActivityOptionsCompat.makeSceneTransitionAnimation(context as Activity, view, "tweetImage")
				context.startActivity(starter, options.toBundle())
			} else {
				context.startActivity(starter)
			}
		}
	}
}
