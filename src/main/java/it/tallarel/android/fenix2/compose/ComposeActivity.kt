/*
 * Lets the user write a post, acting as the View of a ComposePresenter. User actions such as
 * account toggles, attachments, location, drafts and sending are forwarded to the presenter, and
 * the presenter pushes results back through the View callbacks below. onCreate builds the
 * presenter and the entity filter, wires the listeners and calls presenter.start(). It then either
 * reads the launching intent or restores presenter and image-picker state from the saved bundle.
 * Each text edit goes through ComposeEntityFilter, whose three callbacks show user suggestions,
 * show hashtag suggestions or hide both. Sending hands the update to ComposeUndoService or
 * ComposeService, then finishes the activity.
 */
package it.tallarel.android.fenix2.compose

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.Menu
import android.view.MenuItem
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.OrientationHelper

import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.jakewharton.rxbinding.view.clicks
import com.jakewharton.rxbinding.widget.textChanges

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.tweet.InReplyDialog
import it.tallarel.android.fenix2.tweet.QuotedTweetView
import it.tallarel.android.fenix2.util.applyCurrentTheme
import it.tallarel.android.fenix2.util.getColor
import it.tallarel.android.fenix2.util.gone
import it.tallarel.android.fenix2.util.visible
import it.tallarel.android.utils.dialog.ConfirmDialog
import it.tallarel.android.utils.extension.clearTint
import it.tallarel.android.utils.extension.collapse
import it.tallarel.android.utils.extension.expand
import it.tallarel.android.utils.extension.getStyledColor
import it.tallarel.android.utils.extension.isExpanded
import it.tallarel.android.utils.extension.longToast
import it.tallarel.android.utils.extension.shortToast
import it.tallarel.android.utils.extension.tint

import kotlinx.android.synthetic.main.activity_compose.*

import timber.log.Timber

class ComposeActivity : AppCompatActivity(), ComposePresenter.View {

    /**
     * Assigned in onCreate only after the account check passes; when that check fails onCreate
     * returns before this is set, which is why onDestroy tests isInitialized.
     */
    private lateinit var presenter: ComposePresenter

    /**
     * The callback reads presenter only when an image is actually delivered, so the lateinit is
     * already set by the time any pick completes after onCreate.
     */
    private val imageAttacher = ImagePicker(this, { presenter.attach(it) })

    /**
     * Both adapters take a reference to the overloaded insertSuggestion; Kotlin resolves each by
     * its parameter type, User for mentions and String for hashtags.
     */
    private val userSuggestionAdapter = UsersSuggestionAdapter(this::insertSuggestion)
    private val hashtagSuggestionAdapter = HashtagSuggestionAdapter(this::insertSuggestion)
    /**
     * Built in onCreate with the three suggestion callbacks, and fed the full text plus cursor
     * position after every edit.
     */
    private lateinit var entityFilter: ComposeEntityFilter

    /**
     * Lazy so the attribute is resolved on first use, which comes after onCreate has applied the
     * current theme.
     */
    private val accentColor by lazy { getColor(this, R.attr.colorAccent) }
    private val locationClient by lazy { LocationServices.getFusedLocationProviderClient(this) }
    private var locationRequestTask: Task<Location>? = null

    /**
     * Null until onCreate; onBackPressed and the sheet buttons use safe calls on it.
     */
    private var mediaSheet: BottomSheetBehavior<RelativeLayout>? = null

    /**
     * Request codes that onRequestPermissionsResult uses to tell the storage request (0) from the
     * location request (1).
     */
    private var PERMISSIONS_REQUEST_READ_STORAGE = 0
    private val PERMISSIONS_ACCESS_LOCATION = 1

    /**
     * The message is a string resource id, shown as a short toast.
     */
    override fun cannotAddAttachment(message: Int) {
        shortToast(message)
    }

    /**
     * enclosedTweet is shared with the quoted-tweet display, so clearing a reply also hides
     * whatever it showed.
     */
    override fun clearInReplyTo() {
        replyingToContainer.gone()
        enclosedTweet.gone()
    }

    /**
     * Puts the button back in its "add location" look, the same reset that attachLocation does on
     * a null or failed lookup.
     */
    override fun clearLocation() {
        attachLocationButton.setImageResource(R.drawable.ic_add_location)
        attachLocationButton.clearTint()
    }

    override fun clearQuotedTweet() {
        enclosedTweet.gone()
        composeText.hint = getString(R.string.whats_happening)
    }

    /**
     * Every activity result is handed to imageAttacher with its request code, including the one
     * from the overlay-permission screen launched in send.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        imageAttacher.onResult(requestCode, resultCode, data)
    }

    /**
     * Priority order: an expanded media sheet only collapses; otherwise a draft the presenter says
     * can be saved triggers the save prompt; only then does back close the screen.
     */
    override fun onBackPressed() {
        if (mediaSheet?.isExpanded() == true) {
            mediaSheet?.collapse()
        } else {
            if (presenter.canSaveDraft()) {
                confirmDraft()
            } else
                super.onBackPressed()
        }
    }

    /**
     * The theme is applied before super.onCreate and before any view is inflated, so styled
     * attributes resolve against it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        applyCurrentTheme()
        super.onCreate(savedInstanceState)

        // -1 marks that no account is selected; the activity finishes before the presenter is
        // created, leaving nothing to stop later.
        if (FenixApp.settings.currentAccountId == -1L) {
            Timber.w("Cannot launch compose activity, no account present")
            shortToast("No Twitter account available")
            finish()
            return
        }

        presenter = ComposePresenter(this)
        entityFilter = ComposeEntityFilter(
            this::onUserSuggestions,
            this::onHashtagSuggestions,
            this::onSuggestionsNotAvailable
        )

        setContentView(R.layout.activity_compose)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // mutate() keeps the tint from changing the drawable state shared with other users of the
        // same resource.
        val cancel = getDrawable(R.drawable.ic_cancel)?.mutate()
        cancel?.setTint(getStyledColor(android.R.attr.textColorPrimary))
        supportActionBar?.setHomeAsUpIndicator(cancel)

        accounts.layoutManager = LinearLayoutManager(this, OrientationHelper.HORIZONTAL, false)
        mediaSheet = BottomSheetBehavior.from(bottomSheet)
        // The sheet starts collapsed; each media source below launches its picker and then
        // collapses it again.
        mediaSheet?.state = BottomSheetBehavior.STATE_COLLAPSED
        attachMediaButton.setOnClickListener { mediaSheet?.expand() }
        closeMediaSheet.setOnClickListener { mediaSheet?.collapse() }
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

        attachLocationButton.setOnClickListener { presenter.toggleLocation() }
        // Inserting "@" or "#" at the cursor fires the text watcher, so the entity filter runs on
        // the new character.
        startMention.setOnClickListener { composeText.text?.insert(composeText.selectionStart, "@") }
        startHashtag.setOnClickListener {
            composeText.text?.insert(
                composeText.selectionStart, "#"
            )
        }

        recentPictures.layoutManager = GridLayoutManager(this, 3)
        attachments.layoutManager = LinearLayoutManager(this, OrientationHelper.HORIZONTAL, false)
        // showAttachments casts this adapter back to AttachmentsAdapter. The first callback
        // removes an attachment in the presenter, and the second opens the alt-text editor.
        attachments.adapter = AttachmentsAdapter(
            { _, removedFile -> presenter.removeAttachment(removedFile) },
            { _, attachment -> editAltText(attachment) })
        // Images delivered through the text field itself go through the same ImagePicker
        // processing as picked ones.
        composeText.onAttachImage = { data, caption ->
            imageAttacher.process(
                data,
                caption
            )
        }

        // Order in onCreate: start the presenter, then handle storage permission and recent
        // images, then the intent or saved state, and finally install the suggestion lists.
        presenter.start()

        // Without storage permission a request is made, and recent images load in
        // onRequestPermissionsResult if it is granted; otherwise they load now.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                PERMISSIONS_REQUEST_READ_STORAGE
            )
        } else {
            presenter.loadRecentImages()
        }

        // A null bundle means a fresh launch, so the intent is parsed once; on recreation the
        // bundles written in onSaveInstanceState under the same keys are restored instead.
        if (savedInstanceState == null) {
            parseIntent(intent)
        } else {
            imageAttacher.restoreState(savedInstanceState.getBundle("imagePicker"))
            val bundle = savedInstanceState.getBundle("statusUpdate")
            presenter.restoreState(bundle)
        }

        usersSuggestions.layoutManager =
            LinearLayoutManager(this, OrientationHelper.HORIZONTAL, false)
        usersSuggestions.adapter = userSuggestionAdapter
        hashtagSuggestions.layoutManager =
            LinearLayoutManager(this, OrientationHelper.HORIZONTAL, false)
        hashtagSuggestions.adapter = hashtagSuggestionAdapter
        // Only afterTextChanged does work: it passes the current text and cursor index to the
        // filter, which chooses which suggestion list to show.
        composeText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                composeText.text?.let { entityFilter.filter(it, composeText.selectionStart) }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        composeText.requestFocus()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.activity_compose, menu)
        return true
    }

    /**
     * The presenter is told whether the activity is really finishing or only being destroyed for
     * recreation.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (::presenter.isInitialized)
            presenter.stop(isFinishing)
    }

    /**
     * The drafts item loads the chosen draft into the presenter. Home applies the same draft check
     * as back, but closes with finish().
     */
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        R.id.action_drafts -> {
            val drafts = DraftsDialog()
            drafts.setClickListener { _, draft -> presenter.loadDraft(draft) }
            drafts.show(supportFragmentManager, null)
            super.onOptionsItemSelected(item)
        }
        android.R.id.home -> {
            if (presenter.canSaveDraft()) {
                confirmDraft()
            } else {
                finish()
            }
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    /**
     * grantResults can be empty when the request is interrupted, so both branches check its size
     * before reading the first result.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSIONS_REQUEST_READ_STORAGE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                presenter.loadRecentImages()
            }
        } else if (requestCode == PERMISSIONS_ACCESS_LOCATION) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                attachLocation()
            }
        }
    }

    /**
     * These keys must match the ones read in onCreate when the activity is recreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBundle("statusUpdate", presenter.saveState())
        outState.putBundle("imagePicker", imageAttacher.saveState())
    }

    /**
     * Queries only _ID and DATE_TAKEN from external images, newest first, and turns each id into a
     * content URI; id 42 gives EXTERNAL_CONTENT_URI/42. Returns null if the query gives no cursor,
     * and an empty list if it has no rows.
     */
    override fun recentPicturesStream(): List<Uri>? {
        val columns = arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_TAKEN)
        val sorting = "${MediaStore.Images.Media.DATE_TAKEN} DESC"
        contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            columns, null, null, sorting
        )?.let { cursor ->
            val list = mutableListOf<Uri>()
            while (cursor.moveToNext()) {
                list.add(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    "${cursor.getLong(0)}"))
            }
            cursor.close()
            return list
        }
        return null
    }

    /**
     * If coarse location is already granted, the lookup runs now; otherwise it resumes in
     * onRequestPermissionsResult once the user grants it.
     */
    override fun requestLocation() {
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                PERMISSIONS_ACCESS_LOCATION
            )
        } else {
            attachLocation()
        }
    }

    /**
     * Maps the undo setting to a decision: NEVER sends directly, ONLY_TWEETS uses undo only when
     * there is no reply target, and TWEETS_AND_REPLIES always does. For example, a reply under
     * ONLY_TWEETS is sent directly.
     */
    override fun send(update: StatusUpdate, accounts: List<Account>) {
        val undoSend = when (FenixApp.settings.composeUndo) {
            ComposeUndo.NEVER -> false
            ComposeUndo.ONLY_TWEETS -> update.inReplyToStatus == null
            ComposeUndo.TWEETS_AND_REPLIES -> true
        }

        if (undoSend) {
            // The undo popup is drawn over other apps, so the overlay permission is needed first
            if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(this)) {
                longToast("This permission is required to show the Undo Send popup")
                startActivityForResult(
                    Intent(
                        "android.settings.action.MANAGE_OVERLAY_PERMISSION",
                        Uri.parse("package:$packageName")
                    ), 333
                )
                // Returning here sends nothing and keeps the screen open, so the user has to press
                // send again after granting the overlay permission.
                return
            }
            ComposeUndoService.start(this, update, accounts)
        } else {
            ComposeService.send(this, accounts, update)
        }

        finish()
    }

    /**
     * Exposes send-button clicks as an observable that the presenter subscribes to.
     */
    override fun sendAction() = sendButton.clicks()

    /**
     * Sends the split segments as a chain through ComposeService, then closes the screen.
     */
    override fun sendTweetChain(statusUpdate: StatusUpdate, tweetingAccounts: List<Account>) {
        ComposeService.sendChain(this, tweetingAccounts, statusUpdate)
        finish()
    }

    override fun setInReplyTo(
        inReplyTo: Tweet,
        inReplyToOthers: List<String>?,
        excluded: List<User>
    ) {
        (enclosedTweet as QuotedTweetView).bindTo(null, inReplyTo)
        replyingToContainer.visible()

        val currentAccountHandle = "@${inReplyTo.user.screenName}"
        var replyToText = "${getString(R.string.replying_to)} $currentAccountHandle"
        val includedRecipients = inReplyToOthers?.minus(excluded.map { it.screenName })
            ?: emptyList()
        if (includedRecipients.isNotEmpty()) {
            replyToText += if (includedRecipients.size == 1)
                " and @${includedRecipients[0]}"
            else
                " and ${includedRecipients.size} others"
        }
        // Highlight every mentioned handle with the accent color
        val replyTo = SpannableString(replyToText).apply {
            // The author handle was concatenated into replyToText just above, so indexOf always
            // finds it here.
            val start = replyToText.indexOf(currentAccountHandle)
            setSpan(
                ForegroundColorSpan(accentColor),
                start, currentAccountHandle.length + start,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
            includedRecipients.forEach {
                val handle = "@$it"
                val index = replyToText.indexOf(handle)
                if (index > -1) {
                    setSpan(
                        ForegroundColorSpan(accentColor),
                        index, index + handle.length,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                }
            }
        }
        replyingTo?.text = replyTo
        // The recipient dialog is wired only when there are other recipients; exclusions made in
        // it go back through presenter.excludeRecipients.
        if (!inReplyToOthers.isNullOrEmpty()) {
            replyingToContainer.setOnClickListener {
                InReplyDialog.newInstance(
                    inReplyTo.user, inReplyToOthers,
                    excluded
                )
                    .apply { setExcludeRecipients(presenter::excludeRecipients) }
                    .show(supportFragmentManager, "InReplyDialog")
            }
        }
    }

    /**
     * Moves the cursor to the end of the new text.
     */
    override fun setText(text: String) {
        composeText.setText(text)
        composeText.setSelection(text.length)
    }

    /**
     * Requires showAccounts to have already installed a ComposeAccountAdapter, since the cast
     * relies on it.
     */
    override fun setTweetingAccounts(accounts: List<Account>) {
        (this.accounts.adapter as ComposeAccountAdapter).apply {
            setTweetingAccounts(accounts)
            notifyDataSetChanged()
        }
    }

    /**
     * A fresh adapter is created each time. Tapping an account toggles it in the presenter, and
     * the new selection comes back through setTweetingAccounts.
     */
    override fun showAccounts(accounts: List<Account>) {
        val adapter = ComposeAccountAdapter(accounts)
        adapter.setOnItemClick { account, _ -> presenter.toggleTweetingAccount(account) }
        this.accounts.adapter = adapter
    }

    /**
     * The list is hidden when empty. When scrollToLast is set it scrolls to the last index; with
     * three attachments that is position 2.
     */
    override fun showAttachments(attachments: List<Attachment>, scrollToLast: Boolean) {
        if (attachments.isEmpty()) {
            this.attachments.gone()
        } else {
            this.attachments.visible()
        }
        (this.attachments.adapter as AttachmentsAdapter).apply {
            set(attachments)
            if (scrollToLast) {
                this@ComposeActivity.attachments.scrollToPosition(attachments.size - 1)
            }
        }
    }

    /**
     * The same enclosedTweet view used for replies shows the quote. The hint changes here, and
     * clearQuotedTweet restores it.
     */
    override fun showQuotedTweet(quotedTweet: Tweet) {
        (enclosedTweet as QuotedTweetView).bindTo(quotedTweet.id, quotedTweet)
        composeText.hint = getString(R.string.add_comment)
    }

    /**
     * Tapping a recent picture collapses the sheet and processes it like any other picked image.
     */
    override fun showRecentPictures(pictures: List<Uri>) {
        val adapter = ComposeRecentPicturesAdapter(pictures)
        adapter.setOnItemClick { item, _ ->
            mediaSheet?.collapse()
            imageAttacher.process(item)
        }
        recentPictures.adapter = adapter
    }

    override fun showRemainingLength(length: Int) {
        charsCount.text = "$length"
    }

    /**
     * The preview dialog's send action calls presenter.sendTweetChain.
     */
    override fun showSplitPreview(tweetSegments: List<String>) {
        TweetStormPreviewDialog.create(tweetSegments)
            .apply { setSendTweetChain(presenter::sendTweetChain) }
            .show(supportFragmentManager, null)
    }

    /**
     * Emits the text as a String on every change, for the presenter to observe.
     */
    override fun textChanges() = composeText.textChanges().map { it.toString() }

    /**
     * A disabled button is also dimmed to half opacity; the same pattern is used for send.
     */
    override fun toggleAttachment(canAttach: Boolean) {
        attachMediaButton.alpha = if (canAttach) 1f else 0.5f
        attachMediaButton.isEnabled = canAttach
    }

    override fun toggleSend(canSend: Boolean) {
        sendButton.alpha = if (canSend) 1f else 0.5f
        sendButton.isEnabled = canSend
    }

    /**
     * Reads the last known location rather than requesting a fresh fix. A null result, meaning no
     * cached location, shows a toast and resets the button, just as a failure does. The listeners
     * are bound to this activity, so they are not called after it stops.
     */
    private fun attachLocation() {
        locationRequestTask = locationClient.lastLocation
            .addOnSuccessListener(this) { location: Location? ->
                Timber.d("LOCATION $location")
                if (location != null) {
                    presenter.attachLocation(location.latitude, location.longitude)
                    attachLocationButton.setImageResource(R.drawable.ic_location)
                    attachLocationButton.tint(accentColor)
                } else {
                    shortToast(R.string.location_not_available)
                    attachLocationButton.setImageResource(R.drawable.ic_add_location)
                    attachLocationButton.clearTint()
                }
            }
            .addOnFailureListener(this) { e ->
                Timber.e(e, "Cannot retrieve location")
                shortToast(R.string.location_not_available)
                attachLocationButton.setImageResource(R.drawable.ic_add_location)
                attachLocationButton.clearTint()
            }
    }

    /**
     * Save stores the draft through saveDraft and then finishes; discard finishes without saving.
     */
    private fun confirmDraft() {
        ConfirmDialog.newInstance(0, "Save draft?",
            getString(R.string.save),
            getString(R.string.discard))
            .apply {
                onConfirmListener = { _, _ -> saveDraft() }
                onCancelListener = { _, _ -> finish() }
            }
            .show(supportFragmentManager, null)
    }

    /**
     * The new alt text is written directly onto the Attachment object passed in from the adapter.
     */
    private fun editAltText(attachment: Attachment) {
        AltTextDialog.newInstance(attachment.altText)
            .apply { setOnSave { attachment.altText = it } }
            .show(supportFragmentManager, "alt_text_dialog")
    }

    // Replaces the partial mention before the cursor with the chosen user
    private fun insertSuggestion(user: User) {
        // Finds the last "@" before the cursor and replaces everything up to the next space, or up
        // to the cursor if there is none. For "hi @jo" with the cursor at 6: at = 3, "jo" is
        // deleted and "jordan " inserted, giving "hi @jordan ".
        var end = composeText.selectionStart
        val text = composeText.text.toString()
        val preText = text.substring(0, end)
        val at = preText.lastIndexOf("@")
        if (at >= 0) {
            val nextSpace = text.indexOf(' ', at + 1)
            if (nextSpace >= 0) {
                end = nextSpace
            }
            composeText.text?.delete(at + 1, end)
            composeText.text?.insert(at + 1, user.screenName + " ")
        }
        usersSuggestions.gone()
    }

    // Replaces the partial hashtag before the cursor with the chosen one
    private fun insertSuggestion(tag: String) {
        // The same replacement anchored on the last "#" before the cursor; "#an" with "android"
        // chosen becomes "#android ".
        var end = composeText.selectionStart
        val text = composeText.text.toString()
        val preText = text.substring(0, end)
        val hash = preText.lastIndexOf("#")
        if (hash >= 0) {
            val nextSpace = text.indexOf(' ', hash + 1)
            if (nextSpace >= 0) {
                end = nextSpace
            }
            composeText.text?.delete(hash + 1, end)
            composeText.text?.insert(hash + 1, "$tag ")
        }
        usersSuggestions.gone()
    }

    /**
     * The two suggestion lists are mutually exclusive: showing hashtags hides users, and
     * onUserSuggestions does the reverse.
     */
    private fun onHashtagSuggestions(hashTags: List<String>) {
        usersSuggestions.gone()
        hashtagSuggestions.visible()
        hashtagSuggestionAdapter.set(hashTags)
        hashtagSuggestionAdapter.notifyDataSetChanged()
    }

    /**
     * Hides both lists and empties both adapters, so stale suggestions do not reappear when a list
     * is shown again.
     */
    private fun onSuggestionsNotAvailable() {
        usersSuggestions.gone()
        hashtagSuggestions.gone()
        userSuggestionAdapter.clear()
        userSuggestionAdapter.notifyDataSetChanged()
        hashtagSuggestionAdapter.clear()
        hashtagSuggestionAdapter.notifyDataSetChanged()
    }

    private fun onUserSuggestions(users: List<User>) {
        hashtagSuggestions.gone()
        usersSuggestions.visible()
        userSuggestionAdapter.set(users)
        userSuggestionAdapter.notifyDataSetChanged()
    }

    /**
     * Only the first matching case runs, checked in order: draft, reply, quote, initial text, then
     * a share intent. A shared text with subject "Title" and text "body" becomes "Title\nbody"; a
     * shared image goes through imageAttacher; other types are ignored.
     */
    private fun parseIntent(intent: Intent) {
        when {
            intent.hasExtra(ACTION_FROM_DRAFT) -> with(intent) {
                // The id falls back to -1 when the extra cannot be read as a long, and is passed
                // to the presenter unchanged.
                val draftId = getLongExtra(ACTION_FROM_DRAFT, -1)
                presenter.loadDraft(draftId)
            }
            intent.hasExtra(ACTION_REPLY_TO_TWEET) -> with(intent) {
                val tweet = getParcelableExtra<Tweet>(ACTION_REPLY_TO_TWEET)
                presenter.replyToTweet(tweet)
            }
            intent.hasExtra(ACTION_QUOTE_TWEET) -> with(intent) {
                val tweet = getParcelableExtra<Tweet>(ACTION_QUOTE_TWEET)
                presenter.quoteTweet(tweet)
            }
            intent.hasExtra(ACTION_INITIAL_TEXT) -> with(intent) {
                val text = getStringExtra(ACTION_INITIAL_TEXT)
                // A trailing space is added after the initial text.
                composeText.setText("$text ")
            }
            Intent.ACTION_SEND == intent.action -> with(intent) {
                when {
                    "text/plain" == type -> {
                        val subject = getStringExtra(Intent.EXTRA_SUBJECT)
                        val text = getStringExtra(Intent.EXTRA_TEXT)
                        composeText.setText(if (subject != null) "$subject\n$text" else text)
                    }
                    type?.startsWith("image/") == true -> {
                        intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.let {
                            imageAttacher.process(it)
                        }
                    }
                    else -> {}
                }
            }
        }
    }

    private fun saveDraft() {
        presenter.saveDraft()
        finish()
    }

    /**
     * The extra keys below are the same ones parseIntent checks; quote and reply put the Tweet as
     * a parcelable that parseIntent reads back.
     */
    companion object {

        const val ACTION_INITIAL_TEXT = "initial_text"
        const val ACTION_REPLY_TO_TWEET = "reply_to_tweet"
        const val ACTION_QUOTE_TWEET = "quote_tweet"
        const val ACTION_FROM_DRAFT = "from_draft"

        fun quote(context: Context, quotedTweet: Tweet) {
            context.startActivity(Intent(context, ComposeActivity::class.java).apply {
                putExtra(ACTION_QUOTE_TWEET, quotedTweet)
            })
        }

        fun reply(context: Context, tweet: Tweet) {
            context.startActivity(Intent(context, ComposeActivity::class.java).apply {
                putExtra(ACTION_REPLY_TO_TWEET, tweet)
            })
        }

        fun start(context: Context) {
            context.startActivity(Intent(context, ComposeActivity::class.java))
        }

        fun start(context: Context, text: String) {
            context.startActivity(Intent(context, ComposeActivity::class.java).apply {
                putExtra(ACTION_INITIAL_TEXT, text)
            })
        }
    }

}
