/*
 * Owns one database per module instance and the data stores that share it, each built on first
 * access. The helper is wrapped by SqlBrite into a single BriteDatabase handed to every store, so
 * a write through one store can refresh queries watched through another. Reading a store property
 * first builds the helper, then the wrapper, then the store itself.
 */
package it.tallarel.android.fenix2.data.db

import android.content.Context

import com.squareup.sqlbrite.BriteDatabase
import com.squareup.sqlbrite.SqlBrite

import it.tallarel.android.fenix2.data.store.AccountsStore
import it.tallarel.android.fenix2.data.store.Activities
import it.tallarel.android.fenix2.data.store.Bookmarks
import it.tallarel.android.fenix2.data.store.ColumnsStore
import it.tallarel.android.fenix2.data.store.DirectMessages
import it.tallarel.android.fenix2.data.store.Drafts
import it.tallarel.android.fenix2.data.store.FavoriteUsers
import it.tallarel.android.fenix2.data.store.Filters
import it.tallarel.android.fenix2.data.store.Hashtags
import it.tallarel.android.fenix2.data.store.Mentions
import it.tallarel.android.fenix2.data.store.SavedSearches
import it.tallarel.android.fenix2.data.store.Trends
import it.tallarel.android.fenix2.data.store.TweetsStore
import it.tallarel.android.fenix2.data.store.TwitterLists
import it.tallarel.android.fenix2.data.store.UsersStore
import it.tallarel.android.fenix2.data.store.WebPreviews

import rx.schedulers.Schedulers

class DatabaseModule(private val context: Context) {


  companion object {
    private val DATABASE_NAME = "fenix2"
    /**
     * On the next open, a stored version below this makes SQLiteOpenHelper run
     * DatabaseHelper.onUpgrade with the stored version and 14.
     */
    private val DATABASE_VERSION = 14
    private val DATABASE_LOGGING = false
  }

  /**
   * Stores that take a Context get this one, which lives as long as the process rather than as
   * long as the context passed in.
   */
  private val applicationContext: Context = context.applicationContext

  private val dbHelper: DatabaseHelper by lazy {
    DatabaseHelper(context, DATABASE_NAME, DATABASE_VERSION)
  }

  /**
   * SqlBrite re-runs watched queries on the io scheduler, so their results arrive off the main
   * thread unless subscribers observe elsewhere.
   */
  private val database: BriteDatabase by lazy {
    val database = SqlBrite.Builder()
      .build()
      .wrapDatabaseHelper(dbHelper, Schedulers.io())
    database.setLoggingEnabled(DATABASE_LOGGING)
    database
  }

  /**
   * Kotlin's lazy is synchronized by default, so concurrent first reads still build only one
   * instance of this and of each store below.
   */
  val accountStore: AccountsStore by lazy {
    AccountsStore(database)
  }

  val columnStore: ColumnsStore by lazy {
    ColumnsStore(database, applicationContext)
  }

  val tweetStore: TweetsStore by lazy {
    TweetsStore(database, applicationContext)
  }

  val userStore: UsersStore by lazy {
    UsersStore(database)
  }

  val savedSearches: SavedSearches by lazy {
    SavedSearches(database)
  }

  val filters: Filters by lazy {
    Filters(database, applicationContext)
  }

  val twitterLists: TwitterLists by lazy {
    TwitterLists(database)
  }

  val activities: Activities by lazy {
    Activities(database, applicationContext)
  }

  val mentions: Mentions by lazy {
    Mentions(database, applicationContext)
  }

  val directMessages: DirectMessages by lazy {
    DirectMessages(database, applicationContext)
  }

  val webPreviews: WebPreviews by lazy {
    WebPreviews(database)
  }

  val drafts: Drafts by lazy {
    Drafts(database)
  }

  val favoriteUsers: FavoriteUsers by lazy {
    FavoriteUsers(database, applicationContext)
  }

  val hashtags: Hashtags by lazy {
    Hashtags(database)
  }

  val trends: Trends by lazy {
    Trends(database)
  }

  val bookmarks: Bookmarks by lazy {
    Bookmarks(database, applicationContext)
  }

}
