/*
 * Stand-in for the libffmpeg library's refusal where no ffmpeg can be run.
 */
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegNotSupportedException extends Exception {
}
