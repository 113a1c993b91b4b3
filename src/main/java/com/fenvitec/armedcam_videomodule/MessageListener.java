/*
 * Receives each status text that StatusLogger sends, both on updates and on periodic resends.
 */
package com.fenvitec.armedcam_videomodule;

public interface MessageListener {
  void onMessage(String message);
}
