/*
 * Keeps a rewarded video ad loaded and shows it on demand, with empty hook methods that a subclass
 * can override. initialize must run first: it sets personalized from the consent status,
 * initializes the Mobile Ads SDK and registers this object as the ad's listener. resume then
 * starts a one-second polling loop on handler, which requests a new ad whenever the device is
 * online, no ad is loaded and no request is outstanding; pause stops the loop. The poll and the
 * SDK callbacks share the loading and rewardFailed flags, and the callbacks clear loading after
 * every load result.
 */
package com.galratix.galratixLib.ColorNo33.ads;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.galratix.ColorNo33_castle.R;
import com.galratix.galratixLib.ColorNo33.files.AppUtils;

public class RewardedAdManager implements RewardedVideoAdListener {

    /**
     * The handler is created with no Looper argument, so its posts run on the thread that
     * constructed the manager.
     */
    private Handler handler = new Handler();
    private Context context;
    private boolean personalized;
    private RewardedVideoAd rewardedVideoAd;
    /**
     * This is true from the moment a request is sent until onRewardedVideoAdLoaded or
     * onRewardedVideoAdFailedToLoad clears it, so ticks in between never stack up requests.
     */
    private boolean loading;
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            onPoll();
            // Example: a tick finds the device online and nothing loaded, so it sets loading and
            // sends a request. The following ticks skip until a load callback clears loading. Once
            // an ad is loaded, isLoaded keeps the ticks idle.
            if (AppUtils.isNetworkConnected(context) && rewardedVideoAd != null && !loading) {
                if (!rewardedVideoAd.isLoaded()) {
                    loading = true;
                    requestAd();
                }
            }
            // The runnable reschedules itself on every tick, even when offline, so the loop keeps
            // running until pause removes it.
            handler.postDelayed(this, 1000);
        }
    };
    private boolean rewardFailed = false;

    public RewardedAdManager(Context context) {
        this.context = context;
    }

    private void startPolling() {
        // Removing any pending run first prevents a second copy of the loop when resume runs twice
        // without a pause in between.
        handler.removeCallbacks(pollRunnable);
        handler.postDelayed(pollRunnable, 0);
    }

    private void requestAd() {
        if (!rewardedVideoAd.isLoaded()) {
            Bundle extras = new Bundle();
            extras.putString("max_ad_content_rating", "G");
            // npa=1 is added only when initialize found a status other than PERSONALIZED or
            // UNKNOWN.
            if (!personalized) {
                extras.putString("npa", "1");
            }

            AdRequest adRequest;
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();

            rewardedVideoAd.loadAd(context.getString(R.string.ad_unit_id_video), adRequest);
        }
    }

    public void initialize() {
        ConsentStatus consentStatus = ConsentInformation.getInstance(context).getConsentStatus();
        switch (consentStatus) {
            case PERSONALIZED:
            case UNKNOWN:
                // UNKNOWN is treated like PERSONALIZED, the same way the banner requests treat it.
                personalized = true;
                break;
            default:
                personalized = false;
                break;
        }
        MobileAds.initialize(context, context.getString(R.string.ad_app_id));
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
        rewardedVideoAd.setRewardedVideoAdListener(this);
        loading = false;
    }

    public void destroy() {
        if (rewardedVideoAd != null) {
            rewardedVideoAd.destroy(context);
        }
    }

    public void pause() {
        handler.removeCallbacks(pollRunnable);
        if (rewardedVideoAd != null) {
            rewardedVideoAd.pause(context);
        }
    }

    public void resume() {
        // Before initialize the ad is null, so no polling starts.
        if (rewardedVideoAd != null) {
            rewardedVideoAd.resume(context);
            startPolling();
        }
    }

    public void show() {
        if (rewardedVideoAd != null && rewardedVideoAd.isLoaded()) {
            rewardedVideoAd.show();
        }
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        // 報酬ビデオ広告がロードされたときに呼び出される。
        rewardFailed = false;
        loading = false;
    }

    @Override
    public void onRewardedVideoAdOpened() {
        // Called when an ad opens an overlay that covers the screen.
    }

    @Override
    public void onRewardedVideoStarted() {
        // Called when the video starts playing.
    }

    @Override
    public void onRewardedVideoAdClosed() {
        onAdClosed();
        // Called when the ad is closed.
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        // Called when the user should be rewarded for watching a video.
        onRewardGranted();
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        // Called when the ad causes the user to leave the application.
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        // Only these three codes mark a failure. Other errors, such as a network error, just clear
        // loading and let the next online tick try again.
        if (errorCode == AdRequest.ERROR_CODE_INTERNAL_ERROR
                || errorCode == AdRequest.ERROR_CODE_INVALID_REQUEST
                || errorCode == AdRequest.ERROR_CODE_NO_FILL) {
            rewardFailed = true;
        }
        loading = false;
        // Called when the ad fails to load.
    }

    @Override
    public void onRewardedVideoCompleted() {
        // Called when the user has completed watching the video.
    }

    /**
     * initialize must have run first, because the ad is read without a null check.
     */
    public boolean isLoaded() {
        return rewardedVideoAd.isLoaded();
    }

    public boolean hasFailedToLoad() {
        return rewardFailed;
    }

    // インターバル中: from a failed request until the polling loads the next ad, no ad is offered.
    public boolean isInInterval() {
        return rewardFailed;
    }

    /**
     * Called on every poll tick, before the reload check and whether or not the device is online.
     */
    public void onPoll() {

    }

    /**
     * Called from onRewarded when the SDK reports that the user earned the reward.
     */
    public void onRewardGranted() {

    }

    /**
     * Called from onRewardedVideoAdClosed whether or not a reward was granted.
     */
    public void onAdClosed() {

    }

}
