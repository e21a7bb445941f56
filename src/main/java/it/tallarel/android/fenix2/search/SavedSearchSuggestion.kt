/*
 * Suggestion row for a stored search: tapping it hands the query to onSelect, and the secondary
 * action passes the whole SavedSearch to onDelete.
 */
package it.tallarel.android.fenix2.search

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.SavedSearch

internal class SavedSearchSuggestion(private val savedSearch: SavedSearch,
                                     private val onSelect: (String) -> Unit,
                                     private val onDelete: (SavedSearch) -> Unit) : Suggestion {
    override fun onClick() {
        onSelect(savedSearch.query)
    }

    /**
     * Never null, so Group always shows the action button for these rows.
     */
    override val onSecondaryAction = { onDelete(savedSearch) }
    override val icon: Int = R.drawable.ic_search
    override val label: String = savedSearch.query
}
