/*
 * Adapts two Kotlin lambdas to Glide's RequestListener for String models: failed loads go to error
 * and finished loads go to ready. Each lambda's Boolean goes straight back to Glide, and false
 * lets Glide still update the target itself.
 */
package it.tallarel.android.fenix2.images

import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

class SimpleRequestListener(
        private val ready: (model: String, resource: GlideDrawable, isFirstResource: Boolean) -> Boolean,
        private val error: (e: Exception, model: String, isFirstResource: Boolean) -> Boolean = { _, _, _ -> false }
) : RequestListener<String, GlideDrawable> {

    override fun onException(e: Exception, model: String, target: Target<GlideDrawable>, isFirstResource: Boolean): Boolean {
        return error(e, model, isFirstResource)
    }

    // The target and the isFromMemoryCache flag are dropped, so ready only sees the model, the
    // resource and whether this is the first resource.
    override fun onResourceReady(resource: GlideDrawable, model: String, target: Target<GlideDrawable>,
                                 isFromMemoryCache: Boolean, isFirstResource: Boolean): Boolean =
            ready(model, resource, isFirstResource)
}
