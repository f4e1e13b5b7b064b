/*
 * Plays the video whose path is stored under the "path_mp4" default preference, in an undimmed
 * dialog that closes on the first touch. Closing tells the host activity through DismissListener.
 */
package com.galratix.galratixLib.ColorNo33.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.res.ResourcesCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import com.galratix.ColorNo33_castle.R;

/**
 *  ビデオ再生
 */
public class VideoDialogFragment extends DialogFragment {

    private Dialog dialog;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        //多重生成防止
        if(dialog != null){
            return dialog;
        }

        final String videoPath = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("path_mp4", "");

        View linearLayout = View.inflate(getActivity(), R.layout.popup_check_video, null);

        final VideoView videoView = (VideoView)linearLayout.findViewById(R.id.videoView);
        videoView.setVideoPath(videoPath);
        videoView.setZOrderMediaOverlay(true);
        videoView.start();
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The dialog field is assigned further down, before any touch can arrive.
                // Returning false leaves the touch unconsumed.
                dialog.dismiss();
                return false;
            }
        });

        dialog = new AlertDialog.Builder(getActivity())
                .setView(linearLayout)
                .create();

        if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT) {
            // A dim amount of 0 leaves the activity behind the dialog undarkened. The call only
            // runs on API 14 and above.
            dialog.getWindow().setDimAmount(0.0f);
        }

        // Replaces the default dialog frame with the R.color.tra resource as the window
        // background.
        dialog.getWindow().setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.color.tra, null));

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The cast requires the host activity to implement DismissListener. A detached fragment
        // has no activity, so the call is skipped.
        if(getActivity() != null) {
            ((DismissListener)getActivity()).onDialogDismissed();
        }
    }
}
