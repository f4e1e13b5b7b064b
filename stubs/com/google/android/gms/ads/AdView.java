// Stands in for the Google Mobile Ads SDK's banner AdView: a view that shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only logs; no ad loads or shows.
     */
    public void loadAd(AdRequest adRequest) {
        Log.i("AdView", "loadAd " + adRequest);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
