package com.galratix.galratixLib.ColorNo33;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;

import com.galratix.galratixLib.ColorNo33.assetpack.AssetPackLoader;
import com.galratix.galratixLib.ColorNo33.files.AppUtils;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** For tests, the host's part: what a new process starts with, time passing on the screens' threads, the popups showing. */
public final class TestHost {

    /** Storage is mounted and the save folder and user type decided afresh, as in a new process; gives the save folder. */
    public static String saveFolder(Context app) {
        // Storage is mounted before the save folder is asked for, so the folder is chosen from a
        // mounted state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // getSaveDirectory reads appContext, so it is set first.
        AppUtils.appContext = app;
        // These statics can keep values from an earlier test in the same process; resetting them
        // to 0 makes the folder and user type get decided again.
        AppUtils.storageType = 0;
        AssetPackLoader.userType = 0;
        return AppUtils.getSaveDirectory();
    }

    /** FileProvider caches its roots in a static map, which Robolectric keeps; each test has its own storage folder. */
    public static void forgetFileProviderRoots() throws Exception {
        // The private static field is reached by name; get(null) works because the field is
        // static.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Runs the main looper for ms; the screens' worker threads run in real time: waits until they are idle, then runs what they posted back. */
    public static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
        }
        // A second main idle runs what the workers posted back while they were idled.
        ShadowLooper.idleMainLooper();
    }

    /** Time passes as in idle, with the garbage collector running every 100 ms, as it may on a phone (the fireworks hold their callback weakly). */
    public static void idleCollectingGarbage(long ms) {
        // Steps are whole 100 ms, so 250 ms runs as 300 ms with three collections; ms of 0 or less
        // does nothing.
        for (long t = 0; t < ms; t += 100) {
            idle(100);
            System.gc();
        }
    }

    /** A finger's tap at (x, y) of the view: down, then up 50 ms later. */
    public static void tap(View v, float x, float y) {
        // Both events share the down time t; the up comes 50 ms later, well short of a long press.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A view that is shown in one of the activity's popup windows, or null. */
    public static View shownPopupView(Activity activity, int id) {
        ShadowWindowManagerImpl wm = Shadow.extract(activity.getWindowManager());
        for (View root : wm.getViews()) {
            View v = root.findViewById(id);
            // The window manager also lists the activity's own decor view, so it is skipped and
            // only popup roots count.
            if (v != null && v.isShown() && root != activity.getWindow().getDecorView()) return v;
        }
        return null;
    }
}
