/*
 * Posted from the placeholder's onResume to start its pulse and then its spin.
 */
package com.fenvitec.armedcam_videomodule;

class PulseStarter implements Runnable {

  final NoArmedCamFragment fragment;

  PulseStarter(NoArmedCamFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void run() {
    fragment.pulse();
    fragment.spin();
  }

}
