/*
 * Shows a user's profile in a peek popup. peek fills the avatar, names, description and verified
 * badge at once from the given User, then fetches the full account through the Twitter client on
 * an IO thread and fills the counts and location on the main thread. A ViewAnimator starts on
 * child 0, is reset there on every attach, switches to child 1 when the fetch succeeds and is
 * hidden when it fails. The fetch's Subscription is kept so that detaching from the window cancels
 * it. peek looks its children up by id, so it needs the view's layout already inflated.
 */
package it.tallarel.android.fenix2.peek

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ViewAnimator

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.tweet.buildUserClickableDescription
import it.tallarel.android.fenix2.ui.widget.AvatarView
import it.tallarel.android.fenix2.util.gone
import it.tallarel.android.fenix2.util.toShortString
import it.tallarel.android.fenix2.util.visible
import it.tallarel.android.utils.extension.getStyledColor

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

class UserProfilePeekView(context: Context, attrs: AttributeSet?) : PeekView(context, attrs)
{
    /**
     * Resolved lazily, so the API is first touched when peek builds its request, not when the view
     * is constructed.
     */
    private val twitterClient by lazy { FenixApp.api.twitterClient() }
    /**
     * Read once at construction, so a later change to the setting does not affect this view
     * instance.
     */
    private val emojiStyle = FenixApp.settings.emojiStyle

    private val colorAccent = context.getStyledColor(R.attr.colorAccent)

    /**
     * Looked up once and reused as the first line of each count text.
     */
    private val tweetsLabel = context.getString(R.string.tweets)
    private val followersLabel = context.getString(R.string.followers)
    private val followingLabel = context.getString(R.string.following)

    /**
     * Pending profile fetch. onDetachedFromWindow unsubscribes it so that its callbacks do not run
     * against a detached view.
     */
    private var subscription: Subscription? = null

    override fun onMove(x: Int, y: Int)
    {

    }

    override fun onAttachedToWindow()
    {
        super.onAttachedToWindow()
        val userInfoAnimator = findViewById<ViewAnimator>(R.id.userInfoAnimator)
        // Child 0 stays shown until a fetch succeeds and moves to child 1. Resetting it here means
        // a reattached view does not keep showing an earlier user's counts.
        userInfoAnimator.displayedChild = 0
    }

    override fun onDetachedFromWindow()
    {
        super.onDetachedFromWindow()
        subscription?.unsubscribe()
        subscription = null
    }

    override fun clear(): Boolean = false

    fun peek(user: User)
    {
        val context = context

        val profileImage = findViewById<AvatarView>(R.id.profileImage)
        user.showProfileImage(context, profileImage)

        val username = findViewById<TextView>(R.id.username)
        username.text = user.name

        val userScreenName = findViewById<TextView>(R.id.userScreenName)
        userScreenName.text = "@${user.screenName}"

        // The elvis maps a null description to false, so null and empty descriptions both hide the
        // field.
        if (user.description?.isNotEmpty() ?: false)
        {
            val description = findViewById<TextView>(R.id.description)
            description.text = user.buildUserClickableDescription(colorAccent, emojiStyle)

            findViewById<TextView>(R.id.description).visible()
        }
        else
        {
            findViewById<TextView>(R.id.description).gone()
        }

        val userInfoAnimator = findViewById<ViewAnimator>(R.id.userInfoAnimator)
        // Shown again here because a failed earlier fetch hides it.
        userInfoAnimator.visible()

        val verifiedBadge = findViewById<ImageView>(R.id.verifiedBadge)
        // First set from the User passed in, then set again from the fetched account.
        verifiedBadge.visible(user.isVerified)

        // defer postpones the blocking getUser call until subscription, so it runs on the IO
        // scheduler. With Observable.just alone, the call would run right here on the calling
        // thread.
        val observable = Observable
            .defer<twitter4j.User> { Observable.just(twitterClient.getUser(user.id)) }
            .subscribeOn(Schedulers.io())
        subscription = observable
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({

                           val verifiedBadgeView = findViewById<ImageView>(R.id.verifiedBadge)
                           verifiedBadgeView.visible(it.isVerified)

                           val userTweetsCount = findViewById<TextView>(R.id.userTweetsCount)
                           // Each stat is two lines: the label, then the shortened count.
                           userTweetsCount.text = "$tweetsLabel\n${it.statusesCount.toShortString()}"

                           val userFollowersCount = findViewById<TextView>(R.id.userFollowersCount)
                           userFollowersCount.text = "$followersLabel\n${it.followersCount.toShortString()}"

                           val userFollowingCount = findViewById<TextView>(R.id.userFollowingCount)
                           userFollowingCount.text = "$followingLabel\n${it.friendsCount.toShortString()}"

                           if (it.location?.isNotEmpty() ?: false)
                           {
                               val locationText = findViewById<TextView>(R.id.location)
                               locationText.text = it.location

                               findViewById<LinearLayout>(R.id.locationContainer).visible()
                           }
                           else
                           {
                               findViewById<LinearLayout>(R.id.locationContainer).gone()
                           }

                           // Switched only after every field above is filled, so child 1 never
                           // appears half-populated.
                           findViewById<ViewAnimator>(R.id.userInfoAnimator).displayedChild = 1
                       },
                       {
                           // On failure the whole info block is hidden. The next peek makes it
                           // visible again.
                           Timber.e(it, "Cannot retrieve user info")
                           findViewById<ViewAnimator>(R.id.userInfoAnimator).gone()
                       })
    }
}
