/*
 * The module's start under Robolectric, beside the main app's stand-in:
 *   mvn test -Dtest=Start [-Dmainapp=false] [-Drecording=PATH [-Dfriendlyfire=true]]
 * It launches Main and, given a recording, hands it over as the main app does (recording an
 * example there first if PATH does not exist), runs the main looper until VideoManager stops
 * itself, prints the screen, the viewer's text and the recording's row, and copies the finished
 * video and thumbnail to target/start.
 */
package com.fenvitec.armedcam_main;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import com.fenvitec.armedcam_videomodule.AppInfo;
import com.fenvitec.armedcam_videomodule.Main;
import com.fenvitec.armedcam_videomodule.R;
import com.fenvitec.armedcam_videomodule.VideoManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Start {

  /** Labels of each type: 0 full frame, 1 a screen rectangle, 2 a turned reticle, sniperview. */
  public static final String EXAMPLE_INDEX = "0#hud;|500#target?1[200 150 600 450];|"
      + "1000#hud;reticle?2[11,100,2000];|1500#{false}sniperview;|";

  /**
   * Runs the main looper, as Android does, until done; false after two minutes.
   */
  public static boolean loopUntil(BooleanSupplier done) throws InterruptedException {
    long end = System.currentTimeMillis() + 120000;
    while (!done.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        return false;
      }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      Thread.sleep(5);
    }
    return true;
  }

  /**
   * Runs the main looper until the service stops itself, then destroys it as Android does.
   */
  public static void runToStop(ServiceController<VideoManager> service)
      throws InterruptedException {
    assertTrue("VideoManager did not stop",
        loopUntil(() -> shadowOf(service.get()).isStoppedBySelf()));
    service.destroy();
  }

  @Test
  public void start() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    boolean installed = !"false".equals(System.getProperty("mainapp"));
    if (installed) {
      MainApp.install(context);
    } else {
      // The placeholder's animations restart themselves forever on a running choreographer.
      ShadowChoreographer.setPaused(true);
    }
    Main main = Robolectric.buildActivity(Main.class).setup().get();
    String recording = System.getProperty("recording");
    if (installed && recording != null && !recording.isEmpty()) {
      File file = new File(recording);
      if (!file.exists()) {
        MainApp.record(file, EXAMPLE_INDEX);
        System.out.println("Recorded an example to " + file);
      }
      Intent intent = MainApp.handOver(context, file, Boolean.getBoolean("friendlyfire"));
      ServiceController<VideoManager> service = Robolectric.buildService(VideoManager.class,
          intent).create().startCommand(0, 1);
      runToStop(service);
      try (Cursor row = context.getContentResolver().query(VideosProvider.VIDEOS,
          AppInfo.PROJECTION, null, null, null)) {
        row.moveToLast();
        System.out.println("Row:");
        for (String column : AppInfo.PROJECTION) {
          System.out.println("  " + column + " = " + row.getString(row.getColumnIndex(column)));
        }
      }
      File out = new File("target/start");
      out.mkdirs();
      for (File made : MainApp.outputDir().listFiles()) {
        Files.copy(made.toPath(), new File(out, made.getName()).toPath(),
            StandardCopyOption.REPLACE_EXISTING);
        System.out.println("Copied " + made.getName() + " to " + out.getAbsolutePath());
      }
    }
    long settled = System.currentTimeMillis() + 1000;
    loopUntil(() -> System.currentTimeMillis() > settled);
    Fragment shown = main.getFragmentManager().findFragmentById(R.id.root_mRL);
    System.out.println("Screen: " + shown.getClass().getSimpleName());
    TextView log = main.findViewById(R.id.log_vmvTV);
    if (log != null) {
      System.out.println(log.getText());
    }
  }
}
