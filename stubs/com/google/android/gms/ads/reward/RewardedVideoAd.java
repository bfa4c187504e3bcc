/*
 * Stand-in for the Google Mobile Ads SDK's rewarded video ad. A video takes LOAD_MILLIS to load on
 * the main looper, then the listener hears onRewardedVideoAdLoaded; show() shows a loaded video,
 * which is watched to the end: onRewarded, then onRewardedVideoAdClosed. No ad network is reached.
 */
package com.google.android.gms.ads.reward;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    public static final long LOAD_MILLIS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener listener;
    private boolean loaded;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        loaded = false;
        handler.postDelayed(new Runnable() {
            public void run() {
                loaded = true;
                Log.i("Ads", "Vídeo cargado: " + adUnitId);
                listener.onRewardedVideoAdLoaded();
            }
        }, LOAD_MILLIS);
    }

    public void show() {
        if (loaded) {
            loaded = false;
            Log.i("Ads", "Vídeo mostrado");
            // Only onRewarded and onRewardedVideoAdClosed are called, and a load never fails; the
            // SDK also reports the video opening, starting and completing.
            listener.onRewarded(new RewardItem());
            listener.onRewardedVideoAdClosed();
        }
    }
}
