// Stand-in for ExoPlayer 2.9/2.10 (not served at that version): only the members this app calls.
package com.google.android.exoplayer2.upstream.cache;

/** A store of media bytes on disk. */
public interface Cache {
}
