// Stand-in for ExoPlayer 2.9/2.10 (not served at that version): only the members this app calls.
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/** Helpers. */
public final class Util {
  private Util() {
  }

  /** "applicationName/versionName (Linux;Android release)", the User-Agent for media requests. */
  public static String getUserAgent(Context context, String applicationName) {
    String versionName;
    try {
      versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      versionName = "?";
    }
    // ExoPlayer adds an ExoPlayerLib token after this.
    return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ")";
  }
}
