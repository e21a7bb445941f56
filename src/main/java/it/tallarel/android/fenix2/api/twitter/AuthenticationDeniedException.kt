/*
 * Raised when the user refuses access, as a subtype of AuthenticationException.
 */
package it.tallarel.android.fenix2.api.twitter

class AuthenticationDeniedException(message: String) : AuthenticationException(message)
