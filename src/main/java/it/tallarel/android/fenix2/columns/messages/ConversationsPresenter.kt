/*
 * Drives a conversations column. On start it streams the current account's conversations from the
 * direct-messages store to the view on the main thread. Each refresh request from the view becomes
 * a MessagesUpdater run on the IO scheduler, followed by refreshFinished on the main thread. Both
 * streams are registered in the presenter's subscriptions. The account, stores and updater are
 * fixed when the presenter is constructed.
 */
package it.tallarel.android.fenix2.columns.messages

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.Presenter
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.data.model.Conversation
import it.tallarel.android.fenix2.messages.MessagesUpdater
import it.tallarel.android.utils.extension.addTo
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

class ConversationsPresenter(
    private val column: Column?,
    private val view: View
): Presenter() {

    interface View {
        fun showConversations(conversations: List<Conversation>)
        fun onRefresh(): Observable<Unit>
        fun refreshFinished()
    }

    /**
     * Read once at construction, so every query below uses the account that was current at that
     * moment.
     */
    private val account = FenixApp.settings.currentAccount
    private val messages = FenixApp.database.directMessages
    private val userStore  = FenixApp.database.userStore
    private val twitterClient = FenixApp.api.twitterClient()
    private val updater = MessagesUpdater(twitterClient, messages, userStore)

    override fun start() {
        super.start()

        messages.getConversations(account.id)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { view.showConversations(it) }
            .addTo(subscriptions)

        view.onRefresh()
            .observeOn(Schedulers.io())
            .doOnNext {
                // The next step is reached only after this call returns, so refreshFinished
                // follows the end of the update.
                updater.update()
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                view.refreshFinished()
            }, {
                // Called on failure too, so the view is told the refresh ended whether or not the
                // update succeeded.
                view.refreshFinished()
                Timber.e(it, "There was a fatal error when updating column $column")
            })
            .addTo(subscriptions)
    }

    override fun stop() {
        super.stop()
    }

    /**
     * No scheduler is applied here, so the caller decides where the count is observed.
     */
    fun unreadCount(): Observable<Int> = messages.getUnreadCount(account.id)


}
