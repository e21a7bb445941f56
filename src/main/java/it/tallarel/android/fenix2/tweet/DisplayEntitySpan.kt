/*
 * Draws a span of text in the accent colour and, when it is tapped, passes its DisplayEntity to
 * the given callback. Because updateDrawState never calls the superclass, the text is not
 * underlined.
 */
package it.tallarel.android.fenix2.tweet

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

import it.tallarel.android.fenix2.tweet.entities.display.DisplayEntity

class DisplayEntitySpan(val entity: DisplayEntity, private val colorAccent: Int, private val onClickListener: (DisplayEntity) -> Unit) : ClickableSpan() {
	override fun onClick(widget: View) {
		onClickListener(entity)
	}

	override fun updateDrawState(ds: TextPaint) {
		ds.color = colorAccent
	}
}
