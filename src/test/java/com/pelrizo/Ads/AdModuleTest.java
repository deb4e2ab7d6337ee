/*
 * Robolectric tests of AdModule, driven through the application's shared prefs and adsManager.
 * Each test writes the provider lists and ad ids that AdModule reads, runs the ad calls and drains
 * the main looper. It then checks the counters and provider choices that AdModule wrote back to
 * prefs. The @Before method clears AdModule's static configuration first.
 */
package com.pelrizo.Ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.LinearLayout;

import com.pelrizo.core.ICSOpenVPNApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdModuleTest {

    @Before
    public void freshAdConfig() {
        // AdModule keeps its config in statics, which outlive one test in this JVM.
        AdModule.adListsInitialized = false;
        AdModule.adsStarted = false;
        AdModule.connectedAdProviders.clear();
        AdModule.primaryBannerProvider = "";
        AdModule.failOverBannerProvider = "";
    }

    /**
     * Expects the list "google/facebook/applovin" to become primary "google" with fail-over
     * "facebook,applovin". It also expects one counted request, no counted show, and one "Failed
     * to Show" log per provider, in list order.
     */
    @Test
    public void connectedAdWalksTheFailoverChainAndCountsTheRequest() {
        // What the remote config leaves in prefs, then the splash's ad start and the connect.
        ICSOpenVPNApplication.prefsEditor.putString("connectedAdList", "google/facebook/applovin")
                .putString("googleInterstitialAdId", "g").putString("facebookInterstitialAdId", "f")
                .putString("applovinInterstitialAdId", "a").putBoolean("adModuleLogEnable", true).commit();
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        AdModule ads = ICSOpenVPNApplication.adsManager;
        ads.initThirdPartySdks(activity, true);
        ads.startAds(activity);
        ShadowLooper.idleMainLooper();
        // Clearing the log after startAds leaves only the messages from the connected-ad request
        // for the check below.
        ShadowLog.clear();

        SharedPreferences prefs = ICSOpenVPNApplication.prefs;
        // The provider is read back from prefs, so this relies on startAds having written
        // primaryConnectedAd. The 1 is AdType.CONNECTED's ordinal in AdModule's numbering.
        ads.scheduleInterstitial(activity, prefs.getString("primaryConnectedAd", ""), 1, 0);
        ShadowLooper.idleMainLooper();

        assertEquals("google", prefs.getString("primaryConnectedAd", ""));
        assertEquals("facebook,applovin", prefs.getString("failOverConnectedAd", ""));
        assertEquals(1, prefs.getInt("countConnectedAdRequest", 0));
        assertEquals(0, prefs.getInt("countConnectedInterstitial", 0));
        List<String> failed = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdModule")) {
            if (item.msg.startsWith("Failed to Show")) {
                // The provider is the last space-separated word of each message; for example, a
                // message ending in " facebook" yields "facebook".
                failed.add(item.msg.substring(item.msg.lastIndexOf(' ') + 1));
            }
        }
        assertEquals(Arrays.asList("google", "facebook", "applovin"), failed);
    }

    @Test
    public void facebookBannerThatFailsFallsBackToTheNextBanner() {
        ICSOpenVPNApplication.prefsEditor.putString("bannerAdList", "facebook/google")
                .putString("facebookBannerAdId", "f").putString("googleBannerAdId", "g").commit();
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        AdModule ads = ICSOpenVPNApplication.adsManager;
        ads.startAds(activity);
        ads.setupBanner(activity, AdModule.primaryBannerProvider, new LinearLayout(activity));
        ShadowLooper.idleMainLooper();

        // The recorded request provider ends as "googleB", meaning the second list entry was
        // requested after the facebook banner.
        assertEquals("googleB", ICSOpenVPNApplication.prefs.getString("bannerAdRequestProvider", ""));
    }

    @Test
    public void appOpenAdWaitsForItsInterval() {
        AdModule ads = ICSOpenVPNApplication.adsManager;
        // The first call returns true and the same call made at once returns false, and only one
        // open-ad request is counted.
        assertTrue(ads.showAppOpenAd("applovin", true));
        assertFalse(ads.showAppOpenAd("applovin", true));
        assertEquals(1, ICSOpenVPNApplication.prefs.getInt("countOpenAdRequest", 0));
    }
}
