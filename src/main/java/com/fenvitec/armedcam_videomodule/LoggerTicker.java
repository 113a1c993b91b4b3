/*
 * Every 250 ms, sends the logger's stored message to its listener, then reposts itself on the
 * logger's handler.
 */
package com.fenvitec.armedcam_videomodule;

class LoggerTicker implements Runnable {

  final StatusLogger owner;

  LoggerTicker(StatusLogger owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    owner.listener.onMessage(owner.message);
    owner.handler.postDelayed(this, 250);
  }
}
