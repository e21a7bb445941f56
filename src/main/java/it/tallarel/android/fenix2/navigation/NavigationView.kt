/*
 * Builds and drives the navigation drawer: a list of column and shortcut rows, an accounts bottom
 * sheet, a night-mode toggle, and add-account and log-out buttons. A NavigationPresenter runs
 * while the view is attached to a window and calls back `showAccounts`, `showColumns` and
 * `restart`. `showColumns` rebuilds the whole list each time, giving column rows their index as
 * both click tag and view id. `pageSelected` and `updateUnreadCount` rely on that numbering to
 * find rows later. Row clicks close the drawer first, then after a short delay either open an
 * activity or show a column.
 */
package it.tallarel.android.fenix2.navigation

import android.content.Context
import android.content.Intent
import android.transition.TransitionManager
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetBehavior

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.columns.MainActivity
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.data.model.SavedSearch
import it.tallarel.android.fenix2.data.model.TwitterList
import it.tallarel.android.fenix2.emoji.EmojiSetting
import it.tallarel.android.fenix2.filters.FiltersActivity
import it.tallarel.android.fenix2.lists.TwitterListActivity
import it.tallarel.android.fenix2.login.LoginActivity
import it.tallarel.android.fenix2.login.WelcomeActivity
import it.tallarel.android.fenix2.messages.BookmarksActivity
import it.tallarel.android.fenix2.messages.ConversationsActivity
import it.tallarel.android.fenix2.profile.ProfileActivity
import it.tallarel.android.fenix2.search.SearchActivity
import it.tallarel.android.fenix2.settings.SettingsActivity
import it.tallarel.android.fenix2.tweet.processEmojis
import it.tallarel.android.fenix2.ui.widget.AvatarView
import it.tallarel.android.fenix2.util.gone
import it.tallarel.android.fenix2.util.isVisible
import it.tallarel.android.fenix2.util.visible
import it.tallarel.android.utils.dialog.ConfirmDialog
import it.tallarel.android.utils.extension.collapse
import it.tallarel.android.utils.extension.getStyledColor
import it.tallarel.android.utils.extension.tint
import it.tallarel.android.utils.extension.toggle

/**
 * Extends CoordinatorLayout so the accounts sheet can use BottomSheetBehavior. The inflating
 * context must be a MainActivity, because the `activity` cast fails during construction otherwise.
 */
class NavigationView constructor(context: Context, attrs: AttributeSet) :
  CoordinatorLayout(context, attrs), NavigationPresenter.View {

  /**
   * The presenter gets this view as its callback target; `start` and `stop` are called only from
   * the window attach and detach hooks below.
   */
  private val presenter = NavigationPresenter(this)
  val activity = context as MainActivity
  private val iconTintColor = context.getStyledColor(android.R.attr.textColorSecondary)
  /**
   * Read once at construction, so a later change to the emoji setting is only seen by a newly
   * built instance.
   */
  private val emojiStyle = FenixApp.settings.emojiStyle

  private var accountsSheet: BottomSheetBehavior<LinearLayout>? = null

  /**
   * One listener is shared by every plain row and reads the tag set in `addNavigationRow`. The
   * five fixed resource ids open their activities, and any other tag is taken as a column index,
   * e.g. tag 2 calls `showColumn(2)`. The action runs 260 ms after the drawer starts closing.
   */
  private val onRowClickListener: (View) -> Unit = {
    activity.closeDrawer()
    postDelayed({
      when (val id = it.getTag(R.id.tag_column_id) as Int) {
        R.id.navigation_profile -> context.startActivity(Intent(context, ProfileActivity::class.java))
        R.id.navigation_messages -> context.startActivity(Intent(context, ConversationsActivity::class.java))
        R.id.navigation_mute_filters -> context.startActivity(Intent(context, FiltersActivity::class.java))
        R.id.navigation_bookmarks -> context.startActivity(Intent(context, BookmarksActivity::class.java))
        R.id.navigation_settings -> context.startActivity(Intent(context, SettingsActivity::class.java))
        else -> activity.showColumn(id)
      }
    }, 260L)
  }

  private fun addNavigationRow(
    label: String,
    iconResId: Int,
    unreadCount: Int = 0,
    id: Int
  ): View {
    // Inflating with the list as parent but without attaching gives the row the list's layout
    // params; it is added explicitly further down.
    val item = LayoutInflater.from(context).inflate(
      R.layout.item_navigation, findViewById<LinearLayout>(R.id.navigationList), false
    )
    item?.findViewById<ImageView?>(R.id.nav_icon)?.apply {
      setImageResource(iconResId)
      tint(iconTintColor)
    }
    item?.findViewById<TextView?>(R.id.nav_label)?.text = label
    // The badge shows only for positive counts. Fixed rows use the default 0, so they never show
    // one.
    item.findViewById<TextView>(R.id.nav_unread).apply {
      if (unreadCount > 0) {
        text = unreadCount.toString()
        visible()
      } else {
        gone()
      }
    }
    findViewById<LinearLayout>(R.id.navigationList).addView(item)
    item.setOnClickListener(onRowClickListener)
    // The id is stored both as the click tag and as the view id, so `updateUnreadCount` can find a
    // column row with `findViewById(position)`.
    item.setTag(R.id.tag_column_id, id)
    item.setId(id)
    return item
  }

  /**
   * Returns the inflated group without a tag or click listener. Callers cast it to ViewGroup,
   * treat child 0 as the header, and append their own children after it.
   */
  private fun addExpandableRow(label: String, iconResId: Int, id: Int): View {
    val item = LayoutInflater.from(context)
      .inflate(R.layout.item_expandable_navigation, findViewById<LinearLayout>(R.id.navigationList), false)
    item?.findViewById<ImageView?>(R.id.nav_icon)?.apply {
      setImageResource(iconResId)
      tint(iconTintColor)
    }
    item?.findViewById<ImageView>(R.id.nav_expander)?.apply {
      tint(iconTintColor)
    }
    item?.findViewById<TextView?>(R.id.nav_label)?.text = label
    findViewById<LinearLayout>(R.id.navigationList).addView(item)
    return item
  }

  /**
   * Separators carry no tag, so the click listener and `pageSelected` never match them.
   */
  private fun addNavigationSeparator() {
    val item = LayoutInflater.from(context).inflate(
      R.layout.item_navigation_separator, findViewById<LinearLayout>(R.id.navigationList), false
    )
    findViewById<LinearLayout>(R.id.navigationList).addView(item)
  }

  /**
   * Adds the Lists group. With no lists, the expander shows an add icon and tapping the header
   * creates a list. Otherwise each list becomes a hidden child, followed by a hidden create-list
   * item, and the header toggles them all.
   */
  private fun addListsGroup(lists: List<TwitterList>) {
    val groupView = addExpandableRow(
      context.getString(R.string.lists), R.drawable.ic_list, R.id.navigation_lists
    ) as ViewGroup
    val indicatorView = groupView.getChildAt(0)
    // Animates the change, then hides or shows children 1..childCount-1 together based on child 1.
    // With only the header present, the range is empty and nothing changes.
    val toggleChildren: () -> Unit = {
      TransitionManager.beginDelayedTransition(this, null)
      // children are collapsed when the first one is currently visible (or missing)
      val collapse = groupView.getChildAt(1)?.isVisible() ?: true
      for (i in 1..groupView.childCount - 1) {
        val view = groupView.getChildAt(i)
        if (collapse) view.gone() else view.visible()
      }
    }
    val inflater = LayoutInflater.from(context)
    if (lists.isEmpty()) {
      groupView.findViewById<ImageView?>(R.id.nav_expander)?.apply {
        setImageResource(R.drawable.ic_add)
      }
      indicatorView.setOnClickListener { activity.createList() }
    } else {
      // add twitter lists
      for (twitterList in lists) {
        inflater.inflate(R.layout.item_navigation_child, groupView, false)
          .let { it as TextView }
          .apply {
            text = twitterList.name
            gone()
            setOnClickListener {
              TwitterListActivity.start(this@NavigationView.context, twitterList)
              // The tapped child was visible, so this call collapses the group again before the
              // drawer closes.
              toggleChildren()
              activity.closeDrawer()
            }
          }.also { groupView.addView(it) }
      }
      // append list creation item as last child
      inflater.inflate(R.layout.item_navigation_create_list, groupView, false)
        .let { it as TextView }
        .apply {
          gone()
          setOnClickListener { activity.createList() }
        }.also { groupView.addView(it) }

      // Set only when there are children; in the empty case, the header keeps the create-list
      // action set above.
      indicatorView.setOnClickListener { toggleChildren() }
    }
  }

  /**
   * Unlike the Lists group, an empty set of saved searches adds no row at all.
   */
  private fun addSavedSearchesGroup(savedSearches: List<SavedSearch>) {
    if (savedSearches.isEmpty()) return
    val groupView = addExpandableRow(
      context.getString(R.string.saved_searches), R.drawable.ic_search,
      R.id.navigation_saved_searches
    ) as ViewGroup
    val indicatorView = groupView.getChildAt(0)
    val toggleChildren: () -> Unit = {
      TransitionManager.beginDelayedTransition(this, null)
      // children are collapsed when the first one is currently visible (or missing)
      val collapse = groupView.getChildAt(1)?.isVisible() ?: true
      for (i in 1..groupView.childCount - 1) {
        val view = groupView.getChildAt(i)
        if (collapse) view.gone() else view.visible()
      }
    }
    val inflater = LayoutInflater.from(context)
    // add saved searches
    for (savedSearch in savedSearches) {
      inflater.inflate(R.layout.item_navigation_child, groupView, false)
        .let { it as TextView }
        .apply {
          text = savedSearch.query
          gone()
          setOnClickListener {
            // The stored query text is both the label and the search that is started.
            SearchActivity.start(this@NavigationView.context, savedSearch.query)
            toggleChildren()
            activity.closeDrawer()
          }
        }.also { groupView.addView(it) }
    }
    indicatorView.setOnClickListener { toggleChildren() }
  }

  /**
   * The presenter only produces callbacks while the view is attached; detaching stops it.
   */
  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    presenter.start()
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    presenter.stop()
  }

  /**
   * Runs once the XML children exist, so every `findViewById` lookup here finds its view.
   */
  override fun onFinishInflate() {
    super.onFinishInflate()
    findViewById<RecyclerView>(R.id.secondaryAccounts).layoutManager = LinearLayoutManager(context)

    // bottom sheet
    accountsSheet = BottomSheetBehavior.from(findViewById<LinearLayout>(R.id.bottomSheet)).apply {
      setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {

        override fun onStateChanged(bottomSheet: View, newState: Int) {
          // The arrow points one way only when the sheet is fully collapsed; dragging, settling
          // and expanded all flip it 180 degrees.
          if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
            findViewById<ImageView>(R.id.bottomSheetIndicator).rotation = 0f
          } else {
            findViewById<ImageView>(R.id.bottomSheetIndicator).rotation = 180f
          }
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {
        }
      })
    }
    findViewById<LinearLayout>(R.id.bottomSheetHeader).setOnClickListener {
      accountsSheet?.toggle()
    }
    // theme
    findViewById<ImageView>(R.id.quickThemeToggle).visibility =
      if (FenixApp.settings.systemNightMode) View.INVISIBLE
      else View.VISIBLE
    val updateToggleImage = {
      findViewById<ImageView>(R.id.quickThemeToggle).setImageResource(
        if (FenixApp.settings.forceNightMode) R.drawable.ic_dark_mode_on
        else R.drawable.ic_dark_mode_off
      )
    }
    findViewById<ImageView>(R.id.quickThemeToggle).setOnClickListener {
      // The setting flips immediately and the icon updates at once. The activity is relaunched 300
      // ms later so the theme can be applied.
      FenixApp.settings.forceNightMode = !FenixApp.settings.forceNightMode
      // update the icon now, relaunch the activity shortly after
      updateToggleImage()
      postDelayed({
        activity.relaunch()
      }, 300)
    }
    updateToggleImage()
    // buttons
    findViewById<FrameLayout>(R.id.addAccount).setOnClickListener {
      context.startActivity(Intent(context, LoginActivity::class.java))
    }
    findViewById<FrameLayout>(R.id.logOut).setOnClickListener {
      confirmLogout()
    }
  }

  /**
   * Collapses the accounts sheet; the drawer itself is not closed here.
   */
  fun close() {
    accountsSheet?.collapse()
  }

  private fun confirmLogout() {
    // The prompt names the current account's screen name, and confirming runs `logout`.
    ConfirmDialog.newInstance(
      0,
      activity.getString(
        R.string.confirm_log_out,
        FenixApp.settings.currentAccount.screenName
      ),
      activity.getString(R.string.log_out)
    ).apply {
      setOnConfirmListener { _, _ ->
        logout()
      }
    }.also {
      it.show(activity.supportFragmentManager, null)
    }
  }

  /**
   * Removes the current account and then restarts at the welcome screen. Notification channels are
   * cleared first, while the account object is still in hand.
   */
  fun logout() {
    val account = FenixApp.settings.currentAccount
    val accountId = account.id
    // remove notification channels
    FenixApp.notifications.clearChannels(account)
    // remove account and all associated data
    with(FenixApp.database) {
      // Every per-account store is cleared inside one transaction, and `markSuccessful` is reached
      // only after all removals return.
      accountStore.newTransaction().use {
        accountStore.remove(accountId)
        columnStore.removeAccountColumns(accountId)
        tweetStore.removeAccountTweets(accountId)
        savedSearches.deleteAll(accountId)
        activities.remove(accountId)
        mentions.remove(accountId)
        twitterLists.deleteAll(accountId)
        directMessages.deleteAll(accountId)
        bookmarks.remove(accountId)
        it.markSuccessful()

        // switch the current account to the first remaining one
        val newAccountId = accountStore.getImmediate()?.firstOrNull()?.id
        if (newAccountId != null) FenixApp.settings.currentAccountId = newAccountId
        else FenixApp.settings.currentAccountId = -1

        // start activity with cleared task
        val welcomeIntent = Intent(context, WelcomeActivity::class.java)
        // NEW_TASK with CLEAR_TASK drops the existing back stack, so the user cannot return to
        // screens of the removed account.
        welcomeIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        context.startActivity(welcomeIntent)
      }
    }
  }

  /**
   * NavigationPresenter.View implementation.
   */
  override fun restart() {
    // Called by the presenter; the activity handles switching to the new current account.
    activity.switchAccount()
  }

  /**
   * Fills the account sheet. All other accounts go into a freshly built adapter, and tapping one
   * asks the presenter to switch to it. The header is filled only if `currentAccountId` is among
   * `accounts`; otherwise it keeps its old content.
   */
  override fun showAccounts(accounts: List<Account>, currentAccountId: Long) {
    // filter current account
    val secondaryAccounts = accounts.filter { it.id != currentAccountId }
    val adapter = AccountAdapter(secondaryAccounts, emojiStyle)
    findViewById<RecyclerView>(R.id.secondaryAccounts).adapter = adapter
    adapter.setOnItemClick { account, _ ->
      presenter.switchToAccount(account)
    }
    // current account
    accounts.firstOrNull { it.id == currentAccountId }?.let { account ->
      findViewById<TextView>(R.id.currentAccountName).text = when (emojiStyle) {
        // Emoji processing is applied to the display name only for the OREO style.
        EmojiSetting.OREO -> processEmojis(account.name)
        else -> account.name
      }
      findViewById<TextView>(R.id.currentAccountScreenName).text = "@${account.screenName}"
      Glide.with(context)
        .load(account.profileImageUrl)
        .into(findViewById<AvatarView>(R.id.currentAccountAvatar))
    }
  }

  /**
   * Rebuilds the whole list. For example, columns [Home, Mentions, Messages] become rows 0, 1 and
   * 2, then a separator. No extra Messages row is added, but a Bookmarks row is. Then come the
   * Lists and Saved searches groups, a separator, and the Profile, Mute filters and Settings rows.
   */
  override fun showColumns(navigation: Navigation) {
    // clear list
    findViewById<LinearLayout>(R.id.navigationList).removeAllViews()
    // add columns
    for ((i, pair) in navigation.columns.withIndex()) {
      val (column, unreadCount) = pair
      addNavigationRow(
        column.getLabel(context), column.type.icon, unreadCount, i
      )
    }
    addNavigationSeparator()
    // add default items if not added manually
    if (navigation.columns.firstOrNull { it.first.type == Column.Type.MESSAGES } == null) {
      addNavigationRow(
        context.getString(R.string.messages), R.drawable.ic_message,
        id = R.id.navigation_messages
      )
    }
    if (navigation.columns.firstOrNull { it.first.type == Column.Type.BOOKMARKS } == null) {
      addNavigationRow(
        context.getString(R.string.bookmarks), R.drawable.ic_bookmark,
        id = R.id.navigation_bookmarks
      )
    }

    // add lists
    addListsGroup(navigation.twitterLists)
    // add saved searches
    addSavedSearchesGroup(navigation.savedSearches)

    addNavigationSeparator()
    addNavigationRow(
      context.getString(R.string.profile), R.drawable.ic_person,
      id = R.id.navigation_profile
    )
    addNavigationRow(
      context.getString(R.string.mute_filters), R.drawable.ic_filter,
      id = R.id.navigation_mute_filters
    )
    addNavigationRow(
      context.getString(R.string.settings), R.drawable.ic_settings,
      id = R.id.navigation_settings
    )
  }

  /**
   * Marks as selected each row whose tag equals `position`, e.g. `pageSelected(1)` selects the
   * second column row. Group rows and separators have no tag and are always deselected.
   */
  fun pageSelected(position: Int) {
    val navigationList = findViewById<LinearLayout>(R.id.navigationList)
    for (i in 0..navigationList.childCount - 1) {
      val child = navigationList.getChildAt(i)
      child.isSelected = (child.getTag(R.id.tag_column_id) == position)
    }
  }

  /**
   * Looks up the row by the view id that `addNavigationRow` set to the column index. If no such
   * row exists, nothing changes.
   */
  fun updateUnreadCount(position: Int, unreadCount: Int) {
    val row = findViewById<View?>(position)
    val unreadView = row?.findViewById<TextView?>(R.id.nav_unread)
    if (unreadCount > 0) {
      unreadView?.text = unreadCount.toString()
      unreadView?.visible()
    } else unreadView?.gone()
  }
}
