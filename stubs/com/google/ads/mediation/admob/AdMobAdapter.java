// Stands in for the Google Mobile Ads SDK's AdMobAdapter: the class whose name keys an ad request's network extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
