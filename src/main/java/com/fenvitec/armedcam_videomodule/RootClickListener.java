/*
 * Click listener that asks its fragment to start a VIEW intent for the market details URI of
 * com.fenvitec.armedcam_main.
 */
package com.fenvitec.armedcam_videomodule;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class RootClickListener implements View.OnClickListener {

  final NoArmedCamFragment fragment;

  RootClickListener(NoArmedCamFragment fragment) {
    this.fragment = fragment;
  }

  /**
   * Sends the user to the store listing of the missing main app.
   */
  @Override
  public void onClick(View v) {
    // Fragment.startActivity throws if the fragment is no longer attached to an activity.
    fragment.startActivity(new Intent(Intent.ACTION_VIEW,
        Uri.parse("market://details?id=com.fenvitec.armedcam_main")));
  }

}
