// Stand-in for ExoPlayer 2.9/2.10 (not served at that version): only the members this app calls.
package com.google.android.exoplayer2.upstream.cache;

import java.io.File;

/** Decides which cached files go when a cache is over its budget. */
public interface CacheEvictor {
  /** Deletes files of the cache folder until the rest fits the budget. */
  void evict(File cacheDir);
}
