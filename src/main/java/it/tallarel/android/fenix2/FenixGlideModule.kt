/*
 * Glide module that makes Glide decode images preferring ARGB_8888, trading memory for quality; a
 * null builder is skipped and no components are registered.
 */
package it.tallarel.android.fenix2

import android.content.Context

import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.module.GlideModule

class FenixGlideModule: GlideModule {

    override fun applyOptions(context: Context?, builder: GlideBuilder?) {
        builder?.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888)
    }

    override fun registerComponents(context: Context?, glide: Glide?) {
    }
}
