/*
 * Common base for actions that open a media entity from a Context.
 */
package it.tallarel.android.fenix2.tweet.entities

import android.content.Context

abstract class MediaEntityRoute {
	abstract fun run(context: Context)
}
