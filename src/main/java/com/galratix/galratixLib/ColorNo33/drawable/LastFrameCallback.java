/*
 * Wraps an existing Drawable.Callback so that an AnimationDrawable's invalidations, schedules and
 * unschedules still reach it. The first time the animation draws its final frame, the abstract
 * onLastFrame is called. For this to work it must be set as the animation's callback in place of
 * the original, which it keeps and forwards to.
 */
package com.galratix.galratixLib.ColorNo33.drawable;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;

public abstract class LastFrameCallback implements Drawable.Callback {

    private Drawable lastFrame;
    private Drawable.Callback callback;
    private boolean lastFrameReported = false;

    public LastFrameCallback(AnimationDrawable animation, Drawable.Callback callback) {
        // The final frame is captured once at construction; frames added later are not seen.
        lastFrame = animation.getFrame(animation.getNumberOfFrames() - 1);
        this.callback = callback;
    }

    public void invalidateDrawable(Drawable who) {
        if (callback != null) {
            callback.invalidateDrawable(who);
        }
        // The lastFrameReported flag makes onLastFrame fire only once, even if the last frame is redrawn
        // or the animation loops.
        if (!lastFrameReported && lastFrame != null && lastFrame.equals(who.getCurrent())) {
            lastFrameReported = true;
            onLastFrame();
        }
    }

    /*
     * Pass through to the current callback
     */

    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        if (callback != null) {
            callback.scheduleDrawable(who, what, when);
        }
    }

    public void unscheduleDrawable(Drawable who, Runnable what) {
        if (callback != null) {
            callback.unscheduleDrawable(who, what);
        }
    }

    public abstract void onLastFrame();
}
