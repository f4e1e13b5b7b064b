// Stands in for the Google Mobile Ads SDK's AdRequest: carries the network extras of an ad request.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NO_FILL = 3;

    private final Bundle extras = new Bundle();

    @Override
    public String toString() {
        return "AdRequest" + extras;
    }

    public static class Builder {
        private final AdRequest request = new AdRequest();

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            request.extras.putBundle(adapterClass.getName(), networkExtras);
            return this;
        }

        public AdRequest build() {
            return request;
        }
    }
}
