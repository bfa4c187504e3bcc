/*
 * Stand-in for the Google Mobile Ads SDK's rewarded video listener. The stand-in ad calls
 * onRewardedVideoAdLoaded when a video has loaded, onRewarded then onRewardedVideoAdClosed when one
 * is shown. N0, O0, K and I keep the obfuscated names the app implements them under, empty.
 */
package com.google.android.gms.ads.reward;

public interface RewardedVideoAdListener {
    void N0();

    void onRewardedVideoAdClosed();

    void O0();

    void onRewardedVideoAdLoaded();

    void onRewarded(RewardItem item);

    void K();

    /**
     * The stub's ad never calls this, whereas the SDK calls it with an error code when a load
     * fails.
     */
    void onRewardedVideoAdFailedToLoad(int errorCode);

    void I();
}
