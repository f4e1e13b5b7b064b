// Stand-in for com.google.android.play.core.assetpacks.AssetPackStateUpdateListener (Play Core, not served).
package com.google.android.play.core.assetpacks;

public interface AssetPackStateUpdateListener {
    void onStateUpdate(AssetPackState state);
}
