/*
 * Shows a list dialog of actions for one entity (hashtag, user mention, URL or media link) taken
 * from a tweet. The factory stores the entity and tweet as parcelables in the arguments, and
 * onCreate reads them back. getTitle and initAdapter then pick the title and the action list by
 * the entity's type. Each row's value is a string resource id that is both its label and the key
 * the click listener set in init dispatches on. Most actions turn the entity into text through
 * getEntityText, and the adapter adds a quick-share button on the share row that targets the last
 * used share component.
 */
package it.tallarel.android.fenix2.tweet.actions

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.compose.ComposeActivity
import it.tallarel.android.fenix2.data.model.Tweet
import it.tallarel.android.fenix2.filters.Filter
import it.tallarel.android.fenix2.messages.MessageUserDialog
import it.tallarel.android.fenix2.search.SearchActivity
import it.tallarel.android.fenix2.tweet.entities.display.DisplayEntity
import it.tallarel.android.fenix2.tweet.entities.display.DisplayMediaEntity
import it.tallarel.android.fenix2.tweet.entities.display.HashtagEntity
import it.tallarel.android.fenix2.tweet.entities.display.UrlEntity
import it.tallarel.android.fenix2.tweet.entities.display.UserMentionEntity
import it.tallarel.android.fenix2.util.copyToClipboard
import it.tallarel.android.fenix2.util.gone
import it.tallarel.android.fenix2.util.sharePlainText
import it.tallarel.android.fenix2.util.visible
import it.tallarel.android.utils.adapter.BindableListAdapter
import it.tallarel.android.utils.dialog.BaseListDialog
import timber.log.Timber

class EntityActionsDialog : BaseListDialog<Int>() {

    companion object {

        /**
         * Both arguments must be set here, because onCreate force-unwraps them and throws if
         * either is missing.
         */
        fun create(
            entity: DisplayEntity,
            tweet: Tweet
        ): EntityActionsDialog {
            return EntityActionsDialog().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_ENTITY, entity)
                    putParcelable(ARG_TWEET, tweet)
                }
            }
        }

        private const val ARG_ENTITY = "entity"
        private const val ARG_TWEET = "tweet"
    }

    private val filters = FenixApp.database.filters

    /**
     * The url list also serves media entities, and mute appears only in the hashtag and
     * user-mention lists.
     */
    private val hashtagActions = listOf(R.string.tweet, R.string.share_via_dm, R.string.copy, R.string.mute, R.string.search)
    private val userMentionActions = listOf(R.string.tweet, R.string.share_via_dm, R.string.mute, R.string.search)
    private val urlActions = listOf(R.string.tweet, R.string.share_via_dm, R.string.copy, R.string.share)

    private lateinit var tweet: Tweet

    private lateinit var entity: DisplayEntity

    /**
     * The listener is registered at construction but reads entity only when a row is clicked. Any
     * id not handled below throws NotImplementedError.
     */
    init {
        setClickListener { _, value ->
            when (value) {
                R.string.tweet -> tweet(entity)
                R.string.share_via_dm -> shareViaDm(entity)
                R.string.copy -> copy(entity)
                R.string.mute -> mute(entity)
                R.string.search -> search(entity)
                R.string.share -> share(entity)
                else -> throw NotImplementedError()
            }
        }
    }

    /**
     * Reading the lateinit entity before onCreate has set it throws, and entity types other than
     * the four listed give no title.
     */
    override fun getTitle(): String? =
        when (entity) {
            is HashtagEntity -> "#${(entity as HashtagEntity).text}"
            is UserMentionEntity -> "@${(entity as UserMentionEntity).userScreenName}"
            is UrlEntity -> (entity as UrlEntity).displayUrl
            is DisplayMediaEntity -> (entity as DisplayMediaEntity).displayUrl
            else -> null
        }

    /**
     * Unknown entity types get an empty list, so the dialog shows no actions.
     */
    override fun initAdapter(activity: Activity): EntityActionsAdapter {
        val items: List<Int> = when (entity) {
            is HashtagEntity -> hashtagActions
            is UserMentionEntity -> userMentionActions
            is UrlEntity -> urlActions
            is DisplayMediaEntity -> urlActions
            else -> emptyList()
        }
        return EntityActionsAdapter(activity, items, ::quickShare)
    }

    /**
     * For URLs the actions use resolvedUrl while the title shows displayUrl. For example, a
     * hashtag with text "kotlin" yields "#kotlin". A null result turns every text-based action
     * into a no-op.
     */
    private fun getEntityText(entity: DisplayEntity): String? {
        return when (entity) {
            is HashtagEntity -> "#${entity.text}"
            is UrlEntity -> entity.resolvedUrl
            is DisplayMediaEntity -> entity.displayUrl
            is UserMentionEntity -> "@${entity.userScreenName}"
            else -> null
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tweet = arguments?.getParcelable(ARG_TWEET)!!
        entity = arguments?.getParcelable(ARG_ENTITY)!!
    }

    override fun showCancelButton(): Boolean = false

    private fun copy(entity: DisplayEntity) {

        getEntityText(entity)?.also {
            copyToClipboard(requireContext(), it)
        }
    }

    /**
     * Sends the text as plain text with ACTION_SEND straight to the given component instead of a
     * chooser, then closes the dialog. When there is no text, the dialog stays open.
     */
    private fun quickShare(component: ComponentName) {
        getEntityText(entity)?.also {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TEXT, it)
            intent.component = component
            startActivity(intent)
            dismiss()
        }
    }

    private fun tweet(entity: DisplayEntity) {
        getEntityText(entity)?.also {
            ComposeActivity.start(requireContext(), it)
        }
    }

    private fun share(entity: DisplayEntity) {
        getEntityText(entity)?.also {
            requireActivity().sharePlainText(it)
        }
    }

    private fun shareViaDm(entity: DisplayEntity) {
        getEntityText(entity)?.also {
            MessageUserDialog.create(it).show(requireFragmentManager(), null)
        }
    }

    private fun search(entity: DisplayEntity) {
        getEntityText(entity)?.also { SearchActivity.start(requireContext(), it) }
    }

    /**
     * Only hashtags and user mentions map to a filter. Other types produce null, and nothing is
     * stored.
     */
    private fun mute(entity: DisplayEntity) {
        val filter = when (entity) {
            is HashtagEntity -> Filter.Hashtag(hashtag = entity.text)
            is UserMentionEntity -> Filter.User(userId = entity.userId, userScreenName = entity.userScreenName)
            else -> null
        }
        if (filter != null) {
            filters.add(filter)
        }
    }

    class EntityActionsAdapter(context: Context, items: List<Int>, private val onQuickShare: (ComponentName) -> Unit) : BindableListAdapter<Int>(context, 0, items) {

        /**
         * The component last used to share plain text is read once, when the adapter is built.
         */
        private val lastShareComponent = FenixApp.settings.lastSharePlainText

        /**
         * The icon is loaded once. If the component no longer exists, the exception is logged and
         * the icon stays null, which hides the quick-share button on every row.
         */
        private val lastShareIcon: Drawable? = if (lastShareComponent != null) {
            try {
                context.packageManager.getActivityIcon(lastShareComponent)
            } catch (e: PackageManager.NameNotFoundException) {
                Timber.e(e, "Cannot find component $lastShareComponent")
                null
            }
        } else {
            null
        }

        override fun newView(inflater: LayoutInflater, position: Int, container: ViewGroup?): View {
            return inflater.inflate(R.layout.item_entity_action, container, false)
        }

        /**
         * value is a string resource id, used as the row's label.
         */
        override fun bindView(value: Int, position: Int, view: View?) {
            view?.findViewById<TextView>(R.id.label)?.text = context.getString(value)

            val action = view?.findViewById<ImageButton>(R.id.action)
            // The local copy lets the click lambda capture a non-null component.
            val component = lastShareComponent

            // The button shows only on the share row, and only when both the component and its
            // icon are available. All other rows hide it.
            if (value == R.string.share && component != null && lastShareIcon != null) {
                action?.visible()
                action?.setImageDrawable(lastShareIcon)
                action?.setOnClickListener { onQuickShare.invoke(component) }
            } else {
                action?.gone()
            }
        }
    }
}
