// Stand-in for ExoPlayer 2.9/2.10 (not served at that version): only the members this app calls.
package com.google.android.exoplayer2.upstream.cache;

import java.io.File;

/**
 * A cache folder with an evictor: the folder is made if missing and brought within the evictor's
 * budget when the cache is opened. Nothing writes media into it here (the stand-in player reads
 * only the media's header, straight from its source).
 */
public final class SimpleCache implements Cache {
  private final File cacheDir;
  private final CacheEvictor evictor;

  public SimpleCache(File cacheDir, CacheEvictor evictor) {
    this.cacheDir = cacheDir;
    this.evictor = evictor;
    // Reusing a folder passes here; ExoPlayer throws.
    cacheDir.mkdirs();
    evictor.evict(cacheDir);
  }
}
