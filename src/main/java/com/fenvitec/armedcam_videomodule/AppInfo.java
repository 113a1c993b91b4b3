/*
 * Holds the provider URI and column list for querying videos, and builds a header of app label and
 * version name followed by a blank line.
 */
package com.fenvitec.armedcam_videomodule;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

public class AppInfo {

  public static final Uri VIDEOS_URI = Uri
      .parse("content://com.fenvitec.armedcam_main.providers.Base/videos");

  public static final String[] PROJECTION = { "_id",
      "name", "step", "percent",
      "video_duration", "time_stamp", "fps",
      "video_size", "screen_size", "events" };

  Context context;

  public AppInfo(Context context) {
    this.context = context;
  }

  public String describeApp() {
    try {
      return context.getString(R.string.app_name) + " "
          + context.getPackageManager().getPackageInfo(
              context.getPackageName(), 0).versionName + "\n\n";
    } catch (PackageManager.NameNotFoundException e) {
      // Callers get null instead of a header when the lookup fails.
      return null;
    }
  }
}
