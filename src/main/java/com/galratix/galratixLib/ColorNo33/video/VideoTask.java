/*
 * Runs video creation as a progress task. In the background it renders PNG frames with
 * renderVideoSteps or renderVideo, depending on isSvg, then encodes them to an MP4 with the
 * matching suffix. If rendering returns false, it posts a DismissRunnable to the listener's
 * handler to close the popup. Afterward it dismisses the progress dialog and shows the share and
 * check rows only when the output file exists.
 */
package com.galratix.galratixLib.ColorNo33.video;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;

import com.galratix.galratixLib.ColorNo33.files.AppUtils;

import java.io.File;

class VideoTask extends ProgressTask {
	final VideoClickListener clickListener;

	VideoTask(VideoClickListener clickListener, Activity activity, String message) {
		super(activity, message);
		this.clickListener = clickListener;
	}

	@Override
	public void configureDialog() {
		// The horizontal bar is needed for the 0–100 progress updates.
		this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		this.progressDialog.setIndeterminate(false);
	}

	@Override
	protected Long doInBackground(String[] params) {
		boolean rendered;
		if (clickListener.isSvg) {
			// speed is read once here, so toggling x3 during rendering doesn't affect this run.
			rendered = VideoMaker.renderVideoSteps(this.clickListener.name + ".png", clickListener.sourceBitmap, this.clickListener.pixelGrid, this.clickListener.steps, this.clickListener.activity, this, this.clickListener.videoMaker.speed, this.clickListener.stepList);
		} else {
			rendered = VideoMaker.renderVideo(this.clickListener.name + ".png", clickListener.sourceBitmap, this.clickListener.pixelGrid, this.clickListener.frame, this.clickListener.activity, this);
		}
		String suffix;
		if( rendered ){
			if (clickListener.isSvg) {
				suffix = "_s.mp4";
			} else {
				suffix = ".mp4";
			}
			VideoEncoder.encodeVideo(clickListener.name + ".png", clickListener.activity, this, this.clickListener.videoMaker.speed, suffix);
		} else {
			// This runs off the UI thread, so the popup is dismissed through the handler.
			this.clickListener.handler.post(new DismissRunnable(this));
		}
		return Long.valueOf(0L);
	}

	@Override
	protected void onPostExecute(Long result) {
		String suffix;
		if (this.progressDialog != null && this.progressDialog.isShowing()) {
			this.progressDialog.dismiss();
		}
		if (this.clickListener.isSvg) {
			suffix = "_s.mp4";
		} else {
			suffix = ".mp4";
		}
		// Same path that buildPopup checks and shareVideo sends: share/ under the save directory,
		// then the name and the suffix.
		File video = new File(AppUtils.getSaveDirectory() + "share/" + clickListener.name + suffix);
		if(video.exists()){
			clickListener.layout.setVisibility(View.VISIBLE);
			clickListener.layout2.setVisibility(View.VISIBLE);
		}else{
			clickListener.layout.setVisibility(View.GONE);
			clickListener.layout2.setVisibility(View.GONE);
		}
	}

}
