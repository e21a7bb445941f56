/*
 * Drives a tweet-compose screen by keeping one StatusUpdate as the working state and pushing every
 * change to it (text, attachments, reply target, quoted tweet, location, sending accounts) back to
 * the View. start must run first: it subscribes to the view's text and send streams, so typing
 * flows through updateStatus to refresh the remaining-length counter and the send button. Drafts
 * and saved Bundle state are replayed through attach, replyToTweet, quoteTweet and
 * excludeRecipients, so the same limits and view updates apply whatever the source. stop deletes
 * attachment files when asked to, unless the update was sent or saved as a draft.
 */
package it.tallarel.android.fenix2.compose

import android.net.Uri
import android.os.Bundle
import com.twitter.twittertext.Validator
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.Presenter
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.Draft
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.tweet.entities.display.UserMentionEntity
import it.tallarel.android.utils.extension.addTo
import java.io.File
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class ComposePresenter(
        private val view: View
) : Presenter() {

    companion object {
        /**
         * Limit compared against the twitter-text Validator's weighted tweet length, not a plain
         * character count.
         */
        val MAX_LENGTH = 280
    }

    /**
     * The single mutable update that every method edits; saveState parcels it and saveDraft stores
     * it.
     */
    private val statusUpdate = StatusUpdate()

    /**
     * Screen names shown as reply recipients; null while not replying.
     */
    private var recipients: List<String>? = null
    private val tweetingAccounts = mutableListOf<Account>()

    private val currentAccount = FenixApp.settings.currentAccount
    private val drafts = FenixApp.database.drafts
    /**
     * While true, canSend ignores overflow, because an overlong text is split into a preview
     * instead of being sent directly.
     */
    private val enableSplitTweets = true
    private val validator = Validator()

    /**
     * This flag and updateSent are read by stop to decide whether the attachment files are still
     * needed.
     */
    private var draftSaved = false
    private var updateSent = false

    override fun start() {
        super.start()

        view.showRemainingLength(MAX_LENGTH)

        // The current account is the default sender; toggleTweetingAccount edits this list
        // afterwards.
        tweetingAccounts.add(currentAccount)

        FenixApp.database.accountStore.get()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    view.showAccounts(it)
                    view.setTweetingAccounts(tweetingAccounts)
                }
                .addTo(subscriptions)


        // Each emitted text replaces the model text, then updateStatus recomputes the counter and
        // send state.
        view.textChanges()
                .subscribe {
                    statusUpdate.text = it
                    updateStatus()
                }
                .addTo(subscriptions)

        view.sendAction()
                .subscribe {
                    // A weighted length of 300 gives 280 - 300 = -20, so the split preview is
                    // shown and nothing is sent or marked as sent here.
                    if (MAX_LENGTH - validator.getTweetLength(statusUpdate.text) < 0) {
                        view.showSplitPreview(TweetStorm.splitWithIndicator(statusUpdate))
                    } else {
                        updateSent = true
                        view.send(statusUpdate, tweetingAccounts)
                    }
                }
                .addTo(subscriptions)
    }

    private fun updateStatus() {
        val remainingLength = MAX_LENGTH - validator.getTweetLength(statusUpdate.text)

        view.showRemainingLength(remainingLength)

        // Empty text with no attachments always disables sending; with splitting enabled, a
        // 300-weight text still enables it.
        val canSend = (remainingLength >= 0 || enableSplitTweets) &&
                (statusUpdate.text.isNotEmpty() || statusUpdate.attachments.isNotEmpty())

        view.toggleSend(canSend)
    }

    fun toggleLocation() {
        if (statusUpdate.latitude == null) {
            view.requestLocation()
        } else {
            statusUpdate.latitude = null
            statusUpdate.longitude = null

            view.clearLocation()
        }
    }

    /**
     * A null argument asks whether one more image would fit. Images are allowed up to four and
     * only while no video or GIF is attached; any other type needs an empty list. Example: three
     * images plus an image gives true, one image plus a video gives false.
     */
    private fun canAttach(attachment: Attachment?): Boolean {
        return if (attachment?.type == Attachment.Type.IMAGE || attachment == null) {
            statusUpdate.attachments.size < 4 && statusUpdate.attachments.none {
                it.type == Attachment.Type.VIDEO || it.type == Attachment.Type.GIF
            }
        } else {
            statusUpdate.attachments.isEmpty()
        }
    }

    fun removeAttachment(attachment: Attachment) {
        statusUpdate.attachments.remove(attachment)
        // The attachment's file is removed from disk as well as from the list.
        File(attachment.path).delete()

        view.showAttachments(statusUpdate.attachments, true)

        updateStatus()

        // Asked with null so the attach button reflects whether another image can still be added.
        view.toggleAttachment(canAttach(null))
    }

    fun attachLocation(latitude: Double,
                       longitude: Double) {
        statusUpdate.latitude = latitude
        statusUpdate.longitude = longitude
    }

    fun attach(attachment: Attachment) {
        if (!canAttach(attachment)) {
            view.cannotAddAttachment(R.string.cannot_add_attachment)
            return
        }

        statusUpdate.attachments.add(attachment)

        view.showAttachments(statusUpdate.attachments, true)

        updateStatus()

        view.toggleAttachment(canAttach(null))
    }

    fun quoteTweet(tweet: Tweet?) {
        statusUpdate.quotedTweet = tweet

        if (tweet != null) {
            view.showQuotedTweet(tweet)
        } else {
            view.clearQuotedTweet()
        }
    }

    fun replyToTweet(tweet: Tweet?) {
        statusUpdate.inReplyToStatus = tweet

        if (tweet != null) {
            // Retweeter plus every mentioned user, nulls dropped and the current account removed.
            // Example: retweeter "a", mentions "me" and "b", current account "me" gives ["a",
            // "b"]; duplicates are kept.
            recipients = (listOf(tweet.retweeter?.screenName) +
                    (tweet.displayEntities?.filterIsInstance<UserMentionEntity>()?.map { it.userScreenName } ?: listOf()))
                    .filterNotNull()
                    .filter { it != currentAccount.screenName }

            view.setInReplyTo(tweet, recipients, statusUpdate.excludeRecipients)
        } else {
            recipients = null
            view.clearInReplyTo()
        }

        updateStatus()
    }

    fun excludeRecipients(excluded: List<User>) {
        statusUpdate.excludeRecipients.clear()
        statusUpdate.excludeRecipients.addAll(excluded)

        // The reply header is refreshed only while replying; the exclusions are stored either way.
        statusUpdate.inReplyToStatus?.apply {
            view.setInReplyTo(this, recipients, statusUpdate.excludeRecipients)
            updateStatus()
        }
    }

    fun saveDraft() {
        // Setting draftSaved stops stop from deleting the files this draft refers to.
        drafts.add(statusUpdate)
        draftSaved = true
    }

    fun loadDraft(draftId: Long) {
        drafts.get(draftId)?.apply { loadDraft(this) }
    }

    /**
     * Replays the draft through the public setters so their checks and view updates run, then
     * deletes it from the store.
     */
    fun loadDraft(draft: Draft) {
        draft.statusUpdate.apply {
            view.setText(text)

            replyToTweet(inReplyToStatus)
            quoteTweet(quotedTweet)

            // Cleared first so attach's four-image limit counts only the draft's files.
            statusUpdate.attachments.clear()
            attachments.forEach { attach(it) }

            // attach refreshes the view only when something was added, so an empty draft resets
            // the list and re-enables the attach button here.
            if (statusUpdate.attachments.isEmpty()) {
                view.showAttachments(statusUpdate.attachments, false)
                view.toggleAttachment(true)
            }

            // Runs after replyToTweet so the reply header it refreshes already exists.
            excludeRecipients(excludeRecipients)
        }

        drafts.delete(draft)
    }

    fun stop(clearAttachments: Boolean) {
        super.stop()

        // Files are deleted only when the caller asks and the update was neither sent nor saved as
        // a draft.
        if (!updateSent && !draftSaved && clearAttachments) {
            statusUpdate.attachments.forEach {
                File(it.path).delete()
            }
        }
    }

    fun loadRecentImages() {
        // defer makes recentPicturesStream run at subscription time on the io thread; a null
        // result is ignored.
        Observable.defer { Observable.just(view.recentPicturesStream()) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    if (it != null) {
                        view.showRecentPictures(it)
                    }
                }
                .addTo(subscriptions)
    }

    fun toggleTweetingAccount(account: Account) {
        // remove returns false when the account was absent, so this toggles membership.
        if (!tweetingAccounts.remove(account)) {
            tweetingAccounts.add(account)
        }

        // Deselecting the last account adds it back, so at least one sender always remains.
        if (tweetingAccounts.isEmpty()) {
            tweetingAccounts.add(account)
        }

        view.setTweetingAccounts(tweetingAccounts)
    }

    fun saveState(): Bundle {
        return Bundle().apply {
            putParcelable("statusUpdate", statusUpdate)
            putParcelableArray("tweetingAccounts", tweetingAccounts.toTypedArray())
        }
    }

    /**
     * Attachments are replayed through attach, so the attachment limits apply again; the account
     * list is replaced only when a saved array is present.
     */
    fun restoreState(state: Bundle?) {
        if (state?.containsKey("statusUpdate") == true) {
            val savedState = state.getParcelable<StatusUpdate?>("statusUpdate")
            statusUpdate.text = savedState?.text ?: ""

            savedState?.attachments?.forEach { attachment -> attach(attachment) }

            replyToTweet(savedState?.inReplyToStatus)
            quoteTweet(savedState?.quotedTweet)

            savedState?.excludeRecipients?.let { excludeRecipients(it) }
        }

        if (state?.containsKey("tweetingAccounts") == true) {
            // Entries that are not Account are dropped by filterIsInstance.
            state.getParcelableArray("tweetingAccounts")?.filterIsInstance<Account>()?.let {
                tweetingAccounts.clear()
                tweetingAccounts.addAll(it)
            }
        }
    }

    fun sendTweetChain() {
        // Marked as sent so stop keeps the attachment files.
        updateSent = true
        view.sendTweetChain(statusUpdate, tweetingAccounts)
    }

    fun setText(text: String?) {
        // A null text leaves the current text untouched.
        if (text == null) { return }

        statusUpdate.text = text

        updateStatus()
    }

    fun canSaveDraft(): Boolean {
        // Same non-empty rule as canSend, without the length check.
        return statusUpdate.text.isNotEmpty() || statusUpdate.attachments.isNotEmpty()
    }

    interface View {
        fun textChanges(): Observable<String>
        fun sendAction(): Observable<Unit>

        fun toggleSend(canSend: Boolean)

        fun showRemainingLength(length: Int)
        fun showAttachments(attachments: List<Attachment>, scrollToLast: Boolean)
        fun clearLocation()
        fun requestLocation()
        fun clearInReplyTo()
        fun clearQuotedTweet()
        fun showQuotedTweet(quotedTweet: Tweet)
        fun setInReplyTo(inReplyTo: Tweet, inReplyToOthers: List<String>?, excluded: List<User>)
        fun setText(text: String)
        fun showAccounts(accounts: List<Account>)
        fun setTweetingAccounts(accounts: List<Account>)
        fun cannotAddAttachment(message: Int)
        fun showRecentPictures(pictures: List<Uri>)
        /**
         * Called on the io thread by loadRecentImages; null means there is nothing to show.
         */
        fun recentPicturesStream(): List<Uri>?
        fun toggleAttachment(canAttach: Boolean)
        fun sendTweetChain(statusUpdate: StatusUpdate, tweetingAccounts: List<Account>)
        fun showSplitPreview(tweetSegments: List<String>)
        fun send(update: StatusUpdate, accounts: List<Account>)
    }
}
