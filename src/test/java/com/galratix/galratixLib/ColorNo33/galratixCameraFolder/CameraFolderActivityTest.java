/*
 * Drives CameraFolderActivity through Robolectric: it starts with a REQUEST_IMAGE extra, the test
 * answers the picker or camera request it starts for result, then waits for Zoom_preview's
 * background work before checking the palette, the saved figure, the help pages and mask painting.
 * Helpers build an 80x60 four-block picture, feed it back as a PNG result, and poll the preview's
 * running flag while idling the main looper so work posted back gets run. Further tests cover a
 * cancelled picker, an unreadable EXIF-rotated JPEG, recreation while the camera is open, and the
 * mask eraser.
 */
package com.galratix.galratixLib.ColorNo33.galratixCameraFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galratix.ColorNo33_castle.R;
import com.galratix.galratixLib.ColorNo33.TestHost;
import com.galratix.galratixLib.ColorNo33.files.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class CameraFolderActivityTest {

    /** Started as MainActivity.btnClick_folder starts it; the picker must be up. */
    private CameraFolderActivity start() {
        // The activity reads save paths through AppUtils, which needs appContext set first.
        AppUtils.appContext = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraFolderActivity.class);
        // 101 selects the gallery picker path checked by picker(); the camera test passes 100
        // instead.
        intent.putExtra("REQUEST_IMAGE", 101);
        return Robolectric.buildActivity(CameraFolderActivity.class, intent).setup().get();
    }

    private ShadowActivity.IntentForResult picker(CameraFolderActivity activity) {
        // The request started is a chooser whose EXTRA_INTENT wraps the ACTION_PICK intent; the
        // returned entry is what the result is routed back to.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(101, started.requestCode);
        Intent pick = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        return started;
    }

    /** An 80x60 picture of four 40x30 blocks: red, green, blue, yellow. */
    private static Bitmap blocks() {
        Bitmap bmp = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint();
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        for (int i = 0; i < 4; i++) {
            paint.setColor(colors[i]);
            // Block i sits at column i % 2 and row i / 2; for i = 3 (yellow) that spans x 40..80
            // and y 30..60, the bottom-right quarter.
            canvas.drawRect(i % 2 * 40, i / 2 * 30, i % 2 * 40 + 40, i / 2 * 30 + 30, paint);
        }
        return bmp;
    }

    /** The blocks as a PNG file. */
    private Uri blocksPng() throws Exception {
        Bitmap bmp = blocks();
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "blocks.png");
        FileOutputStream out = new FileOutputStream(file);
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return Uri.fromFile(file);
    }

    private static void waitForMesh(Zoom_preview preview) throws InterruptedException {
        // Polls at most 1000 times, 5 ms apart (about 5 s), idling the main looper each round so
        // results posted from the worker are run; the assert fails if work is still running.
        for (int i = 0; i < 1000 && preview.getFlagRunning(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(preview.getFlagRunning());
    }

    private Zoom_preview pickBlocks(CameraFolderActivity activity) throws Exception {
        // receiveResult matches the request by the picker's intent, so the blocks PNG arrives as
        // the picked image.
        shadowOf(activity).receiveResult(picker(activity).intent, Activity.RESULT_OK, new Intent().setData(blocksPng()));
        Zoom_preview preview = activity.findViewById(R.id.iv);
        waitForMesh(preview);
        return preview;
    }

    @Test
    public void pickedPictureBecomesUserFigure() throws Exception {
        CameraFolderActivity activity = start();
        pickBlocks(activity);
        LinearLayout palette = activity.findViewById(R.id.llPalette);
        // Four block colours give four palette entries.
        assertEquals(4, palette.getChildCount());

        // Long-press the red entry, check row 1 (green), OK; then a tap on red merges green into it.
        palette.getChildAt(0).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Position 1 is the green row in the dialog's list.
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After OK the red entry shows the common "checked" string.
        assertEquals(activity.getString(R.string.alertDialog_common_checked), ((TextView) palette.getChildAt(0)).getText().toString());
        palette.getChildAt(0).performClick();
        // Tapping red now merges green into it, leaving three entries.
        assertEquals(3, palette.getChildCount());

        activity.findViewById(R.id.btnSave).performClick();
        // The saved name comes from the picked file "blocks.png", giving "user/blocks_colBN33".
        File saved = new File(AppUtils.getSaveDirectory() + "user/blocks_colBN33");
        assertTrue(saved.exists());
        assertTrue(activity.isFinishing());
        Bitmap figure = BitmapStore.loadBitmap(saved.getAbsolutePath());
        // 40x30 is half the 80x60 picture in each direction.
        assertEquals(40, figure.getWidth());
        assertEquals(30, figure.getHeight());
        HashSet<Integer> colors = new HashSet<>();
        for (int y = 0; y < 30; y++) {
            for (int x = 0; x < 40; x++) {
                colors.add(figure.getPixel(x, y));
            }
        }
        // Green is gone entirely, merged into red, so exactly red, blue and yellow remain.
        assertEquals(new HashSet<>(Arrays.asList(Color.RED, Color.BLUE, Color.YELLOW)), colors);
    }

    @Test
    public void helpShowsCreatePagesInMeshModeAndCleanPagesInColourMode() throws Exception {
        CameraFolderActivity activity = start();
        Zoom_preview preview = pickBlocks(activity);
        activity.findViewById(R.id.btnHatena).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Mesh mode's help lists the three create pages, in this order.
        assertEquals(Arrays.asList(R.drawable.explain004_create1, R.drawable.explain004_create2, R.drawable.explain004_create3),
                activity.getViewer().getArguments().getIntegerArrayList("imageIdArray"));
        assertEquals(3, activity.getViewer().getViewPager().getAdapter().getCount());
        activity.getViewer().dismiss();

        // Colour mode keeps one cell per picture pixel.
        activity.findViewById(R.id.togModeColorMesh).performClick();
        waitForMesh(preview);
        // Mesh mode gave a 40-wide art; colour mode keeps the picture's full 80.
        assertEquals(80, preview.getBmpArt().getWidth());
        activity.findViewById(R.id.btnHatena).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Colour mode's help has four pages, starting with the first clean page.
        assertEquals(4, activity.getViewer().getViewPager().getAdapter().getCount());
        assertEquals(R.drawable.explain005_clean1, (int) activity.getViewer().getArguments().getIntegerArrayList("imageIdArray").get(0));
    }

    @Test
    public void cancelledPickerClosesScreen() {
        CameraFolderActivity activity = start();
        // A cancelled pick carries no data.
        shadowOf(activity).receiveResult(picker(activity).intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unreadablePictureTurnedByExifKeepsScreenOpen() throws Exception {
        CameraFolderActivity activity = start();
        // A camera JPEG cut off after its EXIF header (orientation 6, turn 90 degrees): no image data follows.
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0,
                'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1, 1, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0, (byte) 0xFF, (byte) 0xD9};
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cut.jpg");
        FileOutputStream out = new FileOutputStream(file);
        out.write(jpeg);
        out.close();
        // The rotation is read from the header alone, so it is 90 even though no image data
        // follows.
        assertEquals(90, ImageUtil.getExifRotation(Uri.fromFile(file)));
        shadowOf(activity).receiveResult(picker(activity).intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The failed decode leaves the screen open and the preview without art.
        assertFalse(activity.isFinishing());
        assertNull(((Zoom_preview) activity.findViewById(R.id.iv)).getBmpArt());
    }

    @Test
    public void recreatedWhileCameraIsOpenWaitsForItsPhoto() throws Exception {
        // DCIM lies in external storage, as on a device.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        // Roots cached by an earlier test would point at that test's storage folder.
        TestHost.forgetFileProviderRoots();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraFolderActivity.class).putExtra("REQUEST_IMAGE", 100);
        ActivityController<CameraFolderActivity> controller = Robolectric.buildActivity(CameraFolderActivity.class, intent).setup();
        ShadowActivity.IntentForResult camera = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(100, camera.requestCode);

        // The screen turns while the camera is open; the camera then writes its photo and returns no data.
        controller.recreate();
        CameraFolderActivity activity = controller.get();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs();
        // The photo is written through the EXTRA_OUTPUT Uri the camera was given, as a camera app
        // would.
        OutputStream out = activity.getContentResolver().openOutputStream((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        blocks().compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
        // With null data, the activity can only find the photo through the output Uri it kept
        // across recreation.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        Zoom_preview preview = activity.findViewById(R.id.iv);
        waitForMesh(preview);
        // 40 is half the 80-pixel width, as with the picked PNG.
        assertEquals(40, preview.getBmpArt().getWidth());
    }

    /** A tap at the middle of the view. */
    private static void tap(View v) {
        TestHost.tap(v, v.getWidth() / 2f, v.getHeight() / 2f);
        // The 100 ms idle lets the tap's handling and anything it posts run before the test reads
        // state.
        TestHost.idle(100);
    }

    @Test
    public void maskEraserTapClearsTheCellJustPainted() throws Exception {
        // The mask is offered where the first flag file is present.
        AppUtils.appContext = RuntimeEnvironment.getApplication();
        // The flag file sits in the public app data folder, which AppUtils resolves after
        // appContext is set.
        File flag = new File(AppUtils.getPublicAppDataPath() + "iamtester.txt");
        flag.getParentFile().mkdirs();
        flag.createNewFile();
        CameraFolderActivity activity = start();
        pickBlocks(activity);
        activity.findViewById(R.id.togModeMeshMask).performClick();
        Zoom_view_mask mask = activity.findViewById(R.id.ivMask);
        for (int k = 0; k < 2; k++) {
            // Drawing onto a scratch canvas runs the view's drawing without a window; idling after
            // each of the two rounds lets what it posts run before the tap.
            mask.draw(new Canvas(Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888)));
            TestHost.idle(200);
        }

        tap(mask);
        // Indexed [column][row]: a middle tap on the 40x30 grid lands on [20][15].
        boolean[][] cells = mask.getArrIsColored();
        int painted = 0;
        for (boolean[] column : cells) {
            for (boolean cell : column) {
                painted += cell ? 1 : 0;
            }
        }
        // Exactly one cell may be painted by a single tap.
        assertEquals(1, painted);
        assertTrue(cells[20][15]);
        activity.findViewById(R.id.btnMaskEraser).performClick();
        tap(mask);
        assertFalse(cells[20][15]);
    }
}
