/*
 * Wraps either an activity record or a mention tweet in one sealed type with a shared id and time,
 * so both kinds can sit in one list and be sorted together.
 */
package it.tallarel.android.fenix2.columns.activity

import it.tallarel.android.fenix2.data.model.Tweet

import java.util.Date

sealed class AccountInteraction {
    abstract val id : Long
    abstract val time: Date

    class Activity(val activity: it.tallarel.android.fenix2.data.model.Activity) : AccountInteraction() {
        override val id = activity.id
        override val time = activity.time
    }

    class Mention(val mention: Tweet) : AccountInteraction() {
        override val id = mention.id
        override val time = mention.time
    }
}
