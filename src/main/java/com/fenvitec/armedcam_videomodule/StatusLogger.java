/*
 * Process-wide singleton holding a listener and the latest status text; while running,
 * updateMessage forwards new text at once and LoggerTicker resends the stored text every 250 ms.
 */
package com.fenvitec.armedcam_videomodule;

import android.os.Handler;
import android.util.Log;

public class StatusLogger {

  private static StatusLogger instance;

  private boolean running = false;
  MessageListener listener;
  String message = "logger";

  /**
   * The handler is created with the singleton, so the first getInstance call must happen on a
   * thread with a Looper.
   */
  Handler handler = new Handler();
  private Runnable ticker = new LoggerTicker(this);

  private StatusLogger() {
  }

  public static StatusLogger getInstance() {
    if (instance == null) {
      instance = new StatusLogger();
    }
    return instance;
  }

  private void refresh() {
    if (running) {
      ticker.run();
    } else {
      handler.removeCallbacks(ticker);
    }
  }

  public void setListener(MessageListener listener) {
    this.listener = listener;
  }

  public void updateMessage(String message) {
    Log.d("shunami", "updateMessage");
    if (running) {
      this.message = message;
      listener.onMessage(message);
    }
  }

  public void setRunning(boolean running) {
    Log.d("shunami", "changeState");
    // Changes are ignored while no listener is set, so running only becomes true once one exists.
    if (listener != null) {
      this.running = running;
      refresh();
    }
  }

  public boolean isRunning() {
    return running;
  }
}
