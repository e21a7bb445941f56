/*
 * Shows one direct-message conversation with a user and lets the current account send text plus at
 * most one picked image, GIF or video. onCreate reads the User from the intent, wires the media
 * bottom sheet to an ImagePicker, feeds the stored messages for this account and user into the
 * list adapter, and enables the send button from the text box. A picked file becomes
 * pendingAttachment, which send uploads on an io thread before posting the message and saving the
 * reply in the message store. Every Rx subscription goes into one CompositeSubscription that
 * onDestroy clears; pausing marks the conversation read.
 */
package it.tallarel.android.fenix2.messages

import android.Manifest
import android.app.Notification
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.jakewharton.rxbinding.widget.textChanges

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.compose.Attachment
import it.tallarel.android.fenix2.compose.ComposeRecentPicturesAdapter
import it.tallarel.android.fenix2.compose.ImagePicker
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.emoji.EmojiSetting
import it.tallarel.android.fenix2.notifications.Notifications
import it.tallarel.android.fenix2.tweet.processEmojis
import it.tallarel.android.fenix2.tweet.entities.routeEntity
import it.tallarel.android.fenix2.util.applyCurrentTheme
import it.tallarel.android.fenix2.util.gone
import it.tallarel.android.fenix2.util.hideKeyboard
import it.tallarel.android.fenix2.util.visible
import it.tallarel.android.utils.dialog.ConfirmDialog
import it.tallarel.android.utils.extension.collapse
import it.tallarel.android.utils.extension.expand
import it.tallarel.android.utils.extension.longToast
import it.tallarel.android.utils.extension.shortToast
import it.tallarel.android.utils.extension.addTo

import java.io.File

import kotlinx.android.synthetic.main.activity_conversation_detail.*

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

import timber.log.Timber

import twitter4j.TwitterException

class ConversationDetailActivity : AppCompatActivity() {

    /**
     * Account, API client and message store are read once when the activity is constructed, so
     * every later call here works against that same account.
     */
    private val currentAccount = FenixApp.settings.currentAccount
    private val twitterClient = FenixApp.api.twitterClient()
    private val messages = FenixApp.database.directMessages
    /**
     * Collects the subscriptions made in onCreate, send and onPause; clearing it in onDestroy also
     * unsubscribes a send that is still running.
     */
    private val subscriptions = CompositeSubscription()
    /**
     * Set from the intent in onCreate before any listener or subscription can read it.
     */
    private lateinit var user: User
    private val emojiStyle = FenixApp.settings.emojiStyle
    private lateinit var mediaSheet: BottomSheetBehavior<RelativeLayout>
    /**
     * The one file waiting to be sent, or null for a text-only message; a new pick replaces it,
     * removeAttachment clears it, and send clears it after uploading.
     */
    private var pendingAttachment: Attachment? = null

    /**
     * Runs for each file the picker delivers: the previous pending file is deleted from disk
     * first, so at most one attachment file is kept, then the preview is shown and the send button
     * is re-evaluated.
     */
    private val imageAttacher = ImagePicker(this, { attachment ->
        Timber.d("RECEIVED IMAGE " + attachment)
        deleteCurrentAttachment()
        pendingAttachment = attachment
        attachmentContainer.visible()
        updateSendButton()

        // Glide shows a thumbnail at a tenth of the size first, then the center-cropped full image
        // in the preview.
        Glide.with(this)
                .load(attachment.path)
                .thumbnail(0.1f)
                .centerCrop()
                .into(dmAttachment)

        if (attachment.type == Attachment.Type.VIDEO) {
            videoOverlay.visible()
        } else {
            videoOverlay.gone()
        }
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before setContentView inflates the layout, so the views are created
        // with it.
        applyCurrentTheme()

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conversation_detail)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Callers must put a User under "user", as start does; without it this line throws.
        user = intent.getParcelableExtra<User>("user")!!


        // With the OREO emoji style the name goes through processEmojis; every other style shows
        // it unchanged.
        supportActionBar?.title = when (emojiStyle) {
            EmojiSetting.OREO -> processEmojis(user.name)
            else -> user.name
        }

        // The sheet starts collapsed; the recent pictures grid uses three columns.
        mediaSheet = BottomSheetBehavior.from(bottomSheet)
        mediaSheet.state = BottomSheetBehavior.STATE_COLLAPSED
        recentPictures.layoutManager = GridLayoutManager(this, 3)

        attach.setOnClickListener {
            mediaSheet?.expand()
        }

        closeMediaSheet.setOnClickListener {
            mediaSheet?.collapse()
        }

        // Each picker button collapses the sheet after launching its picker; the result comes back
        // through onActivityResult.
        takePicture.setOnClickListener {
            imageAttacher.launchCamera()
            mediaSheet?.collapse()
        }

        launchGallery.setOnClickListener {
            imageAttacher.launchGallery()
            mediaSheet?.collapse()
        }

        attachGif.setOnClickListener {
            imageAttacher.chooseGif()
            mediaSheet?.collapse()
        }

        // Deletes the file, forgets it, hides the preview and updates the send button, so a later
        // send goes without media.
        removeAttachment.setOnClickListener {
            deleteCurrentAttachment()
            pendingAttachment = null
            attachmentContainer.gone()
            updateSendButton()
        }

        val requiredPermission = Manifest.permission.READ_EXTERNAL_STORAGE
        val permCheck = ActivityCompat.checkSelfPermission(this, requiredPermission)

        // Images handed to the message box through onAttachImage go through the same ImagePicker
        // processing as camera and gallery picks.
        message.onAttachImage = { uri, mimeType ->
            imageAttacher.process(uri, mimeType)
        }

        // Without read access the recent pictures load later, from onRequestPermissionsResult,
        // once the request is granted.
        if (permCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(requiredPermission),
                    PERMISSIONS_REQUEST_READ_STORAGE)
        } else {
            loadRecentImages()
        }

        // reverseLayout is true, so the adapter's first item is drawn at the bottom of the list.
        list.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true)

        // The first callback opens MessageActionsDialog for a message; the second routes a tapped
        // entity, and does nothing when routeEntity returns null.
        val adapter = ConversationAdapter(currentAccount, {
            MessageActionsDialog.create(it).show(supportFragmentManager, null)
        }, {
            routeEntity(it)?.run(this)
        })

        list.adapter = adapter

        // Each emission of the stored conversation replaces the adapter contents on the main
        // thread, so messages stored by send appear through this stream.
        messages.get(currentAccount.id, user.id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    adapter.set(it)
                })
                .addTo(subscriptions)

        message.textChanges()
                .subscribe {
                    updateSendButton()
                }
                .addTo(subscriptions)

        // The app-info button is shown and wired only for this one user id.
        if (user.id == 2326966093L) {
            sendAppInfo.visible()
            sendAppInfo.setOnClickListener {
                confirmSendAppInfo()
            }
        }

        send.setOnClickListener {
            send(message.text.toString())
        }

        // onNotification answers true only for message notifications of this account; onDestroy
        // removes the listener.
        FenixApp.notifications.addListener(::onNotification)

        // Restores the picker from the bundle written under "imagePicker" in onSaveInstanceState.
        savedInstanceState?.let {
            imageAttacher.restoreState(it.getBundle("imagePicker"))
        }

        // Optional prefilled text from start; a null extra leaves the box empty.
        val initialMessage = intent.getStringExtra("message")
        if (initialMessage != null) {
            message.setText(initialMessage)
        }
    }

    /**
     * Asks first; only on confirm is the report built and sent as a normal message.
     */
    private fun confirmSendAppInfo() {
        ConfirmDialog.newInstance(0, """You can share your device info and Fenix settings to help diagnose issues and bugs.
                        |No personal information will be sent.""".trimMargin(), getString(R.string.share)).apply {
            onConfirmListener = { _, _ ->
                sendAppInfo()
            }
            show(supportFragmentManager, null)
        }
    }

    /**
     * On confirm the deletion is handed to DeleteConversationService and the activity finishes at
     * once, so the work runs after this screen is gone.
     */
    private fun deleteConversation() {
        ConfirmDialog.newInstance(0, "Delete this conversation?",
                "Confirm").apply {
            onConfirmListener = { _, _ ->
                shortToast(getString(R.string.deleting_conversation, user.screenName))
                DeleteConversationService.start(this@ConversationDetailActivity, currentAccount, user)
                finish()
            }
            show(supportFragmentManager, null)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.activity_conversation_detail, menu)

        return true
    }

    /**
     * Removes only the file on disk; callers set pendingAttachment themselves.
     */
    private fun deleteCurrentAttachment() {
        pendingAttachment?.run {
            File(path).delete()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            // The delete item falls through to the super call's return value.
            R.id.action_delete_conversation -> {
                deleteConversation()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Queries MediaStore images newest first by DATE_TAKEN and builds one content URI per _ID,
     * which is column 0 of the projection; use closes the cursor, and a null cursor gives an empty
     * list.
     */
    private fun loadRecentImages() {
        val projection = arrayOf(
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATE_TAKEN)

        val cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, "${MediaStore.Images.Media.DATE_TAKEN} DESC")?.use { c ->
            buildList {
                while (c.moveToNext()) {
                    add(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0).toString()))
                }
            }
        }.orEmpty()

        val adapter = ComposeRecentPicturesAdapter(cursor)
        // Tapping a recent picture collapses the sheet and hands its URI to the picker like any
        // other pick.
        adapter.setOnItemClick { item, _ ->
            mediaSheet?.collapse()
            imageAttacher.process(item)
        }

        recentPictures.adapter = adapter
    }

    /**
     * Returns true only when the extras name the MESSAGE type and the account id equals the
     * current one; with no type string the result is false, and a missing account id reads as 0.
     */
    private fun onNotification(notification: Notification): Boolean {
        return notification.extras.getString("it.tallarel.android.fenix2.type")?.let {
            val accountId = notification.extras.getLong("it.tallarel.android.fenix2.account_id")
            Notifications.Type.valueOf(it) == Notifications.Type.MESSAGE && accountId == currentAccount.id
        } ?: false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result goes to the picker, which handles its own request codes.
        imageAttacher.onResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only one permission is requested, so only the first result is checked.
        if (requestCode == PERMISSIONS_REQUEST_READ_STORAGE &&
                grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            loadRecentImages()
        }
    }

    /**
     * Child 1 of the animator is shown while sending; every outcome sets it back to 0.
     */
    private fun send(msg: String) {
        sendAnimator.displayedChild = 1
        // defer runs the blocking calls only on subscription, on the io thread: videos go through
        // uploadVideo, other types through uploadMedia, and no attachment gives a null media id.
        Observable.defer {
            val mediaId = pendingAttachment?.let {
                when (it.type) {
                    Attachment.Type.VIDEO -> twitterClient.uploadVideo(File(it.path), true)
                    else -> twitterClient.uploadMedia(File(it.path))
                }
            }
            // Cleared once the upload has returned, before the message itself is sent.
            pendingAttachment = null
            val response = twitterClient.sendMessage(user.id, msg, mediaId)
            // Storing the reply makes the conversation stream in onCreate emit again, so the list
            // updates without a reload.
            messages.add(currentAccount.id, response)
            Observable.just(Unit)
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // On success the text and preview are cleared; the attachment file itself is
                    // left on disk.
                    Timber.d("Message sent")
                    message.text?.clear()
                    attachmentContainer.gone()
                    sendAnimator.displayedChild = 0
                }, {
                    sendAnimator.displayedChild = 0
                    hideKeyboard(message)
                    // A TwitterException with error code 150 gets the cannot_message_user toast;
                    // any other error gets cannot_send_message.
                    if (it is TwitterException && it.errorCode == 150) {
                        longToast(getString(R.string.cannot_message_user))
                    } else {
                        longToast(getString(R.string.cannot_send_message))
                    }
                    Timber.e(it, "Cannot send message")
                })
                .addTo(subscriptions)
    }

    /**
     * Builds a multi-line report of device, settings, database counts, accounts with their column
     * counts and pending jobs, then sends it through send like a typed message.
     */
    private fun sendAppInfo() {
        val info = try {
            "Android: ${Build.VERSION.RELEASE}\n                    |${Build.MANUFACTURER} ${Build.MODEL}\n                    "
        } catch (ex: Exception) {
            ""
        }

        val infoText = """Fenix 2.17.2
                    |$info
                    |Intercept notifications = ${FenixApp.settings.interceptNotifications}
                    |Update interval = ${FenixApp.settings.refreshInterval}
                    |Sync reading position = ${FenixApp.settings.syncReadingPosition}
                    |Show undo popup = ${FenixApp.settings.composeUndo}
                    |
                    |DB t = ${FenixApp.database.tweetStore.totalCount()}
                    |q = ${FenixApp.database.tweetStore.quotedTotalCount()}
                    |a = ${FenixApp.database.activities.totalCount()}
                    |m = ${FenixApp.database.mentions.totalCount()}
                    |ft = ${FenixApp.database.favoriteUsers.timelineCount}
                    |u = ${FenixApp.database.userStore.totalCount()}
                    |f = ${FenixApp.database.userStore.friendsTotalCount()}
                    |w = ${FenixApp.database.webPreviews.totalCount()}

                """ + FenixApp.database.accountStore.getImmediate()?.map {
            val columns = FenixApp.database.columnStore.getImmediate(it.id)

            """|${it.id}
                        |# columns = ${columns?.size}
                        """
        }?.joinToString("\n")

        // Each pending job becomes a line with its interval and its maximum delay in whole
        // minutes, e.g. 900000 ms becomes 900 s and then 15min.
        val scheduler = getSystemService(JOB_SCHEDULER_SERVICE) as JobScheduler

        val jobs = """$infoText
                    ${scheduler.allPendingJobs.map {
            "|job ${it.id} ${(it.intervalMillis / 1000) / 60}min ${(it.maxExecutionDelayMillis / 1000) / 60}min"
        }.joinToString("\n")}

                    |Last account sync = ${FenixApp.syncStatus.lastBackgroundSync ?: "never"}
                    |Last settings sync = ${FenixApp.syncStatus.lastBackgroundSettingsSync ?: "never"}
                    |Last trim = ${FenixApp.syncStatus.lastTrim ?: "never"}
        """.trimMargin()

        send(jobs)
    }

    /**
     * The button is enabled when the text is not blank or a file is attached, e.g. three spaces
     * and no file give disabled at half opacity.
     */
    private fun updateSendButton() {
        val canSend = !message.text.isNullOrBlank() || pendingAttachment != null

        send.isEnabled = canSend
        send.alpha = if (canSend) 1f else .5f
    }

    /**
     * The pending file is deleted only when finishing, not on recreation, since the picker state
     * is saved and restored across recreation.
     */
    override fun onDestroy() {
        super.onDestroy()
        FenixApp.notifications.removeListener(::onNotification)
        subscriptions.clear()

        if (isFinishing) {
            deleteCurrentAttachment()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Written under the key onCreate reads back.
        outState.putBundle("imagePicker", imageAttacher.saveState())
    }

    override fun onPause() {
        super.onPause()
        // Marks the whole conversation read on an io thread each time the screen pauses; the
        // result is ignored.
        Observable.defer {
            messages.markAllRead(currentAccount.id, user.id)
            Observable.just(Unit)
        }
                .subscribeOn(Schedulers.io())
                .subscribe()
                .addTo(subscriptions)
    }

    companion object {

        private const val PERMISSIONS_REQUEST_READ_STORAGE = 0

        /**
         * Puts the extras that onCreate reads; the message extra may be null.
         */
        fun start(context: Context, user: User, initialMessage: String? = null) {
            Intent(context, ConversationDetailActivity::class.java).apply {
                putExtra("user", user)
                putExtra("message", initialMessage)
                context.startActivity(this)
            }
        }
    }
}
