/*
 * Function object that returns a twitter4j Status's numeric id.
 */
package it.tallarel.android.fenix2.api.twitter

import twitter4j.Status

private object StatusIdSelector : (Status) -> Long {
    override fun invoke(status: Status) = status.id
}
