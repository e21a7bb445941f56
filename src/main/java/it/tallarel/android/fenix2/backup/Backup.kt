/*
 * Serializes the app's settings, filters and per-account favorite users into one JSON object, and
 * applies such an object back to the app. backup gathers each section from FenixApp.settings and
 * FenixApp.database under fixed keys. restore reads the same keys and hands each section to its
 * helper in a fixed order: filters, favorites, appearance, sync. Enum settings travel as their
 * constant names and are rebuilt with valueOf, so both sides must agree on those names. The
 * helpers write straight into live settings and the database, so sections applied before a failure
 * stay applied.
 */
package it.tallarel.android.fenix2.backup

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.data.model.User
import it.tallarel.android.fenix2.filters.Filter
import it.tallarel.android.fenix2.settings.DateFormat
import it.tallarel.android.fenix2.settings.FontSize
import it.tallarel.android.fenix2.settings.TabsPosition
import it.tallarel.android.fenix2.settings.TweetLayoutSetting
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

object Backup {

    /**
     * Save settings to a JSONObject
     */
    fun backup(): JSONObject {
        val backup = JSONObject()
        // The version number is written here, but restore only checks that the key exists and
        // reads as an int; it never compares the value.
        backup.put("fenix2_backup_version", 1)
        backup.put("filters", backupFilters())
        backup.put("favorites", backupFavoriteUsers())
        backup.put("appearance", backupAppearanceSettings())
        backup.put("sync", backupSyncSettings())
        return backup
    }

    /**
     * Parse the backup content and restore it in the app
     */
    fun restore(content: String): Boolean {
        // Any exception from parsing or from a helper lands in the catch and yields false. Because
        // the helpers run in sequence, if restoreAppearance throws on an unknown enum name, the
        // filters and favorites restored before it are already saved.
        try {
            val backup = JSONObject(content)
            // Fails when the version key is missing
            backup.getInt("fenix2_backup_version")

            // The opt getters give null for a missing or mistyped section, and each helper returns
            // early on null, so a backup holding only some sections restores just those.
            restoreFilters(backup.optJSONArray("filters"))
            restoreFavorites(backup.optJSONArray("favorites"))
            restoreAppearance(backup.optJSONObject("appearance"))
            restoreSync(backup.optJSONObject("sync"))
        } catch (e: Exception) {
            Timber.e(e, "Cannot restore settings")
            return false
        }
        return true
    }

    private fun backupAppearanceSettings(): JSONObject {
        return JSONObject().apply {
            put("theme", FenixApp.settings.currentTheme)
            put("rounded_avatars", FenixApp.settings.useRoundedAvatars)
            // Enums are stored by name; restoreAppearance rebuilds them with valueOf, which throws
            // on any name not in the enum.
            put("date_format", FenixApp.settings.dateFormat.name)
            put("layout", FenixApp.settings.tweetLayout.name)
            put("font_size", FenixApp.settings.fontSize.name)
            put("tabs_position", FenixApp.settings.columnTabsPositon.name)
        }
    }

    private fun backupColumns(): JSONArray {
        val moshi = Moshi.Builder().build()
        val adapter = moshi.adapter(Column::class.java)

        val accounts = FenixApp.database.accountStore.getImmediate()
        return JSONArray(accounts?.map { account ->
            JSONObject().apply {
                put("account_id", account.id)
                val columns = FenixApp.database.columnStore.getImmediate(account.id)
                put("columns", columns?.map { adapter.toJson(it) })
            }
        })
    }

    private fun backupFavoriteUsers(): JSONArray {
        val moshi = Moshi.Builder().build()
        val adapter = moshi.adapter(User::class.java)

        val accounts = FenixApp.database.accountStore.getImmediate()
        return JSONArray(accounts?.map { account ->
            JSONObject().apply {
                put("account_id", account.id)
                // Each account gets one object pairing its id with its favorite users, each user
                // encoded by Moshi into its own JSON string.
                val favorites = FenixApp.database.favoriteUsers.getImmediate(account.id)
                put("favorites", favorites?.map { adapter.toJson(it) })
            }
        })
    }

    private fun backupFilters(): JSONArray {
        return JSONArray(FenixApp.database.filters.getFiltersImmediate().map { filter ->
            JSONObject().apply {
                // Each filter subtype gets a type tag plus its own fields; restoreFilters switches
                // on the same tag strings, so renaming a tag on one side breaks the round trip.
                when (filter) {
                    is Filter.Client -> {
                        put("type", "client")
                        put("client", filter.client)
                    }
                    is Filter.Keyword -> {
                        put("type", "keyword")
                        put("keyword", filter.keyword)
                    }
                    is Filter.Hashtag -> {
                        put("type", "hashtag")
                        put("hashtag", filter.hashtag)
                    }
                    is Filter.User -> {
                        put("type", "user")
                        put("user_id", filter.userId)
                        put("user_screen_name", filter.userScreenName)
                    }
                }
            }
        })
    }

    private fun backupSyncSettings(): JSONObject {
        return JSONObject().apply {
            put("update_interval", FenixApp.settings.refreshInterval)
            put("sync_position", FenixApp.settings.syncReadingPosition)
            put("show_web_previews", FenixApp.settings.showWebPreviews)
        }
    }

    private fun restoreAppearance(data: JSONObject?) {
        data ?: return
        // optInt yields 0 when theme is missing or is not a number.
        FenixApp.settings.currentTheme = data.optInt("theme")
        FenixApp.settings.useRoundedAvatars = data.optBoolean("rounded_avatars", false)
        // optString with a fallback returns the stored name or the default, so a missing
        // date_format gives ABSOLUTE. An unknown name makes valueOf throw, which ends restore with
        // false after the earlier settings were already set.
        data.optString("date_format", DateFormat.ABSOLUTE.name)?.run {
            FenixApp.settings.dateFormat = DateFormat.valueOf(this)
        }
        data.optString("layout", TweetLayoutSetting.REGULAR.name)?.run {
            FenixApp.settings.tweetLayout = TweetLayoutSetting.valueOf(this)
        }
        data.optString("font_size", FontSize.REGULAR.name)?.run {
            FenixApp.settings.fontSize = FontSize.valueOf(this)
        }
        data.optString("tabs_position", TabsPosition.NONE.name)?.run {
            FenixApp.settings.columnTabsPositon = TabsPosition.valueOf(this)
        }
    }

    private fun restoreFavorites(data: JSONArray?) {
        data ?: return
        val moshi = Moshi.Builder().build()
        // The favorites field of each entry is parsed as a JSON array of User objects.
        val adapter = moshi.adapter<List<User>>(
            Types.newParameterizedType(List::class.java, User::class.java)
        )
        // For an empty array the range 0..-1 is empty, so the loop body never runs.
        for (i in 0..data.length() - 1) {
            val entry = data.getJSONObject(i)
            // A missing account_id becomes 0.
            val accountId = entry.optLong("account_id")
            val favorites = adapter.fromJson(entry.optString("favorites"))
            FenixApp.database.favoriteUsers.run {
                // Each account's favorites are added in one transaction. markSuccessful is reached
                // only after every add for that account has returned, so an exception in add skips
                // it before use closes the transaction.
                newTransaction().use {
                    favorites?.forEach { user -> add(accountId, user) }
                    it.markSuccessful()
                }
            }
        }
    }

    private fun restoreFilters(data: JSONArray?) {
        data ?: return
        // All entries are converted before any filter is saved. A missing required field makes
        // getString or getLong throw, which aborts restore with nothing from this list added. An
        // unknown type only drops that entry, as a null.
        val filterList = (0..data.length() - 1).map { index ->
            val entry = data.getJSONObject(index)
            val type = entry.optString("type")
            when (type) {
                "client" -> Filter.Client(client = entry.getString("client"))
                "keyword" -> Filter.Keyword(keyword = entry.getString("keyword"))
                "hashtag" -> Filter.Hashtag(hashtag = entry.getString("hashtag"))
                "user" -> Filter.User(
                    userId = entry.getLong("user_id"),
                    userScreenName = entry.getString("user_screen_name")
                )
                else -> {
                    Timber.w("Invalid filter type $type")
                    null
                }
            }
        }
        Timber.d("Restore filters $filterList")
        filterList.filterNotNull().forEach { filter ->
            FenixApp.database.filters.add(filter)
        }
    }

    private fun restoreSync(data: JSONObject?) {
        data ?: return
        // Missing values fall back to 0 for the interval, false for reading-position sync and true
        // for web previews.
        FenixApp.settings.refreshInterval = data.optInt("update_interval")
        FenixApp.settings.syncReadingPosition = data.optBoolean("sync_position", false)
        FenixApp.settings.showWebPreviews = data.optBoolean("show_web_previews", true)
    }
}
