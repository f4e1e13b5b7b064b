// Stand-in for com.google.android.play.core.assetpacks.AssetPackManager (Play Core, not served). Serves the packs
// from their folders in the repo, <pack>/src/main/assets, read relative to the working directory (the repo root,
// where Maven runs the tests and the start): a fetch copies a pack into the app's storage (files/assetpacks/<pack>)
// on the main looper, one file a step, while the listeners hear DOWNLOADING with byte counts, then COMPLETED.
package com.google.android.play.core.assetpacks;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.tasks.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class AssetPackManager {
    static final int DOWNLOADING = 2;
    static final int COMPLETED = 4;
    static final int FAILED = 5;
    static final int PACK_UNAVAILABLE = -2;

    final Context context;
    private final File storage;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AssetPackStateUpdateListener> listeners = new ArrayList<>();

    AssetPackManager(Context context) {
        this.context = context;
        this.storage = context == null ? null : new File(context.getFilesDir(), "assetpacks");
    }

    public void registerListener(AssetPackStateUpdateListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(AssetPackStateUpdateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Unlike the library, nothing is downloaded: packs are copied from a local source folder on
     * the main looper, and the returned task carries null rather than the packs' states.
     */
    public Task<Void> fetch(List<String> packNames) {
        for (final String packName : packNames) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    startCopy(packName);
                }
            });
        }
        return Task.forResult(null);
    }

    public AssetPackLocation getPackLocation(String packName) {
        if (storage == null || !new File(storage, packName).isDirectory()) {
            return null;
        }
        return new AssetPackLocation(new File(storage, packName + "/assets").getAbsolutePath());
    }

    public Task<Void> removePack(String packName) {
        if (storage != null) {
            delete(new File(storage, packName));
        }
        return Task.forResult(null);
    }

    /**
     * No dialog is shown here and the result is always RESULT_OK, whereas the library asks the
     * user to allow a download over mobile data.
     */
    public Task<Integer> showCellularDataConfirmation(Activity activity) {
        return Task.forResult(Activity.RESULT_OK);
    }

    private void startCopy(String packName) {
        File source = new File(packName, "src/main/assets");
        if (getPackLocation(packName) != null) {
            long size = sizeOf(source);
            report(new AssetPackState(packName, COMPLETED, 0, size, size));
            return;
        }
        List<File> files = new ArrayList<>();
        listFiles(source, files);
        if (storage == null || files.isEmpty()) {
            report(new AssetPackState(packName, FAILED, PACK_UNAVAILABLE, 0, 0));
            return;
        }
        File temp = new File(storage, packName + ".part/assets");
        delete(temp.getParentFile());
        copyNext(packName, source, temp, files, 0, 0, sizeOf(source));
    }

    private void copyNext(final String packName, final File source, final File temp, final List<File> files,
                          final int index, final long done, final long total) {
        if (index == files.size()) {
            temp.getParentFile().renameTo(new File(storage, packName));
            report(new AssetPackState(packName, COMPLETED, 0, total, total));
            return;
        }
        File from = files.get(index);
        File to = new File(temp, source.toURI().relativize(from.toURI()).getPath());
        try {
            copy(from, to);
        } catch (IOException e) {
            delete(temp.getParentFile());
            report(new AssetPackState(packName, FAILED, PACK_UNAVAILABLE, done, total));
            return;
        }
        final long copied = done + from.length();
        // Only DOWNLOADING and then COMPLETED are reported, whereas the library also passes
        // through pending and transferring states.
        report(new AssetPackState(packName, DOWNLOADING, 0, copied, total));
        handler.post(new Runnable() {
            @Override
            public void run() {
                copyNext(packName, source, temp, files, index + 1, copied, total);
            }
        });
    }

    private void report(AssetPackState state) {
        for (AssetPackStateUpdateListener l : new ArrayList<>(listeners)) {
            l.onStateUpdate(state);
        }
    }

    private static void listFiles(File dir, List<File> out) {
        File[] list = dir.listFiles();
        if (list == null) {
            return;
        }
        for (File f : list) {
            if (f.isDirectory()) {
                listFiles(f, out);
            } else {
                out.add(f);
            }
        }
    }

    private static long sizeOf(File dir) {
        List<File> files = new ArrayList<>();
        listFiles(dir, files);
        long size = 0;
        for (File f : files) {
            size += f.length();
        }
        return size;
    }

    private static void copy(File from, File to) throws IOException {
        to.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
    }

    private static void delete(File file) {
        File[] list = file.listFiles();
        if (list != null) {
            for (File f : list) {
                delete(f);
            }
        }
        file.delete();
    }
}
