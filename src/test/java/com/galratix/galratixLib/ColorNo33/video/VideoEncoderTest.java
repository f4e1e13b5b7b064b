/*
 * Feeds numbered PNG frames to the video encoder and checks its output with the external ffprobe
 * tool. The mp4 must appear under the share folder with one frame per image, the temporary frames
 * must be removed, and progress reports must rise from at least 50 to end at 100. The encode runs
 * twice in one process under different names. ffprobe must be on the PATH of the machine running
 * the test.
 */
package com.galratix.galratixLib.ColorNo33.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.galratix.galratixLib.ColorNo33.files.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class VideoEncoderTest {

    @Test
    public void encodesTheFramesIntoAnMp4UnderShare() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Sets the static AppUtils state that save paths resolve against before the encoder runs.
        AppUtils.appContext = context;
        AppUtils.storageType = 0;
        File tmp = new File(context.getFilesDir(), "tmp");
        tmp.mkdirs();
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        // The native bridge must run again in the same process.
        for (String name : new String[]{"clip", "clip2"}) {
            for (int i = 0; i < colors.length; i++) {
                Bitmap frame = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
                frame.eraseColor(colors[i]);
                // Frames are named from name_001.png upward; with name "clip" and four colours the
                // last frame is clip_004.png.
                try (FileOutputStream out = new FileOutputStream(new File(tmp, String.format("%s_%03d.png", name, i + 1)))) {
                    frame.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
            final List<Integer> progress = new ArrayList<>();
            ProgressTask listener = new ProgressTask(null, "") {
                @Override
                public void updateProgress(int value) {
                    progress.add(value);
                }
            };

            // Given the base name clip.png and a count of 4, the encoder reads the four numbered
            // frames from tmp.
            VideoEncoder.encodeVideo(name + ".png", context, listener, colors.length, ".mp4");

            File video = new File(AppUtils.getSaveDirectory() + "share/" + name + ".mp4");
            assertTrue(video.exists());
            assertEquals(colors.length, countFrames(video));
            // The tmp folder must be empty after each pass, so the second pass starts with no
            // leftover frames.
            assertEquals(0, tmp.listFiles().length);
            assertFalse(progress.isEmpty());
            // Each value must be at least the one before it, and the first at least 50. For
            // example, 50, 75, 100 passes, while 40 fails, and so does 80 followed by 60.
            for (int i = 0; i < progress.size(); i++) {
                assertTrue(progress.get(i) >= (i == 0 ? 50 : progress.get(i - 1)));
            }
            assertEquals(100, (int) progress.get(progress.size() - 1));
        }
    }

    private static int countFrames(File video) throws Exception {
        // Asks ffprobe to decode the first video stream and print only its counted frames as a
        // bare number, which the Scanner then reads.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-select_streams", "v:0",
                "-show_entries", "stream=nb_read_frames", "-of", "csv=p=0", video.getPath()).start();
        try (Scanner s = new Scanner(p.getInputStream())) {
            return s.nextInt();
        }
    }
}
