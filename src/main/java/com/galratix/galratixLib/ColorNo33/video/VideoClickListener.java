/*
 * Handles the make-video button. It holds every input a render needs and passes itself to a
 * VideoTask, whose background work reads these fields. When the source bitmap is missing or
 * recycled, it closes the popup and calls VideoMaker.close instead of rendering.
 */
package com.galratix.galratixLib.ColorNo33.video;

import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;

import com.galratix.galratixLib.ColorNo33.popup.PopupHelper;

import java.util.ArrayList;

class VideoClickListener implements View.OnClickListener {
	final VideoMaker videoMaker;
	final Bitmap sourceBitmap;
	final PopupHelper popup;
	final AppCompatActivity activity;
	/**
	 * True for the step-based video of an SVG figure, saved as "_s.mp4".
	 */
	final boolean isSvg;
	final String name;
	final int[][] pixelGrid;
	/**
	 * Pixels in fill order, each encoded as x*10000+y, for renderVideoSteps; null for the
	 * layer-based popup.
	 */
	final int[] steps;
	/**
	 * Flat triples of repeat count, start step and end step for renderVideoSteps; null for the
	 * layer-based popup.
	 */
	final ArrayList stepList;
	final Bitmap frame;
	final Handler handler;
	final LinearLayout layout;
	final LinearLayout layout2;

	VideoClickListener(VideoMaker videoMaker, Bitmap sourceBitmap, PopupHelper popup, AppCompatActivity activity, boolean isSvg, String name, int[][] pixelGrid, int[] steps, ArrayList stepList, Bitmap frame, Handler handler, LinearLayout layout, LinearLayout layout2) {
		this.videoMaker = videoMaker;
		this.sourceBitmap = sourceBitmap;
		this.popup = popup;
		this.activity = activity;
		this.isSvg = isSvg;
		this.name = name;
		this.pixelGrid = pixelGrid;
		this.steps = steps;
		this.stepList = stepList;
		this.frame = frame;
		this.handler = handler;
		this.layout = layout;
		this.layout2 = layout2;
	}

	@Override
	public void onClick(View view) {
		if(this.sourceBitmap==null || this.sourceBitmap.isRecycled()) {
			if ( this.popup.getPopupWindow().isShowing()) {
				this.popup.getPopupWindow().dismiss();
			}
			videoMaker.close();
			return;
		}
		// The hint is read at click time, so it reflects whether the x3 checkbox was checked at
		// that moment.
		new VideoTask(this, activity, this.videoMaker.hintText)
				.execute(new String[0]);
	}
}
