/*
 * Shows a title-less screen whose root layout hosts one of two fragments, picked on every resume
 * by whether another package is installed. The fragments are found again by fixed tags.
 */
package com.fenvitec.armedcam_videomodule;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;
import android.widget.RelativeLayout;

public class Main extends Activity {

  RelativeLayout rootLayout;

  /**
   * Any package-manager result counts as installed; only NameNotFoundException means absent, and
   * other exceptions propagate to the caller.
   */
  private boolean isPackageInstalled(String packageName) {
    PackageManager pm = getPackageManager();
    boolean installed = true;
    try {
      pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
    } catch (PackageManager.NameNotFoundException e) {
      installed = false;
    }
    return installed;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.main);
    // onResume adds fragments into this layout's id, so it relies on onCreate having set
    // rootLayout first.
    rootLayout = findViewById(R.id.root_mRL);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Without the main app installed, show the placeholder; otherwise swap it for the viewer. A
    // fragment that is already there, from an earlier resume or restored, is not added again.
    if (!isPackageInstalled("com.fenvitec.armedcam_main")) {
      if (getFragmentManager().findFragmentByTag("2131034113") == null) {
        getFragmentManager().beginTransaction().add(rootLayout.getId(),
            new NoArmedCamFragment(), "2131034113").commit();
      }
    } else {
      // This branch covers the package being installed after the placeholder appeared, for example
      // when the user returns after installing it.
      if (getFragmentManager().findFragmentByTag("2131034113") != null) {
        getFragmentManager().beginTransaction().remove(
            getFragmentManager().findFragmentByTag("2131034113")).commit();
      }
      if (getFragmentManager().findFragmentByTag("2131034118") == null) {
        getFragmentManager().beginTransaction().add(rootLayout.getId(),
            new VideoManagerViewerFragment(), "2131034118")
            .commit();
      }
    }
  }
}
