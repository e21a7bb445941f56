/*
 * Saves media entities or video variants to the public Downloads folder through the system
 * DownloadManager, with a completion notification. Without write-storage permission, the item is
 * parked in a pending field and permission is requested; the owning activity must forward its
 * onRequestPermissionsResult here, which saves and clears whatever is pending once permission is
 * granted. A denied request leaves the pending item in place.
 */
package it.tallarel.android.fenix2.tweet.entities

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment

import androidx.core.app.ActivityCompat

import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity
import it.tallarel.android.utils.extension.shortToast

class MediaEntityDownloader(private val activity: Activity) {

	companion object {
		/**
		 * Request code passed to requestPermissions and matched in onRequestPermissionsResult;
		 * other codes are ignored.
		 */
		const val PERMISSIONS_REQUEST_WRITE_STORAGE = 99
	}

	/**
	 * Entity and variant are held separately, so one of each can wait for the same permission
	 * result; a second request of the same kind replaces the earlier one.
	 */
	private var pendingEntity: MediaEntity? = null
	private var pendingVariant: MediaEntity.Video.Variant? = null

	/**
	 * The file is named after the URI's last path segment, or "download" when the URI has none.
	 */
	private fun save(uri: Uri, destinationFileName: String = uri.lastPathSegment ?: "download") {
		val manager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

		val request = DownloadManager.Request(uri)
		request.allowScanningByMediaScanner()
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, destinationFileName)
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

		manager.enqueue(request)
		activity.shortToast("Downloading image...")
	}

	private fun saveVariant(variant: MediaEntity.Video.Variant) {
		val uri = Uri.parse(variant.url)
		save(uri)
	}

	private fun saveEntity(entity: MediaEntity) {
		val uri = Uri.parse(entity.url)

		when (entity) {
		// Instagram downloads the thumbnail, named after the last segment of the entity URL
			is MediaEntity.Instagram -> save(Uri.parse(entity.thumbUrl), "${uri.lastPathSegment}.jpg")
			else -> save(uri)
		}
	}

	fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
		if (requestCode == PERMISSIONS_REQUEST_WRITE_STORAGE) {
			// Only the first result is checked, since each request asks for this single
			// permission.
			if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				pendingEntity?.let {
					saveEntity(it)
					pendingEntity = null
				}

				pendingVariant?.let {
					saveVariant(it)
					pendingVariant = null
				}
			}
		}
	}

	fun save(variant: MediaEntity.Video.Variant) {
		if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			pendingVariant = variant
			ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), PERMISSIONS_REQUEST_WRITE_STORAGE)
		} else {
			saveVariant(variant)
		}
	}

	fun save(entity: MediaEntity) {
		if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			pendingEntity = entity
			ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), PERMISSIONS_REQUEST_WRITE_STORAGE)
		} else {
			saveEntity(entity)
		}
	}
}
