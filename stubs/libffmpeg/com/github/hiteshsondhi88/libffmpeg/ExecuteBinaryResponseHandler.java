/*
 * Stand-in for the libffmpeg library's response handler: the callbacks of FFmpeg.execute, under the
 * names that the module overrides.
 */
package com.github.hiteshsondhi88.libffmpeg;

public class ExecuteBinaryResponseHandler {

  /**
   * Success, with the whole output.
   */
  public void a(String output) {
  }

  /**
   * One line of output.
   */
  public void b(String line) {
  }

  /**
   * Failure, with the whole output.
   */
  public void c(String output) {
  }

  /**
   * Start.
   */
  public void a() {
  }

  /**
   * Finish, after success or failure.
   */
  public void b() {
  }
}
