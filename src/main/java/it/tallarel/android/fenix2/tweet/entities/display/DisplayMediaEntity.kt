/*
 * Media link span whose display URL shows only when forceShow is set; otherwise its text is empty.
 */
package it.tallarel.android.fenix2.tweet.entities.display

class DisplayMediaEntity(
    val type: String,
    val url: String,
    val displayUrl: String,
    startIndex: Int,
    endIndex: Int
) : DisplayEntity(startIndex, endIndex) {
    override fun getDisplayText(forceShow: Boolean) = if (forceShow) displayUrl else ""
}
