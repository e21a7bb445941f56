/*
 * Holds one tweet's link-preview data; every field except tweetId may be absent.
 */
package it.tallarel.android.fenix2.link_preview

data class WebPreview(
        val tweetId: String,
        val title: String? = null,
        val domain: String? = null,
        val excerpt: String? = null,
        val image: String? = null
)
