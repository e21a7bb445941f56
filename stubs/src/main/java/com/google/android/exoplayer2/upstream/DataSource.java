// Stand-in for ExoPlayer 2.9/2.10 (not served at that version): only the members this app calls.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/** Where media bytes come from. */
public interface DataSource {
  /** Makes DataSources for a MediaSource. */
  interface Factory {
    /** The bytes at the Uri, from the start. */
    InputStream open(Uri uri) throws IOException;
  }
}
