/*
 * Shows another account's profile: banner, avatar, name, bio, location, website, join date, follow
 * button, and tabs whose pages come from UserProfileAdapter. The screen starts from a User or a
 * screen name passed in the intent, then fetches the user and the friendship on an IO thread and
 * fills in the views on the main thread. Menu actions change local block, mute, retweet and
 * favorite state, then start background services or API calls, and refresh the menu titles. The
 * shared `user` and `isFollowed` fields link the network results to the follow button and the
 * menu, and all UI subscriptions end in onDestroy.
 */
package it.tallarel.android.fenix2.user

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat

import com.bumptech.glide.Glide
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.twitter.twittertext.Extractor

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.api.twitter.toggleLike as toggleLikeAction
import it.tallarel.android.fenix2.compose.ComposeActivity
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.data.model.from
import it.tallarel.android.fenix2.emoji.EmojiSetting
import it.tallarel.android.fenix2.filters.Filter
import it.tallarel.android.fenix2.images.SingleImageActivity
import it.tallarel.android.fenix2.messages.ConversationDetailActivity
import it.tallarel.android.fenix2.peek.PeekAction
import it.tallarel.android.fenix2.peek.PeekEvent
import it.tallarel.android.fenix2.profile.ProfileActivity
import it.tallarel.android.fenix2.tweet.BaseTweetsView
import it.tallarel.android.fenix2.tweet.processEmojis
import it.tallarel.android.fenix2.tweet.actions.EntityActionsDialog
import it.tallarel.android.fenix2.tweet.entities.routeEntity
import it.tallarel.android.fenix2.tweet.entities.MediaEntityDownloader
import it.tallarel.android.fenix2.tweet.entities.display.DisplayEntity
import it.tallarel.android.fenix2.tweet.entities.display.HashtagEntity
import it.tallarel.android.fenix2.tweet.entities.display.UrlEntity
import it.tallarel.android.fenix2.tweet.entities.display.UserMentionEntity
import it.tallarel.android.fenix2.tweet.entities.media.share
import it.tallarel.android.fenix2.user.ManageUserListsDialog.ListMembership
import it.tallarel.android.fenix2.util.applyCurrentTheme
import it.tallarel.android.fenix2.util.getColor as getThemeColor
import it.tallarel.android.fenix2.util.gone
import it.tallarel.android.fenix2.util.launchUrl
import it.tallarel.android.fenix2.util.switchOnContent
import it.tallarel.android.fenix2.util.toShortString
import it.tallarel.android.fenix2.util.visible
import it.tallarel.android.fenix2.widget.Scrollable
import it.tallarel.android.utils.extension.addTo
import it.tallarel.android.utils.extension.dpToPixel
import it.tallarel.android.utils.extension.shortToast

import java.text.SimpleDateFormat
import java.util.Locale

import kotlinx.android.synthetic.main.activity_user_profile.*

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

import timber.log.Timber

import twitter4j.Relationship

class UserProfileActivity : AppCompatActivity() {

    /**
     * Store and client handles are read once, when the activity is constructed, and every method
     * below uses these same instances.
     */
    private val favoriteUsers = FenixApp.database.favoriteUsers
    private val userStore = FenixApp.database.userStore
    private val filters = FenixApp.database.filters
    private val twitterClient = FenixApp.api.twitterClient()
    private val currentAccount = FenixApp.settings.currentAccount
    /**
     * Stays null until updateUi runs; the menu actions and the follow button do nothing while it
     * is null.
     */
    private var user: User? = null
    /**
     * Last follow state shown on the button; the click handler sends its opposite, and a failed
     * update restores the button to it.
     */
    private var isFollowed = false
    /**
     * Holds the network subscriptions so onDestroy can cancel them before results reach views that
     * no longer exist.
     */
    private val uiSubscriptions = CompositeSubscription()
    private val mediaEntityDownloader = MediaEntityDownloader(this)
    private val emojiStyle: EmojiSetting = FenixApp.settings.emojiStyle

    /**
     * Handed to every UserProfileAdapter so that pages can open the shared peek overlay on the
     * pager.
     */
    private val onPeek: (PeekEvent) -> Unit = {
        viewPager.peekLayout.show(it)
    }

    companion object {
        /**
         * Opens ProfileActivity with no extras when the user is the current account, so your own
         * profile never shows this screen.
         */
        fun start(context: Context, user: User) {
            val intent = if (FenixApp.settings.currentAccountId == user.id) {
                Intent(context, ProfileActivity::class.java)
            } else {
                Intent(context, UserProfileActivity::class.java)
                        .putExtra("user", user)
            }
            context.startActivity(intent)
        }

        /**
         * Same routing as the User overload, but matched by screen name; the screen name goes in
         * an extra and is fetched later.
         */
        fun start(context: Context, userScreenName: String) {
            val intent = if (FenixApp.settings.currentAccount.screenName == userScreenName) {
                Intent(context, ProfileActivity::class.java)
            } else {
                Intent(context, UserProfileActivity::class.java)
                        .putExtra("userScreenName", userScreenName)
            }
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate so the theme is in place before any view is inflated.
        applyCurrentTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_profile)
        // Pushes the profile header below the status bar, for example a 72-pixel inset plus a 16dp
        // margin of 48 pixels gives a 120-pixel top margin.
        ViewCompat.setOnApplyWindowInsetsListener(container) { _, insets ->
            (userInfo.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin = insets.systemWindowInsetTop + dpToPixel(16).toInt()
            insets
        }
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDefaultDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        toolbarTitle.alpha = 0f
        viewPager.offscreenPageLimit = 1

        collapsingToolbar.scrimAnimationDuration = 200L

        // verticalOffset is 0 when the bar is fully expanded and grows more negative as it
        // collapses.
        appBarLayout.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                // With a height of 600 and an offset of -450, 150 remains; if that is below the
                // scrim trigger, the header fades out and the toolbar title fades in.
                if (collapsingToolbar.height + verticalOffset < collapsingToolbar.scrimVisibleHeightTrigger) {
                    userInfo.animate().setDuration(100).alpha(0f)
                    toolbarTitle.animate().setDuration(200).alpha(1f)
                } else {
                    userInfo.animate().setDuration(200).alpha(1f)
                    toolbarTitle.animate().setDuration(100).alpha(0f)
                }
            }
        })

        updateFriendship.setOnClickListener {
            user?.let {
                updateFriendship(it.id, !isFollowed)
            }
        }

        // Handles actions from the long-press peek overlay; each branch does nothing when its
        // entity or tweet is missing.
        viewPager.peekLayout.setOnPeekAction {
            when (it) {
                is PeekAction.OpenImage -> {
                    if (it.entity != null && it.tweet != null) {
                        routeEntity(it.entity, it.tweet)?.run(this)
                    }
                }
                is PeekAction.SaveImage -> {
                    it.entity?.let {
                        mediaEntityDownloader.save(it)
                    }
                }
                is PeekAction.ShareImage -> {
                    it.entity?.let {
                        it.share(this)
                    }
                }

                is PeekAction.LikeTweet ->{
                    it.tweet?.let {
                        toggleLike(it)
                    }
                }
            }
        }

        when {
            // A full User lets the header render at once and then be refreshed; a screen name
            // alone leaves it empty until the fetch ends; with neither extra the screen closes.
            intent.hasExtra("user") -> {
                val user = intent.getParcelableExtra<User>("user")!!
                setup(user)
            }
            intent.hasExtra("userScreenName") -> {
                val screenName = intent.getStringExtra("userScreenName")
                setup(screenName)
            }
            else -> finish()
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        uiSubscriptions.unsubscribe()
    }

    private fun setup(screenName: String?) {
        screenName?.let { getUserInfo(it) }
    }

    /**
     * Shows the User it was given right away, then refreshes it from the network by id.
     */
    private fun setup(user: User) {
        updateUi(user)
        getUserInfo(user.id)
    }

    private fun getUserInfo(userId: Long) {
        // defer delays the blocking getUser call until subscription, so both the call and the
        // friendship lookup in map run on the IO scheduler and not on the caller's thread.
        Observable.defer {
            Observable.just(twitterClient.getUser(userId))
        }.subscribeOn(Schedulers.io())
                .map { twitterClient.getFriendship(it.screenName).let { relation -> Pair(it, relation) } }
                .let { processInfo(it) }

    }

    /**
     * Same chain as the id overload, but it starts from a screen name.
     */
    private fun getUserInfo(userScreenName: String) {
        Observable.defer {
            Observable.just(twitterClient.getUser(userScreenName))
        }.subscribeOn(Schedulers.io())
                .map { twitterClient.getFriendship(it.screenName).let { relation -> Pair(it, relation) } }
                .let { processInfo(it) }
    }

    /**
     * Subscribes to a user and relationship pair: caching, then UI updates on the main thread.
     */
    private fun processInfo(info: Observable<Pair<twitter4j.User, Relationship>>) {
        // Any failure from either network call is logged and turned into an empty stream, so the
        // subscriber gets no values and the views keep their current state.
        info.onErrorResumeNext {
            Timber.e(it, "Cannot retrieve user info")
            Observable.empty()
        }.doOnNext {
            // Runs before observeOn, so the user cache is written on the background thread.
            FenixApp.database.userStore.add(twitterClient.account.id, User.from(it.first))
        }.observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The badge is only ever shown here and is never hidden again.
                    if (it.second.isSourceFollowedByTarget) {
                        isFollowingYou.visible()
                    }

                    updateFriendshipUi(it.second.isSourceFollowingTarget)
                    // updateUi rebuilds the tabs with "∞" placeholders, so updateTabs must run
                    // after it or the counts would be wiped.
                    updateUi(User.from(it.first))

                    updateTabs(it.first)

                    it.first.description.switchOnContent({ _ ->
                        description.text = buildClickableDescription(it.first)
                        description.visible()
                    })

                    it.first.location.switchOnContent({
                        place.text = it
                        place.visible()
                    })

                    // The site opens the full url, while its text shows the shorter display URL;
                    // nothing is shown when the display URL has no content.
                    it.first.urlEntity.let { urlEntity ->
                        urlEntity.displayURL.switchOnContent({
                            website.text = it
                            website.visible()
                            website.setOnClickListener { launchUrl(this, urlEntity.url) }
                        })
                    }

                    // "MMM yyyy" in the device locale gives a month and year, such as "Mar 2015"
                    // in English.
                    val dateFormat = SimpleDateFormat("MMM yyyy", Locale.getDefault())
                    joined.text = "Joined ${dateFormat.format(it.first.createdAt)}"
                    joined.visible()

                    // A protected account gets a lock icon. When the current account does not
                    // follow it, the tabs and pager are hidden in favor of the protected notice.
                    if (it.first.isProtected) {
                        username.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_lock, 0)

                        if (!it.second.isSourceFollowingTarget) {
                            viewPager.gone()
                            protectedTweets.visible()
                            tabs.gone()
                        }
                    }

                }).addTo(uiSubscriptions)
    }

    /**
     * Gives every tab a custom view with a label and a count. The count reads "∞" until updateTabs
     * fills it in.
     */
    private fun initTabs() {

        // ColorStateList takes the first state set that matches, so the selected state is listed
        // first and the empty set catches every other tab. Selected tabs get the primary text
        // color and the rest get the secondary.
        val states = arrayOf(intArrayOf(android.R.attr.state_selected), intArrayOf())
        val colors = intArrayOf(getThemeColor(appBarLayout.context, android.R.attr.textColorPrimary),
                getThemeColor(appBarLayout.context, android.R.attr.textColorSecondary))

        val textColorList = ColorStateList(states, colors)

        for (i in 0 until tabs.tabCount) {
            tabs.getTabAt(i)?.let {
                it.setCustomView(R.layout.view_user_profile_tab)
                it.customView?.findViewById<TextView>(R.id.tabLabel)?.apply {
                    text = it.text
                    setTextColor(textColorList)
                }
                it.customView?.findViewById<TextView>(R.id.tabCount)?.apply {
                    text = "∞"
                    setTextColor(textColorList)
                }
            }
        }
    }

    /**
     * Also runs again with fresher data from processInfo; each call puts in a new adapter and
     * rebuilds the tabs.
     */
    internal fun updateUi(user: User) {
        this.user = user

        Glide.with(this).load(user.backgroundImage).into(banner)
        user.showProfileImage(this, profileImage)
        profileImage.setOnClickListener {
            SingleImageActivity.start(this, user, profileImage)
        }

        if (user.isVerified) {
            verifiedBadge.visible()
        } else {
            verifiedBadge.gone()
        }

        // With the OREO emoji style, the name goes through processEmojis; otherwise the raw name
        // is shown.
        val username = when (emojiStyle) {
            EmojiSetting.OREO -> processEmojis(user.name)
            else -> user.name
        }

        this.username.text = username
        toolbarTitle.text = username
        userScreenName.text = "@${user.screenName}"

        // setupWithViewPager recreates the tabs from the adapter, which drops custom views, so
        // initTabs has to follow it.
        val adapter = UserProfileAdapter(this, user, onPeek)
        viewPager.adapter = adapter
        tabs.setupWithViewPager(viewPager)

        initTabs()

        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            // Tapping the tab that is already selected scrolls its page to the top; the adapter's
            // page for that position must implement Scrollable for the cast to succeed.
            override fun onTabReselected(tab: TabLayout.Tab?) {
                tab?.position?.let {
                    adapter[it]?.let {
                        (it as Scrollable).scrollToTop()
                    }
                }
            }

        })
    }

    /**
     * Pairs tab positions with counts; the tab at position 1 is not in the list and keeps its "∞"
     * placeholder.
     */
    internal fun updateTabs(user: twitter4j.User) {
        listOf(0 to user.statusesCount,
                2 to user.followersCount,
                3 to user.friendsCount,
                4 to user.favouritesCount)
                .forEach { updateTabCount(it.first, it.second) }
    }

    /**
     * Does nothing if the tab or its custom count view does not exist.
     */
    private fun updateTabCount(tabPosition: Int, count: Int) {
        tabs.getTabAt(tabPosition)?.customView?.findViewById<TextView>(R.id.tabCount)?.apply {
            text = count.toShortString()
        }
    }

    /**
     * Turns the bio into a spannable where hashtags, mentions and links can be tapped, and links
     * show their display form.
     */
    internal fun buildClickableDescription(user: twitter4j.User): CharSequence {
        val builder = SpannableStringBuilder(user.description)
        val extractor = Extractor()

        // URL entities are copied with display and expanded URLs taken from the user's description
        // URL entities. If no URL entity matches, both fall back to the raw matched text.
        val mappedEntities = extractor.extractEntitiesWithIndices(user.description)
                .map { entity ->
                    if (entity.type != Extractor.Entity.Type.URL) {
                        entity
                    } else {
                        Extractor.Entity(entity.start, entity.end, entity.value, entity.type).apply {
                            user.descriptionURLEntities.firstOrNull { it.url == value }.let { urlEntity ->
                                displayURL = urlEntity?.displayURL ?: entity.value
                                expandedURL = urlEntity?.expandedURL ?: entity.value
                            }
                        }
                    }
                }

        // Builds the matching display entity for each tapped type and sends it to routeEntity.
        // Mentions get -1 as the id because only the screen name is known here; any other type is
        // ignored.
        val onClickEntity: (Extractor.Entity) -> Unit = {
            when (it.type) {
                Extractor.Entity.Type.HASHTAG -> {
                    HashtagEntity(it.value, it.start, it.end)
                }
                Extractor.Entity.Type.URL -> {
                    UrlEntity(it.displayURL, it.displayURL, it.expandedURL, it.start, it.end)
                }
                Extractor.Entity.Type.MENTION -> {
                    UserMentionEntity(-1L, it.value, it.value, it.start, it.end)
                }
                else -> null
            }?.let {
                routeEntity(it)?.run(this)
            }
        }

        // Each replacement can change the builder's length, so this running offset moves later
        // entities' indices from the original text into the builder.
        var lengthDiff = 0

        val color = getThemeColor(toolbar.context, R.attr.colorAccent)

        mappedEntities.filterNotNull()
                .forEach {
                    val start = it.start + lengthDiff
                    val end = it.end + lengthDiff

                    val span = DescriptionEntitySpan(it, color, onClickEntity)

                    // Entities whose shifted end lies past the builder's current text are skipped.
                    if (end <= builder.length) {
                        val displayText = it.displayURL
                        // Entities that have a display URL are replaced by it, and the span covers
                        // only the new text. Entities without one keep their text and are only
                        // spanned.
                        if (displayText != null) {
                            builder.replace(start, end, displayText)
                            if (!displayText.isBlank()) {
                                builder.setSpan(span, start, start + displayText.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                            }

                            // A 23-character link at 10..33 shown as 13 characters adds 10 + 13 -
                            // 33 = -10, so an entity at 40..48 is then placed at 30..38.
                            lengthDiff += it.start + displayText.length - it.end
                        } else {
                            builder.setSpan(span, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                        }
                    }
                }

        // Emoji processing runs last, after all index math is done on the plain builder.
        return when (emojiStyle) {
            EmojiSetting.OREO -> processEmojis(builder)
            else -> builder
        }
    }

    /**
     * The blocked state comes first: a user blocked by the current account shows a disabled
     * Blocked button, whatever the follow state.
     */
    internal fun updateFriendshipUi(following: Boolean) {
        this.isFollowed = following

        // -1 stands in when no user is loaded, which skips the block lookup through the userId > 0
        // check.
        val userId = user?.id ?: -1L

        when {
            userId > 0 && userStore.isBlocked(currentAccount.id, userId) -> {
                updateFriendship.setText(R.string.blocked)
                updateFriendship.isEnabled = false
            }
            following -> {
                updateFriendship.setText(R.string.unfollow)
                updateFriendship.isEnabled = true
            }
            else -> {
                updateFriendship.setText(R.string.follow)
                updateFriendship.isEnabled = true
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.activity_user_profile, menu)

        // Titles show the action that would reverse the current local state. The toggle methods
        // call invalidateOptionsMenu so that this runs again with new values.
        user?.let {
            val retweetsDisabled = userStore.areRetweetsDisabled(currentAccount.id, it.id)
            val isBlocked = userStore.isBlocked(currentAccount.id, it.id)
            val isMuted = filters.isMuted(it)
            val isFavorite = favoriteUsers.isFavorited(currentAccount.id, it.id)

            menu?.findItem(R.id.action_block)?.title = getString(if (isBlocked) R.string.unblock else R.string.block)
            // isMuted returns the matching filter or null, so a non-null result means muted.
            menu?.findItem(R.id.action_mute)?.title = getString(if (isMuted != null) R.string.unmute else R.string.mute)
            menu?.findItem(R.id.action_disable_retweets)?.title = getString(if (retweetsDisabled) R.string.turn_on_retweets else R.string.turn_off_retweets)
            menu?.findItem(R.id.action_favorite_user)?.title = getString(if (isFavorite) R.string.unfavorite else R.string.favorite)
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Only Up returns early; the other branches fall through to the superclass result.
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.action_block -> {
                user?.let {
                    toggleBlockStatus(it)
                }
            }

            R.id.action_disable_retweets -> {
                user?.let {
                    toggleRetweets(it)
                }
            }

            R.id.action_favorite_user -> {
                user?.let {
                    toggleFavorite(it)
                }
            }

            R.id.action_mute -> {
                user?.let {
                    toggleMuteStatus(it)
                }
            }

            R.id.action_tweet -> {
                user?.let {
                    ComposeActivity.start(this, "@${it.screenName}")
                }
            }

            R.id.action_manage_lists -> {
                // newInstance may give back no dialog, which is why the calls after it are
                // null-safe.
                val dialog = ManageUserListsDialog.newInstance(user)
                dialog?.onSave = { user, oldMemberships, memberships ->
                    updateListsMemberships(user, oldMemberships, memberships)
                }
                dialog?.show(supportFragmentManager, null)
            }

            R.id.action_message -> {
                user?.let {
                    ConversationDetailActivity.start(this, it)
                }
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Applies only the memberships that changed. It needs all three arguments; if any is null it
     * does nothing.
     */
    private fun updateListsMemberships(user: User?, oldMemberships: List<ListMembership>?, newMemberships: List<ListMembership>?) {
        if (user != null && oldMemberships != null && newMemberships != null) {
            Observable.defer {
                // With old {A member, B not} and new {A member, B member, C not}, B is added and
                // C, which is absent from the old list, is removed; A is skipped.
                newMemberships
                        .filter {
                            //Include all memberships whose status is different from the original status
                            val oldMembership = oldMemberships.firstOrNull { oldMembership -> oldMembership.list.id == it.list.id }
                            oldMembership == null || oldMembership.isMember != it.isMember
                        }
                        .forEach {
                            //Update membership status
                            if (it.isMember) {
                                // Calls run one by one on the IO thread. The first exception stops
                                // the rest and leads to the failure toast, so lists before it stay
                                // changed.
                                twitterClient.addUserToList(user, it.list)
                            } else {
                                twitterClient.removeUserFromList(user, it.list)
                            }
                        }

                Observable.just(Unit)
            }.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        shortToast(R.string.lists_updated)
                    }, {
                        shortToast(R.string.cannot_update_lists)
                    }).addTo(uiSubscriptions)
        }
    }

    /**
     * The button is only updated once the call finishes: success stores the returned user and the
     * new state, and failure shows the previous isFollowed state again.
     */
    private fun updateFriendship(userId: Long, follow: Boolean) {

        Observable.defer {
            Observable.just(twitterClient.updateFriendship(userId, follow))
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    user = it
                    updateFriendshipUi(follow)
                }, {
                    Timber.e(it, "Cannot update friendship")
                    updateFriendshipUi(isFollowed)
                }).addTo(uiSubscriptions)

        // The unfollow service starts right away, without waiting for the API result above.
        if (!follow) {
            UnfollowerService.start(this, currentAccount, userId)
        }
    }

    /**
     * The local block store is flipped first so that the menu and the button show the new state at
     * once. The service then gets the new state, !blocked.
     */
    private fun toggleBlockStatus(user: User) {
        val blocked = userStore.isBlocked(currentAccount.id, user.id)

        if (blocked) {
            userStore.removeBlockedUser(currentAccount.id, user.id)
            shortToast(getString(R.string.user_unblocked, user.screenName))
        } else {
            userStore.addBlockedUser(currentAccount.id, user)
            shortToast(getString(R.string.user_blocked, user.screenName))
        }

        UserBlockService.start(this, currentAccount.id, user.id, !blocked)

        // Refreshes the button, which shows Blocked when the user is blocked and a follow label
        // when not.
        updateFriendshipUi(isFollowed)
        invalidateOptionsMenu()
    }

    /**
     * disableRetweets is the reverse of the stored flag, and it goes both to the local store and
     * to NoRetweetsService.
     */
    private fun toggleRetweets(user: User) {
        val disableRetweets = userStore.areRetweetsDisabled(currentAccount.id, user.id).not()
        if (disableRetweets) {
            userStore.disableRetweets(currentAccount.id, user.id)
            shortToast(getString(R.string.user_retweets_disabled, user.screenName))
        } else {
            userStore.enableRetweets(currentAccount.id, user.id)
            shortToast(getString(R.string.user_retweets_enabled, user.screenName))
        }

        NoRetweetsService.start(this, currentAccount.id, user.id, disableRetweets)

        invalidateOptionsMenu()
    }

    /**
     * Favorites are kept only in the local store for the current account, and no service is
     * started.
     */
    private fun toggleFavorite(user: User) {
        if (favoriteUsers.isFavorited(currentAccount.id, user.id)) {
            favoriteUsers.remove(currentAccount.id, user.id)
            shortToast(getString(R.string.user_removed_from_favorites, user.screenName))
        } else {
            favoriteUsers.add(currentAccount.id, user)
            shortToast(getString(R.string.user_added_to_favorites, user.screenName))
        }

        invalidateOptionsMenu()
    }

    /**
     * A mute is a user filter; unmuting deletes the filter found by isMuted, using its id.
     */
    private fun toggleMuteStatus(user: User) {
        val filter = filters.isMuted(user)

        if (filter != null) {
            filters.delete(filter.id)
            shortToast(getString(R.string.user_unmuted, user.screenName))
        } else {
            filters.add(Filter.User(userId = user.id, userScreenName = user.screenName))
            shortToast(getString(R.string.user_muted, user.screenName))
        }

        invalidateOptionsMenu()
    }

    /**
     * Shows the actions dialog for one entity of a tweet through the support fragment manager.
     */
    fun showEntityActions(entity: DisplayEntity, tweet: Tweet) {
        EntityActionsDialog.create(entity, tweet).show(supportFragmentManager, null)
    }

    /**
     * Sends the like toggle through the shared action. On success only the page now shown is
     * updated, and only when it is a BaseTweetsView; errors are logged.
     */
    fun toggleLike(tweet: Tweet) {
        val tweetStore = FenixApp.database.tweetStore
        val mentions = FenixApp.database.mentions

        toggleLikeAction(tweet, currentAccount.id, twitterClient, tweetStore, mentions)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ updatedTweet ->
                    val currentItem = (viewPager.adapter as? UserProfileAdapter)?.get(viewPager.currentItem)

                    if (currentItem is BaseTweetsView) {
                        currentItem.updateTweet(updatedTweet)
                    }
                }, {
                    Timber.e(it, "Cannot toggle like")
                })
    }
}
