/*
 * Parcelable Twitter user model that derives a smaller avatar URL and loads the avatar into an
 * ImageView with Glide.
 */
package it.tallarel.android.fenix2.data.model

import android.content.Context
import android.os.Parcelable
import android.widget.ImageView

import com.bumptech.glide.Glide

import paperparcel.PaperParcel
import paperparcel.PaperParcelable

import twitter4j.URLEntity

@PaperParcel
data class User @JvmOverloads constructor(val id: Long,
                val name: String,
                val screenName: String,
                val profileImageUrl: String,
                val description: String?,
                val backgroundImage: String?,
                val isVerified: Boolean,
                val isFollower: Boolean = false,
                val isFollowed: Boolean = false,
                @Transient val descriptionUrlEntities: Array<URLEntity>? = null) : PaperParcelable {

    /**
     * Inserts _bigger before the last extension dot, so pic.png becomes pic_bigger.png.
     * showProfileImage uses this as the low-resolution image.
     */
    @Transient val profileImageThumbnail = "${profileImageUrl.substringBeforeLast(".")}_bigger.${profileImageUrl.substringAfterLast(".")}"

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<User> = PaperParcelUser.CREATOR
    }

    fun showProfileImage(context: Context, target: ImageView) {
        // Glide shows the _bigger thumbnail first and swaps in the full profileImageUrl once it
        // has loaded, with both center-cropped into target.
        with(Glide.with(context)) {
            load(profileImageUrl)
                    .thumbnail(load(profileImageThumbnail))
                    .centerCrop()
                    .into(target)
        }
    }

}
