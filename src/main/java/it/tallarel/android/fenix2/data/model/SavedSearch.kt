/*
 * Immutable record tying a query string to an account id.
 */
package it.tallarel.android.fenix2.data.model

data class SavedSearch(
        val id: Long,
        val accountId: Long,
        val query: String
)
