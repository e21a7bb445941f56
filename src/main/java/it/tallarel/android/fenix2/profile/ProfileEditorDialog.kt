/*
 * Shows a profile editing dialog that fills its text fields and images from the Account passed
 * through newInstance. Tapping the banner or the profile image opens a system image chooser, and
 * the picked content Uri comes back through onActivityResult. It is kept as a pending value and
 * shown as a preview there. On save, the edited text and both pending Uris go to the callback
 * given to setOnUpdate, so nothing is uploaded or persisted here. That callback must be set before
 * the user taps save, or the edit is dropped.
 */
package it.tallarel.android.fenix2.profile

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.bumptech.glide.Glide
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.data.model.Account
import it.tallarel.android.utils.extension.shortToast

class ProfileEditorDialog : DialogFragment() {

    /**
     * Request code that sends a picker result to the banner branch of onActivityResult; it must
     * differ from the profile image code.
     */
    private val ACTION_UPLOAD_BANNER = 1

    private var ACTION_UPLOAD_PROFILE_IMAGE = 0

    private var banner: ImageView? = null

    private var profileImage: ImageView? = null

    private var onUpdate: ((
            account: Account,
            name: String,
            description: String,
            location: String,
            website: String,
            pendingProfileImage: Uri?,
            pendingBanner: Uri?
    ) -> Unit)? = null

    fun setOnUpdate(onUpdate: (Account, String, String, String, String, Uri?, Uri?) -> Unit) {
        this.onUpdate = onUpdate
    }

    /**
     * Stays null unless a picker returns a Uri, and it is passed to the callback as is.
     */
    private var pendingProfileImage: Uri? = null

    private var pendingBanner: Uri? = null

    companion object {

        /**
         * The account goes into the fragment arguments under the "account" key, which
         * onCreateDialog reads back, so it survives the fragment being recreated.
         */
        fun newInstance(account: Account): ProfileEditorDialog {
            return ProfileEditorDialog().apply {
                val args = Bundle()
                args.putParcelable("account", account)
                arguments = args
            }
        }
    }

    /**
     * A cancelled or failed pick returns here, so an earlier pending Uri is kept. An OK result
     * with no Uri sets the pending value to null and leaves the preview as it was.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK)
            return

        when {
            requestCode == ACTION_UPLOAD_PROFILE_IMAGE -> {
                pendingProfileImage = data?.data
                pendingProfileImage?.let {
                    Glide.with(this).load(it).into(profileImage)
                }
            }
            requestCode == ACTION_UPLOAD_BANNER -> {
                pendingBanner = data?.data
                pendingBanner?.let {
                    Glide.with(this).load(it).into(banner)
                }
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The parent is null because AlertDialog supplies the container through setView.
        val view = requireActivity().layoutInflater.inflate(R.layout.dialog_profile_editor, null)
        val nameView = view.findViewById<EditText>(R.id.name)
        val descriptionView = view.findViewById<EditText>(R.id.description)
        val locationView = view.findViewById<EditText>(R.id.location)
        val websiteView = view.findViewById<EditText>(R.id.website)
        val screenNameView = view.findViewById<TextView>(R.id.screen_name)
        banner = view.findViewById(R.id.banner_image)
        profileImage = view.findViewById(R.id.profile_image)
        // If the fragment was built without newInstance, this is null: the fields get null text
        // and the handle reads "@null" through the string template.
        val account = arguments?.getParcelable<Account>("account")

        nameView.setText(account?.name)
        descriptionView.setText(account?.description)
        locationView.setText(account?.location)
        websiteView.setText(account?.website)
        screenNameView.text = "@${account?.screenName}"

        Glide.with(this).load(account?.backgroundUrl).into(banner)
        Glide.with(this).load(account?.profileImageUrl).into(profileImage)

        // Tapping an image lets the user pick a replacement from the device
        profileImage?.setOnClickListener {
            val i = Intent()
            i.type = "image/*"
            i.action = Intent.ACTION_GET_CONTENT
            i.addCategory(Intent.CATEGORY_OPENABLE)
            // The chooser lets the user pick which app supplies the image, and the request code
            // tells onActivityResult which image view to update.
            val intent = Intent.createChooser(i, getString(R.string.select_image))
            startActivityForResult(intent, ACTION_UPLOAD_PROFILE_IMAGE)
        }

        banner?.setOnClickListener {
            val i = Intent()
            i.type = "image/*"
            i.action = Intent.ACTION_GET_CONTENT
            i.addCategory(Intent.CATEGORY_OPENABLE)
            val intent = Intent.createChooser(i, getString(R.string.select_image))
            startActivityForResult(intent, ACTION_UPLOAD_BANNER)
        }

        // The positive button collects the current field text and hands it to save. The negative
        // button needs no handler because the dialog closes itself.
        return AlertDialog.Builder(requireContext())
            .setView(view)
            .setPositiveButton(R.string.save) { _, _ ->
                save(account, nameView.text.toString(),
                    descriptionView.text.toString(),
                    locationView.text.toString(),
                    websiteView.text.toString())
            }
            .setNegativeButton(R.string.cancel) { _, _ ->
            }
            .create()
    }

    private fun save(
        account: Account?,
        name: String,
        description: String,
        location: String,
        website: String
    ) {
        // With no account there is nothing to update, so the dialog just closes.
        if (account == null) {
            dismiss()
            return
        }

        // isBlank rejects both empty and whitespace-only names such as "  ", while the other
        // fields may be empty.
        if (name.isBlank()) {
            activity?.shortToast(R.string.name_cannot_be_blank)
            return
        }

        // If no callback was set, the edit is discarded but the dialog still closes.
        onUpdate?.invoke(account, name, description, location, website, pendingProfileImage, pendingBanner)
        dismiss()
    }
}
