package it.tallarel.android.fenix2.navigation

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.Presenter
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.utils.extension.addTo

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class NavigationPresenter(
        private val view: View) : Presenter() {

    private val accountStore = FenixApp.database.accountStore
    private val columnStore = FenixApp.database.columnStore
    private val savedSearches = FenixApp.database.savedSearches
    private val tweetStore = FenixApp.database.tweetStore
    private val currentAccount = FenixApp.settings.currentAccountId
    private val lists = FenixApp.database.twitterLists

    interface View {
        fun showColumns(navigation: Navigation)
        fun showAccounts(accounts: List<Account>, currentAccountId: Long)
        fun restart()
    }

    override fun start() {
        super.start()

        val currentAccountStream = Observable.just(currentAccount)

        val savedSearches = currentAccountStream
                .flatMap { this.savedSearches.get(it) }

        val lists = currentAccountStream
                .flatMap { this.lists.get(it) }

        // Pairs each column with its unread tweet count
        val columns = currentAccountStream
                .flatMap { columnStore.get(it) }
                .map { c -> c.map { it to tweetStore.getUnreadCount(it.id, it.accountId, it.lastReadId) } }

        Observable.combineLatest(columns, savedSearches, lists, ::Navigation)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { view.showColumns(it) }
                .addTo(subscriptions)

        Observable.combineLatest(currentAccountStream, accountStore.get(), { c, a -> a to c })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { view.showAccounts(it.first, it.second) }
                .addTo(subscriptions)
    }

    fun switchToAccount(account: Account) {
        FenixApp.settings.currentAccountId = account.id
        view.restart()
    }
}
