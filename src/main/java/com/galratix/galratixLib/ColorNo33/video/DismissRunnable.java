/*
 * Closes the video popup from the UI thread after rendering fails, and only if the popup is still
 * showing.
 */
package com.galratix.galratixLib.ColorNo33.video;

class DismissRunnable implements Runnable {
	final VideoTask task;

	DismissRunnable(VideoTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		if ( this.task.clickListener.popup.getPopupWindow().isShowing() ) {
			this.task.clickListener.popup.getPopupWindow().dismiss();
		}
	}
}
