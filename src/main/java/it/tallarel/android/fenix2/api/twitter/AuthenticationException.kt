/*
 * Base login failure, extending Throwable directly and left open for subclassing.
 */
package it.tallarel.android.fenix2.api.twitter

open class AuthenticationException(message: String) : Throwable(message)
