/*
 * A clickable span that colours a twitter-text entity and hands that entity to the callback when
 * tapped.
 */
package it.tallarel.android.fenix2.user

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

import com.twitter.twittertext.Extractor

class DescriptionEntitySpan(val entity: Extractor.Entity,
                            private val textColor: Int,
                            private val onClickListener: (Extractor.Entity) -> Unit) : ClickableSpan() {
    override fun onClick(widget: View) {
        onClickListener.invoke(entity)
    }

    /**
     * super is not called, so no default link styling is applied; only textColor is set.
     */
    override fun updateDrawState(ds: TextPaint) {
        ds.color = textColor
    }
}
