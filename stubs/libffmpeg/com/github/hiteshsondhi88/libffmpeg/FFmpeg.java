/*
 * Stand-in for the libffmpeg library's FFmpeg, with only the members that the module calls: it
 * hands each command on to the machine's ffmpeg program (Debian's ffmpeg package).
 */
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {

  private static FFmpeg instance;
  private boolean running = false;

  public static synchronized FFmpeg getInstance(Context context) {
    if (instance == null) {
      instance = new FFmpeg();
    }
    return instance;
  }

  /**
   * Refuses where no ffmpeg program can be run.
   */
  public void loadBinary(LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
    // The handler is never called in this stub, unlike the library, whose loadBinary reports to it
    // through onStart, onSuccess or onFailure, and onFinish.
    try {
      new ProcessBuilder("ffmpeg", "-version").redirectErrorStream(true).start().waitFor();
    } catch (IOException | InterruptedException e) {
      throw new FFmpegNotSupportedException();
    }
  }

  /**
   * Runs ffmpeg with the command's space-separated arguments on a thread of its own, one command
   * at a time, and calls the handler on the main thread: onStart() first, onProgress(line) for
   * each line that ffmpeg prints, then onSuccess(output) if it exits with 0 or onFailure(output)
   * if not, and onFinish() last.
   */
  public synchronized void execute(String cmd, ExecuteBinaryResponseHandler handler)
      throws FFmpegCommandAlreadyRunningException {
    if (running) {
      throw new FFmpegCommandAlreadyRunningException();
    }
    running = true;
    Handler main = new Handler(Looper.getMainLooper());
    main.post(handler::onStart);
    new Thread(() -> {
      StringBuilder output = new StringBuilder();
      boolean success = false;
      try {
        List<String> args = new ArrayList<>(Arrays.asList(cmd.split(" ")));
        args.add(0, "ffmpeg");
        Process process = new ProcessBuilder(args).redirectErrorStream(true).start();
        process.getOutputStream().close();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        for (String line; (line = reader.readLine()) != null; ) {
          output.append(line).append('\n');
          String printed = line;
          main.post(() -> handler.onProgress(printed));
        }
        success = process.waitFor() == 0;
      } catch (IOException | InterruptedException e) {
        output.append(e);
      }
      boolean succeeded = success;
      main.post(() -> {
        if (succeeded) {
          handler.onSuccess(output.toString());
        } else {
          handler.onFailure(output.toString());
        }
        synchronized (this) {
          running = false;
        }
        handler.onFinish();
      });
    }).start();
  }
}
