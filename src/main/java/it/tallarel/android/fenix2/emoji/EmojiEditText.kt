/*
 * An EditText that, when the emoji style setting is OREO, routes its key listener and input
 * connection through EmojiEditTextHelper, and accepts GIF content committed by the keyboard. Each
 * constructor calls init, which re-applies the key listener so the overridden setKeyListener can
 * wrap it. onCreateInputConnection layers the emoji wrapper under the content-commit wrapper,
 * whose callback passes the content URI and MIME type to onAttachImage.
 */
package it.tallarel.android.fenix2.emoji

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.text.method.KeyListener
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.view.inputmethod.EditorInfoCompat
import androidx.core.view.inputmethod.InputConnectionCompat
import androidx.core.view.inputmethod.InputContentInfoCompat
import androidx.emoji.widget.EmojiEditTextHelper
import it.tallarel.android.fenix2.FenixApp

class EmojiEditText : AppCompatEditText {

    /**
     * Lazy, so the helper is only built when emojiCompat code paths first touch it.
     */
    private val emojiEditTextHelper by lazy { EmojiEditTextHelper(this) }

    /**
     * Guards init so its body runs at most once per view.
     */
    private var initialized = false
    /**
     * Read once per view, so a later settings change only affects newly created views; it is still
     * false while the super constructor runs, because property initializers run after it returns.
     */
    private val emojiCompat = FenixApp.settings.emojiStyle == EmojiSetting.OREO

    /**
     * Receives the committed content URI and its first MIME type, or null when the description
     * lists none.
     */
    var onAttachImage: ((Uri, String?) -> Unit)? = null

    constructor(context: Context) : super(context) {
        init(null, 0, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs, android.R.attr.editTextStyle, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(attrs, defStyleAttr, 0)
    }

    private fun init(attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) {
        if (initialized) return
        initialized = true
        if (emojiCompat) {
            // re-apply the key listener so it gets wrapped by the emoji helper
            setKeyListener(super.getKeyListener())
        }
    }

    override fun onCreateInputConnection(editorInfo: EditorInfo): InputConnection {
        var ic = super.onCreateInputConnection(editorInfo)
        // Tells the keyboard that only GIF content may be committed here.
        EditorInfoCompat.setContentMimeTypes(editorInfo, arrayOf("image/gif"))

        val callback = object : InputConnectionCompat.OnCommitContentListener {
            override fun onCommitContent(inputContentInfo: InputContentInfoCompat, flags: Int, opts: Bundle?): Boolean {
                var result: Boolean

                // request read permission on the content when the keyboard grants it
                if (flags and InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION != 0) {
                    // If the permission request throws, the content is rejected and onAttachImage
                    // is not called.
                    try {
                        inputContentInfo.requestPermission()
                    } catch (e: Exception) {
                        return false // return false if failed
                    }

                }


                // takeIf yields null when the description has zero MIME types, which avoids
                // reading index 0 of an empty list.
                val mimeType = inputContentInfo.description.takeIf { it.mimeTypeCount > 0 }?.getMimeType(0)
                onAttachImage?.invoke(inputContentInfo.contentUri, mimeType)
                result = true
                return result
            }
        }


        if (emojiCompat) {
            // The emoji helper wraps first, and the commit-content wrapper is added around it
            // below; a null result from the helper keeps the plain connection.
            ic = emojiEditTextHelper.onCreateInputConnection(ic, editorInfo) ?: ic
        }
        ic = InputConnectionCompat.createWrapper(ic, editorInfo, callback)
        return ic
    }


    /**
     * Every listener passes through here, including the one re-applied by init, so in OREO mode
     * the emoji helper always wraps it.
     */
    override fun setKeyListener(keyListener: KeyListener) {
        if (emojiCompat) {
            super.setKeyListener(emojiEditTextHelper.getKeyListener(keyListener))
        } else {
            super.setKeyListener(keyListener)
        }

    }
}
