/*
 * Decides whether to ask the user for ad consent and, if so, shows the consent SDK's form.
 * requestConsent returns at once when the "isNoAds" preference is true. Otherwise it asks the SDK
 * to refresh the status for the configured publisher id. A form is built and loaded only when the
 * request location is in the EEA or unknown and the refreshed status is UNKNOWN, and that form
 * shows itself once it has loaded. The ad managers read the status from the same
 * ConsentInformation singleton.
 */
package com.galratix.galratixLib.ColorNo33.ads;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.galratix.ColorNo33_castle.R;

import java.net.MalformedURLException;
import java.net.URL;

public class ConsentManager {

    private Context context;
    private ConsentForm consentForm;

    public ConsentManager(Context context) {
        this.context = context;
    }

    private ConsentForm buildConsentForm(Context context) {
        // If the resource is not a valid URL, the exception is swallowed and the builder receives
        // null.
        URL privacyUrl = null;
        try {
            privacyUrl = new URL(context.getString(R.string.privacy_policy_url));
        } catch (MalformedURLException e) {
        }

        return new ConsentForm.Builder(context, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        // requestConsent assigns the field before calling load(), so it refers to
                        // this form by the time the load callback arrives.
                        consentForm.show();
                    }

                    @Override
                    public void onConsentFormOpened() {
                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();
    }

    public void requestConsent() {
        ConsentInformation consentInformation
                = ConsentInformation.getInstance(context);

        boolean isNoAds = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isNoAds", false);
        if (isNoAds) {
            return;
        }

        // Exactly one publisher id is sent, and it is taken from a string resource.
        String[] publisherIds = {context.getString(R.string.publisherIds)};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {

            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.
                ConsentInformation consentInformation = ConsentInformation.getInstance(
                        context.getApplicationContext());

                // Outside the EEA nothing is shown, whatever the status is.
                if (consentInformation.isRequestLocationInEeaOrUnknown()) {
                    // Ask for consent only while the status is still unknown.
                    switch (consentStatus) {
                        case PERSONALIZED:
                            break;
                        case NON_PERSONALIZED:
                            break;
                        // Only this case builds a form. A failed update does nothing, so that call
                        // shows no form.
                        case UNKNOWN:
                            consentForm = buildConsentForm(context);
                            consentForm.load();
                            break;
                    }
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
            }
        });
    }
}
