/*
 * Background service that, for each start whose file name or command is non-empty, logs progress,
 * starts a provider query for the file's row id when a file name is set, and queues an EncodeTask
 * on a single worker thread. Log text and video id are static and shared: SpinnerTicker reads
 * logText, appendLog saves it to preferences, the loader fills videoId and onDestroy resets it.
 * The FFmpeg binary load starts in onCreate.
 */
package com.fenvitec.armedcam_videomodule;

import android.app.Service;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.IBinder;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public class VideoManager extends Service implements
    Loader.OnLoadCompleteListener<Cursor> {

  final int mode = 1;
  File tempDir;
  File recordingFile;
  File framesDir;
  File trimmedFile;

  BitmapUtils bitmapUtils = new BitmapUtils();

  SharedPreferences prefs;
  SharedPreferences.Editor prefsEditor;

  ExecutorService executor;

  FFmpeg ffmpeg;
  String status;

  Resources resources;
  String lastLabel = "";
  String indexText;
  CursorLoader cursorLoader;

  final String mainPackage = "com.fenvitec.armedcam_main";
  /**
   * Zero means not found yet; findVideoId only fills it while it is 0.
   */
  static int videoId = 0;

  static String logText = "";
  static String spinnerFrame = "\\";
  final Semaphore lock = new Semaphore(0);

  boolean ready = true;
  boolean failed = false;
  boolean showSpinner = false;
  float frameRate = 0, frameTime = 0;

  Runnable spinnerTask = new SpinnerTicker(this);

  int videoDuration = 0, frameCount = 0, screenWidth = 0, screenHeight = 0, videoWidth = 0,
      videoHeight = 0, step = 0, frameNumber = 0;

  long startTime = 0;

  String fileName = "", command = "", cmdLabel;
  static boolean friendlyFire = false;
  // The bar spans the three 100-unit steps after the probe, never two.
  static boolean twoStepProgress = false;
  float framePeriod;
  ArrayList<IndexedName> items;

  /**
   * Gives month-day and a time with milliseconds after a colon, plus three trailing spaces
   * separating it from the text appended next.
   */
  final String formatTimestamp() {
    Calendar calendar = Calendar.getInstance();
    SimpleDateFormat format;

    format = new SimpleDateFormat("MM-dd HH:mm:ss:SSS", Locale.getDefault());
    return format.format(calendar.getTime()) + "   ";
  }

  final void appendLog(String entry) {
    // Spinner flag is flipped around the update and restored afterwards
    showSpinner = !showSpinner;
    logText += entry;
    showSpinner = !showSpinner;
    // commit writes synchronously, and "lastlog" always holds the whole log so far, not only this
    // entry.
    prefsEditor.putString("lastlog", logText).commit();
  }

  @Override
  public void onLoadComplete(Loader<Cursor> loader, Cursor data) {
    findVideoId(loader, data);
  }

  public void findVideoId(Loader<Cursor> loader, Cursor data) {

    // Runs only while no id is known. Every row is checked, so the last row with a matching name
    // wins, and an empty cursor leaves the id unchanged.
    if (data.moveToFirst() && videoId == 0) {
      do {
        if (fileName.equals(data.getString(data.getColumnIndex("name")))) {
          videoId = data.getInt(data.getColumnIndex("_id"));
        }
      } while (data.moveToNext());
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    startTime = Calendar.getInstance().getTimeInMillis();
    prefs = getSharedPreferences("vals", MODE_PRIVATE);
    prefsEditor = prefs.edit();

    logText = new AppInfo(this).describeApp();

    appendLog(formatTimestamp() + getString(R.string.p00));
    // If no listener is registered with StatusLogger yet, this call is ignored and the spinner
    // below ticks once without reposting.
    StatusLogger.getInstance().setRunning(true);
    spinnerTask.run();

    showSpinner = true;

    ffmpeg = FFmpeg.getInstance(getApplicationContext());
    try {
      // On an unsupported device the exception is ignored and start-up goes on.
      ffmpeg.loadBinary(new BinaryLoadHandler(this));
    } catch (FFmpegNotSupportedException e) {
    }

    // A single thread runs queued tasks one at a time, in the order onStartCommand submits them.
    executor = Executors.newFixedThreadPool(1);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (cursorLoader != null) {
      cursorLoader.unregisterListener(this);
      cursorLoader.cancelLoad();
      cursorLoader.stopLoading();
    }
    // A load that ended after finish() may have set the id again; the next video needs it at 0.
    videoId = 0;
    // Queued tasks have all run once the service stops; the worker thread ends with them.
    executor.shutdown();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    if (intent != null) {
      if (intent.getStringExtra("filename") != null) {
        fileName = intent.getStringExtra("filename");
      }
      if (intent.getStringExtra("cmd") != null) {
        command = intent.getStringExtra("cmd");
      }

      // Extras persist in fields, so an intent without a filename reuses the last one, and an
      // intent with neither extra only proceeds if earlier values exist.
      if (fileName.length() > 0 || command.length() > 0) {
        appendLog(getString(R.string.ok) + formatTimestamp() + getString(R.string.p0));

        if (fileName.length() > 0) {

          // The flag is static, so it is shared across instances and stays until the next intent
          // with a filename sets it again.
          friendlyFire = intent.getBooleanExtra("friendlyfire",
              false);

          // The video id arrives asynchronously through onLoadComplete, possibly after the task
          // has started. An earlier video's loader is stopped as onDestroy stops the last one.
          if (cursorLoader != null) {
            cursorLoader.unregisterListener(this);
            cursorLoader.cancelLoad();
            cursorLoader.stopLoading();
          }
          cursorLoader = new CursorLoader(this.getApplicationContext(),
              AppInfo.VIDEOS_URI, AppInfo.PROJECTION, null, null, null);
          // The listener is registered before loading starts, so the first result reaches
          // onLoadComplete.
          cursorLoader.registerListener(1, this);
          cursorLoader.startLoading();
        }
        EncodeTask task = new EncodeTask(this, fileName, command, startId);
        executor.execute(task);
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

}
