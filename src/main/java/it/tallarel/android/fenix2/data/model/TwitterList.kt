/*
 * Parcelable model of a Twitter list that can be built from a twitter4j UserList.
 */
package it.tallarel.android.fenix2.data.model

import android.os.Parcelable

import paperparcel.PaperParcel
import paperparcel.PaperParcelable

import twitter4j.UserList

@PaperParcel
data class TwitterList(val id: Long,
                       val accountId: Long,
                       val name: String,
                       val description: String? = null) : PaperParcelable {

    /**
     * accountId is filled from the list owner's user id rather than from a separate account.
     */
    constructor(userList: UserList) : this(userList.id, userList.user.id, userList.name, userList.description)

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<TwitterList> = PaperParcelTwitterList.CREATOR
    }

}
