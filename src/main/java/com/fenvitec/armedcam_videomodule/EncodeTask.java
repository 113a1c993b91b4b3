/*
 * Turns one recording into a converted video with a frame-by-frame overlay, driving ffmpeg through
 * a chain of blocking commands. run() first runs an optional ffmpeg command, then probes the
 * recording. It copies the recording and cuts a trailer off the copy, which holds a compressed
 * index of timed labels, a screen size and a start time. It renders one PNG per frame from
 * drawables named in those labels, then encodes the frames and lays them over the copy, with an
 * optional watermark and a thumbnail. All working values live in fields of the shared
 * VideoManager, which FfmpegOutputListener also fills from ffmpeg's output. runFfmpeg waits on
 * videoManager.lock until the listener's onFinish releases it, so each command ends before the
 * next step reads its results.
 */
package com.fenvitec.armedcam_videomodule;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Holds only its four constructor values; every other value it reads or writes sits on
 * videoManager, including the frame counters and the probe results.
 */
class EncodeTask implements Runnable {

    /**
     * Name of the recording inside tempDir; an empty name means only the command runs. Its last
     * four characters are dropped to form the base name of all outputs.
     */
    String fileName;
    /**
     * ffmpeg arguments run before any conversion; an empty string skips them.
     */
    String command;
    /**
     * Passed to stopSelf in finish() to stop the service for this start request.
     */
    int startId;
    final VideoManager videoManager;

    public EncodeTask(VideoManager service, String name, String cmd, int id) {
        videoManager = service;
        fileName = name;
        command = cmd;
        startId = id;
    }

    /**
     * Writes the overlay for zero-based frame i to a file numbered i+1, so files start at 000001.
     * That matches the %06d pattern of the encode command in run(). A label equal to the previous
     * one reuses the previous file instead of drawing again.
     */
    private void renderFrame(int i, String cmdLabel) {
        Bitmap image, overlay;
        String resName = "";
        File frameFile;
        String packageName;
        // Pads i+1 to six digits, for example i=41 gives "0000" + "42" = "000042.png". A
        // seven-digit number makes the subSequence end negative, so it throws.
        String frameName = "0000000".subSequence(0, 6-String.valueOf(i+1).length()).toString() + String.valueOf(i+1)+ ".png";

        // lastLabel holds the label of the last rendered frame. Frame i+1 is copied from frame i's
        // file, so that file must already exist. A failed copy is ignored and leaves this number
        // without a file.
        if (videoManager.lastLabel.equals(cmdLabel)) {

            // same overlay as the previous frame: just duplicate its image
            String previousName = "0000000".subSequence(0, 6-String.valueOf(i).length()).toString() + String.valueOf(i)+ ".png";
            File previousFrame = new File(videoManager.framesDir, previousName);
            frameFile = new File(videoManager.framesDir, frameName);
            try {
                // A plain byte copy, so a run of identical labels costs one decode and draw.
                copyFile(previousFrame, frameFile);
            } catch (IOException ignored) {
            }
        } else {

            videoManager.lastLabel = cmdLabel;
            // All drawing below uses this fixed 400x300 canvas; the encode and overlay commands in
            // run() scale the result to the probed video size.
            overlay = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
            Rect src;

            Canvas canvas = new Canvas();
            canvas.setBitmap(overlay);

            // entries are separated by ';', each "[package/]resource[?type[params]]"
            while (cmdLabel.length()  > 0) {
                // Each entry must end with ';'. Without it indexOf returns -1 and substring
                // throws, so the label must be ';'-terminated.
                String entry = cmdLabel.substring(0, cmdLabel.indexOf(";"));
                String res;
                if (entry.indexOf("?") > 0) {
                    res = entry.substring(0, entry.indexOf("?"));
                } else {
                    res = cmdLabel.substring(0, cmdLabel.indexOf(";"));
                }
                // A '/' after the first character means the entry names its own package; otherwise
                // a fixed default package supplies the drawable.
                if (res.indexOf("/") > 0) {
                    // The package runs from "com.fenvitec" up to the first '/'. The rest, after
                    // the '/', is the drawable name.
                    packageName = res.substring(res.indexOf("com.fenvitec"), res.indexOf("/"));
                    resName = res.replaceFirst(packageName + "/", "");
                } else {
                    packageName = "com.fenvitec.armedcam_main";
                    resName = res;
                }
                try {
                    // Loads the resources of that installed package, so drawables can come from
                    // other apps; the result is kept on videoManager and reused by the draw calls
                    // below.
                    videoManager.resources = videoManager.getApplicationContext().getPackageManager().getResourcesForApplication(packageName);
                } catch (PackageManager.NameNotFoundException ignored) {
                    // An entry whose package isn't installed is skipped.
                    videoManager.resources = null;
                }
                if (videoManager.resources != null) {

                    String params = "";
                    int type = 0;
                    // A type spec has the form "?N[params]": N lies between '?' and '[', and
                    // params lie between '[' and ']'. Without '?', type stays 0.
                    if (entry.indexOf("?") > 0) {
                        type = Integer.parseInt(entry.substring(entry.indexOf("?") + 1, entry.indexOf("[")));
                        params = entry.substring(entry.indexOf("[") + 1, entry.indexOf("]"));
                    }
                    src = new Rect();
                    Matrix matrix = new Matrix();
                    int scaleW = 0, scaleH = 0;
                    // Type 0 fills the whole canvas, type 1 draws into a rectangle given in screen
                    // pixels, and type 2 places the image with a matrix.
                    switch (type) {
                        case 0:
                            src = new Rect(0, 0, 400, 300);
                            break;
                        case 1:
                            // params use Rect's flattened form "left top right bottom", for
                            // example "100 50 300 250".
                            src = Rect.unflattenFromString(params);
                            // Maps screen pixels to the 400x300 canvas with integer division. With
                            // screenWidth 800 and screenHeight 600, left 200 becomes 100 and top
                            // 150 becomes 75.
                            src.left = src.left * 400 / videoManager.screenWidth;
                            src.top = src.top * 300 / videoManager.screenHeight;
                            src.right = src.right * 400 / videoManager.screenWidth;
                            src.bottom = src.bottom * 300 / videoManager.screenHeight;
                            break;
                        case 2:

                            // params hold "variant,progress,challenge". A variant other than 11,
                            // 12 or 13 leaves scaleW and scaleH at 0 and the matrix at identity.
                            String[] rot = params.split(",");
                            int angle = Integer.parseInt(rot[0]);
                            int progress = Integer.parseInt(rot[1]);
                            int challenge = Integer.parseInt(rot[2]);
                            switch (angle) {
                                case 11:
                                    // With progress 100, scaleW = scaleH = 180. The image is
                                    // scaled by 180/128, turned 100 degrees about (90,90), then
                                    // shifted by (110,60) so that point lands on the canvas centre
                                    // (200,150).
                                    scaleW = 200 - progress / 5;
                                    scaleH = scaleW;
                                    matrix.postScale((float) scaleW / 128, (float) scaleH / 128);
                                    matrix.postRotate(progress, scaleW / 2.0f, scaleH / 2.0f);
                                    matrix.postTranslate(200 - scaleW / 2, 150 - scaleH / 2);
                                    break;
                                case 12:
                                    // Keeps an 80:96 aspect. Challenge 400 gives scaleW 140 and
                                    // scaleH (int)(140/80*96) = 168. The top edge is placed at a
                                    // random height between 100 and 199.
                                    scaleW = 150 - challenge / 40;
                                    scaleH = (int) (scaleW / 80F * 96);
                                    matrix.postScale((float) scaleW / 80, (float) scaleH / 96);
                                    matrix.postTranslate(200 - scaleW / 2, 150 + (int) (100 * Math.random()) - 50);
                                    break;
                                case 13:
                                    // Challenge 300 gives scaleW = scaleH = 180 and a scale of
                                    // 180/64, rotated and centred as in variant 11.
                                    scaleW = 200 - challenge / 15;
                                    scaleH = scaleW;
                                    matrix.postScale((float) scaleW / 64, (float) scaleH / 64);
                                    matrix.postRotate(progress, scaleW / 2.0f, scaleH / 2.0f);
                                    matrix.postTranslate(200 - scaleW / 2, 150 - scaleH / 2);
                                    break;
                            }
                            break;
                    }
                    if (resName.contains("sniperview")) {

                        // The flag between '{' and '}' is true only for the text "true" in any
                        // case; the drawable name is what follows '}'.
                        boolean reverse = Boolean.parseBoolean(resName.substring(resName.indexOf("{") + 1, resName.indexOf("}")));
                        resName = resName.substring(resName.indexOf("}") + 1);

                        // Replaces any rectangle chosen by the type, so a sniperview entry always
                        // uses this centred band.
                        src = new Rect();
                        // The band is centred horizontally, with its left edge at (videoWidth -
                        // videoHeight)/2 scaled to 400 px. For 1920x1080: left = 420*400/1920 = 87
                        // and right = 1500*400/1920 = 312.
                        src.left = (videoManager.videoWidth - videoManager.videoHeight) / 2 * 400 / videoManager.videoWidth;
                        src.top = 0;
                        src.right = ((videoManager.videoWidth - videoManager.videoHeight) / 2 + videoManager.videoHeight) * 400 / videoManager.videoWidth ;
                        src.bottom = 300;

                        Paint p = new Paint();
                        p.setColor(Color.BLACK);
                        // The drawable is decoded at the band's size and stretched into it.
                        image = videoManager.bitmapUtils.decodeBitmap(videoManager.resources, videoManager.resources.getIdentifier(resName, "drawable", packageName), src.right - src.left, src.bottom - src.top, false);
                        canvas.drawBitmap(image, null, src, null);

                        // black out the sides left and right of the scope
                        if (!reverse) {
                            Rect leftSide = new Rect(0, 0, src.left, src.bottom);
                            Rect rightSide = new Rect(src.right, src.top, 400, 300);
                            canvas.drawRect(leftSide, p);
                            canvas.drawRect(rightSide, p);
                        }

                    } else {
                        if (type == 2) {
                            // Decoded at the size the variant chose; the matrix then places it on
                            // the canvas.
                            image = videoManager.bitmapUtils.decodeBitmap(videoManager.resources, videoManager.resources.getIdentifier(resName, "drawable", packageName), scaleW, scaleH, false);
                            canvas.drawBitmap(image, matrix, null);
                        } else {
                            image = videoManager.bitmapUtils.decodeBitmap(videoManager.resources, videoManager.resources.getIdentifier(resName, "drawable", packageName), src.right - src.left, src.bottom - src.top, false);
                            canvas.drawBitmap(image, null, src, null);
                        }
                    }
                }
                // Drops the processed entry and its ';', so the loop ends once the last entry is
                // consumed.
                cmdLabel = cmdLabel.substring(cmdLabel.indexOf(";") + 1);
            }

            // Every new label writes a fresh file, so later frames with the same label copy this
            // one.
            frameFile = new File(videoManager.framesDir, frameName);
            try {
                FileOutputStream fos = new FileOutputStream(frameFile);
                overlay.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();
                overlay.recycle();
            } catch (Exception e) {
                // The message is kept and sent as part of the "events" value if run() later fails.
                videoManager.status ="; Exception: " + e.toString() + "[" + resName + "]";
            }
        }

        // frameTime and videoDuration are both in milliseconds, so this gives the fraction of the
        // video covered so far.
        updateProgress("percent", Math.round(videoManager.frameTime * 100.0F / videoManager.videoDuration));
    }

    /**
     * Turns the asynchronous ffmpeg call into a blocking one, so run() can chain commands in
     * order. Each call gets its own FfmpegOutputListener, which also parses the probe output and
     * the frame progress.
     */
    private void runFfmpeg(String cmd) {
        try {
            videoManager.ffmpeg.execute(cmd, new FfmpegOutputListener(this));
            // wait until the listener reports that the command has finished
            try {
                // This blocks until the listener's onFinish() releases the lock. If execute throws
                // because a command is already running, there is no wait. An interrupt also ends
                // the wait early.
                videoManager.lock.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } catch (FFmpegCommandAlreadyRunningException e) {
        }
    }

    /**
     * Deletes every file and subfolder under path but keeps tempDir itself. path must be an
     * existing directory, since list() returns null otherwise. Returns true only if every direct
     * child file was deleted and path was either deleted or is tempDir; results from subfolders
     * are ignored.
     */
    private boolean deleteRecursive(File path) {
        boolean result = false;
        boolean childrenDeleted = true;
        if (path != null) {
            String[] children = path.list();
            for (String child1 : children) {
                File child = new File(path, child1);
                if (child.isFile()) {
                    if (!child.delete()) {
                        childrenDeleted = false;
                    }
                } else {
                    deleteRecursive(child);
                }
            }
            // the temp root itself is kept
            if (!path.getAbsolutePath().equals(videoManager.tempDir.getAbsolutePath()) && !path.delete()) {
                result = false;
            } else {
                result = childrenDeleted;
            }
        }
        return result;
    }

    /**
     * Decompresses a complete zlib stream 1 KB at a time until the inflater reports its end. The
     * output buffer starts at the input size and grows as needed.
     */
    private byte[] inflate(byte[] data) throws IOException, DataFormatException {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(data.length);
        byte[] buffer = new byte[1024];
        while (!inflater.finished()) {
            int count = inflater.inflate(buffer);
            outputStream.write(buffer, 0, count);
        }
        outputStream.close();
        return outputStream.toByteArray();
    }

    /**
     * Frames go up to each item's index using the previous item's label. So an item's name covers
     * the time from its own index to the next item's index. A frame is never started past
     * videoDuration.
     */
    private void fillFrames() {
        // An item's index is a time in milliseconds compared with frameTime. With items (0,"A;")
        // and (500,"B;"), framePeriod 33.34 and frameTime 0, item 0 renders nothing. Item 1 then
        // renders 15 frames labelled A, from 0 up to 466.76.
        for (int i = 0; i < videoManager.items.size(); i++) {
            if (i == 0) {
                videoManager.cmdLabel = videoManager.items.get(i).name;
            } else {
                videoManager.cmdLabel = videoManager.items.get(i - 1).name;
            }
            // Each frame advances frameTime by one frame period.
            while ((videoManager.frameTime < videoManager.items.get(i).index) && !(videoManager.frameTime > videoManager.videoDuration)) {
                renderFrame(videoManager.frameNumber++, videoManager.cmdLabel);
                videoManager.frameTime += videoManager.framePeriod;
            }
        }

        // Renders the time after the last item with the last item's label. It reads
        // items.get(size-1), so an empty list would throw here.
        if (videoManager.frameTime < videoManager.videoDuration) {
            while (videoManager.frameTime < videoManager.videoDuration) {
                renderFrame(videoManager.frameNumber++, videoManager.items.get(videoManager.items.size() - 1).name);
                videoManager.frameTime += videoManager.framePeriod;
            }
        }
    }

    /**
     * Reports the last step and the time spent, then stops the service for startId. Both run()
     * paths that convert turn startTime into elapsed milliseconds before calling this.
     */
    void finish() {
        // failed suppresses the final step increment.
        if (!videoManager.failed) {
            updateProgress("step", ++videoManager.step);
        }
        updateProgress("time_stamp", (int) videoManager.startTime);
        videoManager.stopSelf(startId);
        // Cleared only after the updates above, since updateProgress addresses the row by videoId.
        VideoManager.videoId = 0;
    }

    /**
     * Copies the bytes 1 KB at a time and overwrites destFile if it exists.
     */
    public void copyFile(File sourceFile, File destFile) throws IOException {
        InputStream in = new FileInputStream(sourceFile);
        OutputStream out = new FileOutputStream(destFile);
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * Writes one column of the row at VIDEOS_URI with videoId appended. Only String, Integer and
     * Float values are stored; null and any other type, such as Long or Double, are dropped
     * without an update.
     */
    void updateProgress (String prop, Object value) {
        ContentValues cv;
        cv = new ContentValues();
        if (value != null) {

            if (value.getClass().getSimpleName().equals("String")) {
                cv.put(prop, value.toString());
            } else if (value.getClass().getSimpleName().equals("Integer")){
                cv.put(prop, (Integer)value);
            } else if (value.getClass().getSimpleName().equals("Float")) {
                cv.put(prop, (Float)value);
            }
            if (cv.size() != 0) {
                Uri uri = ContentUris.withAppendedId(AppInfo.VIDEOS_URI, VideoManager.videoId);
                videoManager.getContentResolver().update(uri, cv, null, null);
            }
        }
    }

    public void run() {

        if (!command.equals("")) {
            runFfmpeg(command);
        }

        // With no file, the job ends after the command alone.
        if (fileName.equals("")) {
            finish();
        } else {

            videoManager.tempDir = new File(
                    Environment.getExternalStorageDirectory() + "/Android/data/com.fenvitec.armedcam_main");

            videoManager.recordingFile = new File(videoManager.tempDir, fileName);
            // A missing recording ends the job without any conversion.
            if (!videoManager.recordingFile.exists()) {
                finish();
                return;
            }

            // The probe's output goes to the listener's onFailure(), which sets frameRate,
            // videoDuration, videoWidth and videoHeight. Everything below depends on those values.
            runFfmpeg("-i " + videoManager.recordingFile);
            // step also tells the listener's onProgress when to turn "frame=" lines into a
            // percent.
            updateProgress("step", ++videoManager.step);

            try {
                videoManager.appendLog(videoManager.getString(R.string.ok)
                        + videoManager.formatTimestamp() + videoManager.getString(R.string.p1));

                // The trailer is cut from this copy, so the recording itself is left unchanged.
                videoManager.trimmedFile = new File(videoManager.tempDir, fileName + "c");

                FileInputStream fis = new FileInputStream(videoManager.recordingFile);
                FileOutputStream fos = new FileOutputStream(videoManager.trimmedFile);
                FileChannel src = fis.getChannel();
                FileChannel dest = fos.getChannel();
                src.transferTo(0, src.size(), dest);
                fis.close();
                fos.close();

                RandomAccessFile acv = new RandomAccessFile(videoManager.trimmedFile.getAbsolutePath(), "rw");

                // trailer: index length, screen width, screen height, start offset; preceded by the compressed index
                acv.seek(acv.length() - 16);
                // RandomAccessFile reads big-endian ints. The file is laid out as video bytes,
                // then the compressed index, then these four ints.
                int indexesLength = acv.readInt();
                if (indexesLength < 0 || indexesLength > acv.length() - 16) {
                    acv.close();
                    throw new IOException("index length out of range: " + indexesLength);
                }
                videoManager.screenWidth = acv.readInt();
                videoManager.screenHeight = acv.readInt();

                updateProgress("screen_size", videoManager.screenWidth + "x" + videoManager.screenHeight);
                // The fourth int is where frame rendering starts in time, so fillFrames begins at
                // this offset and not at 0.
                videoManager.frameTime = acv.readInt();

                acv.seek(acv.length() - 16 - indexesLength);
                byte[] blob = new byte[indexesLength];
                acv.read(blob, 0, indexesLength);
                // Truncating the copy leaves only the video bytes, which the overlay command reads
                // as its first input.
                acv.setLength(acv.length() - indexesLength - 16);
                acv.close();

                byte[] raw = inflate(blob);
                videoManager.indexText = new String(raw, "UTF-8");

                videoManager.items = new ArrayList<>();
                while (videoManager.indexText.length()  > 0) {
                    // Each item, with its trailing '|', is handed to IndexedName, which supplies
                    // the name and index that fillFrames uses.
                    IndexedName item = new IndexedName(videoManager.indexText.substring(0, videoManager.indexText.indexOf("|") + 1));
                    videoManager.items.add(item);
                    videoManager.indexText = videoManager.indexText.substring(videoManager.indexText.indexOf("|") + 1);
                }

                // One folder per recording, named by the base name, holds the numbered PNG frames.
                videoManager.framesDir = new File(videoManager.tempDir + "/" + fileName.subSequence(0, fileName.length() - 4).toString());
                if (!videoManager.framesDir.exists()) {
                    videoManager.framesDir.mkdir();
                }

                // frameRate is frames per second, so framePeriod is milliseconds per frame. At 30
                // fps, 33.333 is rounded up to 33.34, so videoDuration/framePeriod never overstates
                // the frame count. For example, 10000/33.34 rounds to 300.
                videoManager.framePeriod = 1000 / videoManager.frameRate;
                BigDecimal bd = new BigDecimal(videoManager.framePeriod);
                videoManager.framePeriod = bd.setScale(2, BigDecimal.ROUND_CEILING).floatValue();

                // frameCount is the divisor the listener uses to turn frame numbers into a
                // percent.
                videoManager.frameCount = Math.round(videoManager.videoDuration / videoManager.framePeriod);

                videoManager.appendLog(videoManager.getString(R.string.ok)
                        + videoManager.formatTimestamp() + videoManager.getString(R.string.p2));

                // All frames are written before the encode below reads them.
                fillFrames();

                videoManager.appendLog(videoManager.getString(R.string.ok)
                        + videoManager.formatTimestamp() + videoManager.getString(R.string.p3));

                String name = fileName.substring(0, fileName.length() - 4);

                // Encodes the numbered PNGs at the probed frame rate into "<name>_dm.mp4"; -y
                // overwrites an older result.
                videoManager.command = "-y -f image2 -r " + videoManager.frameRate
                        + " -i " + videoManager.tempDir + "/" + name + "/%06d.png"
                        + " -vcodec copy -b:v 500k -an " + videoManager.tempDir + "/" + name + "_dm.mp4";
                runFfmpeg(videoManager.command);

                videoManager.appendLog(videoManager.getString(R.string.ok)
                        + videoManager.formatTimestamp() + videoManager.getString(R.string.p4));

                // Each finished stage reports 100 percent and moves step on by one.
                updateProgress("percent", 100);
                updateProgress("step", ++videoManager.step);

                // The overlay video is scaled to the probed video size and laid over the trimmed
                // copy at 0:0.
                videoManager.command = "-y -i " + videoManager.trimmedFile
                        + " -i " + videoManager.tempDir + "/" + name  + "_dm.mp4"
                        + " -filter_complex [1:v]scale="+ videoManager.videoWidth  +"x" + videoManager.videoHeight + "[logo1];[0:v][logo1]overlay=0:0"
                        + " -r " + videoManager.frameRate + " -strict -2 " + videoManager.tempDir + "/" + name + ".mp4";
                runFfmpeg(videoManager.command);

                // friendlyFire picks the log text and also decides whether the watermark stage
                // runs.
                videoManager.appendLog(videoManager.getString(R.string.ok)
                        + videoManager.formatTimestamp() + (VideoManager.friendlyFire ?
                        videoManager.getString(R.string.p6) :
                        videoManager.getString(R.string.p5)));

                updateProgress("percent", 100);
                updateProgress("step", ++videoManager.step);

                File stampFile;
                File videoFile = new File(videoManager.tempDir, name + ".mp4");

                if (!VideoManager.friendlyFire) {
                    stampFile = new File(videoManager.tempDir, "watermark.png");
                    videoManager.resources = videoManager.getApplicationContext().getPackageManager().getResourcesForApplication("com.fenvitec.armedcam_main");
                    // The watermark is decoded at 250x90, saved as a PNG, then overlaid 10 px from
                    // the left and bottom edges by overlay=10:H-h-10.
                    Bitmap stamp = videoManager.bitmapUtils.decodeBitmap(videoManager.resources, videoManager.resources.getIdentifier("armedcam_watermark", "drawable", "com.fenvitec.armedcam_main"), 250, 90, false);

                    fos = new FileOutputStream(stampFile);
                    stamp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                    fos.close();
                    stamp.recycle();
                    videoManager.command = "-y -i " + videoFile + " -i " + stampFile +
                            " -filter_complex [0:v][1:v]overlay=10:H-h-10 -strict -2 " + videoManager.tempDir + "/" + name + "w.mp4";
                    runFfmpeg(videoManager.command);

                    // Later stages use the watermarked file in place of the plain result.
                    videoFile = new File(videoManager.tempDir, name + "w.mp4");

                    videoManager.appendLog(videoManager.getString(R.string.ok)
                            + videoManager.formatTimestamp() + videoManager.getString(R.string.p6));
                }

                updateProgress("percent", 100);
                updateProgress("step", ++videoManager.step);

                File imageFile = new File(videoManager.tempDir, name + ".jpg");

                // thumbnail from a random point of the video
                int time = (int) (Math.round(Math.random()*(videoManager.videoDuration - 1)+1));
                int second = (time / 1000) % 60;
                int minute = (time / (1000 * 60)) % 60;
                videoManager.command = "-i " + videoFile + " -ss 00:" + minute + ":" + second + ".0 -f image2 -vframes 1 " + imageFile;
                runFfmpeg(videoManager.command);

                // The outputs move to a fixed folder on external storage under the base name minus
                // its first character; the thumbnail gets a ".jpg_" suffix. Neither rename result
                // is checked.
                videoFile.renameTo(new File(Environment.getExternalStorageDirectory() + "/Armed Cam", name.substring(1, name.length())  + ".mp4"));
                imageFile.renameTo(new File(Environment.getExternalStorageDirectory() + "/Armed Cam", name.substring(1, name.length())  + ".jpg_"));

                deleteRecursive(videoManager.tempDir);
                videoManager.showSpinner = false;
                // startTime must hold the job's start clock before run(); from here it holds
                // elapsed milliseconds, which finish() reports.
                videoManager.startTime = Calendar.getInstance().getTimeInMillis() - videoManager.startTime;

                // Minutes and seconds of the elapsed time only; hours are dropped.
                int seconds = (int) (videoManager.startTime  / 1000) % 60 ;
                int minutes = (int) ((videoManager.startTime  / (1000*60)) % 60);

                double score;
                if (videoManager.videoDuration > 0) {
                    // Milliseconds of work per millisecond of video, so lower is better. 30000 ms
                    // spent on a 10000 ms video scores 3.0.
                    score = videoManager.startTime / (double)videoManager.videoDuration;
                } else {
                    score = videoManager.startTime/ 1000d;
                }

                // With no stored best, the current score acts as the best. The value is stored as
                // a string.
                double best = Double.parseDouble(videoManager.prefs.getString("best", "" + score));
                videoManager.appendLog(videoManager.getString(R.string.ok) + "\nDONE" + "\n\ttotal time converting: " + (minutes < 10 ? "0" : "") + minutes
                        + ":" + (seconds < 10 ? "0" : "") + seconds + "\n\tconverting score: " + String.format("%.5f", score) + " (best " + (best < score ? String.format("%.5f", best) : String.format("%.5f", score))+ ")");

                // Ties also overwrite the stored best; commit() writes it synchronously.
                if (best >= score) {
                    videoManager.prefsEditor.putString("best", "" + score).commit();
                }
                Log.d("armedcam", "end of service");

            } catch (Exception e) {
                // Any exception from any stage ends here, which skips all later stages.
                Log.e("armedcam", "" + e.getMessage());
                // failed stops finish() from incrementing step again after step has been set to 10
                // here.
                videoManager.failed = true;
                // finish() reports the time spent, as after a conversion that ends well.
                videoManager.startTime = Calendar.getInstance().getTimeInMillis() - videoManager.startTime;
                deleteRecursive(videoManager.tempDir);
                // Step 10 marks failure; "events" gets the index text and the last rendering
                // error, if any.
                updateProgress("step", 10);
                updateProgress("events", videoManager.indexText  + "-" + videoManager.status);
            }
            // Reached after both success and failure, so the service always stops for this start
            // request.
            finish();
        }
    }
}
