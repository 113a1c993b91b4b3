/*
 * Stand-in for the libffmpeg library's response handler: the callbacks of FFmpeg.execute that the
 * module overrides.
 */
package com.github.hiteshsondhi88.libffmpeg;

public class ExecuteBinaryResponseHandler {

  /**
   * Success, with the whole output.
   */
  public void onSuccess(String output) {
  }

  /**
   * One line of output.
   */
  public void onProgress(String line) {
  }

  /**
   * Failure, with the whole output.
   */
  public void onFailure(String output) {
  }

  /**
   * Start.
   */
  public void onStart() {
  }

  /**
   * Finish, after success or failure.
   */
  public void onFinish() {
  }
}
