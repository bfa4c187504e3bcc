/*
 * Stand-in for the Google Mobile Ads SDK's rewarded video listener, with the obfuscated names the
 * app implements. The stand-in ad calls T0 when a video has loaded, onRewarded then K0 (closed)
 * when one is shown.
 */
package com.google.android.gms.ads.reward;

public interface RewardedVideoAdListener {
    void N0();

    void K0();

    void O0();

    void T0();

    void onRewarded(RewardItem item);

    void K();

    void onRewardedVideoAdFailedToLoad(int errorCode);

    void I();
}
