/*
 * Keeps the back icon turning: each time a rotation ends, the fragment starts a new 60-second
 * turn; start and repeat events do nothing.
 */
package com.fenvitec.armedcam_videomodule;

import android.view.animation.Animation;

class RotateEndListener implements Animation.AnimationListener {

  final NoArmedCamFragment fragment;

  RotateEndListener(NoArmedCamFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onAnimationStart(Animation animation) {
  }

  @Override
  public void onAnimationEnd(Animation animation) {
    fragment.spin();
  }

  @Override
  public void onAnimationRepeat(Animation animation) {

  }

}
