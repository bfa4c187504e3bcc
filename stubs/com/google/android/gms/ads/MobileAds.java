/*
 * Stand-in for the Google Mobile Ads SDK's entry point, with the obfuscated names the app calls:
 * b(Context, String) starts ads, a(Context) gives the rewarded video ad. No ad network is reached.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
    public static void b(Context context, String appId) {
        Log.i("Ads", "Anuncios iniciados para " + appId);
    }

    public static RewardedVideoAd a(Context context) {
        return new RewardedVideoAd();
    }
}
