/*
 * A Glide bitmap transformation that draws the loaded image into a width-by-height bitmap with its
 * left corners rounded. The source is painted through an unscaled, clamped shader anchored at the
 * origin, so it needs an image that is already the target size. WebPreviewLayout provides that by
 * running CenterCrop first.
 */
package it.tallarel.android.fenix2.link_preview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation

import it.tallarel.android.utils.extension.dpToPixel

class WebPreviewImageTransformation(context: Context) : BitmapTransformation(context) {

    /**
     * The radius is converted from dp once per instance, so it follows the device density.
     */
    private val radius = context.dpToPixel(4)

    /**
     * Glide uses this id as part of the cache key for transformed results.
     */
    override fun getId() = "it.tallarel.android.fenix2.WebPreviewImageTransformation"

    override fun transform(pool: BitmapPool, source: Bitmap, width: Int, height: Int): Bitmap {
        val result = pool.get(width, height, Bitmap.Config.ARGB_8888) ?: Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(result)
        val paint = Paint().apply {
            isAntiAlias = true
            shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
        canvas.drawRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), radius, radius, paint)
        // Paint over the right side so only the left corners stay rounded
        canvas.drawRect(RectF(radius, 0f, width.toFloat(), height.toFloat()), paint)
        return result
    }
}
