/*
 * Stand-in for the Google Mobile Ads SDK's interstitial ad: a load is ready at once, and show()
 * shows a loaded ad (it logs it) and spends it. No ad network is reached.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private String adUnitId;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        // The ad counts as loaded at once with no AdListener callback, where the SDK loads over
        // the network.
        loaded = true;
    }

    public void show() {
        if (loaded) {
            loaded = false;
            Log.i("Ads", "Interstitial mostrado: " + adUnitId);
        }
    }
}
