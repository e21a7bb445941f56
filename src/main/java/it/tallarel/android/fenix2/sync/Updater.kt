/*
 * Defines the shared result shape for updaters: update returns a Result that carries a value, an
 * Error, or both as nullable fields.
 */
package it.tallarel.android.fenix2.sync

import twitter4j.RateLimitStatus
import twitter4j.TwitterException

abstract class Updater<T> {

    data class Result<T>(
        val result: T? = null,
        val error: Error? = null
    )

    sealed class Error {
        class RateLimit : Updater.Error()

        class TwitterError(
            val code: Int,
            val status: Int,
            val rateLimit: RateLimitStatus?
        ) : Updater.Error() {
            /**
             * Copies the error code, HTTP status and rate-limit status from the exception.
             */
            constructor(e : TwitterException) : this(e.errorCode, e.statusCode, e.rateLimitStatus)
        }

        class GenericError(val message: String) : Updater.Error() {
            /**
             * Uses the exception's localized message as the text, or its string form when it has none.
             */
            constructor(e: Exception) : this(e.localizedMessage ?: e.toString())
        }
    }

    /**
     * skipRateLimit is false when callers omit it.
     */
    abstract fun update(skipRateLimit: Boolean = false): Result<T>
}
