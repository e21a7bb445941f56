/*
 * Shows the header row naming who retweeted a tweet, with the name styled from the app's font size
 * and font type settings and filled in by bindTo with the retweeter's name and avatar.
 */
package it.tallarel.android.fenix2.tweet

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.TextView
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.settings.FontType
import it.tallarel.android.fenix2.ui.widget.AvatarView

class RetweeterView(context: Context?, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /**
     * Runs once the children are inflated, so the name view can be found; in the layout editor
     * preview the settings lookups are skipped.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        if (!isInEditMode) {
            FenixApp.settings.fontSize.let { fontSize ->
                findViewById<TextView>(R.id.retweeterName)
                    ?.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize.tweetText())
            }
            updateFontType()
        }
    }

    private fun updateFontType() {
        FenixApp.settings.fontType.let { fontType ->
            if (fontType == FontType.DEFAULT) return
            val fontName = fontType.fontName
            val nameView = findViewById<TextView>(R.id.retweeterName)
            // Keeps the current style, such as bold, and falls back to NORMAL when the view has no
            // typeface.
            val oldTypeFace = findViewById<TextView>(R.id.retweeterName)?.typeface
            nameView?.setTypeface(Typeface.create(fontName, oldTypeFace?.style ?: Typeface.NORMAL))
        }
    }

    /**
     * A null retweeter sets the name text to null and starts no avatar load.
     */
    fun bindTo(retweeter: User?) {
        findViewById<TextView>(R.id.retweeterName).text = retweeter?.name
        retweeter?.showProfileImage(context, findViewById<AvatarView>(R.id.retweeterProfileImage))
    }
}
