/*
 * Shrinks the button to 95% of its size while it is held down. On release it returns to full size
 * and plays a 50 ms scale animation from 0.95 to 1.0 around the view's centre, so the button
 * springs back.
 */
package com.galratix.galratixLib.ColorNo33.galratixPushButton;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;

public class PushButton extends Button {
    
    public PushButton(Context context) {
        super(context);
    }
    
    public PushButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void setPressed(boolean pressed) {
        
        // View scale properties exist only from API 11, so older devices skip the held-down shrink
        // and get only the release animation.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
            if (pressed) {
                setScaleY( 0.95f );
                setScaleX( 0.95f );
            } else {
                setScaleY( 1.0f );
                setScaleX( 1.0f );
            }
        }
        
        if(!pressed){
            ScaleAnimation animation = new ScaleAnimation(0.95f, 1.0f, 0.95f, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(50L);
            startAnimation(animation);
        }
    
        super.setPressed(pressed);
    }
}
