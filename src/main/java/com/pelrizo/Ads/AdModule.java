/*
 * Chooses and shows ads from Google Mobile Ads, Facebook Audience Network and AppLovin MAX using
 * provider orders kept in shared preferences. loadAdConfig splits each slash-separated list into a
 * primary provider and a comma-joined failover list. showAdProvider tries one provider; when none
 * is ready it starts a reload if none is pending and walks that list through failOverNext with
 * per-type cursors. Interstitial and rewarded loads are posted to the main looper after a delay
 * that delayUntilNextAd derives from stored timestamps. Dismiss callbacks turn pendingAdKey or
 * shownProvider into free-time grants. Google loads read consentInformation, which initAds sets,
 * so initAds must run first.
 */
package com.pelrizo.Ads;

import model.AdType;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;
import com.pelrizo.activities.MainActivity;
import com.pelrizo.core.ICSOpenVPNApplication;
import com.vungle.warren.Vungle;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Also serves as the Facebook interstitial listener: initAds stores this object in
 * facebookInterstitialListener, and createFacebookInterstitial attaches that listener to each new
 * Facebook ad. Ad objects are static, but loading flags, pendingAdKey and shownProvider are per
 * instance. A load callback therefore clears the flag of the instance that started the load.
 */
public class AdModule implements InterstitialAdListener {

    /**
     * Main-looper handler shared by scheduleInterstitial and the Facebook invalidation check.
     * initAds replaces it with a handler on the calling thread, and the first
     * loadFacebookInterstitial replaces it again. Runnables already posted stay queued whichever
     * object the field holds afterwards.
     */
    private static Handler handler;
    private static int interstitialIndex = 0;
    /**
     * Failover cursors that showAdProvider reads and advances once per attempt, one per type:
     * loading 3, free time 5, connected 1 and disconnected 2. resetFailOverIndex puts a cursor
     * back to 0 after a successful show, and startAds resets them all.
     */
    private static int loadingIndex = 0;
    private static int freeTimeIndex = 0;

    private static int connectedIndex = 0;
    private static int disconnectedIndex = 0;

    private final String logTag = "AdModule";
    private static AdModule instance;
    /**
     * Set only by initAds when useConsentForm is true. The Google rewarded, interstitial and
     * banner loaders and initializeMobileAds call canRequestAds on it before doing anything.
     */
    public static ConsentInformation consentInformation;
    /**
     * Both initAds and initializeMobileAds flip this with getAndSet. Whichever path first sees
     * that ads may be requested runs MobileAds.initialize, and the other returns early.
     */
    public static final AtomicBoolean sdkInitStarted = new AtomicBoolean(false);


    /**
     * Layout that the banner views are added to, set by setupBanner. loadGoogleBanner,
     * loadFacebookBanner, destroyBanner and both banner load listeners use it without a null
     * check, so setupBanner must run before any banner load.
     */
    public static LinearLayout bannerContainer;
    public String pendingBannerProvider = "";
    /**
     * Per-instance guard that makes startBanner run setupBanner only once.
     */
    public boolean bannerStarted = false;
    public static boolean configured = false;


    //Admob Interstitial
    private static boolean primaryAdSet = false;
    /**
     * Ready Google interstitial. It is stored by the load callback and cleared in
     * onAdShowedFullScreenContent, so showGoogleInterstitial returns false between a show and the
     * next completed load.
     */
    private static com.google.android.gms.ads.interstitial.InterstitialAd googleInterstitialAd;
    /**
     * Turned on by configureProviders when Google is enabled. The posted Google interstitial
     * loader checks it when it fires and returns without a request while it is false.
     */
    static boolean googleInterstitialEnabled = false;
    /**
     * Set when a Google interstitial load is posted and cleared by the load callbacks.
     * showAdProvider, configureProviders and the dismiss callback only start a new load while it
     * is false, which keeps at most one request of theirs in flight.
     */
    boolean googleInterstitialLoading;
    private Boolean googleEnabled;

    /**
     * Loaded Google rewarded ad. The posted loader skips its request while this is non-null, and
     * onAdFailedToLoad sets it back to null.
     */
    public static RewardedAd googleRewardedAd;
    boolean googleRewardedLoading;
    /**
     * Mediated network name that AppLovinRewardedListener records on load. It is blanked on load
     * failure and whenever AppLovinRewardedLoader starts a new load.
     */
    String rewardedNetworkName = "";

    /**
     * Loaded Google rewarded interstitial. The posted loader only requests a new one while this is
     * null.
     */
    public static RewardedInterstitialAd googleRewardedInterstitialAd;
    boolean googleRewardedInterstitialLoading;


    //Facebook Interstitial
    String pendingAdKey = "";
    /**
     * Static guard checked by startProviders, so providers are configured and rewarded loads
     * started only once per process, even across AdModule instances.
     */
    static boolean adsStarted = false;
    /**
     * Created lazily by createFacebookInterstitial on the first posted load and then reused. The
     * ten-minute check sets it to null when the SDK reports it invalidated, so the next load
     * builds a fresh one.
     */
    private static InterstitialAd facebookInterstitialAd;
    /**
     * Load config built together with facebookInterstitialAd. It carries the listener, and every
     * later loadAd on that ad reuses it.
     */
    private static InterstitialAd.InterstitialLoadAdConfig facebookInterstitialLoadConfig;
    /**
     * Assigned this AdModule by initAds. createFacebookInterstitial attaches whatever value it
     * holds when the ad is created, which decides which onAdLoaded, onError and
     * onInterstitialDismissed receive events.
     */
    private static InterstitialAdListener facebookInterstitialListener;
    private Boolean facebookEnabled;
    boolean facebookInterstitialLoading;
    /**
     * Ensures only one self-reposting Facebook invalidation check runs, whatever the number of
     * loadFacebookInterstitial calls.
     */
    static boolean facebookCheckScheduled = false;


    //Applovin Interstitial
    boolean appLovinInterstitialLoading;
    /**
     * Created once with the first non-empty ad id and activity. Later loadAppLovinInterstitial
     * calls reuse it, and with it the InterstitialListener bound to that first activity.
     */
    private static MaxInterstitialAd appLovinInterstitialAd;
    private Boolean applovinEnabled;
    /**
     * Set to the provider name only when a free-time (type 5) interstitial is shown. That
     * provider's dismiss or hide callback clears it and grants free time through
     * showInterstitialOrMessage(0).
     */
    String shownProvider = "";


    //AdMob Banner
    private static com.google.android.gms.ads.AdSize googleBannerSize;
    /**
     * Current Google banner view. loadGoogleBanner replaces it, destroyBanner destroys it and sets
     * it to null, and loadGoogleBannerAndShow expects it to exist.
     */
    private static AdView googleBannerView;
    /**
     * Ad unit id copied from the googleBannerAdId pref by startAds through setBannerIds.
     */
    private static String googleBannerAdId;


    //Facebook Banner
    private static com.facebook.ads.AdView facebookBannerView;
    /**
     * Facebook banner size; startAds sets it to RECTANGLE_HEIGHT_250 and loadFacebookBanner passes
     * it to the view constructor.
     */
    private static AdSize facebookBannerSize;
    private static String facebookBannerAdId;

    //Banner providers
    private static String bannerProvider;
    /**
     * Provider that the Facebook banner error callback switches to. setupBanner copies it from
     * failOverBannerProvider; the error callback ignores it when it is null, empty or facebook,
     * which also stops a facebook-to-facebook loop.
     */
    private static String fallbackBannerProvider;

    //Applovin Rewarded
    boolean appLovinRewardedLoading;
    /**
     * Reset by onRewardedVideoStarted and set by onUserRewarded in AppLovinRewardedListener. On
     * hide it decides between the watch-fully toast and the free-time grant.
     */
    boolean rewardWatched;
    /**
     * Replaced on every AppLovinRewardedLoader run with the MAX instance for the configured id,
     * each time with a new listener attached.
     */
    static MaxRewardedAd appLovinRewardedAd;
    /**
     * One-time guard for the list setup in loadAdConfig. The provider lists are static and only
     * ever appended to, so running that setup again would duplicate their entries.
     */
    public static boolean adListsInitialized = false;


    /**
     * Filled by loadProviderLists. setPrimaryAndFailOverInAdSharedPrefs removes the head, so
     * afterwards each list holds only the failover names.
     */
    public static List interstitialAdProviders = new ArrayList();
    public static List loadingAdProviders = new ArrayList();
    public static List appOpenAdProviders = new ArrayList();
    private static int appOpenIndex = 0;
    public static List connectedAdProviders = new ArrayList();
    public static List disconnectedAdProviders = new ArrayList();
    public static List rewardedAdProviders = new ArrayList();
    public static List freeTimeAdProviders = new ArrayList();
    /**
     * Filled once by loadAdConfig from bannerAdList. startBanner loads the primary, and
     * setupBanner copies the fail-over into fallbackBannerProvider.
     */
    public static String primaryBannerProvider = "";
    public static String failOverBannerProvider = "";

    /**
     * Starts at 8 * 60000 = 480000 ms until loadAdConfig overwrites it from the interstitialAdTime
     * pref, whose default is 720000.
     */
    public static int interstitialAdInterval = 8 * 60000;


    /**
     * Static and package-visible, so the AppLovin rewarded listener and loader check the same
     * switch. initThirdPartySdks sets it from the adModuleLogEnable pref.
     */
    static boolean logEnabled = false;

    /**
     * Public, so separate instances are possible, but getInstance hands out one cached object.
     */
    public AdModule() {
    }

    public static void setLogEnabled(boolean enable) {
        logEnabled = enable;
    }

    /**
     * Name of the mediated network behind the loaded AppLovin interstitial. It is blanked before
     * each load and on failure; showAdProvider appends it to the counted provider name as
     * "applovin:" plus this value.
     */
    String interstitialNetworkName = "";
    /**
     * Flags for google, facebook and applovin in that order, set by loadAdConfig and passed by
     * startProviders to configureProviders. They start as false rather than null, so unboxing
     * there cannot fail.
     */
    public static Boolean[] adProviderEnabled = new Boolean[]{false, false, false};

    /**
     * The provider argument is not read. Types with a cursor get it reset to 0; any other type,
     * such as rewarded 6 or app-open 7, leaves every cursor unchanged.
     */
    private void resetFailOverIndex(int adType, String provider) {
        if (adType == 0) {
            interstitialIndex = 0;
        } else if (adType == 3) {
            loadingIndex = 0;
        } else if (adType == 5) {
            freeTimeIndex = 0;
        } else if (adType == 1) {
            connectedIndex = 0;
        } else if (adType == 2) {
            disconnectedIndex = 0;
        }
    }

    /**
     * Appends each non-empty name to the static list for the given type, then moves that list's
     * head into the primary pref and the rest into the failover pref. For example,
     * "google/facebook/applovin" for type 3 stores primaryLoadingAd google and failOverLoadingAd
     * "facebook,applovin". An entry like "google//facebook" skips the empty middle name. Any
     * exception, for example from a missing editor, is only logged.
     */
    private void loadProviderLists(String[] providers, int type) {
        try {
            for (int x = 0; x < providers.length; x++) {
                if (!providers[x].equals("")) {
                    switch (type) {
                        case 3:
                            loadingAdProviders.add(providers[x]);
                            break;
                        case 5:
                            freeTimeAdProviders.add(providers[x]);
                            break;
                        case 1:
                            connectedAdProviders.add(providers[x]);
                            break;
                        case 2:
                            disconnectedAdProviders.add(providers[x]);
                            break;
                        case 6:
                            rewardedAdProviders.add(providers[x]);
                            break;
                        case 7:
                            appOpenAdProviders.add(providers[x]);
                            break;
                    }
                }
            }
            // Type 3 also writes the app-open keys from whatever appOpenAdProviders holds at that
            // moment. loadAdConfig calls type 3 before type 7.
            switch (type) {
                case 3:
                    setPrimaryAndFailOverInAdSharedPrefs(loadingAdProviders, "primaryLoadingAd", "failOverLoadingAd");
                    setPrimaryAndFailOverInAdSharedPrefs(appOpenAdProviders, "primaryAppOpenAd", "failOverAppOpenAd");

                    break;
                case 5:
                    setPrimaryAndFailOverInAdSharedPrefs(freeTimeAdProviders, "primaryFreeTimeAd", "failOverFreeTimeAd");

                    break;
                case 1:
                    setPrimaryAndFailOverInAdSharedPrefs(connectedAdProviders, "primaryConnectedAd", "failOverConnectedAd");
                    break;
                case 2:
                    setPrimaryAndFailOverInAdSharedPrefs(disconnectedAdProviders, "primaryDisconnectedAd", "failOverDisconnectedAd");
                    break;
                case 6:
                    setPrimaryAndFailOverInAdSharedPrefs(rewardedAdProviders, "primaryRewardedAd", "failOverRewardedAd");
                    break;
                case 7:
                    setPrimaryAndFailOverInAdSharedPrefs(appOpenAdProviders, "primaryAppOpenAd", "failOverAppOpenAd");
                    break;
            }

        } catch (Exception ex) {
            Log.e(logTag, "SetAd: " + ex.getMessage());
        }

    }

    /**
     * Removes the head from the given list, so callers keep only the failover names afterwards. An
     * empty list leaves both keys untouched, and a single-entry list leaves the failover key
     * untouched. commit writes synchronously, before later code reads the prefs back.
     */
    private void setPrimaryAndFailOverInAdSharedPrefs(List adProvider, String primary, String failOver) {
        if (adProvider.size() != 0) {
            ICSOpenVPNApplication.editor.putString(primary, (String) adProvider.get(0));
            adProvider.remove(0);
        }
        if (adProvider.size() != 0) {
            ICSOpenVPNApplication.editor.putString(failOver, TextUtils.join(",", adProvider));
        }
        ICSOpenVPNApplication.editor.commit();
    }


    /**
     * Shows an interstitial of the given type from adName, counting it and resetting the type's
     * cursor on success. On failure it reloads that provider and hands the cursor position to
     * failOverNext, which calls back here. With primary google and failover "facebook,applovin":
     * google fails, giving index 0, so facebook is tried; that call gets 1, so applovin is tried;
     * that call gets 2, which ends the chain. Types other than 1, 2, 3 and 5 return without
     * showing.
     */
    private void showAdProvider(Activity activity, String adName, int type) {
        String[] failoverProvider = new String[0];
        int failoverIndex = 0;
        if (type == 3) {
            // Each call takes the current cursor as failoverIndex and advances it. With
            // "facebook,applovin" (length 2), successive calls get 0, 1, 2 and the cursor then
            // wraps to 0. An unset pref splits to [""], which has length 1.
            failoverProvider = ICSOpenVPNApplication.prefs.getString("failOverLoadingAd", "").split(",");
            if (loadingIndex <= failoverProvider.length) {
                failoverIndex = loadingIndex;
                loadingIndex += 1;
            }
            if (loadingIndex > failoverProvider.length) {
                loadingIndex = 0;
            }
        } else if (type == 5) {
            failoverProvider = ICSOpenVPNApplication.prefs.getString("failOverFreeTimeAd", "").split(",");
            if (freeTimeIndex <= failoverProvider.length) {
                failoverIndex = freeTimeIndex;
                freeTimeIndex += 1;
            }
            if (freeTimeIndex > failoverProvider.length) {
                freeTimeIndex = 0;
            }
        } else if (type == 1) {
            failoverProvider = ICSOpenVPNApplication.prefs.getString("failOverConnectedAd", "").split(",");
            if (connectedIndex <= failoverProvider.length) {
                failoverIndex = connectedIndex;
                connectedIndex += 1;
            }
            if (connectedIndex > failoverProvider.length) {
                connectedIndex = 0;
            }
        } else if (type == 2) {
            failoverProvider = ICSOpenVPNApplication.prefs.getString("failOverDisconnectedAd", "").split(",");
            if (disconnectedIndex <= failoverProvider.length) {
                failoverIndex = disconnectedIndex;
                disconnectedIndex += 1;
            }
            if (disconnectedIndex > failoverProvider.length) {
                disconnectedIndex = 0;
            }
        } else {
            return;
        }

        if (logEnabled) {
            Log.d(logTag, "Request to Show Interstitial Ad, Type  " + AdType.values()[type] + ": " + adName);
        }
        // Names are matched exactly; any other name, including an empty one, falls through without
        // a show, a reload or a failover step.
        if (adName.equals("google")) {
            if (showGoogleInterstitial(activity)) {
                // Recording shownProvider only for free time makes the later dismiss callback
                // grant free time for this show and not for connected, disconnected or loading
                // ads.
                if (type == 5) {
                    shownProvider = adName;
                }
                countAdShown(type, adName);
                resetFailOverIndex(type, adName);
            } else {
                if (logEnabled) {
                    Log.d(logTag, "Failed to Show Interstitial Ad, Type  " + AdType.values()[type] + ": " + adName);
                }
                // The reload is skipped while a load is already pending, so repeated failed shows
                // do not queue parallel requests.
                if (!googleInterstitialLoading) {
                    loadGoogleInterstitial();
                }
                failOverNext(activity, type, failoverIndex, failoverProvider);

            }
        } else if (adName.equals("facebook")) {
            if (showFacebookInterstitial()) {
                if (type == 5) {
                    shownProvider = adName;
                }

                countAdShown(type, adName);
                resetFailOverIndex(type, adName);
            } else {
                if (logEnabled) {
                    Log.d(logTag, "Failed to Show Interstitial Ad, Type  " + AdType.values()[type] + ": " + adName);
                }
                if (!facebookInterstitialLoading) {
                    loadFacebookInterstitial();
                }
                failOverNext(activity, type, failoverIndex, failoverProvider);
            }
        } else if (adName.equals("applovin")) {
            if (showAppLovinInterstitial()) {
                if (type == 5) {
                    shownProvider = adName;
                }

                // The counted name gets the mediated network appended, for example "applovin:"
                // plus the network from onAdLoaded, so the stored provider list tells networks
                // apart.
                if (interstitialNetworkName.length() > 0) {
                    adName += ":" + interstitialNetworkName;
                }
                if (type == 0) {
                    if (MainActivity.interstitialAdAllowed) {
                        countAdShown(type, adName);
                    } else {
                        if (logEnabled) {
                            Log.d(logTag, "Failed To Display Interstitial Ad, Type  " + AdType.values()[type] + ": " + adName);
                        }
                    }
                } else {
                    countAdShown(type, adName);
                }
                resetFailOverIndex(type, adName);

            } else {
                if (logEnabled) {
                    Log.d(logTag, "Failed to Show Interstitial Ad, Type  " + AdType.values()[type] + ": " + adName);
                }
                if (!appLovinInterstitialLoading) {
                    loadAppLovinInterstitial(activity);
                }
                failOverNext(activity, type, failoverIndex, failoverProvider);
            }
        }

    }


    /**
     * failoverIndex is the one computed by showAdProvider. The chain stops once the index reaches
     * the array length, and empty names are skipped. For free time, running past the end
     * or reaching an empty name shows the "not available" message.
     */
    void failOverNext(Activity activity, int type, int failoverIndex, String[] failoverProvider) {
        if (type == 0 && failoverIndex < failoverProvider.length) {
            if (!failoverProvider[failoverIndex].isEmpty()) {
                showAdProvider(activity, failoverProvider[failoverIndex], type);
            }
        } else if (type == 3 && failoverIndex < failoverProvider.length) {
            if (!failoverProvider[failoverIndex].isEmpty()) {
                showAdProvider(activity, failoverProvider[failoverIndex], type);
            }
        } else if (type == 4 && failoverIndex < failoverProvider.length) {
            if (!failoverProvider[failoverIndex].isEmpty()) {
                showAdProvider(activity, failoverProvider[failoverIndex], type);
            }
        } else if (type == 5 && failoverIndex < failoverProvider.length && !failoverProvider[failoverIndex].isEmpty()) {
            showAdProvider(activity, failoverProvider[failoverIndex], type);
        } else if (type == 1 && failoverIndex < failoverProvider.length) {
            if (!failoverProvider[failoverIndex].isEmpty()) {
                showAdProvider(activity, failoverProvider[failoverIndex], type);
            }
        } else if (type == 2 && failoverIndex < failoverProvider.length) {
            if (!failoverProvider[failoverIndex].isEmpty()) {
                showAdProvider(activity, failoverProvider[failoverIndex], type);
            }
        } else if (type == 5) {
            showInterstitialOrMessage(-1);
        }
    }


    /**
     * The activity is not read. The call only switches MainActivity.loadingAdEnabled on, and
     * repeating it has no further effect.
     */
    public void enableLoadingAd(Activity activity) {
        if (!MainActivity.loadingAdEnabled) {
            MainActivity.loadingAdEnabled = true;
        }
    }

    /**
     * Returns false without counting or showing while less than appOpenAdInterval ms (default
     * 30000) have passed since appOpenAdShowTime. Otherwise it counts a request, stores the new
     * show time and returns true whether or not an ad appears. Only the name google leads to a
     * show, through SplashActivity.instance.initAppOpenAd. With interval 30000, a last show 20 s
     * ago gives diff 20000 and false, while 45 s ago gives 45000 and true.
     */
    public boolean showAppOpenAd(String adName, boolean isWaiting) {
        DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
        // parseLong sits outside the try, so a non-numeric interval pref throws out of this
        // method.
        long interval = Long.parseLong(ICSOpenVPNApplication.prefs.getString("appOpenAdInterval", "30000"));
        long diff = 0;

        try {
            Date date2 = dateFormat.parse(currentTimestamp());
            Date date1 = dateFormat.parse(ICSOpenVPNApplication.prefs.getString("appOpenAdShowTime", "01/01/2000 00:00:00"));
            // If either timestamp fails to parse, diff stays 0 and the method returns false for
            // any positive interval.
            diff = elapsedTime(date1, date2, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
        }
        if (diff < interval) {
            return false;
        }

        // Goes through ICSOpenVPNApplication.adsManager rather than this object. The type 7
        // counter is saved with apply, not commit.
        ICSOpenVPNApplication.adsManager.countAdRequest(7, false);
        String[] failoverProvider = ICSOpenVPNApplication.prefs.getString("failOverAppOpenAd", "").split(",");
        int failoverIndex = 0;
        // This cursor does not wrap. Once it passes the list length it stops advancing and
        // failoverIndex stays 0 until a successful show resets it.
        if (appOpenIndex <= failoverProvider.length) {
            failoverIndex = appOpenIndex;
            appOpenIndex += 1;
        }

        if (logEnabled) {
            Log.d(logTag, "Request to Show OpenAd Ad: " + adName);
        }

        // The show time is stored before the attempt, so a failed google show also starts a new
        // interval.
        ICSOpenVPNApplication.editor.putString("appOpenAdShowTime", currentTimestamp());
        ICSOpenVPNApplication.editor.commit();
        if (adName.equals("google")) {
            if (SplashActivity.instance.initAppOpenAd()) {
                countOpenAdShown(adName);
                appOpenIndex = 0;
            } else {
                if (logEnabled) {
                    Log.d(logTag, "Failed to Show OpenAd Ad: " + adName);
                }
                // The next failover name gets its own full call to this method, including the
                // interval check and another request count.
                if (failoverIndex < failoverProvider.length && !failoverProvider[failoverIndex].isEmpty()) {
                    showAppOpenAd(failoverProvider[failoverIndex], isWaiting);
                }
            }
        }

        return true;

    }

    /**
     * Increments one per-type counter in preferences. Rewarded requests are counted only for type
     * 6, and non-rewarded ones for types 0, 1, 2, 3, 5 and 7; any other combination changes
     * nothing. Types 3 and 7 save with apply, which writes asynchronously, while the rest use
     * commit.
     */
    public void countAdRequest(int adType, boolean isRewarded) {

        if (isRewarded) {
            if (adType == 6) {
                int freeTimeRewardedAdRequests = ICSOpenVPNApplication.prefs.getInt("countFreeTimeRewardedAdRequest", 0);
                freeTimeRewardedAdRequests += 1;
                ICSOpenVPNApplication.editor.putInt("countFreeTimeRewardedAdRequest", freeTimeRewardedAdRequests);
                ICSOpenVPNApplication.editor.commit();
            }
        } else {
            if (adType == 5) {
                int freeTimeInterstitialAdRequests = ICSOpenVPNApplication.prefs.getInt("countFreeTimeInterstitialAdRequest", 0);
                freeTimeInterstitialAdRequests += 1;
                ICSOpenVPNApplication.editor.putInt("countFreeTimeInterstitialAdRequest", freeTimeInterstitialAdRequests);
                ICSOpenVPNApplication.editor.commit();
            } else if (adType == 1) {
                int connectedAdRequests = ICSOpenVPNApplication.prefs.getInt("countConnectedAdRequest", 0);
                connectedAdRequests += 1;
                ICSOpenVPNApplication.editor.putInt("countConnectedAdRequest", connectedAdRequests);
                ICSOpenVPNApplication.editor.commit();
            } else if (adType == 2) {
                int disconnectedAdRequests = ICSOpenVPNApplication.prefs.getInt("countDisconnectedAdRequest", 0);
                disconnectedAdRequests += 1;
                ICSOpenVPNApplication.editor.putInt("countDisconnectedAdRequest", disconnectedAdRequests);
                ICSOpenVPNApplication.editor.commit();
            } else if (adType == 0) {
                int interstitialAdRequests = ICSOpenVPNApplication.prefs.getInt("countInterstitialAdRequest", 0);
                interstitialAdRequests += 1;
                ICSOpenVPNApplication.editor.putInt("countInterstitialAdRequest", interstitialAdRequests);
                ICSOpenVPNApplication.editor.commit();
            } else if (adType == 3) {
                int loadingAdRequests = ICSOpenVPNApplication.prefs.getInt("countLoadingAdRequest", 0);
                loadingAdRequests += 1;
                ICSOpenVPNApplication.editor.putInt("countLoadingAdRequest", loadingAdRequests);
                ICSOpenVPNApplication.editor.apply();
            } else if (adType == 7) {
                int openAdRequest = ICSOpenVPNApplication.prefs.getInt("countOpenAdRequest", 0);
                openAdRequest += 1;
                ICSOpenVPNApplication.editor.putInt("countOpenAdRequest", openAdRequest);
                ICSOpenVPNApplication.editor.apply();
            }
        }
    }

    /**
     * Increments the type's shown counter and appends adName to the type's comma-separated
     * provider history. With an empty history, google gives "google"; a later facebook show then
     * gives "google,facebook". A type without keys, such as 6 or 7, logs but stores nothing.
     */
    void countAdShown(int type, String adName) {
        if (logEnabled) {
            Log.d(logTag, "Success to Show Interstitial Ad, Type  " + AdType.values()[type] + ": " + adName);
        }
        String countKey = "";
        String providerListKey = "";
        if (type == 0) {
            countKey = "countInterstitialAd";
            providerListKey = "listInterstitialAdProvider";
        } else if (type == 3) {
            countKey = "countLoadingInterstitial";
            providerListKey = "listLoadingAdProvider";
        } else if (type == 4) {
            countKey = "countTransitionInterstitial";
            providerListKey = "listTransitionAdProvider";
        } else if (type == 5) {
            countKey = "countFreeTimeInterstitialAd";
            providerListKey = "listFreeTimeInterstitialAdProvider";
        } else if (type == 1) {
            countKey = "countConnectedInterstitial";
            providerListKey = "listConnectedAdProvider";
        } else if (type == 2) {
            countKey = "countDisconnectedInterstitial";
            providerListKey = "listDisconnectedAdProvider";
        }
        if (!countKey.equals("")) {
            int shownCount = ICSOpenVPNApplication.prefs.getInt(countKey, 0);
            shownCount += 1;

            ICSOpenVPNApplication.editor.putInt(countKey, shownCount);
            String[] providersArr = ICSOpenVPNApplication.prefs.getString(providerListKey, "").split(",");

            // Splitting an empty stored string yields one empty element, so this test detects a
            // history that has no entries yet.
            if (providersArr.length == 0 || (providersArr.length == 1 && providersArr[0].equals(""))) {
                ICSOpenVPNApplication.editor.putString(providerListKey, adName);
            } else {
                // Rejoining the split array restores the stored string, except for any trailing
                // empty entries that split drops.
                String shownAdProviders = TextUtils.join(",", providersArr);
                ICSOpenVPNApplication.editor.putString(providerListKey, shownAdProviders + "," + adName);
            }
            ICSOpenVPNApplication.editor.commit();
        }
    }

    /**
     * Same counting and history append as countAdShown, but for app-open shows, under countOpenAd
     * and listOpenAdProvider.
     */
    void countOpenAdShown(String adName) {
        if (logEnabled) {
            Log.d(logTag, "Success to Show OpenAd: " + adName);
        }

        int openAdCount = ICSOpenVPNApplication.prefs.getInt("countOpenAd", 0);
        openAdCount += 1;
        ICSOpenVPNApplication.editor.putInt("countOpenAd", openAdCount);
        String[] providersArr = ICSOpenVPNApplication.prefs.getString("listOpenAdProvider", "").split(",");

        if (providersArr.length == 0 || (providersArr.length == 1 && providersArr[0].equals(""))) {
            ICSOpenVPNApplication.editor.putString("listOpenAdProvider", adName);
        } else {
            String shownAdProviders = TextUtils.join(",", providersArr);
            ICSOpenVPNApplication.editor.putString("listOpenAdProvider", shownAdProviders + "," + adName);
        }
        ICSOpenVPNApplication.editor.commit();
    }

    /**
     * Clearing the flag lets the next failed show or dismissal start another load. The loaded ad
     * itself stays in facebookInterstitialAd, which showFacebookInterstitial checks with
     * isAdLoaded.
     */
    @Override
    public void onAdLoaded(Ad ad) {
        facebookInterstitialLoading = false;
        if (logEnabled) {
            Log.d(logTag, "InterstitialAd Facebook: Loaded");
        }
    }

    @Override
    public void onAdClicked(Ad ad) {

    }

    /**
     * Nothing retries here. A later failed show in showAdProvider starts the next load because the
     * flag is now false.
     */
    @Override
    public void onError(Ad ad, AdError adError) {
        facebookInterstitialLoading = false;
        if (logEnabled) {
            Log.d(logTag, "InterstitialAd Facebook: Failed " + adError.getErrorMessage());
        }
    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {

    }

    /**
     * The reload is requested first. A pending Facebook reward (facebookI) takes precedence and
     * grants through showRewardToast(3); otherwise a free-time show by facebook grants through
     * showInterstitialOrMessage(0).
     */
    @Override
    public void onInterstitialDismissed(Ad ad) {
        loadFacebookInterstitial();
        if (pendingAdKey.equals("facebookI")) {
            pendingAdKey = "";
            showRewardToast(3);
        } else if (shownProvider.equals("facebook")) {
            shownProvider = "";
            showInterstitialOrMessage(0);
        }
    }

    @Override
    public void onLoggingImpression(Ad ad) {

    }

    //Applovin Interstitial Ad Listener
    private class InterstitialListener implements MaxAdListener {
        /**
         * Activity that the listener reuses when it reloads after a hide or a display failure.
         */
        private final Activity activity;

        InterstitialListener(final Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onAdLoaded(final MaxAd ad) {
            appLovinInterstitialLoading = false;
            // Kept so that showAdProvider can append the serving network to the counted provider
            // name.
            interstitialNetworkName = ad.getNetworkName();
            if (logEnabled) {
                Log.d(logTag, "InterstitialAd Applovin: Loaded");
            }
        }

        @Override
        public void onAdDisplayed(final MaxAd ad) {

        }

        /**
         * The same precedence as the Facebook dismiss: a pending applovinI reward first, then a
         * free-time show. The reload comes after the grant here.
         */
        @Override
        public void onAdHidden(final MaxAd ad) {
            if (pendingAdKey.equals("applovinI")) {
                pendingAdKey = "";
                showRewardToast(3);
            } else if (shownProvider.equals("applovin")) {
                shownProvider = "";
                showInterstitialOrMessage(0);
            }
            loadAppLovinInterstitial(activity);

        }

        @Override
        public void onAdClicked(final MaxAd ad) {

        }

        @Override
        public void onAdLoadFailed(final String adUnitId, final MaxError error) {
            // Clearing the flag lets a later failed show in showAdProvider request again. The
            // blank network name stops stale attribution.
            appLovinInterstitialLoading = false;
            interstitialNetworkName = "";
            if (logEnabled) {
                Log.d(logTag, "InterstitialAd Applovin: Failed " + error.getMessage());
            }
        }

        @Override
        public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
            if (logEnabled) {
                Log.d(logTag, "InterstitialAd Applovin On  : DisplayFailed");
            }

            // Only a reload is started here; showAdProvider already counted the show because
            // showAd had been called.
            loadAppLovinInterstitial(activity);
        }
    }

    //Google Rewarded Load
    private void loadGoogleRewarded() {
        // Nothing is posted unless consent allows requests. The delay comes from
        // googlePreviousRewardedAdRequestTime against the googleRewardedAdRequestTime interval.
        // The flag is set right away, so loadPrimaryProviders does not post a second load for a
        // repeated name.
        if (consentInformation.canRequestAds()) {
            final String adKey = ICSOpenVPNApplication.prefs.getString("googleRewardedAdId", "");
            long delayMillis = delayUntilNextAd("googlePreviousRewardedAdRequestTime", "googleRewardedAdRequestTime");

            googleRewardedLoading = true;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                @Override
                public void run() {

                    // Checked when the runnable fires. An empty ad id or an ad already held means
                    // no request and no new timestamp.
                    if (!adKey.equals("") && googleRewardedAd == null) {
                        AdRequest adRequest = new AdRequest.Builder().build();
                        RewardedAd.load(ICSOpenVPNApplication.getAppContext(), adKey, adRequest, new RewardedAdLoadCallback() {

                            @Override
                            public void onAdLoaded(RewardedAd ad) {
                                googleRewardedAd = ad;
                                googleRewardedLoading = false;
                                if (logEnabled) {
                                    Log.d(logTag, "RewardedAd Google: Loaded");
                                }
                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                googleRewardedAd = null;
                                googleRewardedLoading = false;
                                if (logEnabled) {
                                    Log.d(logTag, "RewardedAd Google: Failed " + loadAdError.getMessage());
                                }
                            }
                        });
                        if (logEnabled) {
                            Log.d(logTag, "RewardedAd Google: Sent Request");
                        }
                        // Stored after the request is sent. delayUntilNextAd reads it to space the
                        // next rewarded load.
                        ICSOpenVPNApplication.editor.putString("googlePreviousRewardedAdRequestTime", currentTimestamp());
                        ICSOpenVPNApplication.editor.commit();

                    }

                }
            }, delayMillis);
        }

    }

    /**
     * Starts rewarded loads for the primary name and then for each failover name. Only google,
     * googleRI and applovin are recognised; empty or unknown names are ignored. The two Google
     * loaders are skipped while their loading flag is set, but applovin has no such check, so each
     * occurrence posts another AppLovinRewardedLoader.
     */
    public void loadPrimaryProviders(Activity activity, String primaryAd, String[] failOverAd) {
        if (!primaryAd.equals("")) {
            primaryAdSet = true;
        }
        if (primaryAd.equals("google")) {
            if (!googleRewardedLoading) {
                loadGoogleRewarded();
            }
        } else if (primaryAd.equals("googleRI")) {
            if (!googleRewardedInterstitialLoading) {
                loadGoogleRewardedInterstitial();
            }
        } else if (primaryAd.equals("applovin")) {
            loadAppLovinRewarded(activity);
        }

        for (String provider : failOverAd) {
            if (provider.equals("google")) {
                if (!googleRewardedLoading) {
                    loadGoogleRewarded();
                }
            } else if (provider.equals("googleRI")) {
                if (!googleRewardedInterstitialLoading) {
                    loadGoogleRewardedInterstitial();
                }
            } else if (provider.equals("applovin")) {
                loadAppLovinRewarded(activity);
            }
        }
    }

    /**
     * Stores the three enable flags, then starts the Facebook, Google and AppLovin interstitial
     * loads in that order for the providers that are on. The Boolean arguments are unboxed, so
     * none may be null.
     */
    public void configureProviders(Activity activity, Boolean googleAd, Boolean facebookAd, Boolean applovinAd) {
        googleEnabled = googleAd;
        facebookEnabled = facebookAd;
        applovinEnabled = applovinAd;

        if (facebookAd) {
            loadFacebookInterstitial();
        }
        configured = true;
        if (googleEnabled) {
            googleInterstitialEnabled = true;
            if (!googleInterstitialLoading) {
                loadGoogleInterstitial();
            }
        }

        if (applovinEnabled) {
            loadAppLovinInterstitial(activity);
        }

    }

    /**
     * The guard is static, so only the first call in the process configures providers. Later calls
     * return at once, even from another instance.
     */
    public void startProviders(Activity activity) {
        if (adsStarted) {
            return;
        }
        adsStarted = true;
        configureProviders(activity, adProviderEnabled[0], adProviderEnabled[1], adProviderEnabled[2]);
        // An unset pref splits to a single empty name, which loadPrimaryProviders ignores.
        String[] fallBackList = ICSOpenVPNApplication.prefs.getString("failOverRewardedAd", "").split(",");
        String primaryAd = ICSOpenVPNApplication.prefs.getString("primaryRewardedAd", "");
        loadPrimaryProviders(activity, primaryAd, fallBackList);


    }

    /**
     * Request keys: 1 means a rewarded ad is still loading, 2 means it was not watched to the end,
     * -1 means none is available, and 3 grants free time without a toast. Any other key shows a
     * generic error through the application context.
     */
    void showRewardToast(int requestKey) {
        if (requestKey == 1) {

            Toast.makeText(MainActivity.currentActivity, "Reward ad is loading, please try again later", Toast.LENGTH_LONG).show();
        } else if (requestKey == 2) {
            Toast.makeText(MainActivity.currentActivity, "You need to watch full ad to get reward.", Toast.LENGTH_LONG).show();
        } else if (requestKey == -1) {

            Toast.makeText(MainActivity.currentActivity, "Reward ad is not available right now, please try again later", Toast.LENGTH_LONG).show();

        } else if (requestKey == 3) {
            // The dismiss callbacks use key 3 when pendingAdKey matches their provider, and the
            // AppLovin rewarded listener uses it after onUserRewarded fired.
            MainActivity.addFreeTime(6);
        } else {
            Toast.makeText(ICSOpenVPNApplication.getAppContext(), "Something went wrong, please try again later", Toast.LENGTH_LONG).show();

        }

    }

    /**
     * Sets the loading flag and posts the load after the delayUntilNextAd throttle. When it fires,
     * it requests only if googleRewardInterstitialAdId is set and no ad is held, and only then
     * stores a new request time.
     */
    public void loadGoogleRewardedInterstitial() {
        long delayMillis = delayUntilNextAd("googlePreviousRewardInterstitialAdRequestTime", "googleRewardedAdRequestTime");
        googleRewardedInterstitialLoading = true;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {

                if (!ICSOpenVPNApplication.prefs.getString("googleRewardInterstitialAdId", "").equals("") && googleRewardedInterstitialAd == null) {
                    AdRequest adRequest = new AdRequest.Builder().build();
                    RewardedInterstitialAd.load(ICSOpenVPNApplication.getAppContext(), ICSOpenVPNApplication.prefs.getString("googleRewardInterstitialAdId", ""), adRequest, new RewardedInterstitialAdLoadCallback() {

                        @Override
                        public void onAdLoaded(RewardedInterstitialAd ad) {
                            googleRewardedInterstitialLoading = false;
                            googleRewardedInterstitialAd = ad;

                            if (logEnabled) {
                                Log.d(logTag, "RewardedAd GoogleRewardInterstitial: Loaded");
                            }
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            if (logEnabled) {
                                Log.d(logTag, "RewardedAd GoogleRewardInterstitial: Failed " + loadAdError.getMessage());
                            }
                            googleRewardedInterstitialAd = null;
                            googleRewardedInterstitialLoading = false;
                        }
                    });
                    if (logEnabled) {
                        Log.d(logTag, "RewardedAd GoogleRewardInterstitial: Sent Request");
                    }
                    ICSOpenVPNApplication.editor.putString("googlePreviousRewardInterstitialAdRequestTime", currentTimestamp());
                    ICSOpenVPNApplication.editor.commit();

                }

            }
        }, delayMillis);
    }

    /**
     * Creates the shared main-looper handler on first use, then after delayMillis tries the
     * provider with its failover chain. The request counter is only incremented after that
     * attempt.
     */
    public void scheduleInterstitial(
            Activity activity, final String provider, final int type, int delayMillis) {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showAdProvider(activity, provider, type);
                countAdRequest(type, false);
            }
        }, delayMillis);
    }

    /**
     * Completion path of the consent form. A form error is logged but does not stop
     * initialization, which runs only if ads may now be requested. After a first-time initialize,
     * verifyInstallation runs when the Agree pref is true and a SplashActivity instance exists.
     */
    private void initializeMobileAds(Context context, FormError consentError) {
        if (consentError != null) {
            // Consent gathering reported an error.
            Log.w("AdModule", String.format("%s: %s", consentError.getErrorCode(), consentError.getMessage()));
        }
        if (consentInformation.canRequestAds()) {
            // Initialize the Google Mobile Ads SDK only once.
            if (sdkInitStarted.getAndSet(true)) {
                return;
            }

            MobileAds.initialize(context, new InitCompleteListener(this));
            if (ICSOpenVPNApplication.prefs.getBoolean("Agree", false) && SplashActivity.instance != null) {
                SplashActivity.instance.verifyInstallation();
            }


        }

    }

    /**
     * Creates the shared instance on the first call and returns the same one afterwards.
     */
    public static AdModule getInstance() {
        if (instance == null) {
            instance = new AdModule();
        }
        return instance;
    }


    /**
     * Key 0 grants free time and is used by the dismiss callbacks after a free-time show. Key -1
     * comes from failOverNext when the free-time failover list runs out, and key 1 reports
     * loading.
     */
    void showInterstitialOrMessage(int requestKey) {
        if (requestKey == 0) {
            MainActivity.addFreeTime(5);
        } else if (requestKey == 1) {

            Toast.makeText(MainActivity.currentActivity, "Interstitial ad is loading, please try again later", Toast.LENGTH_LONG).show();
        } else if (requestKey == -1) {

            Toast.makeText(MainActivity.currentActivity, "Interstitial ad is not available right now, please try again later", Toast.LENGTH_LONG).show();

        } else {
            Toast.makeText(MainActivity.currentActivity, "Something went wrong, please try again later", Toast.LENGTH_LONG).show();
        }

    }


    /**
     * Passes SplashActivity.currentActivity to the form. The callback calls initializeMobileAds
     * with the form error, or with null when consent was gathered or not needed.
     */
    private void loadConsentForm(Context context) {
        // Loads and shows a consent form if required.

        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                SplashActivity.currentActivity,
                (FormError loadAndShowError) -> {
                    // Consent has been gathered or not needed.
                    initializeMobileAds(context, loadAndShowError);
                });
    }

    /**
     * Failure callback of requestConsentInfoUpdate. It only logs, so the form is not shown and
     * initializeMobileAds is not reached on that path.
     */
    private void logConsentError(FormError consentError) {
        Log.w("AdModule", String.format("%s: %s", consentError.getErrorCode(), consentError.getMessage()));
    }

    /**
     * Every stored ad time uses this second-resolution pattern with Locale.US, and the throttles
     * parse it back the same way. Elapsed times are therefore whole multiples of 1000 ms.
     */
    String currentTimestamp() {
        DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
        Date date = Calendar.getInstance().getTime();
        return dateFormat.format(date);
    }

    /**
     * startAds passes MEDIUM_RECTANGLE for Google and RECTANGLE_HEIGHT_250 for Facebook; the
     * values are read when each banner view is created.
     */
    public void setBannerSizes(com.google.android.gms.ads.AdSize googleSize, AdSize fbSize) {
        googleBannerSize = googleSize;
        facebookBannerSize = fbSize;

    }

    public void setBannerIds(String googleBannerAdId, String facebookBannerAdId) {
        AdModule.googleBannerAdId = googleBannerAdId;
        AdModule.facebookBannerAdId = facebookBannerAdId;
    }

    /**
     * Loads the primary banner into MainActivity.bannerLayout once per instance. loadAdConfig must
     * already have filled primaryBannerProvider.
     */
    public void startBanner(Activity activity) {
        if (bannerStarted) {
            return;
        }
        bannerStarted = true;
        this.setupBanner(activity, primaryBannerProvider, MainActivity.bannerLayout);

    }

    /**
     * The fallback is copied from failOverBannerProvider at this point, so a later change to that
     * field only takes effect on the next setupBanner.
     */
    public void setupBanner(Activity activity, String provider, LinearLayout container) {
        bannerProvider = provider;
        fallbackBannerProvider = failOverBannerProvider;
        bannerContainer = container;

        loadBanner(activity, provider);
    }

    /**
     * The request marker is blanked first and set to googleB or facebookB only when a request
     * actually starts. An empty or unknown provider leaves it blank and loads nothing.
     */
    private void loadBanner(Activity activity, final String provider) {
        ICSOpenVPNApplication.editor.putString("bannerAdRequestProvider", "");
        ICSOpenVPNApplication.editor.commit();
        if (provider.equals("google")) {
            // Waits out the rest of bannerAdTime since the last Google banner request. With
            // bannerAdTime 720000 and a request 120 s ago, elapsed is 120000 and the delay 600000.
            // If elapsed reaches the full time, or bannerTime fails to parse, the load runs at
            // once.
            DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
            try {
                Date date2 = dateFormat.parse(currentTimestamp());
                Date date1 = dateFormat.parse(ICSOpenVPNApplication.prefs.getString("bannerTime", "01/01/2000 00:00:00"));

                MainActivity.bannerDelay = elapsedTime(date1, date2, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                MainActivity.bannerDelay = 0;
            }

            if (MainActivity.bannerDelay >= MainActivity.bannerAdTime) {
                MainActivity.bannerDelay = 0;
            } else {
                MainActivity.bannerDelay = MainActivity.bannerAdTime - MainActivity.bannerDelay;
            }
            // The no-argument Handler binds to the calling thread's looper, so loadBanner has to
            // be called on a looper thread. That includes the fallback from the Facebook error
            // callback.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    ICSOpenVPNApplication.editor.putString("bannerAdRequestProvider", "googleB");
                    ICSOpenVPNApplication.editor.commit();

                    // loadGoogleBanner must come first, because loadGoogleBannerAndShow attaches
                    // its listener to the view created there.
                    loadGoogleBanner(activity);
                    loadGoogleBannerAndShow();

                }
            }, MainActivity.bannerDelay);


        } else if (provider.equals("facebook")) {
            ICSOpenVPNApplication.editor.putString("bannerAdRequestProvider", "facebookB");
            ICSOpenVPNApplication.editor.commit();
            loadFacebookBanner(activity);
            loadFacebookBannerAndShow(activity);
        }

    }

    /**
     * Returns date2 minus date1 in milliseconds; converting to the same unit leaves the number as
     * it is. A stored time later than now gives a negative value, which delayUntilNextAd turns
     * into a delay longer than the interval.
     */
    public static long elapsedTime(Date date1, Date date2, TimeUnit timeUnit) {
        long diffInMillies = date2.getTime() - date1.getTime();
        return timeUnit.convert(diffInMillies, timeUnit);
    }

    /**
     * Without consent nothing happens, and loadGoogleBannerAndShow makes the same check. Otherwise
     * the old Google view is destroyed, which hides the container. The new view stays hidden until
     * onAdLoaded shows it.
     */
    private void loadGoogleBanner(Activity activity) {


        if (consentInformation.canRequestAds()) {
            destroyBanner("google");
            googleBannerView = new AdView(activity);
            googleBannerView.setAdSize(googleBannerSize);
            googleBannerView.setAdUnitId(googleBannerAdId);
            bannerContainer.addView(googleBannerView);


        }


    }

    /**
     * Replaces any earlier Facebook view with one built from the stored id and size. The container
     * stays hidden until the load succeeds.
     */
    private void loadFacebookBanner(Activity activity) {
        destroyBanner("facebook");
        facebookBannerView = new com.facebook.ads.AdView(activity, facebookBannerAdId, facebookBannerSize);
        bannerContainer.addView(facebookBannerView);

    }


    /**
     * Attaches the show listener, then sends the request. bannerTime is stored when the request is
     * sent, not when it loads, and loadBanner measures the next delay from it. A failed Google
     * load is only logged and does not switch to the fallback.
     */
    private void loadGoogleBannerAndShow() {
        if (consentInformation.canRequestAds()) {

            googleBannerView.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdLoaded() {
                    // Both providers increment the same bannerAdShowCount, so the count does not
                    // tell Google and Facebook apart.
                    int bannerAdShown = ICSOpenVPNApplication.prefs.getInt("bannerAdShowCount", 0);
                    bannerAdShown++;
                    ICSOpenVPNApplication.editor.putInt("bannerAdShowCount", bannerAdShown);
                    ICSOpenVPNApplication.editor.commit();

                    bannerContainer.setVisibility(View.VISIBLE);
                    googleBannerView.setVisibility(View.VISIBLE);

                    if (logEnabled) {
                        Log.d(logTag, "BannerAdLoadAndShow Google: Loaded");
                    }

                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    if (logEnabled) {
                        Log.d(logTag, "BannerAdLoadAndShow Google: Failed " + adError.getMessage());
                    }
                }

                @Override
                public void onAdOpened() {
                }

                @Override
                public void onAdClicked() {
                }

                @Override
                public void onAdClosed() {
                }
            });
            AdRequest adRequest = new AdRequest.Builder().build();
            googleBannerView.loadAd(adRequest);
            ICSOpenVPNApplication.editor.putString("bannerTime", currentTimestamp());
            ICSOpenVPNApplication.editor.commit();
            if (logEnabled) {
                Log.d(logTag, "BannerAdLoadAndShow Google: Sent Request");
            }


        }

    }


    /**
     * Only the named provider's view is destroyed, and only if it exists. The container is hidden
     * in every case, even for an unknown name.
     */
    private void destroyBanner(String adName) {
        if (adName.equals("google") && googleBannerView != null) {
            googleBannerView.destroy();
            googleBannerView.setVisibility(View.GONE);
            googleBannerView = null;
            if (logEnabled) {
                Log.d(logTag, "DestroyGoogleBannerAd");
            }
        } else if (adName.equals("facebook") && facebookBannerView != null) {
            facebookBannerView.destroy();
            facebookBannerView.setVisibility(View.GONE);
            facebookBannerView = null;
            if (logEnabled) {
                Log.d(logTag, "DestroyFBBannerAd");
            }
        }
        bannerContainer.setVisibility(View.GONE);


    }

    /**
     * Builds a listener that counts and reveals the banner on load. On error it switches to the
     * fallback provider when that provider is usable. The load starts at once, with no throttle.
     */
    private void loadFacebookBannerAndShow(Activity activity) {
        AdListener adListener = new AdListener() {
            @Override
            public void onError(Ad ad, AdError error) {

                // Banner ad failed to load; try the fallback provider if one is set
                if (fallbackBannerProvider != null && !fallbackBannerProvider.equals("facebook") && !fallbackBannerProvider.equals("")) {

                    // The failed view is removed before loadBanner so that a Google fallback does
                    // not sit beside it. loadBanner then sets its own request marker and delay.
                    destroyBanner("facebook");
                    loadBanner(activity, fallbackBannerProvider);
                }
                if (logEnabled) {
                    Log.d(logTag, "BannerAdLoadAndShow Facebook: Failed " + error.getErrorMessage());
                }

            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Banner ad is loaded and ready to be displayed
                int bannerAdShown = ICSOpenVPNApplication.prefs.getInt("bannerAdShowCount", 0);
                bannerAdShown++;
                ICSOpenVPNApplication.editor.putInt("bannerAdShowCount", bannerAdShown);
                ICSOpenVPNApplication.editor.commit();

                bannerContainer.setVisibility(View.VISIBLE);
                facebookBannerView.setVisibility(View.VISIBLE);

                if (logEnabled) {
                    Log.d(logTag, "BannerAdLoadAndShow Facebook: Loaded");
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Banner ad clicked
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Banner ad impression is logged
            }
        };

        // Build the load config with the listener attached.

        com.facebook.ads.AdView.AdViewLoadConfig bannerLoadConfig = facebookBannerView.buildLoadAdConfig()
                .withAdListener(adListener)
                .build();

        facebookBannerView.loadAd(bannerLoadConfig);
        if (logEnabled) {
            Log.d(logTag, "BannerAdLoadAndShow Facebook: Sent Request");
        }
    }


    //Google Interstitial Load
    private void loadGoogleInterstitial() {
        // Without consent nothing is posted and the loading flag stays as it was. Otherwise the
        // flag is set now and the request waits until googleAdInterval has passed since
        // googlePreviousInterstitialAdTime.
        if (consentInformation.canRequestAds()) {
            long delayMillis = delayUntilNextAd("googlePreviousInterstitialAdTime", "googleAdInterval");

            googleInterstitialLoading = true;
            final String adKey = ICSOpenVPNApplication.prefs.getString("googleInterstitialAdId", "");
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                @Override
                public void run() {
                    // Both checks run when the delayed task fires. A blank id or a disabled Google
                    // provider leaves googleInterstitialLoading true and stores no request time.
                    if (adKey.equals("") || !googleInterstitialEnabled) {
                        return;
                    }
                    AdRequest adRequest = new AdRequest.Builder().build();
                    com.google.android.gms.ads.interstitial.InterstitialAd.load(ICSOpenVPNApplication.getAppContext(), adKey, adRequest, new InterstitialAdLoadCallback() {

                        @Override
                        public void onAdLoaded(com.google.android.gms.ads.interstitial.InterstitialAd ad) {

                            if (logEnabled) {
                                Log.d(logTag, "InterstitialAd Google: Loaded");
                            }
                            googleInterstitialLoading = false;
                            googleInterstitialAd = ad;
                            // Each loaded ad gets its own callback. Dismissal grants a pending
                            // reward or free time, and then starts the next load if none is
                            // pending.
                            googleInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {

                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    if (pendingAdKey.equals("googleI")) {
                                        pendingAdKey = "";
                                        showRewardToast(3);
                                    } else if (shownProvider.equals("google")) {
                                        shownProvider = "";
                                        showInterstitialOrMessage(0);
                                    }
                                    if (!googleInterstitialLoading) {
                                        loadGoogleInterstitial();
                                    }

                                }

                                @Override
                                public void onAdShowedFullScreenContent() {
                                    googleInterstitialAd = null;
                                }
                            });
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            googleInterstitialLoading = false;
                            googleInterstitialAd = null;
                            if (logEnabled) {
                                Log.d(logTag, "InterstitialAd Google: Failed " + loadAdError.getMessage());
                            }
                        }
                    });
                    // Read back through delayUntilNextAd to throttle the next load by
                    // "googleAdInterval".
                    ICSOpenVPNApplication.editor.putString("googlePreviousInterstitialAdTime", currentTimestamp());
                    ICSOpenVPNApplication.editor.commit();
                    if (logEnabled) {
                        Log.d(logTag, "InterstitialAd Google: Sent Request");
                    }
                }
            }, delayMillis);

        }
    }

    /**
     * Returns how many ms remain before the next request is allowed. For example, an interval of
     * 60000 with the last request 20 s ago gives 60000 - 20000 = 40000. An empty interval pref
     * means 0, and a missing timestamp defaults far in the past, so both give 0. A parse failure
     * leaves elapsed at 0 and returns the full interval.
     */
    long delayUntilNextAd(String lastRequestTimeKey, String intervalKey) {
        long elapsedMillis = 0;

        DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
        long interval = 0;
        if (!ICSOpenVPNApplication.prefs.getString(intervalKey, "").isEmpty()) {
            // parseInt is outside the try, so a non-numeric interval pref throws out to the
            // caller.
            interval = Integer.parseInt(ICSOpenVPNApplication.prefs.getString(intervalKey, "0"));
        }
        try {
            Date date2 = dateFormat.parse(currentTimestamp());
            Date date1 = dateFormat.parse(ICSOpenVPNApplication.prefs.getString(lastRequestTimeKey, "01/01/2000 00:00:00"));
            elapsedMillis = elapsedTime(date1, date2, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
        }
        return elapsedMillis < interval ? interval - elapsedMillis : 0;
    }

    /**
     * Returns true as soon as show is called on a held ad. The ad is then cleared by its own
     * onAdShowedFullScreenContent callback.
     */
    private boolean showGoogleInterstitial(Activity activity) {
        if (googleInterstitialAd != null) {
            googleInterstitialAd.show(activity);
            return true;
        } else {
            return false;
        }

    }

    /**
     * Posts a delayed load throttled by otherAdInterval. The ad object is created on first use,
     * and the request time is stored even when no id is configured. The first call also starts a
     * repeating ten-minute check that drops an invalidated ad and loads a fresh one.
     */
    private void loadFacebookInterstitial() {
        final String adKey = ICSOpenVPNApplication.prefs.getString("facebookInterstitialAdId", "");
        long delayMillis = delayUntilNextAd("facebookPreviousInterstitialAdRequestTime", "otherAdInterval");
        facebookInterstitialLoading = true;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {
                if (!adKey.equals("")) {
                    if (facebookInterstitialAd == null) {
                        createFacebookInterstitial(adKey);
                    }
                    // The load reuses the config built at creation time, so every load of this ad
                    // reports to the same listener.
                    facebookInterstitialAd.loadAd(facebookInterstitialLoadConfig);
                    if (logEnabled) {
                        Log.d(logTag, "InterstitialAd Facebook: Sent Request");
                    }
                }

                ICSOpenVPNApplication.editor.putString("facebookPreviousInterstitialAdRequestTime", currentTimestamp());
                ICSOpenVPNApplication.editor.commit();

            }
        }, delayMillis);

        if (!facebookCheckScheduled) {
            facebookCheckScheduled = true;
            handler = new Handler(Looper.getMainLooper());
            // Periodically drop and reload an invalidated Facebook interstitial
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    if (facebookInterstitialAd != null) {
                        if (logEnabled) {
                            Log.d(logTag, "Check Invalidate Ad : Facebook");
                        }
                        if (facebookInterstitialAd.isAdInvalidated()) {
                            facebookInterstitialAd = null;
                            loadFacebookInterstitial();
                        }
                    }
                    // Reposts itself every 600000 ms on the handler current at that moment, so the
                    // check runs for as long as the looper does.
                    handler.postDelayed(this, 600000L);
                }
            }, 600000L);
        }
    }

    private boolean showFacebookInterstitial() {
        // Shows only an ad that has finished loading and is not invalidated; any other state
        // reports failure so that showAdProvider fails over.
        if (facebookInterstitialAd != null && facebookInterstitialAd.isAdLoaded() && !facebookInterstitialAd.isAdInvalidated()) {
            facebookInterstitialAd.show();
            return true;
        }
        return false;
    }


    /**
     * The listener comes from facebookInterstitialListener as it stands now. The built config is
     * stored for every later loadAd on this ad.
     */
    private void createFacebookInterstitial(String adKey) {
        facebookInterstitialAd = new InterstitialAd(ICSOpenVPNApplication.getAppContext(), adKey);
        facebookInterstitialLoadConfig = facebookInterstitialAd.buildLoadAdConfig()
                .withAdListener(facebookInterstitialListener)
                .build();
    }


    /**
     * Re-reads the banner time and the interstitial interval on every call, but builds the banner
     * slots, the primary and failover prefs and the provider flags only once. Callers such as
     * startAds call it before startProviders, which reads the resulting flags and prefs.
     */
    public void loadAdConfig() {

        final String[] fallbackOrderArray = {"google", "facebook", "applovin"};
        // Both defaults are 720000 ms. A non-numeric pref makes parseInt throw out of this method
        // before adConfigLoaded is set.
        MainActivity.bannerAdTime = Integer.parseInt(ICSOpenVPNApplication.prefs.getString("bannerAdTime", "720000"));
        interstitialAdInterval = Integer.parseInt(ICSOpenVPNApplication.prefs.getString("interstitialAdTime", "720000"));


        MainActivity.adConfigLoaded = true;
        // Provider lists in prefs are slash-separated, while the failover prefs written from them
        // are comma-separated.
        String[] connectedAdListArray = ICSOpenVPNApplication.prefs.getString("connectedAdList", "").split("/");
        String[] disconnectedAdListArray = ICSOpenVPNApplication.prefs.getString("disconnectedAdList", "").split("/");
        String[] bannerAdListArray = ICSOpenVPNApplication.prefs.getString("bannerAdList", "").split("/");
        String[] loadingAdListArray = ICSOpenVPNApplication.prefs.getString("loadingAdList", "").split("/");
        String[] appOpenAdListArray = ICSOpenVPNApplication.prefs.getString("appOpenAdList", "").split("/");
        String[] rewardedAdListArray = ICSOpenVPNApplication.prefs.getString("rewardedAdList", "").split("/");
        String[] freeTimeAdListArray = ICSOpenVPNApplication.prefs.getString("freeTimeInterstitialAdList", "").split("/");
        try {
            if (!adListsInitialized) {
                for (String bannerEntry : bannerAdListArray) {
                    // Each banner entry fills the primary slot if that is empty, otherwise the
                    // fail-over slot: "facebook/google" gives facebook, then fail-over google.
                    if (primaryBannerProvider.equals("")) {
                        primaryBannerProvider = bannerEntry;
                    } else if (failOverBannerProvider.equals("")) {
                        failOverBannerProvider = bannerEntry;
                    }

                }

            }
        } catch (Exception ex) {

        }
        if (!adListsInitialized) {

            // Blanked first because setPrimaryAndFailOverInAdSharedPrefs leaves keys untouched for
            // empty lists, which would otherwise keep stale values.
            ICSOpenVPNApplication.editor.putString("primaryDisconnectedAd", "");
            ICSOpenVPNApplication.editor.putString("failOverDisconnectedAd", "");
            ICSOpenVPNApplication.editor.putString("primaryConnectedAd", "");
            ICSOpenVPNApplication.editor.putString("failOverConnectedAd", "");
            ICSOpenVPNApplication.editor.putString("primaryInterstitialAd", "");
            ICSOpenVPNApplication.editor.putString("failOverInterstitialAd", "");
            ICSOpenVPNApplication.editor.putString("primaryFreeTimeAd", "");
            ICSOpenVPNApplication.editor.putString("failOverFreeTimeAd", "");
            ICSOpenVPNApplication.editor.putString("primaryLoadingAd", "");
            ICSOpenVPNApplication.editor.putString("failOverLoadingAd", "");
            ICSOpenVPNApplication.editor.putString("primaryAppOpenAd", "");
            ICSOpenVPNApplication.editor.putString("failOverAppOpenAd", "");
            ICSOpenVPNApplication.editor.putString("primaryRewardedAd", "");
            ICSOpenVPNApplication.editor.putString("failOverRewardedAd", "");
            ICSOpenVPNApplication.editor.commit();

            loadProviderLists(loadingAdListArray, 3);
            loadProviderLists(appOpenAdListArray, 7);
            loadProviderLists(rewardedAdListArray, 6);
            loadProviderLists(freeTimeAdListArray, 5);
            loadProviderLists(connectedAdListArray, 1);
            loadProviderLists(disconnectedAdListArray, 2);
            // A provider counts as enabled when its name occurs anywhere in any of nine list
            // prefs, by plain substring match, so an entry such as googleRI also enables google.
            // Indices follow fallbackOrderArray.
            for (int i = 0; i < fallbackOrderArray.length; i++) {
                if (ICSOpenVPNApplication.prefs.getString("connectedAdList", "").contains(fallbackOrderArray[i]) || ICSOpenVPNApplication.prefs.getString("disconnectedAdList", "").contains(fallbackOrderArray[i]) || ICSOpenVPNApplication.prefs.getString("freeTimeInterstitialAdList", "").contains(fallbackOrderArray[i]) || ICSOpenVPNApplication.prefs.getString("transitionAdList", "").contains(fallbackOrderArray[i]) || ICSOpenVPNApplication.prefs.getString("rewardedAdList", "").contains(fallbackOrderArray[i]) || ICSOpenVPNApplication.prefs.getString("bannerAdList", "").contains(fallbackOrderArray[i]) || ICSOpenVPNApplication.prefs.getString("interstitialAdList", "").contains(fallbackOrderArray[i]) || ICSOpenVPNApplication.prefs.getString("loadingAdList", "").contains(fallbackOrderArray[i]) || ICSOpenVPNApplication.prefs.getString("appOpenAdList", "").contains(fallbackOrderArray[i])) {
                    adProviderEnabled[i] = true;
                }

            }


            adListsInitialized = true;

        }


    }

    /**
     * Reads the log switch on every call. Only when initApplovin is true does it pass an empty
     * data-processing option list to Audience Network, set Vungle's COPPA status to false, select
     * the max mediation provider and start AppLovin with a listener that ignores completion.
     */
    public void initThirdPartySdks(Activity activity, Boolean initApplovin) {
        setLogEnabled(ICSOpenVPNApplication.prefs.getBoolean("adModuleLogEnable", false));
        if (initApplovin) {

            AdSettings.setDataProcessingOptions(new String[0]);
            Vungle.updateUserCoppaStatus(false);

            AppLovinSdk.getInstance(activity).setMediationProvider("max");
            AppLovinSdk.initializeSdk(activity, new AppLovinSdk.SdkInitializationListener() {
                @Override
                public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                }
            });

        }
    }

    /**
     * Order matters here: the config and provider lists must exist before startProviders reads
     * adProviderEnabled and the rewarded prefs. Banner ids and sizes are set here, but the banner
     * itself starts only through startBanner.
     */
    public void startAds(Activity activity) {

        loadAdConfig();
        setBannerIds(ICSOpenVPNApplication.prefs.getString("googleBannerAdId", ""), ICSOpenVPNApplication.prefs.getString("facebookBannerAdId", ""));
        setBannerSizes(com.google.android.gms.ads.AdSize.MEDIUM_RECTANGLE, AdSize.RECTANGLE_HEIGHT_250);

        interstitialIndex = 0;
        loadingIndex = 0;
        connectedIndex = 0;
        disconnectedIndex = 0;
        freeTimeIndex = 0;

        startProviders(activity);

    }

    /**
     * Stores a handler for the calling thread and makes this object the Facebook interstitial
     * listener, then optionally starts Audience Network. When the consent form is used, the
     * consent update is requested asynchronously; on success the form flow ends in
     * initializeMobileAds. canRequestAds is also checked right away, since stored consent can
     * already allow requests. sdkInitStarted keeps MobileAds.initialize to one call across both
     * paths.
     */
    public void initAds(Context context, Boolean useConsentForm, Boolean initFacebookSdk) {
        handler = new Handler();
        facebookInterstitialListener = this;


        // Initializing Facebook Audience Network (AN) SDK.
        if (initFacebookSdk) {
            AudienceNetworkAds.initialize(context);
        }

        if (useConsentForm) {
            ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();

            consentInformation = UserMessagingPlatform.getConsentInformation(context);
            consentInformation.requestConsentInfoUpdate(
                    SplashActivity.currentActivity,
                    params,
                    () -> loadConsentForm(context),
                    (FormError requestConsentError) -> {
                        logConsentError(requestConsentError);
                    });


            if (consentInformation.canRequestAds()) {
                // Initialize the Google Mobile Ads SDK.
                if (sdkInitStarted.getAndSet(true)) {
                    return;
                }
                MobileAds.initialize(
                        context,
                        new OnInitializationCompleteListener() {
                            @Override
                            public void onInitializationComplete(InitializationStatus initializationStatus) {
                            }
                        });

            }
        }


    }

    /**
     * The delay comes from delayUntilNextAd. The posted loader fetches the ad and writes the
     * next request timestamp.
     */
    final void loadAppLovinRewarded(Activity activity) {
        final String adKey = ICSOpenVPNApplication.prefs.getString("applovinRewardedAdId", "");
        long delayMillis = delayUntilNextAd("applovinRewardedAdRequestTime", "otherRewardedAdRequestTime");
        // Set before posting; only the listener's load callbacks clear it. A run with an empty id
        // starts no load, so the flag stays set.
        appLovinRewardedLoading = true;

        new Handler(Looper.getMainLooper()).postDelayed(new AppLovinRewardedLoader(this, adKey, activity), delayMillis);
    }

    /**
     * Throttled by otherAdInterval against applovinPreviousInterstitialAdRequestTime. The MAX
     * interstitial is built once with an InterstitialListener, and each posted run starts a new
     * load on it.
     */
    private void loadAppLovinInterstitial(Activity activity) {
        final String adKey = ICSOpenVPNApplication.prefs.getString("applovinInterstitialAdId", "");
        long delayMillis = delayUntilNextAd("applovinPreviousInterstitialAdRequestTime", "otherAdInterval");
        appLovinInterstitialLoading = true;
        if (!adKey.equals("") && appLovinInterstitialAd == null) {
            appLovinInterstitialAd = new MaxInterstitialAd(adKey, activity);
            appLovinInterstitialAd.setListener(new InterstitialListener(activity));


        }

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {
                if (!adKey.equals("")) {
                    // The name is blanked before each request, so a failed load cannot leave the
                    // previous network's name attached.
                    interstitialNetworkName = "";
                    appLovinInterstitialAd.loadAd();
                    if (logEnabled) {
                        Log.d(logTag, "InterstitialAd Applovin: Sent Request");
                    }
                }
                // Stored even when no id is configured, so the throttle still advances.
                ICSOpenVPNApplication.editor.putString("applovinPreviousInterstitialAdRequestTime", currentTimestamp());
                ICSOpenVPNApplication.editor.commit();
            }

        }, delayMillis);
    }

    /**
     * Shows only when MAX reports the ad ready. Otherwise it returns false, so showAdProvider
     * reloads and moves on to the next failover provider.
     */
    private boolean showAppLovinInterstitial() {
        if (appLovinInterstitialAd != null && appLovinInterstitialAd.isReady()) {
            appLovinInterstitialAd.showAd();
            return true;
        } else {
            return false;
        }
    }


}
