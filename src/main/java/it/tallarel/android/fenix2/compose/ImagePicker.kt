/*
 * Collects a camera photo, a gallery image or video, or a result from GifSearchActivity, copies it
 * into an external cache folder and passes the copy to onAttachmentReady as an Attachment, or
 * calls onImageError on failure. The launch methods start activities for result, and the host
 * activity must forward its results into onResult, which routes each request code to process or
 * processGif. process picks the handling by type: GIFs are downloaded through Glide at full size,
 * videos are stream-copied, and anything else is decoded by Glide and re-encoded as JPEG.
 * tmpAttachment and attachmentPending are shared by these paths, and saveState and restoreState
 * carry them across activity recreation.
 */
package it.tallarel.android.fenix2.compose

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.BaseTarget
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.target.SizeReadyCallback
import timber.log.Timber
import java.io.File
import java.util.Date

class ImagePicker(private val context: Activity, private val onAttachmentReady: (Attachment) -> Unit, private val onImageError: () -> Unit = {}) {

    private var tmpAttachment: File? = null
    private var attachmentPending = false

    // Builds a path named from the current time in milliseconds, such as IMG_<millis>.gif. It uses
    // the first external cache directory from ContextCompat and falls back to
    // context.externalCacheDir. mkdirs succeeds quietly when the folder already exists.
    private fun getDestinationFile(extension: String = "jpg"): File {
        val fileName = "IMG_${Date().time}.$extension"
        val cacheDir = ContextCompat.getExternalCacheDirs(context)?.firstOrNull()?.let {
            File(it, "compose_cache")
        } ?: File(context.externalCacheDir, "compose_cache")
        cacheDir.mkdirs()
        return File(cacheDir, fileName)
    }

    // Returns early when the caller already knows the MIME type. Otherwise it reads the DATA and
    // MIME_TYPE columns from the content resolver. A null cursor or an empty result counts as not
    // a GIF.
    private fun isGif(src: Uri, mimeType: String?): Boolean {
        if (mimeType == "image/gif") {
            return true
        }
        context.contentResolver.query(src, arrayOf(MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE), null, null, null)?.use {
            if (it.moveToFirst()) {
                // The columnCount checks and the null-to-empty mapping let a provider that lacks a
                // column fall through to a failed comparison instead of throwing.
                val path = if (it.columnCount > 0) {
                    it.getString(0) ?: ""
                } else {
                    ""
                }
                val mime = if (it.columnCount > 1) {
                    it.getString(1) ?: ""
                } else {
                    ""
                }
                return "image/gif" == mime || "gif" == path.substringAfterLast(".")
            }
        }
        return false
    }

    // Uses the same lookup as isGif. The MIME prefix check ignores case, while the extension
    // fallback only recognises "mp4".
    private fun isVideo(src: Uri, mimeType: String?): Boolean {
        if (mimeType?.startsWith("video/", true) == true) {
            return true
        }
        context.contentResolver.query(src, arrayOf(MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE), null, null, null)?.use {
            if (it.moveToFirst()) {
                val path = if (it.columnCount > 0) {
                    it.getString(0) ?: ""
                } else {
                    ""
                }
                val mimeType2 = if (it.columnCount > 1) {
                    it.getString(1) ?: ""
                } else {
                    ""
                }
                return mimeType2.startsWith("video/", true) || "mp4" == path.substringAfterLast(".")
            }
        }
        return false
    }

    // Glide hands back a file from its own cache, so the result is copied into the compose cache
    // under a .gif name. attachmentPending is cleared in both the success and the failure
    // callback.
    private fun processGif(src: Uri) {
        attachmentPending = true
        Glide.with(context).load(src).downloadOnly(object : BaseTarget<File> () {
            // Download the gif at its original size
            override fun getSize(cb: SizeReadyCallback?) {
                cb?.onSizeReady(Int.MIN_VALUE, Int.MIN_VALUE)
            }

            override fun onLoadFailed(e: Exception?, errorDrawable: Drawable?) {
                Timber.e(e, "Cannot process gif $src")
                attachmentPending = false
                onImageError()
            }

            override fun onResourceReady(resource: File?, glideAnimation: GlideAnimation<in File>?) {
                val destination = getDestinationFile("gif")
                resource?.copyTo(destination)
                onAttachmentReady(Attachment(destination.absolutePath, Attachment.Type.GIF))
                attachmentPending = false
            }
        })
    }

    // Runs synchronously on the calling thread. Any Throwable, such as an unreadable URI, clears
    // the pending flag and reports onImageError.
    private fun processVideo(src: Uri) {
        attachmentPending = true
        try {
            val destination = getDestinationFile("mp4")
            destination.outputStream().use { output ->
                context.contentResolver.openInputStream(src)?.use { input ->
                    input.copyTo(output)
                }
            }
            onAttachmentReady.invoke(Attachment(destination.absolutePath, Attachment.Type.VIDEO))
            attachmentPending = false
        } catch (er: Throwable) {
            attachmentPending = false
            onImageError()
        }
    }

    fun chooseGif() {
        val intent = Intent(context, GifSearchActivity::class.java)
        context.startActivityForResult(intent, PICK_GIF)
    }

    // The camera app writes to the EXTRA_OUTPUT URI and returns no data. For that reason the
    // target file is kept in tmpAttachment, so that onResult can find it. FileProvider turns the
    // cache file into a content URI that the camera app can write to.
    fun launchCamera() {
        val camera = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val destination = getDestinationFile()
        tmpAttachment = destination
        tmpAttachment?.let {
            camera.putExtra(MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(context, "it.tallarel.android.fenix2.fileprovider", destination))
            context.startActivityForResult(camera, TAKE_PHOTO)
        }
    }

    fun launchGallery() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "*/*"
        intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
        context.startActivityForResult(intent, PICK_IMAGE)
    }

    // Any non-OK result clears tmpAttachment, so a cancelled capture is not reprocessed by
    // restoreState. Unknown request codes are ignored.
    fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK) {
            tmpAttachment = null
            return
        }
        when (requestCode) {
            TAKE_PHOTO -> {
                val photoUri = Uri.fromFile(tmpAttachment)
                // deleteOriginal removes the full-size capture once it has been re-encoded, or
                // once decoding has failed.
                process(photoUri, deleteOriginal = true)
            }
            PICK_IMAGE -> {
                data?.data?.let {
                    process(it)
                }
            }
            PICK_GIF -> {
                data?.data?.let {
                    processGif(it)
                }
            }
        }
    }

    // Passing mimeType skips a content-resolver query for GIFs and videos. The flag is set before
    // the asynchronous Glide load, so that a saveState call made mid-load records the work as
    // pending.
    fun process(src: Uri, mimeType: String? = null, deleteOriginal: Boolean = false) {
        attachmentPending = true
        if (isGif(src, mimeType)) {
            return processGif(src)
        }
        if (isVideo(src, mimeType)) {
            return processVideo(src)
        }
        // fitCenter with a 1400x1400 target keeps the aspect ratio. For example, a 4000x3000 photo
        // is scaled by 0.35 to 1400x1050.
        Glide.with(context).load(src).asBitmap().fitCenter().into(object : SimpleTarget<Bitmap>(MAX_SIZE, MAX_SIZE) {
            override fun onLoadFailed(e: Exception?, errorDrawable: Drawable?) {
                Timber.e(e, "Cannot process attachment $src")
                if (deleteOriginal) {
                    // For the camera flow, src is a file URI, so src.path is the tmpAttachment
                    // path.
                    File(src.path).delete()
                }
                attachmentPending = false
                onImageError()
            }

            override fun onResourceReady(resource: Bitmap?, glideAnimation: GlideAnimation<in Bitmap>?) {
                val destination = getDestinationFile()
                destination.outputStream().use {
                    // The bitmap is written at JPEG quality 100, so the only reduction in size
                    // comes from the scaling.
                    resource?.compress(Bitmap.CompressFormat.JPEG, 100, it)
                    Timber.d("Attachment ready $destination")
                    onAttachmentReady(Attachment(destination.absolutePath, Attachment.Type.IMAGE))
                }
                attachmentPending = false
                if (deleteOriginal) {
                    File(src.path).delete()
                }
            }
        })
    }

    fun restoreState(bundle: Bundle?) {
        // These keys must match the keys written by saveState. A missing or null path leaves
        // tmpAttachment unchanged.
        bundle?.getString("tmpAttachment")?.let {
            tmpAttachment = File(it)
        }
        // A pending flag restores a camera capture: it is reprocessed from tmpAttachment when that
        // file still exists, on the assumption the interrupted work was a photo.
        attachmentPending = bundle?.getBoolean("attachmentPending") ?: false
        val pendingFile = tmpAttachment
        if (attachmentPending && pendingFile != null && pendingFile.exists()) {
            val uri = Uri.fromFile(pendingFile)
            process(uri, deleteOriginal = true)
        }
    }

    // Returns a new Bundle for the host to store. A null tmpAttachment is stored as a null string.
    fun saveState() = Bundle().apply {
        putString("tmpAttachment", tmpAttachment?.absolutePath)
        putBoolean("attachmentPending", attachmentPending)
    }

    companion object {
        /**
         * MAX_SIZE is the pixel bound for decoded images. The three request codes must stay
         * distinct, because onResult tells results apart only by them.
         */
        private const val MAX_SIZE = 1400
        private const val TAKE_PHOTO = 0
        private const val PICK_IMAGE = 1
        private const val PICK_GIF = 2
    }
}
