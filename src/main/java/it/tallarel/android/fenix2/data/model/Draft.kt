/*
 * Immutable value pairing a Long id with one StatusUpdate.
 */
package it.tallarel.android.fenix2.data.model

import it.tallarel.android.fenix2.compose.StatusUpdate

data class Draft (
        val id: Long,
        val statusUpdate: StatusUpdate
)
