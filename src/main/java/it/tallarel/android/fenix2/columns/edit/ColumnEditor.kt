/*
 * Presenter for editing an account's set of columns. On start it loads that account's columns from
 * the store on an IO thread and hands them to the view on the main thread. Column types that need
 * extra input are sent back to the view to collect it, and the view then calls the matching add
 * method; other types are added at once. Each add stores the column, copies in the id the store
 * returns and starts a background sync for it. Every add, remove and reorder sets `changed`.
 */
package it.tallarel.android.fenix2.columns.edit

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.Presenter
import it.tallarel.android.fenix2.columns.trends.LocalTrendsUpdater
import it.tallarel.android.fenix2.columns.updater.ColumnUpdater
import it.tallarel.android.fenix2.columns.updater.MentionsUpdater
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.data.model.Column.Type.*
import it.tallarel.android.fenix2.data.model.TwitterList
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.data.store.ColumnsStore
import it.tallarel.android.fenix2.sync.FavoriteUsersUpdater
import it.tallarel.android.utils.extension.addTo
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers
import twitter4j.Location

class ColumnEditor(private val account: Account,
                   private val columnsStore: ColumnsStore,
                   private val view: ColumnEditor.View): Presenter() {

    private val tweetStore = FenixApp.database.tweetStore
    private val mentions = FenixApp.database.mentions
    private val favoriteUsers = FenixApp.database.favoriteUsers
    private val userStore = FenixApp.database.userStore
    private val twitterClient = FenixApp.api.twitterClient()
    private val filters = FenixApp.database.filters

    /**
     * Set to true by every mutating call and never reset here, so a caller can read it to learn
     * whether the column set was edited.
     */
    var changed = false


    interface View {
        fun showColumns(columns: List<Column>)
        fun selectTrendsLocation()
        fun selectList()
        fun selectSearch()
        fun selectUserTimeline()
    }


    override fun start() {
        super.start()
        columnsStore.get(account.id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Action1 {
                    view.showColumns(it)
                }).addTo(subscriptions)
    }

    /**
     * LIST, SEARCH, LOCAL_TRENDS and USER_TIMELINE create nothing yet: the view must pick a list,
     * query, location or user and then call the matching add method. Any other type is built from
     * only the account id and type.
     */
    fun addColumn(type: Column.Type) {
        when (type) {
            Column.Type.LIST -> view.selectList()
            Column.Type.SEARCH -> view.selectSearch()
            Column.Type.LOCAL_TRENDS -> view.selectTrendsLocation()
            Column.Type.USER_TIMELINE -> view.selectUserTimeline()
            else -> {
                val column = Column(accountId = account.id, type = type)
                val id = columnsStore.addColumn(column)
                // The synced column is a copy carrying the id the store returned, not the id the
                // column was built with.
                syncColumn(column.copy(id = id))
                changed = true
            }
        }
    }

    fun addListColumn(list: TwitterList) {
        // A list column keeps the list's id in listId and reuses the query field for its name.
        val column = Column(accountId = account.id, type = LIST, listId = list.id, query = list.name)
        val id = columnsStore.addColumn(column)
        syncColumn(column.copy(id = id))
        changed = true
    }

    fun addSearchColumn(query: String) {
        val column = Column(accountId = account.id, type = SEARCH, query = query)
        val id = columnsStore.addColumn(column)
        syncColumn(column.copy(id = id))
        changed = true
    }

    fun addTrendsColumn(location: Location)  {
        // Trends columns are keyed by the location's woeid, and its name is kept for display.
        val column = Column(accountId = account.id, type = LOCAL_TRENDS, locationId = location.woeid, locationName = location.name)
        val id = columnsStore.addColumn(column)
        syncColumn(column.copy(id=id))
        changed = true
    }

    fun addUserTimelineColumn(user: User) {
        // The user's screen name goes in the query field; no user id is stored.
        val column = Column(accountId = account.id, type = USER_TIMELINE, query = user.screenName)
        val id = columnsStore.addColumn(column)
        syncColumn(column.copy(id=id))
        changed = true
    }

    /**
     * updatedPositions carries the new order of the remaining columns and goes to the store in the
     * same call as the removal.
     */
    fun removeColumn(column: Column, updatedPositions: List<Column>) {
        columnsStore.removeColumn(account.id, column, updatedPositions)
        changed = true
    }


    fun updatePositions(positions: List<Column>) {
        columnsStore.updatePositions(account.id, positions)
        changed = true
    }

    private fun syncColumn(column: Column) {
        // defer runs the updater only at subscription time, which happens on the IO scheduler, so
        // the update never runs on the caller's thread. MENTIONS and FAVORITE_USERS use their own
        // updaters, LOCAL_TRENDS uses LocalTrendsUpdater, and every other type goes through
        // ColumnUpdater.create.
        Observable.defer<Unit> {
            val result = when (column.type) {
                MENTIONS -> MentionsUpdater(twitterClient, mentions, userStore, filters).update()
                FAVORITE_USERS -> FavoriteUsersUpdater(twitterClient, favoriteUsers, userStore, filters).update()
                LOCAL_TRENDS -> LocalTrendsUpdater(column).update()
                else -> ColumnUpdater.create(column, twitterClient, tweetStore, userStore, filters).update()
            }
            // The last-read id is saved only when the updater reports one; a null result leaves it
            // unchanged.
            if (result.result != null) columnsStore.updateLastReadId(column, result.result!!)
            Observable.just(Unit)
        }.subscribeOn(Schedulers.io()).subscribe()
    }
}
