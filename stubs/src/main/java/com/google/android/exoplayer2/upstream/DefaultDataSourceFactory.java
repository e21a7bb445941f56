// Stand-in for ExoPlayer 2.9/2.10 (not served at that version): only the members this app calls.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/** DataSources for local and http(s) Uris, sending the given user agent. */
public final class DefaultDataSourceFactory implements DataSource.Factory {
  private final Context context;
  private final String userAgent;

  public DefaultDataSourceFactory(Context context, String userAgent) {
    this.context = context.getApplicationContext();
    this.userAgent = userAgent;
  }

  @Override
  public InputStream open(Uri uri) throws IOException {
    if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
      URLConnection connection = new URL(uri.toString()).openConnection();
      connection.setRequestProperty("User-Agent", userAgent);
      return connection.getInputStream();
    }
    // asset: Uris fail here; ExoPlayer's DefaultDataSource reads them.
    return context.getContentResolver().openInputStream(uri);
  }
}
