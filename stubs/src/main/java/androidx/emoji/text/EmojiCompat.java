// Stand-in for androidx.emoji (not served): only the members this app calls; androidx.emoji2 does the work.
package androidx.emoji.text;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's entry to emoji processing, handed on to androidx.emoji2's EmojiCompat. With no font
 * (no provider on the device) init reports the failure through the callbacks and process() returns
 * the text unchanged.
 */
public class EmojiCompat {
  private static volatile EmojiCompat instance;

  private final androidx.emoji2.text.EmojiCompat delegate;

  private EmojiCompat(androidx.emoji2.text.EmojiCompat delegate) {
    this.delegate = delegate;
  }

  /**
   * Starts loading with the config. emoji2 keeps the first instance of the process, so a later
   * init (a new Application in the same process) reuses it; the config's callbacks are then
   * registered on that instance, which calls them at once (on the main thread) if loading has
   * already ended.
   */
  public static EmojiCompat init(Config config) {
    boolean existed = androidx.emoji2.text.EmojiCompat.isConfigured();
    androidx.emoji2.text.EmojiCompat loaded = androidx.emoji2.text.EmojiCompat.init(config.delegate);
    if (existed) {
      for (InitCallback callback : config.callbacks) {
        loaded.registerInitCallback(callback.bridge);
      }
    }
    synchronized (EmojiCompat.class) {
      if (instance == null || instance.delegate != loaded) {
        instance = new EmojiCompat(loaded);
      }
      return instance;
    }
  }

  /** @throws IllegalStateException before init */
  public static EmojiCompat get() {
    EmojiCompat current = instance;
    if (current == null) {
      throw new IllegalStateException("EmojiCompat is not initialized. Please call EmojiCompat.init() first");
    }
    return current;
  }

  /** Emoji spans once the font is loaded; until then (or after a failed load) the text itself. */
  public CharSequence process(CharSequence charSequence) {
    // Before the font loads, or after it fails, this returns the text unchanged, whereas
    // androidx.emoji's process throws IllegalStateException then.
    if (charSequence == null
        || delegate.getLoadState() != androidx.emoji2.text.EmojiCompat.LOAD_STATE_SUCCEEDED) {
      return charSequence;
    }
    return delegate.process(charSequence);
  }

  /** Told once when loading ends, on the main thread. */
  public abstract static class InitCallback {
    final androidx.emoji2.text.EmojiCompat.InitCallback bridge =
        new androidx.emoji2.text.EmojiCompat.InitCallback() {
          @Override
          public void onInitialized() {
            InitCallback.this.onInitialized();
          }

          @Override
          public void onFailed(Throwable throwable) {
            InitCallback.this.onFailed(throwable);
          }
        };

    public void onInitialized() {
    }

    public void onFailed(Throwable throwable) {
    }
  }

  /** Settings for init, kept on the emoji2 config that does the loading. */
  public abstract static class Config {
    final androidx.emoji2.text.EmojiCompat.Config delegate;
    final List<InitCallback> callbacks = new ArrayList<>();

    protected Config(androidx.emoji2.text.EmojiCompat.Config delegate) {
      this.delegate = delegate;
    }

    public Config setReplaceAll(boolean replaceAll) {
      delegate.setReplaceAll(replaceAll);
      return this;
    }

    public Config registerInitCallback(InitCallback initCallback) {
      if (initCallback == null) throw new NullPointerException("initCallback cannot be null");
      callbacks.add(initCallback);
      delegate.registerInitCallback(initCallback.bridge);
      return this;
    }
  }
}
