/*
 * Lists the font families offered in a settings drop-down, each tied to a family name that is
 * handed to TypefaceSpan. Each option's label is drawn in its own font, so the menu previews every
 * choice.
 */
package it.tallarel.android.fenix2.settings

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.TypefaceSpan

import it.tallarel.android.fenix2.R

enum class FontType(private val labelId: Int, val fontName: String) : SettingDropDown.Value {
	DEFAULT(R.string.font_default, ""),
	CONDENSED(R.string.font_condensed, "sans-serif-condensed"),
	CONDENSED_LIGHT(R.string.font_condensed_light, "sans-serif-condensed-light"),
	LIGHT(R.string.font_light, "sans-serif-light"),
	MEDIUM(R.string.font_medium, "sans-serif-medium"),
	THIN(R.string.font_thin, "sans-serif-thin"),

	MONOSPACE(R.string.font_monospace, "monospace"),
	SERIF(R.string.font_serif, "serif"),
	SERIF_MONOSPACE(R.string.font_serif_monospace, "serif-monospace"),
	CURSIVE(R.string.font_cursive, "cursive"),
	CASUAL(R.string.font_casual, "casual");

	// The label is rendered in its own typeface as a preview
	override fun label(context: Context): CharSequence {
		val text = SpannableString(context.getString(labelId))
		// The span covers the whole label. With INCLUSIVE_EXCLUSIVE, text inserted at the start
		// would take the typeface, while text appended at the end would not.
		text.setSpan(TypefaceSpan(fontName), 0, text.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
		return text
	}
}
