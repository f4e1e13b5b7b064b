// Stands in for the Google Mobile Ads SDK's RewardItem: the reward handed to onRewarded.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
