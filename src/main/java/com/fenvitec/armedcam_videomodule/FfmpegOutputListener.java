package com.fenvitec.armedcam_videomodule;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;

class FfmpegOutputListener extends ExecuteBinaryResponseHandler {

    final EncodeTask task;

    FfmpegOutputListener(EncodeTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(String s) {
    }

    @Override
    public void onFinish() {
        // Releases the lock that runFfmpeg waits on.
        task.videoManager.lock.release();
    }

    @Override
    public void onProgress(String s) {
        // Only lines starting with "frame=" are parsed, and only while step is 2 or 3. The
        // frame number sits in characters 6 to 10, padded with spaces. "frame=  150" with
        // frameCount 300 gives 50.
        if ((task.videoManager.step == 2 || task.videoManager.step == 3) && s.indexOf("frame=") == 0) {
            int loaded = Integer.parseInt(s.substring(6, 11).replace(" ", ""));
            int progress = (loaded * 100) / task.videoManager.frameCount;
            task.updateProgress("percent", progress);
        }
    }

    @Override
    public void onFailure(String s) {
        // parses the probe output once for frame rate, duration and video size
        if (task.videoManager.ready && !task.fileName.equals("")) {
            // ready is cleared so that only one output is parsed.
            task.videoManager.ready = false;
            int first = s.indexOf("fps");
            if (first > 0) {
                // The rate is the word before " fps", without spaces and commas. ", 30 fps" gives 30
                // and " 29.97 fps" gives 29.97.
                String fps = s.substring(s.lastIndexOf(" ", first - 2) + 1, first-1).replace(" ", "").replace(",", "");
                task.videoManager.frameRate = Float.parseFloat(fps);

                first = s.indexOf("Duration: ") + 10;
                // Duration is "HH:MM:SS.cc" in hundredths of a second. "00:01:23.45" gives 83450
                // ms.
                String duration = s.substring(first, first + 11);
                String hours = duration.substring(0,2);
                String min = duration.substring(3,5);
                String sec = duration.substring(6,8);
                String msec = duration.substring(9,11);
                task.videoManager.videoDuration = (Integer.parseInt(hours) * 60 * 60 * 1000) + (Integer.parseInt(min) * 60 * 1000)
                        + (Integer.parseInt(sec) * 1000) + (Integer.parseInt(msec) * 10);
            }
            int cursor = s.indexOf("Stream #0:0");
            if (cursor > 0) {
                // Only the part of the stream line before the rate is searched, cut back to its
                // last comma.
                String line = s.substring(s.indexOf("Stream #0:0"), s.indexOf("fps"));
                line = line.substring(0, line.lastIndexOf(",") + 1) + " ";
                while (line.length() > 0) {
                    String cell = line.substring(0, line.indexOf(" "));
                    if (cell.length() < 11) {
                        cell = cell.replace(" ", "").replace(",", "");
                        cursor = cell.indexOf("x");
                        int middle = cell.length()/2;
                        // A size is accepted only if its token has 'x' in the middle, such as
                        // "1920x1080", "1280x720" or "720x1280".
                        if (cursor == middle || cursor == (cell.length() - 1) / 2) {
                            task.videoManager.videoWidth = Integer.parseInt(cell.substring(0, cursor));
                            task.videoManager.videoHeight = Integer.parseInt(cell.substring(cursor + 1, cell.length()));
                            task.updateProgress("video_size", task.videoManager.videoWidth + "x" + task.videoManager.videoHeight);
                            break;
                        }
                    }
                    line = line.substring(line.indexOf(" ") + 1);
                }
            }
            task.updateProgress("video_duration", task.videoManager.videoDuration);
            task.updateProgress("fps", task.videoManager.frameRate);
        }
    }

    @Override
    public void onStart() {
    }
}
