/*
 * Gets a picture from the camera or the gallery, loads it into a preview view, and lets the user
 * switch between that preview and a mask view. onCreate starts one picker, and onActivityResult
 * decodes the result, rotates it by EXIF and hands the bitmap to the preview; a non-OK result
 * closes the screen. onSaveInstanceState and onCreate keep a pending picker alive across
 * recreation through a "picking" flag and the camera's output Uri. onResume wires a help button
 * and, when a first flag file exists, a toggle that swaps the two views, passing the bitmap to the
 * mask and the mask's colored array back. onPause stops the preview's rendering and releases the
 * mask, and onResume restarts the mask's worker thread.
 */
package com.galratix.galratixLib.ColorNo33.galratixCameraFolder;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ToggleButton;

import com.galratix.ColorNo33_castle.R;
import com.galratix.galratixLib.ColorNo33.flag.FlagFiles;
import com.galratix.galratixLib.ColorNo33.viewer.ImageViewerDialog;
import com.galratix.galratixLib.ColorNo33.viewer.ImageViewerHost;

import java.io.File;
import java.util.ArrayList;

public class CameraFolderActivity extends AppCompatActivity implements ImageViewerHost {
    /**
     * Created anew on each help-button press and returned by getViewer; null until the first
     * press.
     */
    private ImageViewerDialog explainDialog;
    /**
     * Output location for the camera, kept across recreation so that a camera result with no data
     * Uri can still be found.
     */
    private Uri photoUri;
    private Zoom_preview preview;
    private Zoom_view_mask viewMask;

    private void launchCamera() {
        // The file name is the current time in milliseconds plus ".jpg", e.g. 1234567890123.jpg,
        // placed in the public DCIM folder.
        File mediaStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File photo = new File(mediaStorageDir, System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.photoUri = FileProvider.getUriForFile(this, "com.galratix.ColorNo33_castle.fileprovider", photo);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            this.photoUri = Uri.fromFile(photo);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, this.photoUri);
        // Request code 100 marks the camera; onActivityResult checks it only for the thumbnail
        // fallback.
        startActivityForResult(intent, 100);
    }

    private void launchGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        // Request code 101 marks the gallery, the same value onCreate uses as its default.
        startActivityForResult(Intent.createChooser(intent, "Select picture"), 101);
    }

    @Override
    public ImageViewerDialog getViewer() {
        return this.explainDialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bitmap bmp = null;
        // Any result other than RESULT_OK, such as cancel, closes the activity.
        if (RESULT_OK == resultCode) {
            // A gallery pick returns its Uri in data; a camera capture with EXTRA_OUTPUT usually
            // returns no data Uri, so the photoUri set in launchCamera is used.
            Uri targetUri = (data == null || data.getData() == null) ? this.photoUri : data.getData();
            if (targetUri == null) {
                // With no Uri at all, only a camera result can supply the small thumbnail bitmap
                // in the "data" extra.
                if (requestCode == 100 && data != null && data.getExtras() != null) {
                    bmp = (Bitmap) data.getExtras().get("data");
                }
            } else {
                MediaScannerConnection.scanFile(this, new String[]{targetUri.getPath()}, new String[]{"image/jpeg"}, null);
                bmp = ImageUtil.decodeBitmap(this, targetUri);
                // For example, a photo stored sideways with an EXIF rotation of 90 is turned 90
                // degrees, which swaps its width and height; the filter flag true smooths the
                // resampling.
                int rotate = ImageUtil.getExifRotation(targetUri);
                if (rotate != 0 && bmp != null) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotate);
                    bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                }
            }
            if (bmp != null) {
                this.preview.setBmpArt_org(bmp);
                this.preview.pictureUri = targetUri;
                return;
            }
            // An OK result that decodes to no bitmap leaves the activity open without giving the
            // preview a new picture.
            return;
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_folder);
        this.preview = findViewById(R.id.iv);
        this.viewMask = findViewById(R.id.ivMask);
        // The caller picks the source with the "REQUEST_IMAGE" extra; a missing extra defaults to
        // 101, the gallery. A screen recreated while its picker is open waits for that picker's
        // result instead.
        if (savedInstanceState != null && savedInstanceState.getBoolean("picking")) {
            // No picker is launched here, so the result from the one already open arrives in
            // onActivityResult with photoUri restored.
            this.photoUri = savedInstanceState.getParcelable("photoUri");
        } else if (101 == getIntent().getIntExtra("REQUEST_IMAGE", 101)) {
            launchGallery();
        } else {
            launchCamera();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Until the preview has a picture, the picker's result is still to come.
        outState.putBoolean("picking", this.preview.pictureUri == null);
        outState.putParcelable("photoUri", this.photoUri);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back is forwarded to both views and super.onKeyDown is not called for it, so the
                // activity's default back handling does not start from here.
                this.preview.onKeyDown(keyCode, event);
                this.viewMask.onKeyDown(keyCode, event);
                return false;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with viewMask.startWorkerThread in onResume, which runs again each time the
        // activity returns to the foreground.
        this.preview.stopRendering();
        this.viewMask.releaseResources();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.viewMask.startWorkerThread();
        // Listeners are set again on every resume, replacing the ones set before.
        findViewById(R.id.btnHatena).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Help is ignored while the preview reports that it is running.
                if (CameraFolderActivity.this.preview.getFlagRunning()) {
                    return;
                }
                CameraFolderActivity.this.explainDialog = new ImageViewerDialog();
                ArrayList<Integer> imageIdArray = new ArrayList();
                // Mesh mode shows three help images and the other mode four; the dialog reads them
                // from the "imageIdArray" argument.
                if (CameraFolderActivity.this.preview.getFlagModeMesh()) {
                    imageIdArray.add(Integer.valueOf(R.drawable.explain004_create1));
                    imageIdArray.add(Integer.valueOf(R.drawable.explain004_create2));
                    imageIdArray.add(Integer.valueOf(R.drawable.explain004_create3));
                } else {
                    imageIdArray.add(Integer.valueOf(R.drawable.explain005_clean1));
                    imageIdArray.add(Integer.valueOf(R.drawable.explain005_clean2));
                    imageIdArray.add(Integer.valueOf(R.drawable.explain005_clean3));
                    imageIdArray.add(Integer.valueOf(R.drawable.explain005_clean4));
                }
                Bundle bundle = new Bundle();
                bundle.putIntegerArrayList("imageIdArray", imageIdArray);
                CameraFolderActivity.this.explainDialog.setArguments(bundle);
                CameraFolderActivity.this.explainDialog.show(CameraFolderActivity.this.getSupportFragmentManager(), "");
            }
        });
        // With the first flag file present, the preview layers are shown and the mask layers
        // hidden, and tl10 stays visible only in mesh mode. Without it, the mask layers and tl10
        // are hidden and no toggle listener is set.
        if (FlagFiles.hasFirstFlagFile()) {
            findViewById(R.id.tl11).setVisibility(View.INVISIBLE);
            findViewById(R.id.ivMask).setVisibility(View.INVISIBLE);
            findViewById(R.id.tl10).setVisibility(View.VISIBLE);
            findViewById(R.id.tl0).setVisibility(View.VISIBLE);
            findViewById(R.id.tl1).setVisibility(View.VISIBLE);
            findViewById(R.id.tl2).setVisibility(View.VISIBLE);
            findViewById(R.id.iv).setVisibility(View.VISIBLE);
            if (!this.preview.getFlagModeMesh()) {
                findViewById(R.id.tl10).setVisibility(View.INVISIBLE);
            }
            findViewById(R.id.togModeMeshMask).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click has already flipped the button, so while the preview runs toggle()
                    // flips it back and the mode stays as it was.
                    if (CameraFolderActivity.this.preview.getFlagRunning()) {
                        ((ToggleButton) v).toggle();
                    } else if (((ToggleButton) v).isChecked()) {
                        CameraFolderActivity.this.findViewById(R.id.tl11).setVisibility(View.VISIBLE);
                        CameraFolderActivity.this.findViewById(R.id.tl10).setVisibility(View.VISIBLE);
                        CameraFolderActivity.this.findViewById(R.id.ivMask).setVisibility(View.VISIBLE);
                        CameraFolderActivity.this.findViewById(R.id.tl0).setVisibility(View.INVISIBLE);
                        CameraFolderActivity.this.findViewById(R.id.tl1).setVisibility(View.INVISIBLE);
                        CameraFolderActivity.this.findViewById(R.id.tl2).setVisibility(View.INVISIBLE);
                        CameraFolderActivity.this.findViewById(R.id.iv).setVisibility(View.INVISIBLE);
                        // Entering mask mode hands the preview's current bitmap to the mask view.
                        CameraFolderActivity.this.viewMask.setBmpArt_org(CameraFolderActivity.this.preview.getBmpArt());
                    } else {
                        CameraFolderActivity.this.findViewById(R.id.tl11).setVisibility(View.INVISIBLE);
                        CameraFolderActivity.this.findViewById(R.id.tl10).setVisibility(View.VISIBLE);
                        CameraFolderActivity.this.findViewById(R.id.ivMask).setVisibility(View.INVISIBLE);
                        CameraFolderActivity.this.findViewById(R.id.tl0).setVisibility(View.VISIBLE);
                        CameraFolderActivity.this.findViewById(R.id.tl1).setVisibility(View.VISIBLE);
                        CameraFolderActivity.this.findViewById(R.id.tl2).setVisibility(View.VISIBLE);
                        CameraFolderActivity.this.findViewById(R.id.iv).setVisibility(View.VISIBLE);
                        // Leaving mask mode copies the mask's getArrIsColored result back to the
                        // preview, so changes made on the mask carry over.
                        CameraFolderActivity.this.preview.setArrIsColored(CameraFolderActivity.this.viewMask.getArrIsColored());
                    }
                }
            });
            return;
        }
        findViewById(R.id.tl11).setVisibility(View.INVISIBLE);
        findViewById(R.id.tl10).setVisibility(View.INVISIBLE);
        findViewById(R.id.ivMask).setVisibility(View.INVISIBLE);
    }

    public void resetMask() {
        // Null until onCreate has looked the view up.
        if (this.viewMask != null) {
            this.viewMask.clearMask();
        }
    }
}
