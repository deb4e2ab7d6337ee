// Stand-in for the AppLovin SDK (not served here): loads answer "no fill" (204).
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;

public class MaxInterstitialAd {
    private final String adUnitId;
    private MaxAdListener listener;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        failLoad(adUnitId, listener);
    }

    /**
     * Always false here; in the AppLovin SDK it turns true once an ad has loaded.
     */
    public boolean isReady() {
        return false;
    }

    public void showAd() {
    }

    static void failLoad(String adUnitId, MaxAdListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onAdLoadFailed(adUnitId, new MaxError() {
            @Override
            public int getCode() {
                return 204;
            }

            @Override
            public String getMessage() {
                return "No Fill";
            }
        }));
    }
}
