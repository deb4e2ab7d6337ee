/*
 * Receives MAX rewarded-ad events for an ad that AppLovinRewardedLoader set up and writes the
 * results into the loader's AdModule. Load results clear appLovinRewardedLoading and record or
 * blank the network name. rewardWatched is reset when the video starts and set when the user is
 * rewarded. On hide it starts the next throttled load and picks the watch-fully toast or the
 * free-time grant, and a failed display also reloads.
 */
package com.pelrizo.Ads;

import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

class AppLovinRewardedListener implements MaxRewardedAdListener {
    final AppLovinRewardedLoader loader;

    AppLovinRewardedListener(AppLovinRewardedLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onAdLoaded(final MaxAd ad) {

        if (AdModule.logEnabled) {
            Log.d("AdModule", "RewardedAd AppLovin: Loaded");
        }
        loader.adModule.rewardedNetworkName = ad.getNetworkName();
        loader.adModule.appLovinRewardedLoading = false;
    }

    @Override
    public void onAdDisplayed(final MaxAd ad) {

    }

    @Override
    public void onAdHidden(final MaxAd ad) {
        loader.adModule.loadAppLovinRewarded(loader.activity);
        // If onUserRewarded never fired after onRewardedVideoStarted, key 2 asks the user to watch
        // the full ad; otherwise key 3 adds free time.
        if (!loader.adModule.rewardWatched) {
            loader.adModule.showRewardToast(2);
        } else {
            loader.adModule.showRewardToast(3);
        }
    }

    @Override
    public void onAdClicked(final MaxAd ad) {
        // Rewarded Ad Clicked

    }

    @Override
    public void onAdLoadFailed(final String adUnitId, final MaxError error) {
        loader.adModule.appLovinRewardedLoading = false;
        loader.adModule.rewardedNetworkName = "";

        if (AdModule.logEnabled) {
            Log.d("AdModule", "RewardedAd Applovin: Failed " + error.getMessage());
        }
    }

    @Override
    public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
        // Rewarded ad failed to display; load the next ad.
        if (AdModule.logEnabled) {
            Log.d("AdModule", "RewardedAd Applovin: DisplayFailed");
        }
        loader.adModule.loadAppLovinRewarded(loader.activity);
    }

    @Override
    public void onUserRewarded(final MaxAd ad, final MaxReward reward) {
        // Rewarded ad was displayed and user should receive the reward
        loader.adModule.rewardWatched = true;

    }

    @Override
    public void onRewardedVideoStarted(final MaxAd ad) {
        // Rewarded ad video started; reset the reward flag
        loader.adModule.rewardWatched = false;
    }

    @Override
    public void onRewardedVideoCompleted(final MaxAd ad) {
        // Rewarded ad video completed. Do nothing
    }

}
