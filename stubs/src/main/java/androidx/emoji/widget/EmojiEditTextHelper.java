// Stand-in for androidx.emoji (not served): only the members this app calls; androidx.emoji2 does the work.
package androidx.emoji.widget;

import android.text.method.KeyListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

/** Emoji handling for an EditText's keys and input connection (emoji2-views-helper's helper). */
public final class EmojiEditTextHelper {
  private final androidx.emoji2.viewsintegration.EmojiEditTextHelper delegate;

  public EmojiEditTextHelper(EditText editText) {
    delegate = new androidx.emoji2.viewsintegration.EmojiEditTextHelper(editText);
  }

  public KeyListener getKeyListener(KeyListener keyListener) {
    return delegate.getKeyListener(keyListener);
  }

  public InputConnection onCreateInputConnection(InputConnection inputConnection, EditorInfo outAttrs) {
    return delegate.onCreateInputConnection(inputConnection, outAttrs);
  }
}
