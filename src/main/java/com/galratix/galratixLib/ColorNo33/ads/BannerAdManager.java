/*
 * Loads and controls a single banner ad placed in the hosting activity's layout. load must run
 * first: it initializes Firebase Analytics and the Mobile Ads SDK, finds the banner view and
 * requests an ad whose extras depend on the stored consent status. show, hide, pause and destroy
 * act only on the view that load found, while resume looks the view up again so it also works
 * after the layout is recreated. The context must be an Activity whose layout contains
 * R.id.adView.
 */
package com.galratix.galratixLib.ColorNo33.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galratix.ColorNo33_castle.R;

public class BannerAdManager {

    private Context context;
    private AdView adView;

    public BannerAdManager(Context context) {
        this.context = context;
    }

    public void load() {
        FirebaseAnalytics.getInstance(context);
        MobileAds.initialize(context, context.getString(R.string.ad_app_id));
        // The cast fails unless the context is an Activity, and a layout without R.id.adView
        // leaves adView null before loadAd is called.
        adView = ((Activity) context).findViewById(R.id.adView);
        AdRequest adRequest;

        Bundle extras = new Bundle();
        ConsentStatus consentStatus = ConsentInformation.getInstance(context).getConsentStatus();
        // Every branch caps content at the G rating. PERSONALIZED and UNKNOWN stop there.
        // NON_PERSONALIZED and any other status also add npa=1, the AdMob extra that asks for
        // non-personalized ads.
        switch (consentStatus) {
            case PERSONALIZED:
            case UNKNOWN:
                extras.putString("max_ad_content_rating", "G");
                adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
                break;
            case NON_PERSONALIZED:
                extras.putString("max_ad_content_rating", "G");
                extras.putString("npa", "1");
                adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
                break;
            default:
                extras.putString("max_ad_content_rating", "G");
                extras.putString("npa", "1");
                adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
                break;
        }
        adView.loadAd(adRequest);
    }

    public void show() {
        if (adView != null) {
            adView.setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        if (adView != null) {
            adView.setVisibility(View.GONE);
        }
    }

    public void destroy() {
        if (adView != null) {
            adView.destroy();
        }
    }

    public void pause() {
        if (adView != null) {
            adView.pause();
        }
    }

    public void resume() {
        // Looking the view up again keeps the field pointing at the current layout's banner rather
        // than one from an earlier layout.
        adView = ((Activity) context).findViewById(R.id.adView);
        if (adView != null) {
            adView.resume();
        }
    }
}
