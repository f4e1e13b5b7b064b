// Stand-in for com.google.android.play.core.assetpacks.AssetPackLocation (Play Core, not served): where a fetched pack's assets are.
package com.google.android.play.core.assetpacks;

public class AssetPackLocation {
    private final String assetsPath;

    AssetPackLocation(String assetsPath) {
        this.assetsPath = assetsPath;
    }

    public String assetsPath() {
        return assetsPath;
    }
}
