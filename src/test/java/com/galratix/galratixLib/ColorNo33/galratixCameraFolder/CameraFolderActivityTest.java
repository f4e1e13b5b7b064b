package com.galratix.galratixLib.ColorNo33.galratixCameraFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galratix.ColorNo33_castle.R;
import com.galratix.galratixLib.ColorNo33.files.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class CameraFolderActivityTest {

    /** Started as MainActivity.btnClick_folder starts it; the picker must be up. */
    private CameraFolderActivity start() {
        AppUtils.appContext = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraFolderActivity.class);
        intent.putExtra("REQUEST_IMAGE", 101);
        return Robolectric.buildActivity(CameraFolderActivity.class, intent).setup().get();
    }

    private ShadowActivity.IntentForResult picker(CameraFolderActivity activity) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(101, started.requestCode);
        Intent pick = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        return started;
    }

    /** An 80x60 PNG of four 40x30 blocks: red, green, blue, yellow. */
    private Uri blocksPng() throws Exception {
        Bitmap bmp = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint();
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        for (int i = 0; i < 4; i++) {
            paint.setColor(colors[i]);
            canvas.drawRect(i % 2 * 40, i / 2 * 30, i % 2 * 40 + 40, i / 2 * 30 + 30, paint);
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "blocks.png");
        FileOutputStream out = new FileOutputStream(file);
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return Uri.fromFile(file);
    }

    private static void waitForMesh(Zoom_preview preview) throws InterruptedException {
        for (int i = 0; i < 1000 && preview.getFlagrunning(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(preview.getFlagrunning());
    }

    private Zoom_preview pickBlocks(CameraFolderActivity activity) throws Exception {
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
        assertEquals(4, palette.getChildCount());

        // Long-press the red entry, check row 1 (green), OK; then a tap on red merges green into it.
        palette.getChildAt(0).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.alertDialog_common_checked), ((TextView) palette.getChildAt(0)).getText().toString());
        palette.getChildAt(0).performClick();
        assertEquals(3, palette.getChildCount());

        activity.findViewById(R.id.btnSave).performClick();
        File saved = new File(AppUtils.getSaveDirectory() + "user/blocks_colBN33");
        assertTrue(saved.exists());
        assertTrue(activity.isFinishing());
        Bitmap figure = BitmapStore.loadBitmap(saved.getAbsolutePath());
        assertEquals(40, figure.getWidth());
        assertEquals(30, figure.getHeight());
        HashSet<Integer> colors = new HashSet<>();
        for (int y = 0; y < 30; y++) {
            for (int x = 0; x < 40; x++) {
                colors.add(figure.getPixel(x, y));
            }
        }
        assertEquals(new HashSet<>(Arrays.asList(Color.RED, Color.BLUE, Color.YELLOW)), colors);
    }

    @Test
    public void helpShowsCreatePagesInMeshModeAndCleanPagesInColourMode() throws Exception {
        CameraFolderActivity activity = start();
        Zoom_preview preview = pickBlocks(activity);
        activity.findViewById(R.id.btnHatena).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(R.drawable.explain004_create1, R.drawable.explain004_create2, R.drawable.explain004_create3),
                activity.getViewer().getArguments().getIntegerArrayList("imageIdArray"));
        assertEquals(3, activity.getViewer().getViewPager().getAdapter().getCount());
        activity.getViewer().dismiss();

        // Colour mode keeps one cell per picture pixel.
        activity.findViewById(R.id.togModeColorMesh).performClick();
        waitForMesh(preview);
        assertEquals(80, preview.getBmpArt().getWidth());
        activity.findViewById(R.id.btnHatena).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, activity.getViewer().getViewPager().getAdapter().getCount());
        assertEquals(R.drawable.explain005_clean1, (int) activity.getViewer().getArguments().getIntegerArrayList("imageIdArray").get(0));
    }

    @Test
    public void cancelledPickerClosesScreen() {
        CameraFolderActivity activity = start();
        shadowOf(activity).receiveResult(picker(activity).intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }
}
