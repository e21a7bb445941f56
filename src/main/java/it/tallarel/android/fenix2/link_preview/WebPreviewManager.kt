/*
 * Fetches link previews for tweet URLs on a fixed pool of background threads and hands the results
 * back to views on the main thread. startDownload skips excluded hosts, tags the view with the
 * entity, takes a pooled Task or makes a new one, and submits that task's DownloadRunnable. The
 * runnable checks the local preview store by tweet id, then fetches and parses a card page and
 * stores what it finds. If nothing is found, it stores an id-only record. Each result travels as a
 * Message carrying the task and the preview to the main-looper handler. The handler binds or hides
 * the view only if the view's tag still matches, then recycles the task into taskQueue for reuse.
 */
package it.tallarel.android.fenix2.link_preview

import android.app.Activity
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Process
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.tweet.entities.display.UrlEntity
import it.tallarel.android.fenix2.util.gone
import it.tallarel.android.fenix2.util.visible
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.jsoup.Jsoup
import timber.log.Timber

object WebPreviewManager {

    /**
     * These are compared to the parsed host by exact string match, so any other subdomain of these
     * sites is not excluded.
     */
    val excludeHosts = listOf(
        "www.youtube.com",
        "m.youtube.com",
        "youtube.com",
        "youtu.be",
        "twitter.com"
    )

    private val downloadWorkQueue = LinkedBlockingQueue<Runnable>()
    /**
     * Holds finished Tasks for reuse: the handler offers them back and startDownload polls them,
     * so Task objects are shared across downloads.
     */
    private val taskQueue = LinkedBlockingQueue<Task>()

    // Sets the initial threadpool size to 8
    private const val NUMBER_OF_CORES = 8

    // Sets the amount of time an idle thread waits before terminating
    private const val KEEP_ALIVE_TIME = 1L
    /**
     * Core and maximum sizes are equal and the queue is unbounded, so at most 8 downloads run at
     * once and the rest wait in downloadWorkQueue.
     */
    private val downloadThreadPool = ThreadPoolExecutor(
        NUMBER_OF_CORES,
        NUMBER_OF_CORES,
        KEEP_ALIVE_TIME,
        TimeUnit.SECONDS,
        downloadWorkQueue
    )

    private const val COMPLETED = 0
    private var FAILED = COMPLETED + 1

    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // The pair is always built by onCompleted or onFailure below; for a failure the
            // preview is null.
            val (task, webPreview) = msg.obj as Pair<Task, WebPreview?>
            when (msg.what) {
                COMPLETED -> {
                    task.viewRef?.get()?.let { view ->
                        // Bind only if the activity is alive and the view still shows this entity
                        val activity = view.context as? Activity
                        if (activity != null && !activity.isDestroyed) {
                            // The view may have been rebound to another entity while the download
                            // ran, so a late result must not overwrite it.
                            if (view.getTag(R.id.tag_web_preview) == task.entity) {
                                view.bindTo(webPreview)
                            }
                        }
                    }
                }
                FAILED -> {
                    task.viewRef?.get()?.let { view ->
                        if (view.getTag(R.id.tag_web_preview) == task.entity) {
                            view.gone()
                        }
                    }
                }
            }
            // close and offer back the task
            task.recycle()
            taskQueue.offer(task)
        }
    }

    fun startDownload(
        entity: UrlEntity,
        tweetId: Long,
        view: WebPreviewLayout
    ): Task? {
        // When the URL has no host, host is null, contains returns false, and the download
        // proceeds.
        val uri = Uri.parse(entity.resolvedUrl)
        val host = uri.host
        if (excludeHosts.contains(host)) {
            view.gone()
            return null
        }

        view.visible()

        // The view is cleared only when the entity changes, so a repeat call for the same entity
        // keeps what is already shown.
        if (view.getTag(R.id.tag_web_preview) != entity)
            view.clear()

        view.setTag(R.id.tag_web_preview, entity)

        // poll returns null when no task is free, and in that case a new one is created.
        var downloadTask = taskQueue.poll()
        if (downloadTask == null)
            downloadTask = Task()

        downloadTask.initDownload(entity, tweetId, view)

        downloadThreadPool.execute(downloadTask.runnable)

        return downloadTask
    }

    // Private methods

    private fun onCompleted(task: Task, webPreview: WebPreview?) {
        // obtainMessage targets the main-looper handler, so binding happens on the UI thread even
        // though this is called from a pool thread.
        val completeMessage = handler.obtainMessage(COMPLETED, Pair(task, webPreview))
        completeMessage.sendToTarget()
    }

    private fun onFailure(task: Task) {
        val failureMessage = handler.obtainMessage(FAILED, Pair(task, null))
        failureMessage.sendToTarget()
    }

    class Task {

        /**
         * These are bound references to this Task's own methods, so the runnable always reports
         * back to the task that owns it.
         */
        val runnable: DownloadRunnable = DownloadRunnable(::onCompleted, ::onFailure)

        var viewRef: WeakReference<WebPreviewLayout>? = null
        var entity: UrlEntity? = null

        var tweetId: Long? = null

        fun initDownload(
            entity: UrlEntity,
            tweetId: Long,
            view: WebPreviewLayout
        ) {
            // A weak reference means a queued download does not keep a discarded view alive.
            this.viewRef = WeakReference(view)
            this.entity = entity
            this.tweetId = tweetId

            // The runnable reads these fields on a pool thread, so they must be set before execute
            // is called.
            this.runnable.requestUrl = entity.resolvedUrl
            this.runnable.tweetId = tweetId
        }

        fun onCompleted(webPreview: WebPreview) {
            WebPreviewManager.onCompleted(this, webPreview)
        }

        fun onFailure(cause: String) {
            Timber.w("Cannot retrieve web preview: $cause")
            WebPreviewManager.onFailure(this)
        }

        fun recycle() {
            viewRef?.clear()
            viewRef = null
        }
    }

    class DownloadRunnable(
        private val onCompleted: (WebPreview) -> Unit,
        private val onFailure: (String) -> Unit
    ) : Runnable {

        private val previews = FenixApp.database.webPreviews

        var requestUrl: String? = null
        var tweetId: Long? = null

        override fun run() {
            if (requestUrl != null && tweetId != null) {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
                // Any stored record counts as completion, including the id-only one written on
                // failure, so a tweet that failed once is later reported as completed with an
                // empty preview.
                previews.get(tweetId!!)?.apply {
                    onCompleted(this)
                    return
                }

                getTweetCard()?.apply {
                    previews.insert(this)
                    onCompleted(this)
                    return
                }

                // An id-only record is stored, so later calls are answered from the store instead
                // of the network.
                previews.insert(WebPreview(tweetId.toString()))
                onFailure("Cannot retrieve url preview")
            } else {
                onFailure("Request url or tweet id cannot be null")
            }
        }


        private fun getTweetCard(): WebPreview? = tweetId?.let { id ->
            val cardUrl = "https://twitter.com/i/cards/tfw/v1/$id"

            val client = OkHttpClient()
            val request = Request.Builder().url(cardUrl).build()
            // An IOException from the call or from reading the body is swallowed and falls through
            // to the null result.
            try {
                val response = client.newCall(request).execute()
                if (response.isSuccessful) {
                    response.body()?.string()?.let { bodyString ->
                        Jsoup.parse(bodyString)?.let { document ->
                            val title = document.select(".TwitterCard-title").firstOrNull()?.text()
                            val description =
                                document.select(".SummaryCard-destination").firstOrNull()?.text()
                            val img =
                                document.select(".SummaryCard-image img").firstOrNull()?.attr(
                                    "data-src"
                                )

                            // Selectors that match nothing leave the matching field null; this
                            // return exits getTweetCard with the preview.
                            return WebPreview(id.toString(), title, description, null, img)
                        }
                    }
                } else {
                    // For a non-2xx response, the code and message are logged and the result is
                    // null.
                    Timber.w("Cannot retrieve preview ${response.code()} - ${response.message()}")
                }
            } catch (e: IOException) {
                // ignore
            }
            null
        }
    }
}
