/*
 * Base for the module's Robolectric tests. Before each test it clears VideoManager.videoId and the
 * StatusLogger singleton. It offers start, which queues a gate task on the service's executor
 * before issuing the start command, and row, which reads the provider's first row through
 * AppInfo's projection.
 */
package com.fenvitec.armedcam_videomodule;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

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
   * Starts VideoManager with the intent; its task waits until hold passes. A task that finds a
   * row waits until the service's own loader has found it, so that no update goes to id 0.
   */
  ServiceController<VideoManager> start(Intent intent, BooleanSupplier hold) {
    ServiceController<VideoManager> service = Robolectric.buildService(VideoManager.class, intent)
        .create();
    // Queued before startCommand, so the gate comes ahead of any work the command queues on the
    // same executor.
    service.get().executor.execute(() -> {
      while (!hold.getAsBoolean()) {
        // Polls every millisecond instead of blocking, so hold may read any state, such as a
        // static or an AtomicBoolean.
        LockSupport.parkNanos(1000000);
      }
    });
    return service.startCommand(0, 1);
  }

  /** The first row of the main app's provider. */
  ContentValues row() {
    try (Cursor cursor = context.getContentResolver().query(AppInfo.VIDEOS_URI,
        AppInfo.PROJECTION, null, null, null)) {
      ContentValues row = new ContentValues();
      // With no rows, moveToFirst returns false and reading the row then fails, so callers must
      // have inserted one.
      cursor.moveToFirst();
      DatabaseUtils.cursorRowToContentValues(cursor, row);
      return row;
    }
  }
}
