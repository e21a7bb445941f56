package it.tallarel.android.fenix2.columns

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.tabs.TabLayout
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.api.twitter.TweetMarkerService
import it.tallarel.android.fenix2.api.twitter.createList
import it.tallarel.android.fenix2.api.twitter.toggleLike
import it.tallarel.android.fenix2.columns.view.ColumnTabs
import it.tallarel.android.fenix2.compose.ComposeActivity
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.detail.TweetDetailActivity
import it.tallarel.android.fenix2.favorites.FavoriteUsersActivity
import it.tallarel.android.fenix2.lists.CreateListDialog
import it.tallarel.android.fenix2.login.WelcomeActivity
import it.tallarel.android.fenix2.messages.ConversationDetailActivity
import it.tallarel.android.fenix2.messages.ConversationsActivity
import it.tallarel.android.fenix2.notifications.NotificationAction
import it.tallarel.android.fenix2.peek.PeekAction
import it.tallarel.android.fenix2.settings.TabsPosition
import it.tallarel.android.fenix2.sync.AccountsSync
import it.tallarel.android.fenix2.sync.SettingsSyncScheduler
import it.tallarel.android.fenix2.sync.SyncScheduler
import it.tallarel.android.fenix2.tweet.entities.MediaEntityDownloader
import it.tallarel.android.fenix2.tweet.entities.media.share
import it.tallarel.android.fenix2.tweet.entities.routeEntity
import it.tallarel.android.fenix2.util.applyCurrentTheme
import it.tallarel.android.fenix2.util.gone
import it.tallarel.android.fenix2.util.visible
import it.tallarel.android.utils.extension.addTo
import it.tallarel.android.utils.now
import it.tallarel.android.utils.plusDays
import kotlinx.android.synthetic.main.activity_main.*
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription
import timber.log.Timber

/**
 * The columns of the current account as pages, with their tabs, a toolbar and the navigation
 * drawer. With no account it hands over to the welcome screen.
 */
class MainActivity : AppCompatActivity() {

  companion object {
    /**
     * Parcelable [Account] extra: the account to make current before the columns are shown.
     */
    const val SWITCH_ACCOUNT = "switch_account"
    /**
     * Long extra of [NotificationAction.ACTION_SHOW_COLUMN]: the id of the column to show.
     */
    const val COLUMN_ID = "column_id"

    /**
     * Opens the conversation with [user] on top of the columns of [account], in a new task.
     */
    fun showConversation(context: Context, account: Account, user: User) {
      context.startActivity(Intent(context, MainActivity::class.java).apply {
        action = NotificationAction.ACTION_SHOW_CONVERSATION
        putExtra(SWITCH_ACCOUNT, account)
        putExtra(NotificationAction.USER_CONVERSATION, user)
        flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
      })
    }

    /**
     * Opens [tweet] on top of the columns of [account], in a new task.
     */
    fun showTweet(context: Context, account: Account, tweet: Tweet) {
      context.startActivity(Intent(context, MainActivity::class.java).apply {
        action = NotificationAction.ACTION_SHOW_TWEET
        putExtra(SWITCH_ACCOUNT, account)
        putExtra(NotificationAction.TWEET, tweet)
        flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
      })
    }
  }

  private lateinit var account: Account
  private lateinit var notifications: MainActivityNotifications
  private lateinit var drawerToggle: ActionBarDrawerToggle
  private val mediaEntityDownloader = MediaEntityDownloader(this)
  private val subscriptions = CompositeSubscription()
  /**
   * Unread counts of the pages alive around the current one; renewed on every page change.
   */
  private val unreadSubscriptions = CompositeSubscription()
  private var tabs: ColumnTabs? = null
  /**
   * Intent actions wait for the columns, since a column can only be looked up once the pager has
   * them.
   */
  private var pendingIntent: Intent? = null
  private var refreshPending = false
  private var selectedColumnId: Long? = null

  /**
   * Held in a property so the same instance is passed to both add and remove.
   */
  private val onNotification: (Notification) -> Boolean = { notifications.onNotification(it) }
  private val onStyleChange: () -> Unit = { recreate() }

  override fun onCreate(savedInstanceState: Bundle?) {
    applyCurrentTheme()
    super.onCreate(savedInstanceState)

    intent.getParcelableExtra<Account>(SWITCH_ACCOUNT)?.let {
      if (it.id != FenixApp.settings.currentAccountId) FenixApp.settings.currentAccountId = it.id
    }
    val currentAccount = FenixApp.settings.maybeCurrentAccount()
    if (currentAccount == null) {
      startActivity(Intent(this, WelcomeActivity::class.java))
      finish()
      return
    }
    account = currentAccount

    setContentView(R.layout.activity_main)
    setSupportActionBar(toolbar)
    drawerToggle = ActionBarDrawerToggle(this, drawerLayout, toolbar,
        R.string.navigation_drawer_open, R.string.navigation_drawer_close)
    drawerLayout.addDrawerListener(drawerToggle)
    drawerLayout.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
      override fun onDrawerClosed(drawerView: View) {
        navigationView.close()
      }
    })
    toolbar.setOnLongClickListener {
      showSwitchAccountPopup()
      true
    }

    notifications = MainActivityNotifications(this, account, columnPager)

    tabs = when (FenixApp.settings.columnTabsPositon) {
      TabsPosition.TOP -> topTabs
      TabsPosition.BOTTOM -> bottomTabs
      TabsPosition.NONE -> null
    }
    tabs?.let { tabs ->
      tabs.visible()
      tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab) {
          if (tabs.tabCount == columnCount()) {
            columnPager.showColumn(tab.position)
          } else {
            // Tabs being rebuilt select their first one; the current page is selected again once
            // they are all in.
            tabs.post { selectTab(columnPager.currentItem) }
          }
        }

        override fun onTabReselected(tab: TabLayout.Tab) {
          columnPager.goToTop()
        }

        override fun onTabUnselected(tab: TabLayout.Tab) {
        }
      })
    }

    if (FenixApp.settings.toolbarComposeButton) composeButton.gone()
    composeButton.setOnClickListener { ComposeActivity.start(this) }
    unreadBadge.setOnClickListener { columnPager.goToTop() }

    columnPager.setOnPeekAction {
      when (it) {
        is PeekAction.LikeTweet -> it.tweet?.let { tweet ->
          toggleLike(tweet, account.id, FenixApp.api.twitterClient(), FenixApp.database.tweetStore, FenixApp.database.mentions)
              .subscribe({}, { e -> Timber.e(e, "Cannot toggle like") })
              .addTo(subscriptions)
        }
        is PeekAction.SaveImage -> it.entity?.let { entity -> mediaEntityDownloader.save(entity) }
        is PeekAction.OpenImage -> {
          val entity = it.entity
          if (entity != null && it.tweet != null) routeEntity(entity, it.tweet)?.run(this)
        }
        is PeekAction.ShareImage -> it.entity?.share(this)
      }
    }
    columnPager.onFinishUpdate = {
      // The first page of a new column list is shown without a page selection.
      val column = columnPager.currentColumn()
      if (column?.id != selectedColumnId) pageSelected(column, columnPager.currentItem)
      pendingIntent?.let { handleIntent(it) }
      pendingIntent = null
      if (refreshPending) refresh()
      refreshPending = false
    }
    columnPager.pageSelected()
        .subscribe { (column, position) -> pageSelected(column, position) }
        .addTo(subscriptions)

    if (savedInstanceState == null) {
      pendingIntent = intent
      refreshPending = FenixApp.settings.refreshOnLaunch
      showDialogs()
    }

    // Background sync is scheduled until it has run once; scheduling again would restart its
    // period.
    if (FenixApp.syncStatus.lastBackgroundSync == null) SyncScheduler.scheduleSync(this)
    SettingsSyncScheduler.schedule(this)
    FenixApp.settings.addStyleChangeListeners(onStyleChange)
  }

  override fun onPostCreate(savedInstanceState: Bundle?) {
    super.onPostCreate(savedInstanceState)
    if (::drawerToggle.isInitialized) drawerToggle.syncState()
  }

  override fun onResume() {
    super.onResume()
    FenixApp.notifications.addListener(onNotification)
    columnPager.currentColumn()?.let { notifications.clearNotifications(it) }
  }

  override fun onPause() {
    super.onPause()
    FenixApp.notifications.removeListener(onNotification)
    TweetMarkerService.start(this, account)
  }

  override fun onDestroy() {
    super.onDestroy()
    subscriptions.unsubscribe()
    unreadSubscriptions.unsubscribe()
    FenixApp.settings.removeStyleChangeListeners(onStyleChange)
  }

  override fun onBackPressed() {
    if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
      closeDrawer()
    } else {
      super.onBackPressed()
    }
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    menuInflater.inflate(R.menu.activity_main, menu)
    menu.findItem(R.id.action_compose).isVisible = FenixApp.settings.toolbarComposeButton
    return true
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
    R.id.action_compose -> {
      ComposeActivity.start(this)
      true
    }
    else -> drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item)
  }

  private fun columnCount() = columnPager.getAdapter()?.count ?: 0

  private fun selectTab(position: Int) {
    tabs?.let {
      // Selecting the selected tab again would count as a reselection, which scrolls to the top.
      if (it.selectedTabPosition != position) it.getTabAt(position)?.select()
    }
  }

  private fun pageSelected(column: Column?, position: Int) {
    selectedColumnId = column?.id
    supportActionBar?.title = column?.getLabel(this)
    selectTab(position)
    navigationView.pageSelected(position)
    column?.let { notifications.clearNotifications(it) }

    unreadSubscriptions.clear()
    for (i in 0 until columnCount()) {
      columnPager.unreadCount(i)
          ?.observeOn(AndroidSchedulers.mainThread())
          ?.subscribe { navigationView.updateUnreadCount(i, it) }
          ?.addTo(unreadSubscriptions)
    }
    unreadBadge.gone()
    if (column != null) {
      columnPager.unreadCount(position)
          ?.observeOn(AndroidSchedulers.mainThread())
          ?.subscribe { showUnreadBadge(column, it) }
          ?.addTo(unreadSubscriptions)
    }
  }

  /**
   * The big badge tells the count with the column's label, such as "3 new tweets"; otherwise it
   * shows the number alone.
   */
  private fun showUnreadBadge(column: Column, unreadCount: Int) {
    if (unreadCount > 0) {
      unreadBadge.text = if (FenixApp.settings.showBigUnreadBadge) {
        column.getUnreadLabel(this, unreadCount)
      } else {
        unreadCount.toString()
      }
      unreadBadge.visible()
    } else {
      unreadBadge.gone()
    }
  }

  private fun handleIntent(intent: Intent) {
    when (intent.action) {
      NotificationAction.ACTION_SHOW_COLUMN ->
        columnPager.showColumnWithId(intent.getLongExtra(COLUMN_ID, -1))
      NotificationAction.ACTION_SHOW_INTERACTIONS -> columnPager.showActivity()
      NotificationAction.ACTION_SHOW_MENTIONS -> columnPager.showMentions()
      // Without a column of their own, messages and favourite users open in their own screen.
      NotificationAction.ACTION_SHOW_MESSAGES -> if (!columnPager.showMessages()) {
        startActivity(Intent(this, ConversationsActivity::class.java))
      }
      NotificationAction.ACTION_SHOW_FAVORITES -> if (!columnPager.showFavorites()) {
        startActivity(Intent(this, FavoriteUsersActivity::class.java))
      }
      NotificationAction.ACTION_SHOW_CONVERSATION ->
        intent.getParcelableExtra<User>(NotificationAction.USER_CONVERSATION)?.let {
          ConversationDetailActivity.start(this, it)
        }
      NotificationAction.ACTION_SHOW_TWEET ->
        intent.getParcelableExtra<Tweet>(NotificationAction.TWEET)?.let {
          TweetDetailActivity.start(this, it)
        }
    }
  }

  /**
   * Shows the welcome dialog on the first launch; the rate dialog comes back a week after it was
   * last shown, until it is rated or cancelled. The week is counted from the first launch.
   */
  private fun showDialogs() {
    val settings = FenixApp.settings
    val rateDialogLastShown = settings.rateDialogLastShown
    when {
      settings.showWelcomeDialog -> {
        settings.showWelcomeDialog = false
        WelcomeDialog().show(supportFragmentManager, null)
      }
      rateDialogLastShown == null -> settings.rateDialogLastShown = now()
      settings.showRateDialog && rateDialogLastShown.plusDays(7) < now() -> {
        settings.rateDialogLastShown = now()
        RateDialog().show(supportFragmentManager, null)
      }
    }
  }

  /**
   * Syncs the current account while the columns show their loading state.
   */
  private fun refresh() {
    columnPager.setLoading(true)
    Observable.defer { Observable.just(AccountsSync().sync(account)) }
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
          columnPager.setLoading(false)
        }, {
          columnPager.setLoading(false)
          Timber.e(it, "Cannot refresh columns")
        })
        .addTo(subscriptions)
  }

  private fun showSwitchAccountPopup() {
    val accounts = FenixApp.database.accountStore.getImmediate().filter { it.id != account.id }
    if (accounts.isEmpty()) return
    SwitchAccountPopup(this).apply {
      anchorView = toolbar
      setAdapter(SwitchAccountsAdapter(this@MainActivity, accounts.toMutableList()))
      setOnItemClickListener { _, _, position, _ ->
        dismiss()
        FenixApp.settings.currentAccountId = accounts[position].id
        switchAccount()
      }
    }.show()
  }

  fun closeDrawer() {
    drawerLayout.closeDrawer(GravityCompat.START)
  }

  fun showColumn(position: Int) {
    columnPager.showColumn(position)
  }

  fun createList() {
    CreateListDialog().apply {
      onCreate = { name, description, isPublic ->
        createList(FenixApp.api.twitterClient(), FenixApp.database.twitterLists, name, description, isPublic)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ Timber.d("List created ${it.name}") }, { Timber.e(it, "Cannot create list") })
            .addTo(subscriptions)
      }
    }.show(supportFragmentManager, null)
  }

  /**
   * Starts the columns again in a new task, so every screen picks up a changed theme or account.
   */
  fun relaunch() {
    startActivity(Intent(this, MainActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
  }

  /**
   * The current account id is already set; the columns of that account replace these.
   */
  fun switchAccount() {
    relaunch()
  }
}
