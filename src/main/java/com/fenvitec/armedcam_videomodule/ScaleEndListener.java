/*
 * Chains the pulse: each time a scale animation ends, the fragment starts the opposite one, so
 * shrink and grow alternate; other events do nothing.
 */
package com.fenvitec.armedcam_videomodule;

import android.view.animation.Animation;

class ScaleEndListener implements Animation.AnimationListener {

  final NoArmedCamFragment fragment;

  ScaleEndListener(NoArmedCamFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onAnimationStart(Animation animation) {
  }

  @Override
  public void onAnimationEnd(Animation animation) {
    fragment.pulse();
  }

  @Override
  public void onAnimationRepeat(Animation animation) {

  }

}
