/*
 * Stand-in for the companion main app (com.fenvitec.armedcam_main), which these machines lack, as
 * far as the module meets it: its package installed, its videos provider, its drawables, its data
 * and output folders, its recordings and its hand-over of a recording to VideoManager.
 */
package com.fenvitec.armedcam_main;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;

import com.fenvitec.armedcam_videomodule.VideoManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.DeflaterOutputStream;

public class MainApp {

  public static final String PACKAGE = "com.fenvitec.armedcam_main";
  /** The screen that the recordings' type 1 rectangles are measured on. */
  static final int SCREEN_WIDTH = 800;
  static final int SCREEN_HEIGHT = 600;

  /**
   * Installs the package, its drawables, its folders and its provider.
   */
  public static VideosProvider install(Context context) {
    PackageInfo info = new PackageInfo();
    info.packageName = PACKAGE;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = PACKAGE;
    shadowOf(context.getPackageManager()).installPackage(info);
    ShadowPackageManager.resources.put(PACKAGE, new Drawables(context.getResources()));
    dataDir().mkdirs();
    outputDir().mkdirs();
    return Robolectric.setupContentProvider(VideosProvider.class, VideosProvider.AUTHORITY);
  }

  /** Where the main app keeps its recordings, and the module its temp files. */
  public static File dataDir() {
    return new File(Environment.getExternalStorageDirectory(), "Android/data/" + PACKAGE);
  }

  /** Where the module moves the finished videos and thumbnails. */
  public static File outputDir() {
    return new File(Environment.getExternalStorageDirectory(), "Armed Cam");
  }

  /**
   * Records a two-second 320x240 video at 10 fps, followed by the trailer: the compressed index
   * ("ms#label|..."), its length, the screen size and the start offset 0.
   */
  public static void record(File file, String index) throws IOException, InterruptedException {
    Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-f", "lavfi", "-i",
        "testsrc=size=320x240:rate=10:duration=2", "-pix_fmt", "yuv420p", "-f", "mp4",
        file.getPath()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
        .start();
    if (ffmpeg.waitFor() != 0) {
      throw new IOException("ffmpeg could not record " + file);
    }
    ByteArrayOutputStream compressed = new ByteArrayOutputStream();
    try (DeflaterOutputStream out = new DeflaterOutputStream(compressed)) {
      out.write(index.getBytes(StandardCharsets.UTF_8));
    }
    try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file, true))) {
      compressed.writeTo(out);
      out.writeInt(compressed.size());
      out.writeInt(SCREEN_WIDTH);
      out.writeInt(SCREEN_HEIGHT);
      out.writeInt(0);
    }
  }

  /**
   * Hands a recording over as the main app does: places it in the data folder as "_NAME.acv", adds
   * its row and returns the intent that starts VideoManager with the extras filename and
   * friendlyfire.
   */
  public static Intent handOver(Context context, File recording, boolean friendlyFire)
      throws IOException {
    String fileName = "_" + recording.getName().replaceFirst("\\.[^.]*$", "") + ".acv";
    Files.copy(recording.toPath(), new File(dataDir(), fileName).toPath(),
        StandardCopyOption.REPLACE_EXISTING);
    ContentValues row = new ContentValues();
    row.put("name", fileName);
    row.put("step", 0);
    row.put("percent", 0);
    row.put("time_stamp", 0);
    context.getContentResolver().insert(VideosProvider.VIDEOS, row);
    return new Intent(context, VideoManager.class).putExtra("filename", fileName)
        .putExtra("friendlyfire", friendlyFire);
  }
}
