/*
 * Turns numbered PNG frames in the app's files/tmp folder into an H.264 video in the share folder
 * under AppUtils.getSaveDirectory(), using the ffmpeg Controller. encodeVideo prepares the folder
 * and the command. runFfmpeg parses ffmpeg's output and reports progress from 50 to 100 through
 * the ProgressTask, then deletes the temporary PNGs once executeFFMPEG returns. Progress state
 * lives in static fields set by encodeVideo, so only one encode can report at a time.
 */
package com.galratix.galratixLib.ColorNo33.video;

import android.content.Context;
import android.util.Log;

import com.galratix.galratixLib.ColorNo33.files.AppUtils;
import com.galratix.galratixLib.ColorNo33.flag.FlagFiles;
import com.galratix.galratixLib.ffmpeg.Controller;
import com.galratix.galratixLib.ffmpeg.OutputCallback;

import java.io.File;

//デバイスで動画として書き出す場合の処理
public class VideoEncoder {

    private static ProgressTask progressTask;
    private static int totalFrames;
    private static int lineCount;
    private static int currentFrame;

    public static void encodeVideo(String fileName, Context context, ProgressTask task, int frames, String suffix) {
        progressTask = task;
        totalFrames = frames;
        final File shareDir = new File(AppUtils.getSaveDirectory() + "share/");
        if (!shareDir.exists()) {
            // mkdir creates only the last level, so the save directory itself must already exist.
            shareDir.mkdir();
        }
        File[] _files = shareDir.listFiles();
        // Old .mp4 files in share are cleared only while FlagFiles.hasFirstFlagFile() returns
        // false.
        if (!FlagFiles.hasFirstFlagFile() && _files != null) {
            for (int i = 0; i < _files.length; i++) {
                if (_files[i].getName().contains(".mp4")) {
                    _files[i].delete();
                }
            }
        }

        // With fileName "a.png" and suffix ".mp4" the output is "a.mp4". Any existing file of that
        // name is removed first.
        File videoFile = new File(shareDir, fileName.replace(".png", suffix));

        if (videoFile.exists()) {
            videoFile.delete();
        }

        String[] ffmpeg;

        // More than 150 frames encode at 15 fps, otherwise at 7 fps, so 300 frames last 20 s and
        // 100 frames about 14 s. Input "a.png" becomes the pattern "a_%03d.png", matching
        // three-digit names such as a_001.png. The output is scaled to 480x480.
        if(150 < totalFrames){
            ffmpeg = new String[]{
                    "hoge",
                    "-framerate",
                    "15",
                    "-i",
                    context.getFilesDir().getPath() + "/tmp/" + fileName.replace(".png", "_%03d.png"),
                    "-vcodec",
                    "libx264",
                    "-pix_fmt",
                    "yuv420p",
                    "-profile:v",
                    "baseline",
                    "-s",
                    "480x480",
                    "-crf",
                    "18",
                    videoFile.getAbsolutePath()};
        }else{
            ffmpeg = new String[]{
                    "hoge",
                    "-framerate",
                    "7",
                    "-i",
                    context.getFilesDir().getPath() + "/tmp/" + fileName.replace(".png", "_%03d.png"),
                    "-vcodec",
                    "libx264",
                    "-pix_fmt",
                    "yuv420p",
                    "-profile:v",
                    "baseline",
                    "-s",
                    "480x480",
                    "-crf",
                    "18",
                    videoFile.getAbsolutePath()};
        }

        runFfmpeg(ffmpeg, fileName, context);
    }

    private static void runFfmpeg(String[] command, final String fileName, final Context context) {
        lineCount = 0;
        new Controller(new OutputCallback() {
            @Override
            public void onOutput(String message) {
                lineCount++;
                Log.i("hogehoge:", lineCount + "###:" + message);

                if (message.contains(" fps=")) {
                    String msg = message.split(" fps=")[0];
                    String[] _msgs = msg.split("frame=");
                    if(_msgs != null && _msgs.length == 2) {
                        Log.i("hogehoge:", lineCount + "######:" + message);
                        // A line such as "frame=  30 fps=..." is cut at " fps=", split on "frame="
                        // into "" and "  30", and trimmed to 30. Unparsable text gives 99. With
                        // totalFrames 60 this reports 50 + 30*50/60 = 75 in integer math, and
                        // totalFrames must be non-zero.
                        currentFrame = AppUtils.parseIntOrDefault(_msgs[1].trim(), 99);
                        progressTask.updateProgress(50 + currentFrame * 50 / totalFrames);
                    }
                }
            }
        }).executeFFMPEG(command);

        deleteTempFrames(fileName, context);
    }

    private static void deleteTempFrames(String fileName, Context context){
        final File tmpDir = new File(context.getFilesDir().getPath() + "/tmp");

        File[] _files = tmpDir.listFiles();
        if (_files != null) {
            for (int i = 0; i < _files.length; i++) {
                // Every PNG in tmp is deleted, not only the frames of this fileName.
                if (_files[i].getName().contains(".png")) {
                    _files[i].delete();
                }
            }
        }
    }
}
