/*
 * Binds each User to a row whose root is an ImageView and loads that user's profile image into it.
 * When blurAvatars is set, every new row is dimmed and turned grayscale at creation, so the effect
 * carries over to recycled rows. That setting is fixed for the adapter's lifetime.
 */
package it.tallarel.android.fenix2.profile

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.util.ListAdapter

class UserAvatarAdapter(
        items: List<User>,
        private val blurAvatars: Boolean = false) : ListAdapter<User, UserAvatarAdapter.ViewHolder>(items) {

    // Grayscale filter applied to avatars when they are dimmed
    private val filter by lazy {
        // A saturation of 0 removes all color. The lazy filter is built once and shared by every
        // dimmed row.
        val matrix = ColorMatrix()
        matrix.setSaturation(0f)
        ColorMatrixColorFilter(matrix)
    }

    override fun onCreateViewHolder(view: View, parent: ViewGroup, viewType: Int): ViewHolder {
        if (blurAvatars) {
            val v = view as ImageView
            // An alpha of 0.1 leaves the avatar at 10% opacity.
            v.alpha = 0.1f
            v.colorFilter = filter
        }
        return ViewHolder(view)
    }

    override fun rowLayout(viewType: Int) = R.layout.view_user_avatar_row

    class ViewHolder(view: View) : ListAdapter.ViewHolder<User>(view) {
        override fun bindTo(value: User) {
            // This cast relies on view_user_avatar_row having an ImageView as its root.
            value.showProfileImage(itemView.context, itemView as ImageView)
        }
    }
}
