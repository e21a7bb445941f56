/*
 * Draws the set image as a circle or a rounded rectangle by turning whatever drawable is set into
 * a bitmap, wrapping it in a clamped BitmapShader and painting a shape with that shader in place
 * of ImageView's own drawing. Every image setter, and onSizeChanged, stores the bitmap and calls
 * setup(), which rebuilds the paints and rectangles from the current view size;
 * updateShaderMatrix() then scales and centres the bitmap the way center-crop does. onDraw picks
 * the shape from the rounded-avatar setting and adds a border shape only when borderColor is not
 * transparent. Scale-type and adjust-view-bounds requests are ignored.
 */
package it.tallarel.android.fenix2.ui.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.AttributeSet
import android.widget.ImageView

import androidx.annotation.DrawableRes

import it.tallarel.android.fenix2.FenixApp

class AvatarView(context: Context, attrs: AttributeSet) : ImageView(context, attrs) {
    private val SCALE_TYPE = ImageView.ScaleType.CENTER_CROP
    private val BITMAP_CONFIG = Bitmap.Config.ARGB_8888
    private val COLORDRAWABLE_DIMENSION = 2
    private val REGULAR_AVATAR_BORDER_RADIUS = 8f
    private val DEFAULT_BORDER_WIDTH = 4f

    private val drawableRect = RectF()
    private val adjustedDrawableRect = RectF()

    private val shaderMatrix = Matrix()
    private val bitmapPaint = Paint()
    private val borderPaint = Paint()

    private var bitmapWidth: Int = 0
    private var bitmapHeight: Int = 0

    private var bitmap: Bitmap? = null
    private var bitmapShader: BitmapShader? = null

    private var drawableRadius: Float = 0f

    private var borderColor: Int = 0
    private var borderWidth = DEFAULT_BORDER_WIDTH

    /**
     * Read once at construction; in layout preview (edit mode) the app settings are not consulted
     * and the rounded style is off.
     */
    private var useRoundedAvatars = !isInEditMode && FenixApp.settings.useRoundedAvatars

    // setup() calls made by the super constructor are deferred until the fields are initialized
    private var ready: Boolean = false
    private var setupPending: Boolean = false

    /**
     * Always reports center-crop, whatever a caller asked for, since setScaleType below ignores
     * requests.
     */
    override fun getScaleType(): ImageView.ScaleType = SCALE_TYPE

    /**
     * Runs after the fields declared above have their initial values, then replays any setup()
     * that was asked for earlier.
     */
    init {
        super.setScaleType(SCALE_TYPE)
        this.ready = true
        if (this.setupPending) {
            setup()
            this.setupPending = false
        }
    }

    /**
     * Returns null for a null drawable or when the bitmap cannot be allocated; in both cases
     * setup() leaves the earlier shader in place.
     */
    private fun getBitmapFromDrawable(drawable: Drawable?): Bitmap? {
        if (drawable == null) {
            return null
        }

        if (drawable is BitmapDrawable) {
            // A BitmapDrawable already holds a bitmap, so it is used as is without drawing.
            return drawable.bitmap
        }

        try {
            val bitmap: Bitmap

            if (drawable is ColorDrawable || drawable.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) {
                // A ColorDrawable, like any drawable without an intrinsic size, is rendered into a
                // tiny 2x2 bitmap that the shader stretches.
                bitmap = Bitmap.createBitmap(COLORDRAWABLE_DIMENSION, COLORDRAWABLE_DIMENSION, BITMAP_CONFIG)
            } else {
                // Other drawables are rendered at their intrinsic size, so a 48x48 drawable gives
                // a 48x48 bitmap.
                bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, BITMAP_CONFIG)
            }

            val canvas = Canvas(bitmap)
            // Bounds match the bitmap so the drawable fills it completely.
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            return bitmap
        } catch (e: OutOfMemoryError) {
            return null
        }

    }

    private fun setup() {
        if (!this.ready) {
            this.setupPending = true
            return
        }

        if (this.bitmap == null) {
            return
        }

        // CLAMP repeats the edge pixels wherever the shape reaches past the scaled bitmap.
        this.bitmapShader = BitmapShader(this.bitmap!!, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)

        this.bitmapPaint.isAntiAlias = true
        this.bitmapPaint.shader = this.bitmapShader

        this.borderPaint.isAntiAlias = true
        this.borderPaint.color = this.borderColor

        this.bitmapHeight = this.bitmap?.height ?: 0
        this.bitmapWidth = this.bitmap?.width ?: 0

        // drawableRect spans the whole view; adjustedDrawableRect is inset by borderWidth on every
        // side, so a 100x100 view with a 4px border gives 4..96.
        this.drawableRect.set(0f, 0f, width.toFloat(), height.toFloat())

        this.adjustedDrawableRect.set(this.borderWidth, this.borderWidth, width - this.borderWidth, height - this.borderWidth)

        // Half the shorter side, so a 120x80 view gets radius 40. Before layout the size is 0, so
        // the radius is 0.
        this.drawableRadius = Math.min(this.drawableRect.height() / 2f, this.drawableRect.width() / 2f)

        updateShaderMatrix()
        invalidate()
    }

    private fun updateShaderMatrix() {
        var scale: Float
        var dx = 0f
        var dy = 0f

        this.shaderMatrix.set(null)

        // Compares aspect ratios by cross-multiplying. A 300x100 bitmap in a 100x100 view takes
        // this branch: scale 1, dx -100, so the middle 100px show and the sides are cropped.
        if (bitmapWidth * drawableRect.height() > drawableRect.width() * bitmapHeight) {
            scale = drawableRect.height() / this.bitmapHeight.toFloat()
            dx = (drawableRect.width() - this.bitmapWidth * scale) * 0.5f
        } else {
            scale = drawableRect.width() / this.bitmapWidth.toFloat()
            dy = (drawableRect.height() - this.bitmapHeight * scale) * 0.5f
        }

        shaderMatrix.setScale(scale, scale)
        // Adds a half-pixel offset to both translations.
        shaderMatrix.postTranslate(dx + 0.5f, dy + 0.5f)
        this.bitmapShader?.setLocalMatrix(shaderMatrix)
    }

    /**
     * super.onDraw is not called, so only the shader shapes below are drawn; nothing is drawn
     * while no drawable is set.
     */
    override fun onDraw(canvas: Canvas?) {
        if (drawable == null) {
            return
        }

        if (this.useRoundedAvatars) {
            // The full circle is painted in the border color, then the image circle is painted
            // borderWidth smaller on top, leaving a ring; radius 40 and border 4 give an image
            // radius of 36.
            if (this.borderColor != Color.TRANSPARENT) {
                canvas?.drawCircle(width / 2f,
                        height / 2f,
                        this.drawableRadius,
                        this.borderPaint)
                canvas?.drawCircle(width / 2f,
                        height / 2f,
                        this.drawableRadius - this.borderWidth,
                        this.bitmapPaint)
            } else {
                canvas?.drawCircle(width / 2f,
                        height / 2f,
                        this.drawableRadius,
                        this.bitmapPaint)
            }
        } else {
            // Same as above with the fixed 8px corner radius. The image rectangle only narrows
            // what is shown, because the shader matrix was fitted to the full drawableRect.
            if (borderColor != Color.TRANSPARENT) {
                canvas?.drawRoundRect(this.drawableRect,
                        REGULAR_AVATAR_BORDER_RADIUS,
                        REGULAR_AVATAR_BORDER_RADIUS,
                        this.borderPaint)
                canvas?.drawRoundRect(this.adjustedDrawableRect,
                        REGULAR_AVATAR_BORDER_RADIUS,
                        REGULAR_AVATAR_BORDER_RADIUS,
                        this.bitmapPaint)
            } else {
                canvas?.drawRoundRect(this.drawableRect,
                        REGULAR_AVATAR_BORDER_RADIUS,
                        REGULAR_AVATAR_BORDER_RADIUS,
                        this.bitmapPaint)
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The rectangles, the radius and the shader scale all depend on the view size, so they are
        // rebuilt here.
        setup()
    }

    override fun setAdjustViewBounds(adjustViewBounds: Boolean) {
        // no-op
    }

    override fun setImageBitmap(bm: Bitmap?) {
        super.setImageBitmap(bm)
        this.bitmap = bm
        setup()
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        this.bitmap = getBitmapFromDrawable(drawable)
        setup()
    }

    override fun setImageResource(@DrawableRes resId: Int) {
        super.setImageResource(resId)
        // Reads back the drawable that ImageView resolved from the resource, so it can be turned
        // into a bitmap.
        this.bitmap = getBitmapFromDrawable(drawable)
        setup()
    }

    override fun setImageURI(uri: Uri?) {
        super.setImageURI(uri)
        this.bitmap = getBitmapFromDrawable(drawable)
        setup()
    }

    override fun setScaleType(scaleType: ImageView.ScaleType?) {
        // no-op
    }
}
