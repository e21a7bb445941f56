/*
 * Presents a twitter4j Trend as a Suggestion, with the trend's name as its label, a fixed icon and
 * no secondary action.
 */
package it.tallarel.android.fenix2.search

import it.tallarel.android.fenix2.R

import twitter4j.Trend

internal class TrendSuggestion(
        private val trend: Trend,
        val listener: (Trend) -> Unit
) : Suggestion {

    override val onSecondaryAction = null
    override val label: String = trend.name

    override val icon: Int = R.drawable.ic_trend

    override fun onClick() {
        listener(trend)
    }
}
