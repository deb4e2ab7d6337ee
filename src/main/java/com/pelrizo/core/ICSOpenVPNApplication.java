/*
 * Sets up the whole process at start and manages app-open and loading ads around activity changes.
 * Loading the class pulls in six native libraries. onCreate then wraps configuration, opens the
 * MyPrefsVPN preferences, and clears the cache directory when its stored timestamp is missing or
 * older than the configured age. It also initialises the ad SDKs once per process and creates
 * notification channels. Activity callbacks keep currentActivity current, and the process
 * lifecycle observer uses it in onStart to decide whether MainActivity should show a loading ad.
 * AppOpenAdManager owns the single app-open ad and shares the static flags adLoadFailed,
 * adDismissedOnce and appOpenAdAllowed with the rest of the app.
 */
package com.pelrizo.core;

import billing.PurchaseDates;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.pelrizo.Ads.AdModule;
import com.pelrizo.Ads.SplashActivity;
import com.pelrizo.R;
import com.pelrizo.activities.MainActivity;

import config.ConfigurationHelper;
import startup.StartupHelper;
import status.StatusManager;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ICSOpenVPNApplication extends Application implements Application.ActivityLifecycleCallbacks, LifecycleObserver, DefaultLifecycleObserver {

    /**
     * Log lines from this class appear under MainActivity's simple name.
     */
    private static final String logTag = MainActivity.class.getSimpleName();
    public static boolean appOpenAdAllowed = true;
    public static boolean adDismissedOnce = false;
    public static boolean adLoadFailed = false;
    /**
     * Set in onCreate; other classes read these statics, so they are null until the application
     * has been created.
     */
    public static SharedPreferences prefs;
    public static SharedPreferences.Editor prefsEditor;
    /**
     * prefsEditor and editor refer to the same Editor, so changes staged through either one are
     * committed together.
     */
    public static SharedPreferences.Editor editor;
    public static boolean isPremiumChecked = false;
    public static AdModule adsManager = null;
    public static PurchaseDates consentInfo = null;
    /**
     * Age of the cache timestamp in milliseconds, reset to 0 once it reaches the clearing
     * interval; 0 is what tells clearCacheIfNeeded to delete.
     */
    public static long cacheAgeMillis = 0;
    public static List productList = new ArrayList();
    public static List configList = new ArrayList();
    /**
     * Static, so within one process the cache is checked and cleared at most once.
     */
    static boolean cacheDeleted = false;
    static boolean cacheCheckDone = false;
    private static Context appContext;
    public boolean showOnStart = true;
    /**
     * True by default, which stops a failed ad display from opening the loading ad.
     */
    public boolean skipFailedAdNav = true;
    MainActivity mainActivity = null;
    private AppOpenAdManager appOpenAdManager;
    /**
     * Last started activity, used by onStart and by the splash check in onActivityStarted.
     */
    private Activity currentActivity;
    private AppInitializer appInitializer;

    static {
        // Runs when the class is initialised, before onCreate, so native code is in place for
        // anything started later; a missing library throws UnsatisfiedLinkError.
        System.loadLibrary("openvpn");
        System.loadLibrary("osslutil");
        System.loadLibrary("osslspeedtest");
        System.loadLibrary("ovpnutil");
        System.loadLibrary("ovpn3");
        System.loadLibrary("ovpnexec");
    }

    /**
     * Called once the ad flow is over, whether the ad was dismissed, failed to show, or was never
     * ready.
     */
    public interface AdClosedCallback {
        void onAdFinished();
    }
    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping before super makes the wrapped context the base from which the application
        // resolves its resources.
        super.attachBaseContext(ConfigurationHelper.wrapContext(base));
    }

    /**
     * Creates three channels of rising importance: a background channel without lights, a status
     * channel with a blue light, and a user-request channel with vibration. Creating a channel
     * that already exists with the same id does not reset the user's settings for it.
     */
    private void createNotificationChannels() {
        android.app.NotificationManager nm = (android.app.NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        android.app.NotificationChannel channel;
        channel = new android.app.NotificationChannel(
                "openvpn_bg",
                getString(R.string.channel_name_background),
                android.app.NotificationManager.IMPORTANCE_MIN
        );
        channel.setDescription(getString(R.string.channel_description_background));
        channel.enableLights(false);
        channel.setLightColor(Color.DKGRAY);
        nm.createNotificationChannel(channel);

        channel = new android.app.NotificationChannel(
                "openvpn_newstat",
                getString(R.string.channel_name_status),
                android.app.NotificationManager.IMPORTANCE_LOW
        );

        channel.setDescription(getString(R.string.channel_description_status));
        channel.enableLights(true);
        channel.setLightColor(Color.BLUE);
        nm.createNotificationChannel(channel);


        channel = new android.app.NotificationChannel("openvpn_userreq",
                getString(R.string.channel_name_userreq),
                android.app.NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription(getString(R.string.channel_description_userreq));
        channel.enableVibration(true);
        channel.setLightColor(Color.CYAN);
        nm.createNotificationChannel(channel);
    }

    /**
     * Removes everything inside path depth first while leaving path itself in place; a null or
     * non-directory path is ignored.
     */
    static void deleteDirectory(File path) {
        if( path!=null && path.isDirectory())
        {
            for(final File file : path.listFiles())
            {
                // A directory can only be deleted once it is empty, which is why the recursive
                // call comes before delete.
                if (file.isDirectory())  deleteDirectory(file);
                file.delete();
            }
        }
    }
    /**
     * Deletes the cache only when the age is 0, which happens when the timestamp was just written
     * or the interval has passed. It also writes a fresh timestamp so the next interval starts
     * now. It returns true in every path, so onCreate marks the check done after the first call.
     */
    private boolean clearCacheIfNeeded(Context context){
        Log.i(logTag,"deleteCache: will be " + cacheAgeMillis);
        if (cacheAgeMillis == 0 && !cacheDeleted) {
            prefsEditor.putString("cacheTime", formatNow());
            prefsEditor.commit();
            Log.i(logTag,"deleteCache: delete");
            deleteDirectory(context.getCacheDir());
        }
        // Set even when nothing was deleted, so later calls in this process skip deletion.
        cacheDeleted = true;
        return true;
    }
    @Override
    public void onCreate() {
        // Stored first because getAppContext is used by the cache and ad code further down.
        appContext = getApplicationContext();

        ConfigurationHelper.init(this);
        super.onCreate();

        prefs = getSharedPreferences("MyPrefsVPN", Context.MODE_PRIVATE);
        prefsEditor = editor = prefs.edit();

        // The clearing interval defaults to one day when no value is stored.
        long clearCacheMilli = prefs.getLong("cacheClearTime", DateUtils.DAY_IN_MILLIS);
        DateFormat intervalFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
        try {
            // Round-tripping through the formatter truncates now to whole seconds, matching the
            // precision of the stored timestamp.
            Date now = intervalFormat.parse(formatNow());
            // On first run the timestamp is written now, giving an age of 0 and therefore an
            // immediate cache clear.
            if (prefs.getString("cacheTime", "").equals("")) {
                prefsEditor.putString("cacheTime", formatNow());
                prefsEditor.commit();
            }
            cacheAgeMillis = elapsedTime(intervalFormat.parse(prefs.getString("cacheTime", formatNow())), now, TimeUnit.MILLISECONDS);
        } catch (Exception ignored) {
        }
        // Example with the default one-day interval: a timestamp 25 hours old gives 90,000,000 ms,
        // which is at least 86,400,000, so the age becomes 0 and the cache is cleared. At 1 hour
        // old, nothing is deleted. A parse failure leaves the previous value.
        if (cacheAgeMillis >= clearCacheMilli) {
            cacheAgeMillis = 0;
        }

        if(!cacheCheckDone) {
            if (clearCacheIfNeeded(getAppContext())){
                cacheCheckDone = true;
            }
        }

        registerActivityLifecycleCallbacks(this);

        StartupHelper.initialize(this);

        // adsManager is static, so the ad SDKs, the lifecycle observer and appOpenAdManager are
        // set up only on the first onCreate in a process.
        if(adsManager == null){
            adsManager = AdModule.getInstance();
            adsManager.initAds(getAppContext(),true, true);
            try {
                MobileAds.initialize(this, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {}
                });
                    // Registering with the process lifecycle makes onStart run each time the app
                    // as a whole comes to the foreground.
                    androidx.lifecycle.ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
                    appOpenAdManager = new AppOpenAdManager();
                    // Premium users get no preloaded app-open ad.
                    if (!prefs.getBoolean("premium", false)) {
                        if (!appOpenAdManager.isAdAvailable()) {
                            appOpenAdManager.loadAd(getAppContext());
                        }
                    }
            } catch (Exception e) {

            }
        }

        // NotificationChannel exists only from API level O, so channel creation is skipped on
        // older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannels();
        }

        appInitializer = new AppInitializer();
        appInitializer.initialize(getApplicationContext());

        StatusManager.getInstance(this).register(this);
    }

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        if(mainActivity == null){
            mainActivity = MainActivity.getInstance();
        }
        // Premium users never see the loading ad, and with no recorded activity there is nothing
        // to show it over.
        if (prefs.getBoolean("premium", false) || currentActivity == null) {
            Log.e("LifecycleObserver","currentActivity is null in onStart");
            return;
        }
        // Continues only when the current activity is MainActivity, or, on any other activity,
        // when the button text contains the disconnect label.
        if (!currentActivity.getClass().getSimpleName().equals(mainActivity.getClass().getSimpleName()) && (MainActivity.buttonText == null || !MainActivity.buttonText.getText().toString().contains(getString(R.string.disconnect)))) {
            return;
        }
        // No ad is shown while the button reads Connecting.
        if (MainActivity.buttonText.getText().toString().contains("Connecting")) {
            return;
        }

        DateFormat intervalFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
        // Minimum gap between loading ads in milliseconds, stored as a string, default 30000.
        long loadingAdInterval = Long.parseLong(prefs.getString("loadingAdInterval", "30000"));
        long timeElapsed = 0;

        try {
            Date now = intervalFormat.parse(formatNow());
            // With no stored show time, the default from the year 2000 makes the gap huge, so the
            // first ad is allowed. Example: an ad shown 10 s ago gives 10000 < 30000, so nothing
            // is shown. If parsing fails, elapsed time stays 0 and the ad is skipped for any
            // positive interval.
            timeElapsed = elapsedTime(intervalFormat.parse(prefs.getString("loading_ad_show_time", "01/01/2000 00:00:00")), now, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
        }

        if (timeElapsed < loadingAdInterval) {
            return;
        }

        mainActivity.showLoadingAd();

    }

    /**
     * Returns now minus then, converted by unit; every caller passes MILLISECONDS, so the result
     * is the difference in milliseconds, negative if then is later than now.
     */
    public static long elapsedTime(Date then, Date now, TimeUnit unit) {
        long diffInMillisec = now.getTime() - then.getTime();
        return unit.convert(diffInMillisec, unit);
    }

    /**
     * Uses the same pattern as the parsing code so stored timestamps can be read back.
     */
    String formatNow(){
        DateFormat intervalFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
        return intervalFormat.format(Calendar.getInstance().getTime());
    }

    /**
     * Shows an app open ad.
     *
     * @param activity                 the activity that shows the app open ad
     * @param onAdClosedCallback       the app logic when the ad is dismissed or fails to show.
     */
    public boolean showAppOpenAd(Activity activity, @NonNull AdClosedCallback onAdClosedCallback) {
        // Returns true only when an ad is actually shown; when it returns false, the callback has
        // already been called.
        return appOpenAdManager.showAdIfReady(activity, onAdClosedCallback);
    }

    /**
     * Holds at most one loaded app-open ad, along with its load time and flags for loading and
     * showing.
     */
    private class AppOpenAdManager {

        private AppOpenAd appOpenAd = null;
        private boolean isLoading = false;
        private boolean isShowing = false;
        private long loadedTime = 0;

        public AppOpenAdManager() {
        }

        private boolean isAdAvailable() {
            // An ad counts as available only while it is under 4 hours old. Example: an ad loaded
            // 5 hours ago gives 18,000,000 ms, not under 14,400,000, so it is treated as absent
            // and loadAd may replace it.
            return appOpenAd != null && isAdFresh(4);
        }

        private boolean isAdFresh(long hours){
            return (new Date().getTime() - this.loadedTime) < (hours * DateUtils.HOUR_IN_MILLIS);
        }

        /**
         * Request an ad.
         */
        public void loadAd(Context context) {
            // No request is made until ad consent allows it.
            if(!AdModule.consentInformation.canRequestAds()){
                return;
            }

            // Prevents duplicate requests while one is pending or a fresh ad is already held.
            if (isLoading || isAdAvailable()) {
                return;
            }
            // The ad unit id comes from preferences; with none stored, nothing is loaded.
            String adId = prefs.getString("googleAppOpenAdId" , "");
            if(adId.isEmpty()){
                return;
            }

            isLoading = true;
            Log.d("AppOpenAdManager", "request.");
            // Cleared before the request so adLoadFailed reflects only the latest attempt.
            adLoadFailed = false;
            AppOpenAd.load(context, adId, new AdRequest.Builder().build(), new AppOpenAd.AppOpenAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull AppOpenAd ad) {
                    appOpenAd = ad;
                    isLoading = false;
                    loadedTime = new Date().getTime();
                    adLoadFailed = false;
                    Log.d("AppOpenAdManager", "onAdLoaded.");
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    isLoading = false;
                    // onActivityStarted reads this flag to retry loading when the splash activity
                    // starts.
                    adLoadFailed = true;
                    Log.d("AppOpenAdManager", "onAdFailedToLoad: " + loadAdError.getMessage());
                }
            });
        }

        /**
         * Shows the ad if one isn't already showing.
         */
        private boolean  showAdIfReady(final Activity activity, @NonNull final AdClosedCallback onAdClosedCallback) {
            // If the app open ad is already showing, do not show the ad again.
            if (isShowing) {
                Log.d("AppOpenAdManager", "The app open ad is already showing.");
                return false;
            }

            // If the app open ad is not available yet, invoke the callback then load the ad.
            if (!isAdAvailable()) {
                Log.d("AppOpenAdManager", "The app open ad is not ready yet.");
                // The callback runs before the load starts, so the caller carries on without
                // waiting for an ad.
                onAdClosedCallback.onAdFinished();

                loadAd(activity);
                return false;
            }
            Log.d("AppOpenAdManager", "Will show ad.");
            appOpenAd.setFullScreenContentCallback(
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Set the reference to null so isAdAvailable() returns false.
                            appOpenAd = null;
                            isShowing = false;
                            onAdClosedCallback.onAdFinished();

                            // Only the first dismissal in the process preloads another ad; later
                            // dismissals set adLoadFailed instead, which leaves reloading to the
                            // next splash start.
                            if (!adDismissedOnce) {
                                loadAd(activity);
                                adDismissedOnce = true;
                            } else {
                                adLoadFailed = true;
                            }
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            appOpenAd = null;
                            isShowing = false;
                            // Setting appOpenAdAllowed back to true undoes the false that
                            // onAdShowedFullScreenContent sets.
                            appOpenAdAllowed = true;
                            MainActivity mainActivity = MainActivity.getInstance();
                            if(!skipFailedAdNav) {
                                mainActivity.showLoadingAd();
                            }
                            Log.d("AppOpenAdManager", "onAdFailedToShowFullScreenContent: " + adError.getMessage());
                            onAdClosedCallback.onAdFinished();
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            Log.d("AppOpenAdManager", "onAdShowedFullScreenContent.");
                            // Marks app-open ads as not allowed while this one is on screen; this
                            // class sets it back to true only when a display fails.
                            appOpenAdAllowed = false;
                        }
                    });
            // Set before show, so a second call during display returns false.
            isShowing = true;
            appOpenAd.show(activity);
            return true;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // While an ad is showing, currentActivity keeps the previous activity unless none has been
        // recorded yet.
        if(!appOpenAdManager.isShowing) {
            currentActivity = activity;
        } else if(currentActivity == null){
            currentActivity = activity;
        }

        if(SplashActivity.currentActivity == null) {
            // Fills the splash reference from its instance accessor when it is not yet set.
            SplashActivity.currentActivity = SplashActivity.getInstance();
        }

        if(SplashActivity.currentActivity != null) {
            String currentActivityName = currentActivity.getClass().getSimpleName();
            String splashActivityName = SplashActivity.currentActivity.getClass().getSimpleName();
            // Retries loading only after a failed load, a failed show or a later dismissal, and
            // only when the started activity is the splash. It then waits at least
            // appOpenAdInterval (default 30000 ms) since appOpenAdShowTime.
            if (adLoadFailed && currentActivityName.equals(splashActivityName)) {
                DateFormat intervalFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
                long appOpenAdInterval = Long.parseLong(prefs.getString("appOpenAdInterval", "30000"));
                long timeElapsed = 0;

                try {
                    Date now = intervalFormat.parse(formatNow());
                    timeElapsed = elapsedTime(intervalFormat.parse(prefs.getString("appOpenAdShowTime", "01/01/2000 00:00:00")), now, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                }

                // If parsing fails, timeElapsed stays 0, which blocks the reload for any positive
                // interval.
                if (timeElapsed < appOpenAdInterval) {
                    return;
                }

                if (!appOpenAdManager.isAdAvailable()) {
                    appOpenAdManager.loadAd(getAppContext());
                }
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Called after super so the helper works on the updated configuration.
        ConfigurationHelper.applyConfiguration(this);
    }
}
