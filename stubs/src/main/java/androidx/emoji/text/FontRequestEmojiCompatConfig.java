// Stand-in for androidx.emoji (not served): only the members this app calls; androidx.emoji2 does the work.
package androidx.emoji.text;

import android.content.Context;

import androidx.core.provider.FontRequest;

/** Loads the emoji font from a downloadable-font provider (emoji2's FontRequestEmojiCompatConfig). */
public class FontRequestEmojiCompatConfig extends EmojiCompat.Config {
  public FontRequestEmojiCompatConfig(Context context, FontRequest request) {
    super(new androidx.emoji2.text.FontRequestEmojiCompatConfig(context, request));
  }
}
