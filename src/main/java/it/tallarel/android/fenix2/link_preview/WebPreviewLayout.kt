/*
 * A view that shows a WebPreview as a title, a domain and an image, or hides itself when there is
 * nothing to show. After inflation it applies the app's font size and font type to its title and
 * excerpt children. bindTo then fills those views and loads the image through Glide with
 * CenterCrop followed by the rounded-corner transformation. clear resets the views to the
 * placeholder and empty text.
 */
package it.tallarel.android.fenix2.link_preview

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop

import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.settings.FontType
import it.tallarel.android.fenix2.util.gone
import it.tallarel.android.utils.extension.getStyledColor

class WebPreviewLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * The drawable is mutated so the accent tint set below stays on this copy instead of the
     * drawable shared by other users of the resource.
     */
    private val placeholder = context.getDrawable(R.drawable.ic_link)?.mutate()

    init {
        placeholder?.setColorFilter(context.getStyledColor(R.attr.colorAccent), PorterDuff.Mode.SRC_ATOP)
    }

    private fun updateFontType() {
        val fontType = FenixApp.settings.fontType
        if (fontType == FontType.DEFAULT) return
        val fontName = fontType.fontName
        // Passing the current style keeps any bold or italic from the layout while only the font
        // family changes.
        findViewById<TextView>(R.id.title).typeface = Typeface.create(fontName, findViewById<TextView>(R.id.title).typeface.style)
        findViewById<TextView>(R.id.excerpt).typeface = Typeface.create(fontName, findViewById<TextView>(R.id.excerpt).typeface.style)
    }

    fun bindTo(preview: WebPreview?) {
        // A preview without a title is hidden rather than shown in part.
        if (preview == null || preview.title == null) {
            gone()
            return
        }
        findViewById<TextView>(R.id.title).text = preview.title
        findViewById<TextView>(R.id.excerpt).text = preview.domain
        if (preview.image != null) {
            Glide.with(context)
                    .load(preview.image)
                    .transform(CenterCrop(context), WebPreviewImageTransformation(context))
                    .into(findViewById<ImageView>(R.id.image))
        } else {
            // Cancels any pending load on this view, so a late image cannot replace the
            // placeholder.
            Glide.clear(findViewById<ImageView>(R.id.image))
            findViewById<ImageView>(R.id.image).setImageDrawable(placeholder)
        }
    }

    fun clear() {
        findViewById<ImageView>(R.id.image).setImageDrawable(placeholder)
        findViewById<TextView>(R.id.title).text = null
        findViewById<TextView>(R.id.excerpt).text = null
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Skipped in the layout editor, where the app settings are not used.
        if (!isInEditMode) {
            val fontSize = FenixApp.settings.fontSize
            findViewById<TextView>(R.id.title).setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize.webPreviewTitle())
            findViewById<TextView>(R.id.excerpt).setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize.webPreviewExcerpt())
            updateFontType()
        }
    }
}
