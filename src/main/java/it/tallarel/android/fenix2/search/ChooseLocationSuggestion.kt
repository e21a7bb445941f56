/*
 * Suggestion row that carries only a callback for choosing a location; its other Suggestion
 * members are placeholders.
 */
package it.tallarel.android.fenix2.search

internal class ChooseLocationSuggestion(val onChooseLocation: () -> Unit) : Suggestion {
    override fun onClick() {}

    override val onSecondaryAction: (() -> Unit)?
        get() = null
    override val icon: Int
        get() = -1
    override val label: String
        get() = ""
}
