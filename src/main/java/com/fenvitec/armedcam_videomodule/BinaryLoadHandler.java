/*
 * Extends the libffmpeg load handler without overriding any callback, and only keeps the
 * VideoManager it is built with.
 */
package com.fenvitec.armedcam_videomodule;

import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;

class BinaryLoadHandler extends LoadBinaryResponseHandler {

  final VideoManager service;

  BinaryLoadHandler(VideoManager service) {
    this.service = service;
  }

}
