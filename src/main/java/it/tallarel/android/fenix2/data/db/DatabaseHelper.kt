/*
 * Builds and migrates the app's SQLite schema by handing the framework's lifecycle callbacks to a
 * fixed list of table objects. SQLiteOpenHelper calls onCreate when the file has no schema yet,
 * and onUpgrade when the stored version is lower than the one passed in; both forward the call to
 * every listed table in list order.
 */
package it.tallarel.android.fenix2.data.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import it.tallarel.android.fenix2.data.db.table.AccountTable
import it.tallarel.android.fenix2.data.db.table.ActivityTable
import it.tallarel.android.fenix2.data.db.table.BaseTable
import it.tallarel.android.fenix2.data.db.table.BlockedUserTable
import it.tallarel.android.fenix2.data.db.table.BookmarksTable
import it.tallarel.android.fenix2.data.db.table.ColumnTable
import it.tallarel.android.fenix2.data.db.table.DirectMessageTable
import it.tallarel.android.fenix2.data.db.table.DraftTable
import it.tallarel.android.fenix2.data.db.table.FavoriteTimelineTable
import it.tallarel.android.fenix2.data.db.table.FavoriteUserTable
import it.tallarel.android.fenix2.data.db.table.FilterTable
import it.tallarel.android.fenix2.data.db.table.FriendTable
import it.tallarel.android.fenix2.data.db.table.HashtagTable
import it.tallarel.android.fenix2.data.db.table.MentionTable
import it.tallarel.android.fenix2.data.db.table.NoRetweetsUserTable
import it.tallarel.android.fenix2.data.db.table.QuotedTweetTable
import it.tallarel.android.fenix2.data.db.table.SavedSearchTable
import it.tallarel.android.fenix2.data.db.table.TrendTable
import it.tallarel.android.fenix2.data.db.table.TweetTable
import it.tallarel.android.fenix2.data.db.table.TwitterListTable
import it.tallarel.android.fenix2.data.db.table.UserTable
import it.tallarel.android.fenix2.data.db.table.WebPreviewTable

import timber.log.Timber

class DatabaseHelper(context: Context, databaseName: String, databaseVersion: Int)
  : SQLiteOpenHelper(context, databaseName, null, databaseVersion) {

  /**
   * A table missing from this list is neither created on a fresh install nor migrated on upgrade,
   * and its position decides when its statements run.
   */
  val tables: ArrayList<BaseTable<*>> = arrayListOf(
    AccountTable, ColumnTable, TweetTable, QuotedTweetTable,
    UserTable, SavedSearchTable, FilterTable,
    TwitterListTable, ActivityTable,
    MentionTable, DirectMessageTable,
    FriendTable, BlockedUserTable,
    WebPreviewTable, DraftTable,
    FavoriteUserTable, FavoriteTimelineTable,
    NoRetweetsUserTable, HashtagTable,
    TrendTable, BookmarksTable
  )

  /**
   * SQLiteOpenHelper runs this inside one transaction, so if any table's create throws, the whole
   * schema rolls back and creation is retried on the next open.
   */
  override fun onCreate(db: SQLiteDatabase) {
    for (table in tables) {
      Timber.d("Creating table $table")
      table.create(db)
    }
  }

  /**
   * Every table gets the same version pair and picks its own steps; going from 13 to 14 passes
   * (13, 14) to each one, and the framework records newVersion only after all of them return.
   */
  override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    for (table in tables) {
      table.onUpgrade(db, oldVersion, newVersion)
    }
  }

}
