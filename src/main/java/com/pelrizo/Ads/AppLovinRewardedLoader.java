/*
 * Runs the delayed AppLovin rewarded load that loadAppLovinRewarded posts. When an ad id is set,
 * it gets the MAX rewarded instance for that id, attaches a fresh AppLovinRewardedListener and
 * starts loading. It stores applovinRewardedAdRequestTime in every case, which delayUntilNextAd
 * reads to throttle the next load.
 */
package com.pelrizo.Ads;

import android.app.Activity;
import android.util.Log;

import com.applovin.mediation.ads.MaxRewardedAd;
import com.pelrizo.core.ICSOpenVPNApplication;

class AppLovinRewardedLoader implements Runnable {
    final AdModule adModule;
    final String adKey;
    final Activity activity;

    AppLovinRewardedLoader(AdModule adModule, String adKey, Activity activity) {
        this.adModule = adModule;
        this.adKey = adKey;
        this.activity = activity;
    }

    @Override
    public void run() {

        if (!adKey.equals("")) {
            AdModule.appLovinRewardedAd = MaxRewardedAd.getInstance(adKey, activity);
            adModule.rewardedNetworkName = "";
            AdModule.appLovinRewardedAd.setListener(new AppLovinRewardedListener(this));
            AdModule.appLovinRewardedAd.loadAd();
            if (AdModule.logEnabled) {
                Log.d("AdModule", "RewardedAd Applovin: Sent Request");
            }
        }
        ICSOpenVPNApplication.editor.putString("applovinRewardedAdRequestTime", adModule.currentTimestamp());
        ICSOpenVPNApplication.editor.commit();

    }
}
