/*
 * Tests the VideoManagerViewerFragment that Main shows with the main app installed, found by its
 * tag after launch. It checks the summary built from the saved log and the provider rows, and the
 * live log and spinner while a held conversion runs. It also checks how one row's step and percent
 * move the progress bar. Text is compared while Start.loopUntil runs the main looper, since
 * changes reach the view only as the looper runs.
 */
package com.fenvitec.armedcam_videomodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.MatrixCursor;

import com.fenvitec.armedcam_main.MainApp;
import com.fenvitec.armedcam_main.Start;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

/** With the main app installed, Main shows the viewer. */
public class VideoManagerViewerFragmentTest extends ModuleTest {

  ActivityController<Main> main;
  VideoManagerViewerFragment viewer;

  @Before
  public void launch() {
    MainApp.install(context);
    main = Robolectric.buildActivity(Main.class).setup();
    viewer = (VideoManagerViewerFragment) main.get().getFragmentManager().findFragmentByTag("2131034118");
  }

  String shown() {
    return viewer.logView.getText().toString();
  }

  @Test
  public void summaryShowsNoDataThenTotalsScoreAndLastLog() throws Exception {
    String app = new AppInfo(context).describeApp();
    // The saved log begins with describeApp's text, yet the expected screens show that text only
    // once, at the top.
    context.getSharedPreferences("vals", 0).edit().putString("lastlog", app + "saved log").commit();
    // With no rows yet, the summary shows no_data even though a last log is saved.
    assertTrue(Start.loopUntil(() -> shown().equals(app + context.getString(R.string.no_data))));

    for (int[] times : new int[][] {{60000, 20000}, {30000, 25000}}) {
      ContentValues row = new ContentValues();
      row.put("name", "_clip.acv");
      row.put("video_duration", times[0]);
      row.put("time_stamp", times[1]);
      context.getContentResolver().insert(AppInfo.VIDEOS_URI, row);
    }
    // Filmed time is 60000 + 30000 = 90000 ms, shown as 01:30. Editing time is 20000 + 25000 =
    // 45000 ms, shown as 00:45. The score is 45000 / 90000 = 0.50000.
    String summary = app + "01:30 - " + context.getString(R.string.total_time_filmed) + "\n"
        + "00:45 - " + context.getString(R.string.total_time_editing) + "\n"
        + "0.50000 - " + context.getString(R.string.global_score) + "\n\n"
        + context.getString(R.string.lastlog) + "saved log";
    assertTrue(Start.loopUntil(() -> shown().equals(summary)));
    // the screen goes off and on again: still one viewer
    main.pause().resume();
    assertEquals(1, main.get().rootLayout.getChildCount());
  }

  @Test
  public void liveStatusShowsTheLogWithItsSpinnerAndTheRowsProgress() throws Exception {
    File recording = new File(context.getCacheDir(), "clip.acv");
    Files.write(recording.toPath(), new byte[] {1});
    // The task waits, so that the status stays still while it is read.
    AtomicBoolean released = new AtomicBoolean();
    ServiceController<VideoManager> service = start(MainApp.handOver(context, recording, false),
        released::get);
    // The handover inserted the first row, so videoId 1 means the service has found it.
    assertTrue(Start.loopUntil(() -> VideoManager.videoId == 1));
    assertTrue(VideoManager.logText.contains(context.getString(R.string.p0)));
    assertTrue(Start.loopUntil(
        () -> shown().equals(VideoManager.logText + " " + VideoManager.spinnerFrame)));

    ContentValues row = new ContentValues();
    row.put("step", 3);
    row.put("percent", 40);
    context.getContentResolver().update(ContentUris.withAppendedId(AppInfo.VIDEOS_URI, 1), row,
        null, null);
    // Step 3 at 40 percent gives 240, with a secondary progress of 120.
    assertTrue(Start.loopUntil(() -> viewer.progressBar.getProgress() == 240));
    assertEquals(120, viewer.progressBar.getSecondaryProgress());
    released.set(true);
    // Without the release the held task never lets the service stop, and runToStop fails after two
    // minutes.
    Start.runToStop(service);
  }

  /** Each step after the probe takes 100 of the bar's 300; a finished step counts whole. */
  @Test
  public void progressBarArithmetic() {
    VideoManager.videoId = 1;
    // step, percent, then the progress and secondary progress that they give
    int[][] cases = {{1, 40, 40, 120}, {2, 5, 105, 15}, {3, 100, 200, 0}, {5, 70, 200, 0}};
    for (int[] c : cases) {
      try (MatrixCursor cursor = new MatrixCursor(AppInfo.PROJECTION)) {
        cursor.newRow().add("_id", 1).add("step", c[0]).add("percent", c[1]);
        // Row 2 at step 4 must leave the bar alone: only the row whose _id equals
        // VideoManager.videoId counts.
        cursor.newRow().add("_id", 2).add("step", 4).add("percent", 10);
        // Calls the loader callback directly, so the bar is set at once without running the
        // looper.
        viewer.onLoadFinished(viewer.loader, cursor);
      }
      assertEquals(c[2], viewer.progressBar.getProgress());
      assertEquals(c[3], viewer.progressBar.getSecondaryProgress());
    }
  }
}
