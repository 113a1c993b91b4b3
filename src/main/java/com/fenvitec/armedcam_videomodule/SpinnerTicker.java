/*
 * Advances a text spinner kept in VideoManager's static fields and sends the log text to
 * StatusLogger, with the frame appended when showSpinner is set.
 */
package com.fenvitec.armedcam_videomodule;

import android.os.Handler;

class SpinnerTicker implements Runnable {

  final VideoManager service;

  SpinnerTicker(VideoManager service) {
    this.service = service;
  }

  @Override
  public void run() {
    // Frames go \ then | then / then an em dash; any other value restarts at \.
    if (VideoManager.spinnerFrame.equals("\\")) {
      VideoManager.spinnerFrame = "|";
    } else if (VideoManager.spinnerFrame.equals("|")) {
      VideoManager.spinnerFrame = "/";
    } else if (VideoManager.spinnerFrame.equals("/")) {
      VideoManager.spinnerFrame = "\u2014";
    } else {
      VideoManager.spinnerFrame = "\\";
    }

    StatusLogger.getInstance().updateMessage(
        VideoManager.logText
            + (service.showSpinner ? " " + VideoManager.spinnerFrame : ""));

    if (VideoManager.logText.contains("DONE")) {
      StatusLogger.getInstance().setRunning(false);
    }

    // The loop ends once the logger stops, for instance after a DONE log.
    if (StatusLogger.getInstance().isRunning()) {
      new Handler().postDelayed(service.spinnerTask, 250);
    }

  }

}
