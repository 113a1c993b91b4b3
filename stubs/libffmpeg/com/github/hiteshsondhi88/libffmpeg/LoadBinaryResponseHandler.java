/*
 * Stand-in for the libffmpeg library's handler of FFmpeg.loadBinary, which the module extends.
 */
package com.github.hiteshsondhi88.libffmpeg;

/**
 * Empty here; the library's handler has onStart, onSuccess, onFailure and onFinish.
 */
public class LoadBinaryResponseHandler {
}
