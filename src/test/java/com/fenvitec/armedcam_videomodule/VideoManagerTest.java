package com.fenvitec.armedcam_videomodule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.fenvitec.armedcam_main.MainApp;
import com.fenvitec.armedcam_main.Start;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;

/** The service, started by the main app. */
public class VideoManagerTest extends ModuleTest {

  /**
   * Duration 00:01:23.45 is 60000 + 23000 + 450 = 83450 ms; the stream line carries 1920x1080 and
   * 30 fps.
   */
  static final String PROBE = "  Duration: 00:01:23.45, start: 0.000000, bitrate: 59 kb/s\n"
      + "  Stream #0:0[0x1](und): Video: h264 (High) (avc1 / 0x31637661), yuv420p(progressive), "
      + "1920x1080 [SAR 1:1 DAR 16:9], 40 kb/s, 30 fps, 30 tbr, 15360 tbn (default)\n";

  @Before
  public void installMainApp() {
    MainApp.install(context);
  }

  @Test
  public void convertsARecording() throws Exception {
    File recording = new File(context.getCacheDir(), "clip.acv");
    MainApp.record(recording, Start.EXAMPLE_INDEX);
    Start.runToStop(start(MainApp.handOver(context, recording, false),
        () -> VideoManager.videoId != 0));

    ContentValues row = row();
    // The example is two seconds of 320x240 video at 10 fps, recorded on an 800x600 screen, hence
    // 2000, 10.0, 320x240 and 800x600 below.
    assertEquals("5", row.getAsString("step"));
    assertEquals("100", row.getAsString("percent"));
    assertEquals("2000", row.getAsString("video_duration"));
    assertEquals("10.0", row.getAsString("fps"));
    assertEquals("320x240", row.getAsString("video_size"));
    assertEquals("800x600", row.getAsString("screen_size"));
    assertTrue(row.getAsInteger("time_stamp") > 0);
    assertTrue(new File(MainApp.outputDir(), "clip.mp4").length() > 0);
    assertTrue(new File(MainApp.outputDir(), "clip.jpg_").length() > 0);
    assertEquals(0, MainApp.dataDir().list().length);
    assertTrue(VideoManager.logText.contains(context.getString(R.string.p5)));
    assertTrue(VideoManager.logText.contains(context.getString(R.string.ok) + "\nDONE"));
    assertNotNull(context.getSharedPreferences("vals", 0).getString("best", null));
  }

  @Test
  public void brokenRecordingEndsAtStepTen() throws Exception {
    File recording = new File(context.getCacheDir(), "broken.acv");
    // The file has no video stream and none of the trailer that MainApp.record appends.
    Files.write(recording.toPath(), "no video and no trailer".getBytes());
    Start.runToStop(start(MainApp.handOver(context, recording, false),
        () -> VideoManager.videoId != 0));

    ContentValues row = row();
    assertEquals("10", row.getAsString("step"));
    assertNotNull(row.getAsString("events"));
    // the time spent, as after a conversion that ends well
    assertTrue(row.getAsInteger("time_stamp") >= 0 && row.getAsInteger("time_stamp") < 60000);
    assertEquals(0, MainApp.dataDir().list().length);
  }

  @Test
  public void runsAPlainFfmpegCommand() throws Exception {
    File video = new File(context.getCacheDir(), "lavfi.mp4");
    // The stub FFmpeg splits cmd on single spaces, so this works only while the cache path holds
    // none; hold passes at once because this run adds no row.
    Start.runToStop(start(new Intent(context, VideoManager.class).putExtra("cmd",
        "-y -f lavfi -i testsrc=duration=1:size=64x48:rate=5 " + video), () -> true));
    assertTrue(video.length() > 0);
  }

  @Test
  public void probeOutputGivesRateDurationSizeAndFrameProgress() {
    VideoManager service = Robolectric.buildService(VideoManager.class).create().get();
    // The probe text arrives through onFailure, as it would from an ffmpeg run given an input and
    // no output, which exits with an error.
    FfmpegOutputListener listener = new FfmpegOutputListener(
        new EncodeTask(service, "_clip.acv", "", 1));
    listener.onFailure(PROBE);
    assertEquals(30f, service.frameRate, 0);
    assertEquals(83450, service.videoDuration);
    assertEquals(1920, service.videoWidth);
    assertEquals(1080, service.videoHeight);
    // only the first probe output is read
    String other = PROBE.replace("1920x1080", "1280x720").replace("30 fps", "29.97 fps");
    listener.onFailure(other);
    assertEquals(30f, service.frameRate, 0);
    // With ready set, the next output is parsed again and replaces the rate and the size.
    service.ready = true;
    listener.onFailure(other);
    assertEquals(29.97f, service.frameRate, 0);
    assertEquals(1280, service.videoWidth);
    assertEquals(720, service.videoHeight);

    // frame lines count only while the overlay and the watermark are laid on
    context.getContentResolver().insert(AppInfo.VIDEOS_URI, new ContentValues());
    VideoManager.videoId = 1;
    service.frameCount = 300;
    listener.onProgress("frame=  150 fps= 30 q=-1.0 size=       0kB");
    assertEquals(null, row().getAsString("percent"));
    service.step = 2;
    listener.onProgress("frame=  150 fps= 30 q=-1.0 size=       0kB");
    // Frame 150 of frameCount 300 gives 150 * 100 / 300 = 50.
    assertEquals("50", row().getAsString("percent"));
  }

  @Test
  public void labelsDrawFramesNamedFromOne() throws Exception {
    VideoManager service = Robolectric.buildService(VideoManager.class).create().get();
    service.framesDir = context.getCacheDir();
    service.screenWidth = 800;
    service.screenHeight = 600;
    service.videoWidth = 320;
    service.videoHeight = 240;
    service.videoDuration = 1000;
    EncodeTask task = new EncodeTask(service, "_clip.acv", "", 1);
    // renderFrame is private, so it is reached by reflection; its exceptions arrive wrapped in
    // InvocationTargetException.
    Method render = EncodeTask.class.getDeclaredMethod("renderFrame", int.class, String.class);
    render.setAccessible(true);

    String label = "com.fenvitec.armedcam_main/hud;target?1[200 150 600 450];";
    render.invoke(task, 0, label);
    render.invoke(task, 1, label);
    render.invoke(task, 41, "reticle?2[13,90,1500];{true}sniperview;");
    // Frame index 0 is written as 000001.png and index 41 as 000042.png: six digits, counted from
    // one. The same label twice gives identical bytes.
    byte[] first = Files.readAllBytes(new File(service.framesDir, "000001.png").toPath());
    assertArrayEquals(first, Files.readAllBytes(new File(service.framesDir, "000002.png").toPath()));
    assertTrue(new File(service.framesDir, "000042.png").exists());
    // a package prefix before the sniperview flag, and a package that isn't installed
    render.invoke(task, 42, "com.fenvitec.armedcam_main/{true}sniperview;");
    // An uninstalled package does not stop the frame: 000044.png for index 43 is still written.
    render.invoke(task, 43, "com.fenvitec.armedcam_absent/hud;");
    assertTrue(new File(service.framesDir, "000044.png").exists());
    try {
      render.invoke(task, 44, "armedcam_missing;");
      throw new AssertionError("a drawable that the main app lacks was drawn");
    } catch (InvocationTargetException e) {
      assertTrue(e.getCause() instanceof Resources.NotFoundException);
    }

    // fitted inside the bounds: a landscape squarer than them, a portrait into narrow ones
    Bitmap landscape = BitmapUtils.scaleBitmap(Bitmap.createBitmap(1000, 900,
        Bitmap.Config.ARGB_8888), 800, 400, 0, false);
    // 1000x900 into 800x400: the height binds, 400 / 900 = 0.444, and 1000 * 0.444 = 444.
    assertEquals(444, landscape.getWidth());
    assertEquals(400, landscape.getHeight());
    Bitmap portrait = BitmapUtils.scaleBitmap(Bitmap.createBitmap(1000, 2000,
        Bitmap.Config.ARGB_8888), 300, 1000, 0, false);
    // 1000x2000 into 300x1000: the width binds, 300 / 1000 = 0.3, giving 300x600.
    assertEquals(300, portrait.getWidth());
    assertEquals(600, portrait.getHeight());

    IndexedName item = new IndexedName("1500#{false}sniperview;|2000#hud;|");
    // The index is read up to #, and the name up to the first |; the entries after it are ignored.
    assertEquals(1500, item.index);
    assertEquals("{false}sniperview;", item.name);
  }
}
