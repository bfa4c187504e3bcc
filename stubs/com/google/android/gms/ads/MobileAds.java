/*
 * Stand-in for the Google Mobile Ads SDK's entry point: initialize(Context, String) starts ads,
 * getRewardedVideoAdInstance(Context) gives the rewarded video ad. No ad network is reached.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
    public static void initialize(Context context, String appId) {
        Log.i("Ads", "Anuncios iniciados para " + appId);
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        // Returns a new ad on each call, unlike the SDK, which returns one shared instance.
        return new RewardedVideoAd();
    }
}
