/*
 * Gives a toggle button the same press feedback as PushButton: 95% scale while held, then full
 * size with a 50 ms spring-back animation on release.
 */
package com.galratix.galratixLib.ColorNo33.galratixPushButton;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ToggleButton;

public class PushToggleButton extends ToggleButton {
    public PushToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    public void setPressed(boolean pressed) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (pressed) {
                setScaleY(0.95f);
                setScaleX(0.95f);
            } else {
                setScaleY(1.0f);
                setScaleX(1.0f);
            }
        }
        
        // Runs on every release, including below API 11, where it is the only visible effect; the
        // pressed state then goes to the superclass so normal state handling still happens.
        if(!pressed){
            ScaleAnimation animation = new ScaleAnimation(0.95f, 1.0f, 0.95f, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(50L);
            startAnimation(animation);
        }
        super.setPressed(pressed);
    }
}
