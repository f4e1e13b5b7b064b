// Stand-in for com.google.android.play.core.assetpacks.AssetPackManagerFactory (Play Core, not served): one manager per app.
package com.google.android.play.core.assetpacks;

import android.content.Context;

public class AssetPackManagerFactory {
    private static AssetPackManager instance;

    public static synchronized AssetPackManager getInstance(Context context) {
        Context app = context == null ? null : context.getApplicationContext();
        if (instance == null || (app != null && app != instance.context)) {
            instance = new AssetPackManager(app);
        }
        return instance;
    }
}
