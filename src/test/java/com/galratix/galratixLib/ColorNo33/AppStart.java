/*
 * Launches the app's launcher activity in Robolectric with external storage mounted and storage
 * permissions granted, and lets the main looper run ten seconds of queued work. It then prints the
 * tab titles, the total figure count over all groups and the icon row's size. Finally it writes a
 * picture of the whole window to target/appstart.png.
 */
package com.galratix.galratixLib.ColorNo33;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.galratix.ColorNo33_castle.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The README's start (`mvn -q test -Dtest=AppStart`): the host's part of starting the app. Its
 * name matches no surefire pattern, so `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The user allows storage access when the app asks for it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // The activity class is read from the package's launch intent, so the run follows
        // whichever activity the manifest declares as launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launch).setup().visible().get();
        // Ten simulated seconds let posted startup work finish before the screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        TabLayout tabs = activity.findViewById(R.id.tabs);
        StringBuilder titles = new StringBuilder();
        int figures = 0;
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.append(i == 0 ? "" : ", ").append(tabs.getTabAt(i).getText());
            // Takes tab i and group i to be the same group: the count comes from the group index,
            // not from the tab.
            figures += FigureManager.getFiguresForGroup(FigureManager.getGroupName(i)).size();
        }
        RecyclerView icons = activity.findViewById(R.id.rvIcons);
        System.out.println("Started " + main.getSimpleName() + ": tabs [" + titles + "], figure count " + figures
                + ", icon row " + icons.getAdapter().getItemCount() + " entries");

        View screen = activity.getWindow().getDecorView();
        // Sized to the decor view as laid out after setup and the looper run.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/appstart.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }
}
