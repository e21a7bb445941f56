/*
 * Defines five text size presets, each holding four sizes. The public accessors map every text
 * role in a tweet or link preview onto one of those four, so several roles share a size.
 */
package it.tallarel.android.fenix2.settings

import android.content.Context

import it.tallarel.android.fenix2.R

enum class FontSize(private val labelId: Int, private val primary: Float, private val secondary: Float, private val username: Float, private val screenName: Float): SettingDropDown.Value {
	/**
	 * Worked example for REGULAR: tweet text, timestamp and quoted text get 14, the user name gets
	 * 15, and screen names and web preview title and excerpt get 13.
	 */
	SMALLER(R.string.smaller, 10f, 9f, 11f, 9f),
	SMALL(R.string.small, 12f, 11f, 13f, 11f),
	REGULAR(R.string.regular, 14f, 13f, 15f, 13f),
	BIG(R.string.big, 16f, 15f, 17f, 15f),
	BIGGER(R.string.bigger, 18f, 17f, 19f, 17f);

	override fun label(context: Context) = context.getString(labelId)
	private fun primary() = primary
	fun quotedScreenName() = screenName()
	fun quotedText() = primary()
	fun quotedUsername() = primary()
	fun screenName() = screenName
	fun tweetText() = primary()
	fun tweetTimestamp() = primary()
	fun userName() = username
	fun webPreviewExcerpt() = secondary
	fun webPreviewTitle() = secondary
}
