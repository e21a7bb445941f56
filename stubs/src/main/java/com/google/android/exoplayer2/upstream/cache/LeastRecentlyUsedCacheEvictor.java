// Stand-in for ExoPlayer 2.9/2.10 (not served at that version): only the members this app calls.
package com.google.android.exoplayer2.upstream.cache;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Keeps at most maxBytes, dropping the least recently modified files first. */
public final class LeastRecentlyUsedCacheEvictor implements CacheEvictor {
  private final long maxBytes;

  public LeastRecentlyUsedCacheEvictor(long maxBytes) {
    this.maxBytes = maxBytes;
  }

  @Override
  public void evict(File cacheDir) {
    List<File> files = new ArrayList<>();
    collect(cacheDir, files);
    long total = 0;
    for (File file : files) total += file.length();
    Collections.sort(files, new Comparator<File>() {
      @Override
      public int compare(File a, File b) {
        // Sorted by modification time; ExoPlayer sorts by each cached span's last access.
        return Long.compare(a.lastModified(), b.lastModified());
      }
    });
    for (File file : files) {
      if (total <= maxBytes) break;
      long length = file.length();
      if (file.delete()) total -= length;
    }
  }

  private static void collect(File dir, List<File> into) {
    File[] children = dir.listFiles();
    if (children == null) return;
    for (File child : children) {
      if (child.isDirectory()) collect(child, into);
      else into.add(child);
    }
  }
}
