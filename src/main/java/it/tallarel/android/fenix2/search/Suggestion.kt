/*
 * Contract for a search suggestion: a label, an icon resource, an optional secondary action and a
 * click handler.
 */
package it.tallarel.android.fenix2.search

interface Suggestion {
    val label: String
    val icon: Int
    val onSecondaryAction: (()->Unit)?

    fun onClick()
}
