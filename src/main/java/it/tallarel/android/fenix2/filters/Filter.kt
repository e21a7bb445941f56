/*
 * Models the four kinds of mute filter as a closed hierarchy sharing a numeric id, and each
 * subclass's toString gives the label shown in the filter list.
 */
package it.tallarel.android.fenix2.filters

import android.text.Html

sealed class Filter(val id: Long) {

    /**
     * When no id is given, it defaults to -1, as when the activity builds a keyword from dialog
     * input.
     */
    class Keyword(id: Long = -1, val keyword: String) : Filter(id) {
        override fun toString(): String {
            return keyword
        }
    }

    class Hashtag(id: Long = -1, val hashtag: String) : Filter(id) {
        override fun toString(): String {
            return "#$hashtag"
        }
    }

    class User(id: Long = -1, val userId: Long, val userScreenName: String) : Filter(id) {
        override fun toString(): String {
            return "@$userScreenName"
        }
    }

    class Client(id: Long = -1, val client: String) : Filter(id) {
        override fun toString(): String {
            // The client value is parsed as HTML, so markup and entities in it become plain text
            // for display.
            return Html.fromHtml(client).toString()
        }
    }

}
