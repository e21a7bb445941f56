/*
 * Shows the signed-in account's profile: the header is filled at once from the stored account,
 * then refreshed from the Twitter API on an io thread, after which a column of cards is appended
 * to the `content` container. The app bar offset listener crossfades the header info with a
 * toolbar title as the bar collapses. Editing goes from the options menu to ProfileEditorDialog,
 * whose callback runs updateProfile and then update on a background thread; update uploads images,
 * saves the new account and hands it back to refresh the header. Every stream that feeds the
 * refresh or a card is collected in one CompositeSubscription, cancelled in onDetachedFromWindow.
 */
package it.tallarel.android.fenix2.profile

import android.graphics.Bitmap
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.compose.ComposeActivity
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.from
import it.tallarel.android.fenix2.emoji.EmojiSetting
import it.tallarel.android.fenix2.images.SingleImageActivity
import it.tallarel.android.fenix2.tweet.processEmojis
import it.tallarel.android.fenix2.util.RelativeDateFormatter
import it.tallarel.android.fenix2.util.applyCurrentTheme
import it.tallarel.android.fenix2.util.gone
import it.tallarel.android.fenix2.util.launchUrl
import it.tallarel.android.fenix2.util.switchOnContent
import it.tallarel.android.fenix2.util.visible
import it.tallarel.android.utils.extension.addTo
import it.tallarel.android.utils.extension.shortToast

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Locale

import kotlinx.android.synthetic.main.activity_profile.*

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

import timber.log.Timber

import twitter4j.TwitterException
import twitter4j.User

class ProfileActivity : AppCompatActivity() {

    /**
     * Built once per activity without an account argument, unlike update(), which builds a client
     * for the account it is given.
     */
    private val twitterClient = FenixApp.api.twitterClient()
    /**
     * Read once at construction, so a change to the emoji setting shows only after the activity is
     * recreated.
     */
    private val emojiStyle = FenixApp.settings.emojiStyle
    /**
     * Holds the account refresh and every card's database stream so they can be cancelled
     * together; in RxJava 1, once a CompositeSubscription is unsubscribed, anything added later is
     * unsubscribed immediately.
     */
    private val subscriptions = CompositeSubscription()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be applied before super.onCreate and setContentView, or the views inflate
        // with the manifest theme.
        applyCurrentTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        setSupportActionBar(toolbar)
        with(supportActionBar) {
            // The action bar's own title stays hidden because toolbarTitle shows the name; the up
            // arrow is handled as android.R.id.home in onOptionsItemSelected.
            this?.setDisplayShowTitleEnabled(false)
            this?.setDisplayHomeAsUpEnabled(true)
        }


        with(collapsingToolbar) {
            // Scrim fade time in milliseconds.
            scrimAnimationDuration = 200
        }
        // Starts invisible because the bar opens expanded; the offset listener fades it in.
        toolbarTitle.alpha = 0f
        // Swap the user info for the toolbar title once the scrim shows
        appBarLayout.addOnOffsetChangedListener { _, verticalOffset ->
            val res = collapsingToolbar.height + verticalOffset
            // res is the part of the collapsing toolbar still on screen: verticalOffset is 0 when
            // expanded and grows negative while collapsing, so a 600 px toolbar at offset -450
            // leaves 150, and below the scrim trigger height the header info fades out and the
            // title fades in.
            if (res < collapsingToolbar.scrimVisibleHeightTrigger) {
                // The outgoing view fades in 100 ms and the incoming one in 200 ms, so the two
                // never sit at full opacity together for long.
                userInfo.animate().setDuration(100).alpha(0f)
                toolbarTitle.animate().setDuration(200).alpha(1f)
            } else {
                userInfo.animate().setDuration(200).alpha(1f)
                toolbarTitle.animate().setDuration(100).alpha(0f)
            }
        }

        val account = FenixApp.settings.currentAccount
        // Fills the header from the cached account so it is not empty while the network call runs.
        updateBasicInfo(account)

        // defer keeps accountInfo() from running at assembly time on the main thread;
        // Observable.just evaluates its argument eagerly, so without defer the blocking call would
        // skip subscribeOn(io).
        Observable.defer { Observable.just(twitterClient.accountInfo()) }
                .subscribeOn(Schedulers.io())
                .map { user ->
                    val userInfo = Account.from(account.accessToken, account.accessTokenSecret, user)
                    // The refreshed account is stored on the io thread before the UI sees it, so
                    // later reads of the account store (and, set again, settings.currentAccount)
                    // get the fresh profile.
                    FenixApp.database.accountStore.update(userInfo)
                    // Points settings at the refreshed account's id.
                    FenixApp.settings.currentAccountId = userInfo.id

                    // The Account drives the header, while the raw User carries the counts and
                    // latest status that only the cards need.
                    return@map Pair(userInfo, user)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ (account, user) ->
                    updateBasicInfo(account)
                    // Runs once, since just emits a single value; on error no cards are added and
                    // only the cached header stays.
                    updateInfo(account, user)
                }, { t -> Timber.e(t, "Cannot retrieve account info") })
                .addTo(subscriptions)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.activity_profile, menu)
        // Returning true makes the inflated menu show.
        return true
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancels the pending account refresh and the database streams so their callbacks stop
        // touching views of a detached window.
        subscriptions.unsubscribe()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                // Consumes the up press by closing the screen instead of passing it to super.
                return true
            }
            R.id.action_edit_profile -> {
                val account = FenixApp.settings.currentAccount
                ProfileEditorDialog.newInstance(account).apply {
                    // The dialog's values are passed unchanged to updateProfile, which does the
                    // work off the main thread.
                    setOnUpdate { account: Account, username: String, description: String, location: String, website: String, avatarUri: Uri?, backgroundUri: Uri? ->
                        updateProfile(account, username, description, location, website, avatarUri, backgroundUri)
                    }
                }.show(supportFragmentManager, null)
            }

        }

        // The edit branch falls through here, so its result is whatever the superclass returns.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Cards appear in the order of addView calls: tweets, likes only when there is at least one,
     * followers and following; favorites and blocked users are added when their database streams
     * emit, so they land after whatever is already in place.
     */
    private fun updateInfo(account: Account, info: User) {
        addTweetsCard(info)
        if (info.favouritesCount > 0) {
            addLikesCard(info)
        }
        addFollowersCard(account, info.followersCount)
        addFollowingCard(account, info.friendsCount)
        addFavoritesCard(account)
        addBlockedUsersCard(account)
        // The listed count is only logged, not shown.
        Timber.d("Listed # ${info.listedCount}")
    }

    /**
     * The count text comes from the API figure, while the avatars come from the local user store,
     * so the two can differ.
     */
    private fun addFollowersCard(account: Account, followersCount: Int) {
        val view = layoutInflater.inflate(R.layout.view_profile_users_card, content, false)
        val text = view.findViewById<TextView>(R.id.text)
        val action = view.findViewById<Button>(R.id.action)
        val userList = view.findViewById<RecyclerView>(R.id.list)

        action.setOnClickListener {
            ProfileDetailsActivity.start(this, R.string.followers)
        }

        // With zero followers the card keeps only a message; button and avatar row are hidden.
        if (followersCount != 0) {
            // getQuantityString picks the plural form and formats the number in, e.g. 3 gives the
            // "other" form with "3", then setBoldSpan bolds that first "3".
            text.text = SpannableString(resources.getQuantityString(R.plurals.account_followers, followersCount, followersCount)).also {
                setBoldSpan(it, followersCount.toString())
            }
            action.text = "All followers"

            with(userList) {
                // A new decorator and horizontal layout manager are attached for each card, since
                // every card inflates its own RecyclerView.
                addItemDecoration(UserAvatarDecorator(this@ProfileActivity))
                layoutManager = LinearLayoutManager(this@ProfileActivity, LinearLayoutManager.HORIZONTAL, false)
            }

            // The adapter is replaced on the main thread every time the store emits a new list.
            FenixApp.database.userStore
                    .getFollowers(account.id, 8)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { list -> userList.adapter = UserAvatarAdapter(list) }
                    .addTo(subscriptions)
        } else {
            text.text = getString(R.string.you_have_no_followers)
            action.gone()
            userList.gone()
        }

        content.addView(view)
    }

    /**
     * Same layout and rules as the followers card, driven by friendsCount and the following list.
     */
    private fun addFollowingCard(account: Account, friendCount: Int) {
        val view = layoutInflater.inflate(R.layout.view_profile_users_card, content, false)
        val text = view.findViewById<TextView>(R.id.text)
        val action = view.findViewById<Button>(R.id.action)
        val userList = view.findViewById<RecyclerView>(R.id.list)

        action.setOnClickListener {
            ProfileDetailsActivity.start(this, R.string.following)
        }

        // A zero count hides button and avatar row and shows only the message.
        if (friendCount != 0) {
            text.text = SpannableString(resources.getQuantityString(R.plurals.account_following, friendCount, friendCount)).also {
                setBoldSpan(it, friendCount.toString())
            }
            action.text = "All friends"

            with(userList) {
                addItemDecoration(UserAvatarDecorator(this@ProfileActivity))
                layoutManager = LinearLayoutManager(this@ProfileActivity, LinearLayoutManager.HORIZONTAL, false)
            }

            // As with followers, each emission from the store replaces the avatar adapter.
            FenixApp.database.userStore
                    .getFollowing(account.id, 8)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { list -> userList.adapter = UserAvatarAdapter(list) }
                    .addTo(subscriptions)

        } else {
            text.text = getString(R.string.you_follow_noone)
            action.gone()
            userList.gone()
        }

        content.addView(view)
    }

    /**
     * The card exists only while the store returns users; each non-empty emission inflates and
     * appends another card.
     */
    private fun addFavoritesCard(account: Account) {
        FenixApp.database.favoriteUsers[account.id]
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { list ->
                    if (list.isEmpty())
                        // An empty list adds no card at all, unlike followers and following, which
                        // show a message on zero.
                        return@subscribe

                    val view = layoutInflater.inflate(R.layout.view_profile_users_card, content, false)
                    val text = view.findViewById<TextView>(R.id.text)
                    val action = view.findViewById<Button>(R.id.action)
                    val userList = view.findViewById<RecyclerView>(R.id.list)

                    // Caps the avatar row, e.g. 20 favorite users show 8 avatars and 5 show all 5.
                    val count = Math.min(8, list.size)

                    if (list.size < count) action.gone()

                    // The text uses the full list size, not the capped count, so 20 users read as
                    // 20 while only 8 avatars appear.
                    val textContent = resources.getQuantityString(R.plurals.account_favorited_users, list.size, list.size)
                    text.text = SpannableString(textContent).also { setBoldSpan(it, "${list.size}") }
                    action.text = "All favorite users"

                    with(userList) {
                        addItemDecoration(UserAvatarDecorator(this@ProfileActivity))
                        layoutManager = LinearLayoutManager(this@ProfileActivity, LinearLayoutManager.HORIZONTAL, false)
                        adapter = UserAvatarAdapter(list.subList(0, count))
                    }

                    content.addView(view)

                    action.setOnClickListener {
                        ProfileDetailsActivity.start(this, R.string.favorite_users)
                    }
                }
                .addTo(subscriptions)
    }

    /**
     * Mirrors the favorites card for blocked users, also skipped entirely when the list is empty.
     */
    private fun addBlockedUsersCard(account: Account) {
        FenixApp.database.userStore.getBlockedUsers(account.id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { list ->
                    if (list.isEmpty())
                        return@subscribe

                    val view = layoutInflater.inflate(R.layout.view_profile_users_card, content, false)
                    val text = view.findViewById<TextView>(R.id.text)
                    val action = view.findViewById<Button>(R.id.action)
                    val userList = view.findViewById<RecyclerView>(R.id.list)

                    val count = Math.min(8, list.size)

                    if (list.size < count) action.gone()

                    val textContent = resources.getQuantityString(R.plurals.account_blocked_users, list.size, list.size)
                    text.text = SpannableString(textContent).also { setBoldSpan(it, "${list.size}") }
                    action.text = "All blocked users"

                    with(userList) {
                        addItemDecoration(UserAvatarDecorator(this@ProfileActivity))
                        layoutManager = LinearLayoutManager(this@ProfileActivity, LinearLayoutManager.HORIZONTAL, false)
                        // Unlike the other cards, the adapter is built with an extra true
                        // argument.
                        adapter = UserAvatarAdapter(list.subList(0, count), true)
                    }

                    content.addView(view)

                    action.setOnClickListener {
                        ProfileDetailsActivity.start(this, R.string.blocked_users)
                    }
                }
                .addTo(subscriptions)
    }

    private fun addTweetsCard(info: User) {
        // Full month name and four-digit year in the device locale, used for the account creation
        // date.
        val format = SimpleDateFormat("MMMM yyyy", Locale.getDefault())
        val view = layoutInflater.inflate(R.layout.view_profile_card, content, false)
        val text = view.findViewById<TextView>(R.id.text)
        val action = view.findViewById<Button>(R.id.action)

        val tweetCount = info.statusesCount.toString()
        val since = format.format(info.createdAt)

        // Default target for the button; the zero-tweet branch below replaces it.
        action.setOnClickListener {
            ProfileDetailsActivity.start(this, R.string.tweets)
        }

        // Branches on the string form of statusesCount, so only exactly 0 and 1 get their own
        // wording.
        text.text = when (tweetCount) {
            "0" -> {
                // With no tweets the button opens the composer instead of the tweet list.
                action.setOnClickListener {
                    ComposeActivity.start(this)
                }
                action.text = "Send your first tweet"
                SpannableString("You never tweeted since $since.").also {
                    setBoldSpan(it, since)
                }
            }
            "1" -> {
                action.text = "View tweet"

                // status is the account's latest tweet and may be null; with one tweet it is also
                // the first, so the text calls it that.
                if (info.status != null) {
                    val time = RelativeDateFormatter().format(info.status.createdAt)

                    SpannableString("You tweeted only one time since $since.\nYour first tweet was sent $time.").also {
                        setBoldSpan(it, since)
                        setBoldSpan(it, time)
                    }
                } else {
                    SpannableString("You only tweeted one time since $since.").also {
                        setBoldSpan(it, since)
                    }
                }
            }
            else -> {
                action.text = "All my tweets"
                // A builder is needed because a line may be appended after the spans are set;
                // spans already set keep their ranges when text is added at the end.
                SpannableStringBuilder("You tweeted $tweetCount times since $since.").let {
                    // The count comes first in the sentence, so the first-match rule of
                    // setBoldSpan finds it, not digits inside the date.
                    setBoldSpan(it, tweetCount)
                    setBoldSpan(it, since)
                    if (info.status != null) {
                        val time = RelativeDateFormatter().format(info.status.createdAt)
                        it.append("\nYour last tweet was sent $time.")
                        setBoldSpan(it, time)
                    }

                    it
                }
            }
        }
        content.addView(view)
    }

    /**
     * Only called when favouritesCount is above zero, so no zero case is needed.
     */
    private fun addLikesCard(info: User) {
        val view = layoutInflater.inflate(R.layout.view_profile_card, content, false)
        val action = view.findViewById<Button>(R.id.action)
        val likeCount = info.favouritesCount.toString()

        action.setOnClickListener {
            ProfileDetailsActivity.start(this, R.string.likes)
        }

        action.text = "View likes"
        val text: CharSequence = when (likeCount) {
            "1" -> SpannableString("You liked one tweet.")
            else -> SpannableStringBuilder("You liked $likeCount tweets.").also {
                setBoldSpan(it, likeCount)
            }
        }
        view.findViewById<TextView>(R.id.text).text = text
        content.addView(view)
    }

    /**
     * Called with the cached account on create, after the API refresh and after an edit; each call
     * reloads both images and resets texts and listeners.
     */
    private fun updateBasicInfo(account: Account) {
        Glide.with(this).load(account.backgroundUrl).into(banner)
        Glide.with(this).load(account.profileImageUrl).into(profileImage)

        // Opens a full-screen view of the avatar, building a model User from the account and
        // passing the tapped image view.
        profileImage.setOnClickListener { _ ->
            SingleImageActivity.start(this, it.tallarel.android.fenix2.data.model.User.from(account), profileImage)
        }

        val name = when (emojiStyle) {
            // Only the OREO emoji style runs the name through processEmojis; other styles show it
            // as stored.
            EmojiSetting.OREO -> processEmojis(account.name)
            else -> account.name
        }

        username.text = name
        toolbarTitle.text = name
        userScreenName.text = "@" + account.screenName
        if (account.isVerified) {
            verifiedBadge.visible()
        } else {
            verifiedBadge.gone()
        }

        account.description.switchOnContent({
            description.text = when {
                // The description gets the same emoji treatment as the name.
                emojiStyle == EmojiSetting.OREO && account.description != null -> processEmojis(account.description)
                else -> account.description
            }
            description.visible()
        })

        account.location.switchOnContent({
            place.text = it
            place.visible()
        })

        account.website.switchOnContent({ url ->
            website.text = url
            website.visible()
            // Tapping the website opens the same URL shown as text.
            website.setOnClickListener { launchUrl(url) }
        })
    }


    private fun updateProfile(
            account: Account,
            name: String,
            description: String,
            location: String,
            website: String,
            profileImage: Uri?,
            banner: Uri?) {
        // Shown before any work starts, since the upload can take a while.
        shortToast(R.string.updating_profile)

        // defer makes update(), with its blocking image loads and network calls, run on the io
        // thread rather than where the chain is built.
        Observable.defer { Observable.just(update(account, profileImage, banner, name, description, location, website)) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            shortToast(R.string.profile_updated)
                            // Refreshes the header from the account returned by update, which
                            // reflects the server's answer.
                            updateBasicInfo(it)

                        }, {
                    // Prefers the API's own error message and falls back to the generic string
                    // when a TwitterException has none or the error is of another kind.
                    when (it) {
                        is TwitterException -> shortToast(it.errorMessage ?: getString(R.string.cannot_update_profile))
                        else -> shortToast(R.string.cannot_update_profile)
                    }

                    Timber.e(it, "Cannot update profile")
                })
    }

    /**
     * Blocking and meant for a background thread: uploads an avatar and a banner when their Uris
     * are given, then the text fields, and stores the resulting account.
     */
    private fun update(
            account: Account,
            profileImage: Uri?,
            banner: Uri?,
            name: String,
            description: String,
            location: String,
            website: String): Account {
        // Built for the given account, so its tokens sign the uploads.
        val api = FenixApp.api.twitterClient(account)

        try {
            if (profileImage != null) {

                // get() blocks until Glide has decoded and center-cropped the picked image to 512
                // by 512 pixels.
                val bitmap = Glide.with(applicationContext)
                        .load(profileImage).asBitmap()
                        .centerCrop()
                        .into(512, 512).get()

                ByteArrayOutputStream().use {
                    // Compressed to JPEG at quality 100 in memory, then streamed to the API from
                    // the resulting bytes.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
                    ByteArrayInputStream(it.toByteArray()).use {
                        api.updateProfileImage(it)
                    }
                }
            }

            if (banner != null) {
                val bitmap = Glide.with(applicationContext)
                        .load(banner).asBitmap()
                        .centerCrop()
                        .into(1500, 1500).get()

                ByteArrayOutputStream().use {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
                    ByteArrayInputStream(it.toByteArray()).use {
                        api.updateProfileBanner(it)
                    }
                }
            }
        } catch(e: TwitterException) {
            // A failed image upload is logged and swallowed so the text fields still get sent;
            // errors that are not TwitterException, such as a failed image load, reach the
            // caller's error handler.
            Timber.e(e, "Cannot update profile image")
        }


        // Not inside the try, so a failure here goes to updateProfile's error handler.
        val user = api.updateProfile(name, description, location, website)
        return Account.from(account.accessToken, account.accessTokenSecret, user).apply {
            // Stored and selected the same way as in the onCreate refresh, so later reads of the
            // account see the edit.
            FenixApp.database.accountStore.update(this)
            FenixApp.settings.currentAccountId = id
        }
    }

    /**
     * Bolds only the first occurrence of src and does nothing when it is absent; e.g. in "You
     * liked 42 tweets." the text "42" is found at index 10 and spans 10 to 12.
     */
    internal fun setBoldSpan(dst: Spannable, src: String) {
        val indexOf = dst.indexOf(src)
        if (indexOf > -1) {
            // INCLUSIVE_EXCLUSIVE makes text inserted at the start of the span bold, while text
            // added at its end is not.
            dst.setSpan(StyleSpan(Typeface.BOLD), indexOf, src.length + indexOf, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        }
    }

}
