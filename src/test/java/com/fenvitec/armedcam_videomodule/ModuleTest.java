package com.fenvitec.armedcam_videomodule;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.fenvitec.armedcam_main.Start;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.locks.LockSupport;

/**
 * What the tests share: the module's statics, which outlive each test as they outlive each
 * service in one process, and a run of VideoManager to its end.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ModuleTest {

  final Context context = RuntimeEnvironment.getApplication();

  @Before
  public void resetStatics() {
    VideoManager.videoId = 0;
    StatusLogger.getInstance().setRunning(false);
    StatusLogger.getInstance().setListener(null);
  }

  /**
   * Starts VideoManager with the intent and runs until it stops itself. With a row to find, its
   * task waits until the service's own loader has found it, so that no update goes to id 0.
   */
  VideoManager run(Intent intent, boolean findsRow) throws InterruptedException {
    ServiceController<VideoManager> service = Robolectric.buildService(VideoManager.class, intent)
        .create();
    if (findsRow) {
      service.get().executor.execute(() -> {
        while (VideoManager.videoId == 0) {
          LockSupport.parkNanos(1000000);
        }
      });
    }
    service.startCommand(0, 1);
    assertTrue(Start.loopUntil(() -> shadowOf(service.get()).isStoppedBySelf()));
    service.destroy();
    return service.get();
  }

  /** The first row of the main app's provider. */
  ContentValues row() {
    try (Cursor cursor = context.getContentResolver().query(AppInfo.VIDEOS_URI,
        AppInfo.PROJECTION, null, null, null)) {
      ContentValues row = new ContentValues();
      cursor.moveToFirst();
      DatabaseUtils.cursorRowToContentValues(cursor, row);
      return row;
    }
  }
}
