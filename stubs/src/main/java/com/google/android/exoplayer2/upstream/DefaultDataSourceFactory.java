// Stand-in for ExoPlayer 2.9/2.10 (not served at that version): only the members this app calls.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

/** DataSources for local and http(s) Uris, sending the given user agent. */
public final class DefaultDataSourceFactory implements DataSource.Factory {
  private final Context context;
  private final String userAgent;

  public DefaultDataSourceFactory(Context context, String userAgent) {
    this.context = context.getApplicationContext();
    this.userAgent = userAgent;
  }
}
