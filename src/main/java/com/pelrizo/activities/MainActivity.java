/*
 * Runs the main VPN screen. VpnManager state callbacks arrive in onStateChanged, which updates the
 * shared status views and, once per transition, calls onVpnStateChanged for the connect or
 * disconnect side effects. A disconnect closes the session: it stamps the times, computes duration
 * and traffic, and has writeSessionLog append a JSON entry, which may hand the accumulated log to
 * ReportSender once the analytics interval has passed. Most state lives in static fields and the
 * "MyPrefsVPN" preferences, shared with MainFragment, SplashActivity and ReportSender, so the
 * instance and currentActivity set by the latest onCreate act as app-wide handles. Connectivity
 * broadcasts trigger a location or IP lookup in the background, and free users get ads, a
 * free-time timer and purchase prompts.
 */
package com.pelrizo.activities;

import helpers.ConnectionNotifier;
import helpers.FreeTimeTimer;

import billing.PurchaseDates;

import billingmodels.Purchase;

import base.BaseActivity;
import ui.ReportDialog;

import status.ConnectionLevel;

import app.fragments.MainFragment;

import pager.MainPagerAdapter;
import pager.TabIndicator;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.pelrizo.R;
import com.pelrizo.Ads.AdModule;
import com.pelrizo.Ads.SplashActivity;
import com.pelrizo.IAB.PurchaseActivity;
import com.pelrizo.core.ICSOpenVPNApplication;
import com.pelrizo.core.OpenVPNService;
import com.pelrizo.core.VpnManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.json.JSONObject;

/**
 * Implements the VpnManager state and byte-count listeners; both callbacks post their view updates
 * through runOnUiThread and work on the static views bound in onCreate.
 */
public class MainActivity extends BaseActivity implements VpnManager.StateListener, VpnManager.ByteCountListener {
    /**
     * GMT+6 stamps set by onVpnStateChanged. On disconnect, connectDate is parsed to get the
     * session length, so a null or unparseable value makes the duration fall back to "0".
     */
    public static String connectDate;
    public static String disconnectDate;
    public static LinearLayout premiumBanner;

    /**
     * Static view handles that every onCreate rebinds; static methods and background tasks write
     * to them, so they follow the newest layout once onCreate has run.
     */
    public static TextView statusText;
    public static TextView expireText;
    public static TextView buttonText;
    private ImageView upgradeIcon;
    private LinearLayout fragmentContainer;
    public static LottieAnimationView connectAnimation;
    /**
     * Copy of the text shown in statusText after each state callback. Code across the class
     * compares it with "Connected", "Not connected" and a few error texts, so it depends on the
     * wording of the state string resources.
     */
    public static String connectionState = "Not connected";
    /**
     * Free-time countdown created once per process by onCreate when "freeTimeEnable" is "timer" or
     * "true"; later onCreate calls reuse the same object.
     */
    public static FreeTimeTimer freeTimeTimer;
    public static ConnectionNotifier connectionNotifier;
    public static RelativeLayout freeTimeLayout;
    public static TextView freeTimeText;
    public static LinearLayout bannerLayout;
    public static long bannerDelay, bannerAdTime;
    public static boolean adConfigLoaded, interstitialAdAllowed;
    /**
     * Status and speed views; the disconnect path resets both speed texts to "0.0 kbit/s 0 KB".
     */
    static TextView connectedStatusText;
    static TextView uploadSpeedText;
    static TextView downloadSpeedText;
    /**
     * Shared "MyPrefsVPN" store and its editor, also used by ReportSender. onStateChanged and
     * onCreate reassign both, and writes use commit, so values are on disk before a later step
     * reads them.
     */
    public static SharedPreferences prefs;
    static Handler mainHandler;
    public static SharedPreferences.Editor prefsEditor;
    /**
     * Instance guard that makes the Connected branch at the end of onStateChanged run once per
     * connection; any other state resets it. The static connectHandled below gates the
     * onVpnStateChanged call and resets only on the disconnected states.
     */
    public boolean connectedHandled = false;
    public String vpnProtoCode = "3";
    /**
     * While true, onStateChanged leaves the status views as they are; only a state string equal to
     * the Connect label clears it.
     */
    public static Boolean connectionBusy = false;
    /**
     * Set by the "No" button of showPremiumServerDialog; for the rest of the process, onResume no
     * longer offers the premium-server switch.
     */
    public static Boolean premiumServerDeclined = false;
    public static Boolean loadingAdEnabled = false;
    static boolean connectHandled = false;
    /**
     * Activity used as the context by static helpers and ReportSender; onCreate sets it and
     * exitApp finishes it.
     */
    public static Activity currentActivity = null;
    public static String currentNetwork = "";
    /**
     * Set by the connectivity receiver to "Wifi" or "MobileData" and logged as device_network.
     */
    public static String networkType = "";
    public static String fcmToken = "";
    /**
     * Registered as a field initializer because activity-result launchers have to be registered
     * before the activity reaches STARTED; results reach onPermissionResult through the static
     * permissionResultCallback.
     */
    private final ActivityResultLauncher permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), result -> permissionResultCallback(this, result));
    String locationUrl = "";
    public static String pendingStatus = "";
    /**
     * onDestroy sets it when the VPN is connected, and exitApp clears it before ending the
     * process.
     */
    public static boolean keepConnectedOnDestroy = true;
    public static boolean ignoreDisconnect = false;
    public static String defaultCountryCode = "gl";
    private static final String TAG = MainActivity.class.getSimpleName();
    public static int sessionTimeoutMs = 480000; // 8 min
    public static boolean quitting = false;
    public static long connectStartTime = 0;
    public static String platformName = "android";
    public static String appInstallState = "";
    public static String networkKind = "";
    /**
     * Fields of the last closed session. onVpnStateChanged, or the restart path of onStateChanged,
     * fills them and writeSessionLog copies them into the log; they keep their values until the
     * next session replaces them.
     */
    public static String connectTime = "";
    public static String disconnectTime = "";
    public static String sessionDuration = "";
    public static String uploadKb = "";
    public static String downloadKb = "";
    public static String vpnIp = "";
    public static String protoCode = "";
    /**
     * Read in onCreate from the "sendAnalytics" pref, default true; when false, ReportSender sends
     * nothing and only runs its exit step.
     */
    public static boolean sendAnalytics = false;
    public static boolean networkConnected = false;
    /**
     * Raised by showStartupAd, and by onDestroy while connected; cleared by exitApp.
     */
    public static boolean autoConnectPending = false;
    /**
     * onCreate replaces this with the "analyticsTime" pref, read as whole minutes.
     */
    public static int analyticsIntervalMinutes = 2880; // 2 days
    /**
     * Cleared in onCreate and set by exitApp.
     */
    public static boolean quitRequested = false;
    public static String currentProtocol = "";
    public MainPagerAdapter pagerAdapter;
    DrawerLayout drawerLayout;
    NavigationView navigationView;
    private ViewPager viewPager;
    static int sessionLogCount = 0;
    public static boolean exclusionTestEnabled = false;
    public static ImageButton promoButton;
    public static TextView promoText;
    /**
     * True from the first state that has its own string resource until Connected, a cancelled
     * permission, NOPROCESS or Exiting.
     */
    public static boolean connectInProgress = false;
    /**
     * Newest activity, set in onCreate and returned by getInstance.
     */
    public static MainActivity instance;
    public static List pendingReports = new ArrayList();
    public static List excludedServers = new ArrayList();
    public static List serverList = new ArrayList();
    public static String pendingLog = "";
    public static String lastDisconnectCause = "";
    /**
     * Only the timer mode in onCreate reloads this from "freeTimeInitialDuration"; the panel mode
     * uses whatever value it already holds.
     */
    public static long freeTimeLimitMs = 3600000; // 1h default
    /**
     * Static, so the pending-log check at the top of onStateChanged runs once per process, on the
     * first state callback.
     */
    static boolean analyticsSent = false;
    public static boolean activityStarted = false;
    ReviewManager reviewManager;
    ReviewInfo reviewInfo;
    /**
     * Outcome of the last in-app review attempt, written into each log entry and reset to 0
     * afterwards: -1 when no ReviewInfo was ready, 2 for a successful flow, 4 for cancelled, 3 for
     * complete otherwise, and 1 if none of those tests matched.
     */
    static int reviewStatus = 0;
    /**
     * True while the pager still needs its home page. showMainFragment and onResume clear it
     * inside their posted runnable; onDestroy sets it again, and onCreate and onStart do so while
     * connected.
     */
    public boolean needsRefresh = true;
    /**
     * Registered once per instance by registerNetworkReceiver and unregistered in onDestroy.
     */
    BroadcastReceiver connectivityReceiver = null;
    boolean firstRun = true;
    /**
     * NotificationService intent from the latest disconnect; the next Connected event in this
     * instance uses it to stop that service.
     */
    Intent serviceIntent;
    /**
     * Filled asynchronously by the installation-ID task in onCreate. ReportSender stores it as
     * "fiamID" only when it is non-empty, so an upload that runs before the task completes sends
     * the id stored earlier.
     */
    String firebaseInstallId = "";
    /**
     * Tells onStop that the coming stop was caused by openPurchaseScreen, so the activity is kept
     * instead of finished.
     */
    private boolean purchaseOpened;

    /**
     * Adds one free-time button's duration to the shared countdown and restarts the timer. Labels
     * and durations come from two comma-separated prefs read by the same index: index 0 belongs to
     * id 6 and index 1 to id 5.
     */
    public static void addFreeTime(int buttonId) {
        String[] buttonLabel = prefs.getString("freeTimeButtonText", "2 hours, 1 hour").split(",");
        String[] buttonDuration = prefs.getString("freeTimeDuration", "7200000,3600000").split(",");
        long extraTime = 0;
        String buttonName = "";
        // Any other id adds 0 ms and shows a toast with an empty name. With the default prefs, id
        // 5 adds 3600000 ms, and its label keeps the leading space from "2 hours, 1 hour".
        if (buttonId == 6) {
            extraTime = Long.parseLong(buttonDuration[0]);
            buttonName = buttonLabel[0];
        } else if (buttonId == 5) {
            extraTime = Long.parseLong(buttonDuration[1]);
            buttonName = buttonLabel[1];
        }
        // An overrun countdown is clamped to 0 first so the negative remainder does not eat into
        // the bonus; for example, -5000 with id 6 gives 7200000, not 7195000.
        if (FreeTimeTimer.remainingMillis < 0) {
            FreeTimeTimer.remainingMillis = 0;
        }
        FreeTimeTimer.remainingMillis += extraTime;
        freeTimeTimer.reset();
        String finalButtonName = buttonName;
        // The toast is posted to currentActivity's UI thread, so this method can be called from
        // any thread.
        currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(currentActivity, (finalButtonName + " added successfully."), Toast.LENGTH_SHORT).show();
            }
        });
        freeTimeTimer.stop();
        freeTimeTimer.start();
    }

    // Maps a two-letter country code to its regional indicator flag emoji.
    public static String countryFlagEmoji(String code) {
        if (code.length() < 2)
            return "";
        // Each letter is offset from 'A' into the regional indicator block that starts at U+1F1E6
        // (127462): "US" gives 127462-65+85 = 127482 and 127462-65+83 = 127480, which render
        // together as the flag. Only uppercase A–Z fall inside the 26 indicators; lowercase
        // letters give code points past the block.
        int first = 127462 - 'A' + Character.codePointAt(code, 0);
        int second = 127462 - 'A' + Character.codePointAt(code, 1);
        return new String(Character.toChars(first)) + new String(Character.toChars(second));
    }

    /**
     * Serialises the first purchase in ICSOpenVPNApplication.configList to JSON for ReportSender,
     * which base64-encodes it into the upload. An empty list, or any exception while reading the
     * purchase, yields "{}".
     */
    public static String purchaseInfoJson() {
        try {
            if (!ICSOpenVPNApplication.configList.isEmpty()) {
            JSONObject obj = new JSONObject();
            obj.put("productId", ((Purchase) ICSOpenVPNApplication.configList.get(0)).getProductId());
            obj.put("orderId", ((Purchase) ICSOpenVPNApplication.configList.get(0)).getOrderId());
            obj.put("purchaseTime", ((Purchase) ICSOpenVPNApplication.configList.get(0)).getPurchaseTime());
            obj.put("purchaseToken", ((Purchase) ICSOpenVPNApplication.configList.get(0)).getPurchaseToken());
            obj.put("appPackage", ((Purchase) ICSOpenVPNApplication.configList.get(0)).getPackageName());
            obj.put("productState", ((Purchase) ICSOpenVPNApplication.configList.get(0)).getPurchaseState());
            obj.put("purchaseQuantity", ((Purchase) ICSOpenVPNApplication.configList.get(0)).getQuantity());
            obj.put("isAcknowledged", ((Purchase) ICSOpenVPNApplication.configList.get(0)).isAcknowledged());
            obj.put("expireTime", PurchaseDates.expireTime((Purchase) ICSOpenVPNApplication.configList.get(0)));
            String jsonStr = obj.toString();
            return jsonStr;
            }else{
                return "{}";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "{}";
    }

    /**
     * Returns the activity stored by the latest onCreate, and constructs one directly when none is
     * stored.
     */
    public static MainActivity getInstance() {
        if (instance == null) {
            instance = new MainActivity();
        }
        return instance;
    }

    /**
     * Appends one JSON object for the session just closed to logFile.txt, resets the per-session
     * ad counters and, once the analytics interval has passed, starts the upload. Callers must set
     * connectTime, disconnectTime, sessionDuration, uploadKb and downloadKb first, because the
     * entry reads those fields.
     */
    private void writeSessionLog() {
        String protoName = prefs.getString("currentProto", "");
        int isPremium = 0;
        long connectionPddSeconds = -1;
        long serverPddSeconds = -1;
        if (prefs.getBoolean("premium", false)) {
            isPremium = 1;
        }

        // Connection PDD is the number of seconds from the connectVPN stamp to connect_time, both
        // parsed in one zone; for example, 10:00:05 to 10:00:17 gives 12. A missing or unparseable
        // stamp makes parse throw and leaves -1 in the entry.
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date pressed = sdf.parse(prefs.getString("connectVPN", ""));
            Date connected = sdf.parse(prefs.getString("connect_time", ""));
            long pdd = durationBetween(pressed, connected, TimeUnit.MILLISECONDS);
            connectionPddSeconds = pdd / 1000;
        } catch (Exception e) {
            // keep -1
        }

        // Server PDD uses the same arithmetic, starting from the vpnStart stamp.
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date started = sdf.parse(prefs.getString("vpnStart", ""));
            Date connected = sdf.parse(prefs.getString("connect_time", ""));
            long pdd = durationBetween(started, connected, TimeUnit.MILLISECONDS);
            serverPddSeconds = pdd / 1000;
        } catch (Exception e) {
            // keep -1
        }

        // The "apiExceptionR" and "gitExceptionR" prefs go into every entry; unlike the ad
        // counters below, they are not reset here.
        String errorAPI = prefs.getString("apiExceptionR", "");
        String errorGit = prefs.getString("gitExceptionR", "");
        String appType = "New";
        String installedState = prefs.getString("NewInstalled", "");

        // "NewInstalled" is written with the first entry ever, so app_info reads "New" once per
        // install and "Old" after that.
        if (installedState.isEmpty()) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("NewInstalled", "New");
            editor.commit();
            appInstallState = "New";
        } else {
            appInstallState = "Old";
        }

        // sessionLogCount is static, so the first entry in each process reports appType "New" and
        // every later one "Old".
        if (sessionLogCount == 0) {
            sessionLogCount++;
        } else {
            appType = "Old";
        }

        // Any value other than "MobileData", including empty, counts as WiFi.
        if (currentNetwork.equals("MobileData")) {
            networkKind = "MobileData";
        } else {
            networkKind = "WiFi";
        }

        // For protocol P5, the VPN address is the third whitespace-separated token of
        // "serverIPUDP". Newlines are deleted rather than replaced by spaces, so words on
        // neighbouring lines merge. With fewer than three tokens, vpnIp keeps its previous value.
        if (protoName.equals("P5")) {
            protoCode = "5";
            String[] tokens = prefs.getString("serverIPUDP", "").replaceAll("\\n", "").split("\\s+");
            if (tokens.length > 2) {
                vpnIp = tokens[2];
            }
        }

        // With locationPriority "api", the entry uses the geo values that fetchLocationInfo
        // stored; otherwise only the IP from fetchNetworkIp is known and the other fields read
        // "Unknown".
        if (SplashActivity.locationPriority.equals("api")) {
            SplashActivity.apiPath = prefs.getString("network_ip", "Unknown");
            SplashActivity.ispName = prefs.getString("isp_name", "Unknown");
            SplashActivity.geoCity = prefs.getString("city", "Unknown");
            SplashActivity.geoCountry = prefs.getString("country", "Unknown");
        } else {
            SplashActivity.apiPath = prefs.getString("networkIP", "Unknown");
            SplashActivity.ispName = "Unknown";
            SplashActivity.geoCity = "Unknown";
            SplashActivity.geoCountry = "Unknown";
        }

        // The same private file that ReportSender reads and deletes after a successful automatic
        // upload.
        File logFile = new File(getApplicationContext().getFilesDir(), "logFile.txt");
        int typeVal = isPremium;

        // Create the file if it doesn't exist yet.
        try {
            if (!logFile.exists()) {
                logFile.createNewFile();
            }
        } catch (IOException e) {
            // Ignore and continue; the append attempt might still fail.
        }

        try {
            // The writer appends, so length() still reports the earlier content. Entries are
            // separated by ",\n" with no enclosing brackets; ReportSender wraps the whole file in
            // its "log" array.
            BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, true));
            boolean fileHasData = logFile.length() > 0;
            if (fileHasData) {
                writer.write(",\n");
            }
            StringBuilder sb = new StringBuilder();
            sb.append("    {\n");
            sb.append("      \"country\": \"").append(SplashActivity.geoCountry).append("\",\n");
            sb.append("      \"city\": \"").append(SplashActivity.geoCity).append("\",\n");
            sb.append("      \"isp_name\": \"").append(SplashActivity.ispName).append("\",\n");
            sb.append("      \"app_version\":\"").append(prefs.getString("app_version", "")).append("\",\n");
            sb.append("      \"network_ip\": \"").append(SplashActivity.apiPath).append("\",\n");
            sb.append("      \"connect_time\": \"").append(connectTime).append("\",\n");
            sb.append("      \"disconnect_time\": \"").append(disconnectTime).append("\",\n");
            sb.append("      \"connectionPDD\": \"").append(connectionPddSeconds).append("\",\n");
            sb.append("      \"serverPDD\": \"").append(serverPddSeconds).append("\",\n");
            sb.append("      \"duration\": \"").append(sessionDuration).append("\",\n");
            sb.append("      \"disconnectCause\": \"").append(prefs.getString("disconnectCause", "")).append("\",\n");
            sb.append("      \"up_data\": \"").append(uploadKb).append("\",\n");
            sb.append("      \"down_data\": \"").append(downloadKb).append("\",\n");
            sb.append("      \"vpn_ip\": \"").append(vpnIp).append("\",\n");
            sb.append("      \"errorAPI\": \"").append(errorAPI).append("\",\n");
            sb.append("      \"errorGit\": \"").append(errorGit).append("\",\n");
            sb.append("      \"proto\": \"").append(protoCode).append("\",\n");
            sb.append("      \"app_info\": \"").append(appInstallState).append("\",\n");
            sb.append("      \"appType\": \"").append(appType).append("\",\n");
            sb.append("      \"device_network\": \"").append(networkType).append("\",\n");
            sb.append("      \"review\": \"").append(reviewStatus).append("\",\n");
            sb.append("      \"type\": \"").append(typeVal).append("\",\n");
            sb.append("      \"playStore\": \"").append("").append("\",\n");
            sb.append("      \"bannerAdShowCount\": \"").append(prefs.getInt("bannerAdShowCount", 0)).append("\",\n");
            sb.append("      \"loadingAdCount\": \"").append(prefs.getInt("countLoadingInterstitial", 0)).append("\",\n");
            sb.append("      \"appOpenAdCount\": \"").append(prefs.getInt("countOpenAd", 0)).append("\",\n");
            sb.append("      \"interstitialAdCount\": \"").append(prefs.getInt("countInterstitialAd", 0)).append("\",\n");
            sb.append("      \"connectedAdCount\": \"").append(prefs.getInt("countConnectedInterstitial", 0)).append("\",\n");
            sb.append("      \"disconnectedAdCount\": \"").append(prefs.getInt("countDisconnectedInterstitial", 0)).append("\",\n");
            sb.append("      \"rewardedAdCount\": \"").append(prefs.getInt("countRewardAdCount", 0)).append("\",\n");
            sb.append("      \"freeTimeInterstitialAdCount\": \"").append(prefs.getInt("countFreeTimeInterstitialAd", 0)).append("\",\n");
            sb.append("      \"freeTimeInterstitialAdRequestCount\": \"").append(prefs.getInt("countFreeTimeInterstitialAdRequest", 0)).append("\",\n");
            sb.append("      \"freeTimeRewardedAdRequestCount\": \"").append(prefs.getInt("countFreeTimeRewardedAdRequest", 0)).append("\",\n");
            sb.append("      \"connectedAdRequestCount\": \"").append(prefs.getInt("countConnectedAdRequest", 0)).append("\",\n");
            sb.append("      \"disconnectedAdRequestCount\": \"").append(prefs.getInt("countDisconnectedAdRequest", 0)).append("\",\n");
            sb.append("      \"interstitialAdRequestCount\": \"").append(prefs.getInt("countInterstitialAdRequest", 0)).append("\",\n");
            sb.append("      \"loadingAdRequestCount\": \"").append(prefs.getInt("countLoadingAdRequest", 0)).append("\",\n");
            sb.append("      \"appOpenAdRequestCount\": \"").append(prefs.getInt("countOpenAdRequest", 0)).append("\",\n");
            sb.append("      \"loadingAdProviderList\": \"").append(prefs.getString("listLoadingAdProvider", "")).append("\",\n");
            sb.append("      \"appOpenAdProviderList\": \"").append(prefs.getString("listOpenAdProvider", "")).append("\",\n");
            sb.append("      \"interstitialAdProviderList\": \"").append(prefs.getString("listInterstitialAdProvider", "")).append("\",\n");
            sb.append("      \"connectedAdProviderList\": \"").append(prefs.getString("listConnectedAdProvider", "")).append("\",\n");
            sb.append("      \"disconnectedAdProviderList\": \"").append(prefs.getString("listDisconnectedAdProvider", "")).append("\",\n");
            sb.append("      \"rewardedAdProviderList\": \"").append(prefs.getString("listRewardedAdProvider", "")).append("\",\n");
            sb.append("      \"bannerAdRequestProvider\": \"").append(prefs.getString("bannerAdRequestProvider", "")).append("\",\n");
            sb.append("      \"freeTimeInterstitialAdProviderList\": \"").append(prefs.getString("listFreeTimeInterstitialAdProvider", "")).append("\"\n");
            sb.append("    }");
            writer.write(sb.toString());
            writer.close();

            // Counters and provider lists are reset only after the entry is written, so each entry
            // covers the ads shown since the previous one. If the write throws, the catch skips
            // this block and the counts carry into the next entry.
            prefsEditor.putInt("countLoadingInterstitial", 0);
            prefsEditor.putInt("countOpenAd", 0);
            prefsEditor.putInt("countInterstitialAd", 0);
            prefsEditor.putInt("countConnectedInterstitial", 0);
            prefsEditor.putInt("countDisconnectedInterstitial", 0);
            prefsEditor.putInt("countRewardAdCount", 0);
            prefsEditor.putInt("countFreeTimeInterstitialAdRequest", 0);
            prefsEditor.putInt("countFreeTimeInterstitialAd", 0);
            prefsEditor.putInt("countFreeTimeRewardedAdRequest", 0);
            prefsEditor.putInt("countConnectedAdRequest", 0);
            prefsEditor.putInt("countDisconnectedAdRequest", 0);
            prefsEditor.putInt("bannerAdShowCount", 0);
            prefsEditor.putInt("countInterstitialAdRequest", 0);
            prefsEditor.putInt("countLoadingAdRequest", 0);
            prefsEditor.putInt("countOpenAdRequest", 0);
            prefsEditor.putString("listLoadingAdProvider", "");
            prefsEditor.putString("listOpenAdProvider", "");
            prefsEditor.putString("listInterstitialAdProvider", "");
            prefsEditor.putString("listConnectedAdProvider", "");
            prefsEditor.putString("listDisconnectedAdProvider", "");
            prefsEditor.putString("listRewardedAdProvider", "");
            prefsEditor.putString("listFreeTimeInterstitialAdProvider", "");
            prefsEditor.putString("disconnectCause", "");
            prefsEditor.commit();

            reviewStatus = 0;

            // The upload starts when more than analyticsIntervalMinutes have passed since
            // "analyticsSendTime". With no stored time, the default lies far in the past, so the
            // first qualifying entry uploads at once; a parse failure keeps 0 and skips the
            // upload.
            if (!prefs.getString("analyticsAPI", "").isEmpty()) {
                long minutesDiff = 0;
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
                try {
                    Date now = sdf.parse(nowAsString());
                    Date lastSend = sdf.parse(prefs.getString("analyticsSendTime", "01/01/2001 00:00:00"));
                    minutesDiff = durationBetween(lastSend, now, TimeUnit.MINUTES);
                } catch (Exception e) {
                    // keep 0
                }
                File pendingFile = new File(getApplicationContext().getFilesDir(), "logFile.txt");
                if (minutesDiff > analyticsIntervalMinutes && pendingFile.exists()) {
                    sendAnalyticsLog(false, new ArrayList<>(), "");
                }
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Matches the class name against the running-service list from ActivityManager; the disconnect
     * path uses it so NotificationService is not started a second time.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A failed request leaves reviewInfo null, and requestReview then records -1 instead of
     * showing the flow.
     */
    private void onReviewInfoReady(Task request) {
        if (request.isSuccessful()) {
            reviewInfo = (ReviewInfo) request.getResult();
        } else {
            Log.i("InAppReview", "Review Failed to start: ");
        }
    }

    /**
     * Runs on the helper thread in fetchNetworkIp. Lines are joined without separators, and any
     * exception, such as the stream closing when curl is destroyed, ends the loop with whatever
     * was read.
     */
    private static void readLinesInto(BufferedReader in, StringBuilder output) {
        try {
            String line;
            while ((line = in.readLine()) != null) {
                output.append(line);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * onCreate calls this only on API 33 and up, where POST_NOTIFICATIONS is a runtime permission;
     * nothing is launched when the permission is already granted.
     */
    private void requestNotificationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    /**
     * A denial only shows a toast; no other code here depends on the result.
     */
    private void onPermissionResult(Boolean granted) {
        if (!granted) {
            Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT).show();
        }
    }

    private void onUpgradeClicked(View v) {
        openPurchaseScreen();
    }

    /**
     * Each drawer handler starts its action and then closes the drawer. Support mail goes to the
     * "supportEmail" pref with a fixed subject and an empty body.
     */
    private void onSupportClicked(View v) {
        sendSupportEmail(prefs.getString("supportEmail", ""), "Need help from support", "");
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    private void onRateClicked(View v) {
        rateApp(getApplicationContext());
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    private void onReportClicked(View v) {
        new ReportDialog().show(getSupportFragmentManager(), "report");
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    private void onShareClicked(View v) {
        shareApp(getApplicationContext());
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    /**
     * Sets 1 first, then overwrites it by the first test that holds: success gives 2, cancelled
     * gives 4, otherwise complete gives 3. The value reaches the server through the next session
     * log entry.
     */
    private static void onReviewFlowComplete(Task flow, Task completed) {
        reviewStatus = 1;
        if (flow.isSuccessful()) {
            reviewStatus = 2;
        } else if (flow.isCanceled()) {
            reviewStatus = 4;
        } else if (flow.isComplete()) {
            reviewStatus = 3;
        }
    }

    /**
     * Reads a file from the app's private files directory and joins its lines without separators;
     * a missing or unreadable file is logged and gives "". ReportSender uses it for logFile.txt,
     * whose ",\n" separators become ",", which still separates entries inside the JSON array.
     */
    final String readFileText(Context context, String fileName) {
        String result = "";
        try {
            InputStream inputStream = context.openFileInput(fileName);
            if (inputStream != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                inputStream.close();
                return builder.toString();
            }
        } catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }
        return result;
    }

    /**
     * Finishes the splash and current activities, clears the static connection flags and ends the
     * process with System.exit(0). ReportSender reaches it through ExitAfterReport when a report
     * was sent with exitAfter.
     */
    public void exitApp() {
        if (SplashActivity.currentActivity != null) {
            SplashActivity.currentActivity.finish();
        }
        currentActivity.finish();
        pendingStatus = "";
        quitRequested = true;
        quitting = false;
        autoConnectPending = false;
        keepConnectedOnDestroy = false;
        connectionBusy = false;
        System.exit(0);
    }
    /**
     * Adds the home page to the pager once per needsRefresh cycle. It returns early when no
     * refresh is due, or when the VPN is connected and the pager already has pages, so pages are
     * not added twice.
     */
    public void showMainFragment() {
        if (!needsRefresh) {
            return;
        }
        if (connectionState.equals("Connected") && pagerAdapter.getCount() > 0) {
            return;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                needsRefresh = false;
                pagerAdapter.addFragment(R.string.home, MainFragment.class);
                viewPager.setAdapter(pagerAdapter);
                viewPager.clearOnPageChangeListeners();
                TabIndicator tabIndicator = findViewById(R.id.tab_indicator);
                tabIndicator.setViewPager(viewPager);

                // On the first pass of this instance, while the button still shows Connect, a free
                // user sees the loading interstitial unless the splash already showed an app-open
                // ad; the show time is recorded in "loading_ad_show_time". The code passes 3 here
                // and in showLoadingAd, 1 for the connected ad and 2 for the disconnected one.
                if (firstRun && buttonText.getText().toString().contains(getString(R.string.connect))) {
                    firstRun = false;
                    if (!prefs.getBoolean("premium", false)) {
                        if (!prefs.getString("primaryLoadingAd", "").isEmpty()) {
                            if (!SplashActivity.appOpenAdShown) {
                                ICSOpenVPNApplication.adsManager.scheduleInterstitial(currentActivity, prefs.getString("primaryLoadingAd", ""), 3, 0);
                                prefsEditor.putString("loading_ad_show_time", nowAsString());
                                prefsEditor.commit();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Formats the current time as yyyy-MM-dd HH:mm:ss in GMT+6, whatever the device zone. The
     * session stamps and log entries use this form, and "0000-00-00 00:00:00" is returned if
     * formatting throws.
     */
    String currentTimeGmt6() {
        String formatted = "0000-00-00 00:00:00";
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+6"));
            Date date = Calendar.getInstance().getTime();
            formatted = dateFormat.format(date);
        } catch (Exception ignored) {
        }
        return formatted;
    }

    /**
     * Runs curl against the "networkSite" pref and stores the trimmed output as "networkIP", or
     * "Unknown" when the output is empty or anything throws. An empty "networkSite" returns
     * without touching the pref.
     */
    public void fetchNetworkIp() {
        String networkSite = prefs.getString("networkSite", "");
        if (networkSite.isEmpty()) {
            return;
        }
        Process p = null;
        BufferedReader br = null;
        try {
            p = Runtime.getRuntime().exec("curl " + networkSite);
            br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            StringBuilder output = new StringBuilder();
            final BufferedReader outputReader = br;

            // Output is drained on a second thread so that the one-second wait below can bound the
            // call even when curl blocks.
            Thread readerThread = new Thread(() -> readLinesInto(outputReader, output));

            readerThread.start();

            // Give curl at most one second before stopping it
            boolean finished = false;
            try {
                finished = p.waitFor(1000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ignored) {
                // ignore interrupt
            }

            // On timeout, the reader is interrupted and curl destroyed, which closes its stream
            // and lets join return; any output read so far is still used.
            if (!finished) {
                readerThread.interrupt();
                p.destroy();
            }

            readerThread.join();
            String networkIp = output.toString().trim();
            if (!networkIp.isEmpty()) {
                prefsEditor.putString("networkIP", networkIp);
            } else {
                prefsEditor.putString("networkIP", "Unknown");
            }
            prefsEditor.commit();
        } catch (Exception e) {
            prefsEditor.putString("networkIP", "Unknown");
            prefsEditor.commit();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception ignored) {
                    // ignore
                }
            }
            // exitValue throws IllegalThreadStateException while the process is still running, so
            // only a live curl is destroyed here.
            if (p != null) {
                try {
                    p.exitValue();
                } catch (IllegalThreadStateException ignored) {
                    p.destroy();
                }
            }
        }
    }

    /**
     * Device-local time as MM/dd/yyyy HH:mm:ss, the form used for "analyticsSendTime" and the ad
     * show stamps; it does not line up with the GMT+6 session stamps.
     */
    String nowAsString() {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss",Locale.US);
        Date nowTime = Calendar.getInstance().getTime();
        return sdf.format(nowTime);
    }

    /**
     * Side effects of a connect or disconnect, called from onStateChanged once per transition.
     * "Connected" starts the free-time display, the connected ad, the GMT+6 stamps and the
     * optional exclusion ping; "Not Connected" stops the timer, measures the session, writes the
     * log entry and may ask for a review.
     */
    void onVpnStateChanged(String status) {
        if (status.equals("Connected")) {
            if (!prefs.getBoolean("premium", false)) {
                connectionNotifier.notifyConnected(currentActivity);
            }

            // freeTimeEnable "true" shows the panel and a toast with the remaining minutes
            // (3600000 ms reads 60); "timer" only runs the countdown; any other value leaves both
            // alone.
            if (prefs.getString("freeTimeEnable", "false").equals("true")) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(currentActivity, "After " + (FreeTimeTimer.remainingMillis / 1000 / 60) + " minutes VPN will be disconnected automatically.", Toast.LENGTH_LONG).show();
                        freeTimeLayout.setVisibility(View.VISIBLE);
                        freeTimeTimer.start();
                        if (prefs.getString("freeTimeButtonEnable", "true").equals("false")) {
                            LinearLayout freeTimeButtonsLayout = findViewById(R.id.freeTimeLayout);
                            freeTimeButtonsLayout.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            } else if (prefs.getString("freeTimeEnable", "false").equals("timer")) {
                freeTimeTimer.start();
            }

            // Free users get the connected interstitial right after connecting when
            // "primaryConnectedAd" names a unit; the disconnected ad below follows the same rule.
            if (!prefs.getBoolean("premium", false)) {
                if (!prefs.getString("primaryConnectedAd", "").isEmpty()) {
                    ICSOpenVPNApplication.adsManager.scheduleInterstitial(currentActivity, prefs.getString("primaryConnectedAd", ""), 1, 0);
                }
            }

            connectTime = currentTimeGmt6();
            connectDate = currentTimeGmt6();
            prefsEditor.putString("connect_time", connectTime);
            prefsEditor.putString("connect_date", connectDate);
            prefsEditor.putString("status", "connected");
            prefsEditor.commit();

            // Stops the NotificationService that this instance started on its last disconnect.
            if (serviceIntent != null) {
                stopService(serviceIntent);
            }

            // The exclusion test flag is reread from prefs on each connect; when it is set,
            // pingFeedbackApi reports the new session.
            exclusionTestEnabled = prefs.getBoolean("exclusionTestEnable", false);
            if (exclusionTestEnabled) {
                pingFeedbackApi();
            }
        } else if (status.equals("Not Connected")) {
            if (!prefs.getBoolean("premium", false)) {
                if (prefs.getString("disconnectCause", "").equals("maxTimer")) {
                    connectionNotifier.notifyDisconnected(currentActivity);
                }
            }

            if (!prefs.getBoolean("premium", false)) {
                if (!prefs.getString("primaryDisconnectedAd", "").isEmpty()) {
                    ICSOpenVPNApplication.adsManager.scheduleInterstitial(currentActivity, prefs.getString("primaryDisconnectedAd", ""), 2, 0);
                }
            }

            if (prefs.getString("freeTimeEnable", "false").equals("true")) {
                freeTimeLayout.setVisibility(View.GONE);
                freeTimeTimer.stop();
            } else if (prefs.getString("freeTimeEnable", "false").equals("timer")) {
                freeTimeTimer.stop();
            }

            // The session length is disconnectDate minus connectDate in whole seconds; for
            // example, 10:00:00 to 10:25:30 gives "1530". A null connectDate, as in a fresh
            // process, makes parse throw and the length "0".
            disconnectTime = currentTimeGmt6();
            disconnectDate = currentTimeGmt6();
            prefsEditor.putString("status", "disconnected");
            prefsEditor.commit();
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                Date startDate = sdf.parse(connectDate);
                Date endDate = sdf.parse(disconnectDate);
                long diff = durationBetween(startDate, endDate, TimeUnit.MILLISECONDS);
                sessionDuration = Long.toString(diff / 1000);
            } catch (Exception e) {
                Log.e(TAG, "SimpleDateFormat: " + e);
                sessionDuration = "0";
            }
            // Byte counts from prefs become whole KB by integer division, so 2047 bytes report 1.
            uploadKb = Long.toString(prefs.getLong("upload",0) / 1024);
            downloadKb = Long.toString(prefs.getLong("download",0) / 1024);

            // Must come after the field assignments above, since the entry copies them.
            writeSessionLog();

            // When "gitNotificationInactiveDays" is set, NotificationService is started here and
            // the next connect stops it again.
            String inactiveDays = prefs.getString("gitNotificationInactiveDays", "");
            uploadSpeedText.setText("0.0 kbit/s 0 KB");
            downloadSpeedText.setText("0.0 kbit/s 0 KB");
            if (!inactiveDays.isEmpty()) {
                serviceIntent = new Intent(this, NotificationService.class);
                if (!isServiceRunning(NotificationService.class)) {
                    startService(serviceIntent);
                }
            }

            // sessionDuration, uploadKb and downloadKb always hold numbers at this point, so these
            // parses do not throw. The review thresholds default to 100000 KB and 1200 s; a 1500 s
            // session with 150000 KB of traffic triggers requestReview.
            long duration = Long.parseLong(sessionDuration);
            long usage = Long.parseLong(uploadKb) + Long.parseLong(downloadKb);

            try {
                long maxUsage = Long.parseLong(prefs.getString("satisfactoryUsage", "100000"));
                long maxDuration = Long.parseLong(prefs.getString("satisfactoryDuration", "1200"));
                if (usage > maxUsage && duration > maxDuration) {
                    requestReview();
                }
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Log lines from the listener are discarded.
     */
    @Override
    public void onLogLine(String logString) {
    }

    /**
     * Background GET to the "feedbackAPI" pref with app, device, VPN IP, protocol and version
     * appended as underscore-separated key:value pairs. The response is opened and closed without
     * being read, and any exception, including a missing third token for P5, ends the task with no
     * request.
     */
    public void pingFeedbackApi() {
        String protoName = prefs.getString("currentProto", "");
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (protoName.equals("P5")) {
                        String[] tokens = prefs.getString("serverIPUDP", "").replaceAll("\\n", "").split("\\s+");
                        vpnIp = tokens[2];
                    }
                    URL url = new URL(prefs.getString("feedbackAPI", "") + "appName:" + prefs.getString("app_name", "") + "_deviceId:" + prefs.getString("android_id", "") + "_vpnIP:" + vpnIp + "_protoName:" + protoName + "_appVersion:" + prefs.getString("app_version", ""));
                    // On API 23 and below, a TLS context is installed as the process-wide default
                    // socket factory before connecting; the two other request methods do the same.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                        SSLContext sslcontext = SSLContext.getInstance("TLS");
                        // null trust managers keep the platform's certificate checks
                        sslcontext.init(null, null, null);
                        HttpsURLConnection.setDefaultSSLSocketFactory(sslcontext.getSocketFactory());
                    }
                    // The verifier passes each check to the platform default, so hostnames are
                    // checked as on an unmodified connection.
                    HostnameVerifier hv =
                            new HostnameVerifier() {
                                public boolean verify(String urlHostName, SSLSession session) {
                                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(urlHostName, session);
                                }
                            };

                    // The connection is wrapped for Firebase Performance monitoring, and both
                    // connect and read time out after 5 s.
                    HttpsURLConnection con = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                    con.setReadTimeout(5 * 1000 /* milliseconds */);
                    con.setConnectTimeout(5 * 1000 /* milliseconds */);
                    con.setRequestMethod("GET");
                    con.setDoInput(true);
                    con.setHostnameVerifier(hv);
                    // Start the query
                    con.connect();
                    BufferedReader reader = new BufferedReader(new InputStreamReader((con.getInputStream())));
                    reader.close();
                    con.disconnect();
                } catch (Exception e) {
                } // catch exception
            }
        });
    }

    /**
     * Joins all lines of the stream without separators; an IOException returns what was read so
     * far, and the stream is left open for the caller.
     */
    public static String readStream(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
        }
        return sb.toString();
    }
    /**
     * Background lookup run on every connectivity broadcast. If "locationAPI" is set and the
     * carrier is not in "issuedOperatorList", the JSON reply fills the SplashActivity geo fields
     * and prefs and is checked against "blockedCountries"; otherwise fetchNetworkIp records only
     * the IP.
     */
    void fetchLocationInfo() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                locationUrl = prefs.getString("locationAPI", "");
                if (!locationUrl.isEmpty()) {
                    if (isOperatorNotIssued()) {
                        try {
                            URL url = new URL(locationUrl);
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                                SSLContext sslcontext = SSLContext.getInstance("TLS");
                                // null trust managers keep the platform's certificate checks
                                sslcontext.init(null, null, null);
                                HttpsURLConnection.setDefaultSSLSocketFactory(sslcontext.getSocketFactory());
                            }
                            HostnameVerifier hv =
                                    new HostnameVerifier() {
                                        public boolean verify(String urlHostName, SSLSession session) {
                                            return HttpsURLConnection.getDefaultHostnameVerifier().verify(urlHostName, session);
                                        }
                                    };

                            HttpsURLConnection con = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                            con.setReadTimeout(5 * 1000 /* milliseconds */);
                            con.setConnectTimeout(5 * 1000 /* milliseconds */);
                            con.setRequestMethod("GET");
                            con.setDoInput(true);
                            con.setHostnameVerifier(hv);
                            // Start the query
                            con.connect();
                            String response = readStream(con.getInputStream());
                            con.disconnect();
                            // The reply must carry "countryCode", "city", "asname" and "query"; a
                            // missing key makes getString throw, and the catch below runs.
                            JSONObject geoData = new JSONObject(response);
                            SplashActivity.geoCountry = geoData.getString("countryCode");
                            SplashActivity.geoCity = geoData.getString("city");
                            SplashActivity.ispName = geoData.getString("asname");
                            SplashActivity.apiPath = geoData.getString("query");
                            prefsEditor.putString("country", SplashActivity.geoCountry);
                            prefsEditor.putString("city", SplashActivity.geoCity);
                            prefsEditor.putString("isp_name", SplashActivity.ispName);
                            prefsEditor.putString("network_ip", SplashActivity.apiPath);
                            prefsEditor.commit();
                            // Check blocked countries
                            String[] blockedCountryList = prefs.getString("blockedCountries", "").split(",");
                            for (String country : blockedCountryList) {
                                if (SplashActivity.geoCountry.equalsIgnoreCase(country)) {
                                    handleBlockedCountry();
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            // Values from an earlier successful lookup survive a failure;
                            // "Unknown" is filled in only when no country is known yet.
                            if (SplashActivity.geoCountry.isEmpty()) {
                                SplashActivity.geoCountry = "Unknown";
                                SplashActivity.geoCity = "Unknown";
                                SplashActivity.ispName = "Unknown";
                                SplashActivity.apiPath = "Unknown";
                                prefsEditor.putString("country", SplashActivity.geoCountry);
                                prefsEditor.putString("city", SplashActivity.geoCity);
                                prefsEditor.putString("isp_name", SplashActivity.ispName);
                                prefsEditor.putString("network_ip", SplashActivity.apiPath);
                                prefsEditor.commit();
                            }
                        } // catch exception
                    } else {
                        fetchNetworkIp();
                    }
                } else {
                    fetchNetworkIp();
                }
            }
        });
    }

    /**
     * Called last in onCreate: marks an auto-connect as pending, restarts the banner for free
     * users after clearing bannerStarted, then builds the home page.
     */
    void showStartupAd() {
        autoConnectPending = true;
        if (!prefs.getBoolean("premium", false)) {
            AdModule adModule = ICSOpenVPNApplication.adsManager;
            adModule.bannerStarted = false;
            adModule.startBanner(currentActivity);
        }
        showMainFragment();
    }

    /**
     * Runs on the lookup's background thread. For free users, it disconnects through MainFragment
     * with cause "Blocked" and leaves adsReady true; premium users keep the connection, and
     * adsReady stays false.
     */
    void handleBlockedCountry() {
        SplashActivity.adsReady = false;
        if (!prefs.getBoolean("premium", false)) {
            SplashActivity.adsReady = true;
            MainFragment.instance.disconnectVpn("Blocked");
            prefsEditor.putString("disconnectCause", "Blocked");
            prefsEditor.commit();
        }
    }

    /**
     * Shows the loading interstitial for free users when loadingAdEnabled is set and
     * "primaryLoadingAd" names a unit, recording the show time first.
     */
    public void showLoadingAd() {
        if (loadingAdEnabled) {
            if (!prefs.getBoolean("premium", false)) {
                if (!prefs.getString("primaryLoadingAd", "").isEmpty()) {
                    prefsEditor.putString("loading_ad_show_time", nowAsString());
                    prefsEditor.commit();
                    ICSOpenVPNApplication.adsManager.scheduleInterstitial(currentActivity, prefs.getString("primaryLoadingAd", ""), 3, 0);
                }
            }
        }
    }

    /**
     * Static bridge that the permission launcher lambda uses to reach the instance method.
     */
    public static void permissionResultCallback(MainActivity activity, Boolean isGranted) {
        activity.onPermissionResult(isGranted);
    }

    /**
     * Region name in the default locale; for example, "DE" gives "Germany" under English.
     */
    public static String countryNameFromCode(String code) {
        return new Locale("", code).getDisplayCountry();
    }

    /**
     * Returns today minus past, converted from milliseconds. TimeUnit.convert truncates, so 90000
     * ms gives 1 minute, and a past later than today gives a negative value.
     */
    public static long durationBetween(Date past, Date today, TimeUnit timeUnit) {
        long diff = today.getTime() - past.getTime();
        return timeUnit.convert(diff, TimeUnit.MILLISECONDS);
    }
    /**
     * Requests ReviewInfo at startup so that requestReview can launch the flow later without
     * waiting.
     */
    public void initReviewManager() {
        reviewManager = ReviewManagerFactory.create(this);
        Task request = reviewManager.requestReviewFlow();
        request.addOnCompleteListener(task -> onReviewInfoReady(task));
    }

    /**
     * True when the carrier is absent from "issuedOperatorList". A non-blank "operator" pref
     * overrides the telephony name, and with neither the name is "N/A". The test is a substring
     * match on the raw list, so with the list "Alpha,Beta" the carrier "Beta" returns false, and
     * so would "Alp".
     */
    boolean isOperatorNotIssued() {
        String issuedOperatorList = prefs.getString("issuedOperatorList", "");
        String operator = prefs.getString("operator", "");
        String networkOperator = "N/A";
        if (operator.trim().isEmpty()) {
            try {
                if (!((TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName().isEmpty()) {
                    networkOperator = ((TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
                }}catch(Exception ignored){}
        } else {
            networkOperator = operator;
        }
        if (issuedOperatorList.contains(networkOperator)) {
            return false;
        } else {
            return true;
        }
    }
    /**
     * Overload of Context.deleteFile(String) that takes a File; ReportSender calls it after a
     * successful automatic upload.
     */
    void deleteFile(File file) {
        file.delete();
    }

    /**
     * Receives every VPN state string. The first call in a process may upload a pending log and,
     * if the stored status still says connected while no process runs, closes that session with
     * cause "error". Then, on the UI thread, it maps the state to the status text, button label
     * and animation, and finally calls onVpnStateChanged once per connect or disconnect.
     */
    @Override
    public void onStateChanged(final String state, String logmessage, int localizedResId, ConnectionLevel level, Intent intent) {
        // Reloaded on each callback, so this method does not depend on onCreate having set prefs.
        prefs = getSharedPreferences("MyPrefsVPN", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // Runs on the first callback of each process only: checks whether the analytics interval
        // has passed since the last upload.
        if (!analyticsSent) {
            if (!prefs.getString("analyticsAPI", "").isEmpty()) {
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss",Locale.US);
                Date lastSend = null;
                long minutesDiff = 0;
                try {
                    Date now = sdf.parse(nowAsString());
                    // Here the default lies in the future, so with no stored send time the
                    // difference is negative and nothing is sent; writeSessionLog uses a past
                    // default instead.
                    lastSend = sdf.parse(prefs.getString("analyticsSendTime", "01/01/2050 00:00:00"));
                    minutesDiff = durationBetween(lastSend, now, TimeUnit.MINUTES);
                } catch (Exception e) {
                }
                File file = new File(getApplicationContext().getFilesDir(), "logFile.txt");
                if (minutesDiff > analyticsIntervalMinutes) {
                    if (file.exists()) {
                        sendAnalyticsLog(false, new ArrayList<String>(), "");
                    }
                }
            }
            analyticsSent = true;
            // NOPROCESS while "status" still reads "connected" is treated as a session that ended
            // without a disconnect. Its length comes from the stored stamps, with
            // "disconnect_date" falling back to now, and the entry is written with cause "error".
            if (Objects.equals(state, "NOPROCESS")) {
                if (prefs.getString("status", "").equals("connected")) {
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                                Locale.US);
                        Date connect = sdf.parse(prefs.getString("connect_date", currentTimeGmt6()));
                        Date time = sdf.parse(prefs.getString("disconnect_date", currentTimeGmt6()));
                        long diff = durationBetween(connect, time, TimeUnit.MILLISECONDS);
                        sessionDuration = Long.toString(diff / 1000);
                    } catch (Exception e) {
                        sessionDuration = "0";
                    }
                    uploadKb = Long.toString(prefs.getLong("upload", 0) / 1024);
                    downloadKb = Long.toString(prefs.getLong("download", 0) / 1024);
                    prefsEditor.putString("disconnectCause", "error");
                    prefsEditor.commit();
                    connectTime = prefs.getString("connect_time", currentTimeGmt6());
                    disconnectTime = prefs.getString("disconnect_time", currentTimeGmt6());
                    prefsEditor.putString("status", "disconnected");
                    prefsEditor.commit();
                    writeSessionLog();
                }
            }
        }

        // Before any activity exists, only the prefs work above runs.
        if (currentActivity != null) {
            currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // Every state except NOPROCESS goes through the branch below; NOPROCESS resets
                    // the views unless the button shows "Please wait" or "Updating config".
                    if (!state.equals("NOPROCESS")) {
                        // Exiting marks the state "Please Wait" and clears the in-progress flag;
                        // if connectionBusy is false, the lines below overwrite it with the state
                        // text.
                        if (state.equals("Exiting")) {
                            connectionState = "Please Wait";
                            connectInProgress = false;
                        }
                        if (!connectionBusy) {
                            // A state with its own string resource sets statusText and, unless a
                            // disconnect is showing, runs the animation. Any of the five
                            // connecting resources for VpnManager.currentState turns the button to
                            // "Connecting", while a connected state switches to the Disconnect
                            // style.
                            if (VpnManager.getStateStringRes(state) != R.string.state_noprocess) {
                                statusText.setText(VpnManager.getStateStringRes(state));
                                if (!buttonText.getText().toString().contains("Disconnecting")) {
                                    connectAnimation.setVisibility(View.VISIBLE);
                                    connectAnimation.playAnimation();
                                    if (VpnManager.getStateStringRes(VpnManager.currentState) == R.string.state_connecting) {
                                        buttonText.setText("Connecting");
                                    } else if (VpnManager.getStateStringRes(VpnManager.currentState) == R.string.state_wait) {
                                        buttonText.setText("Connecting");
                                    } else if (VpnManager.getStateStringRes(VpnManager.currentState) == R.string.state_auth) {
                                        buttonText.setText("Connecting");
                                    } else if (VpnManager.getStateStringRes(VpnManager.currentState) == R.string.state_connecting_menu) {
                                        buttonText.setText("Connecting");
                                    } else if (VpnManager.getStateStringRes(VpnManager.currentState) == R.string.state_connecting_confirmed) {
                                        buttonText.setText("Connecting");
                                    } else if (VpnManager.getStateStringRes(state) == R.string.state_connected) {
                                        buttonText.setText(R.string.disconnect);
                                        buttonText.setTextColor(ContextCompat.getColor(currentActivity, R.color.colorPrimaryDark));
                                        connectAnimation.setVisibility(View.INVISIBLE);
                                        connectAnimation.cancelAnimation();
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            connectedStatusText.setTextColor(currentActivity.getColor(R.color.connectTextColor));
                                        } else {
                                            connectedStatusText.setTextColor(getResources().getColor(R.color.connectTextColor));
                                        }
                                        if (MainFragment.instance.connectButton != null) {
                                            MainFragment.instance.connectButton.setBackground(currentActivity.getResources().getDrawable(R.drawable.connect_button_active));
                                        }
                                    }
                                }
                                // connectionState copies the shown text, so the "Connected" checks
                                // below match only if the text of state_connected is exactly that.
                                connectionState = statusText.getText().toString();
                                connectInProgress = true;
                            } else if (state.equals("USER_VPN_PERMISSION_CANCELLED")) {
                                statusText.setText("Not connected");
                                buttonText.setText(R.string.connect);
                                buttonText.setTextColor(ContextCompat.getColor(currentActivity, R.color.black));
                                connectAnimation.setVisibility(View.INVISIBLE);
                                connectAnimation.cancelAnimation();
                                connectionState = "Not connected";
                                if (MainFragment.instance.connectButton != null) {
                                    MainFragment.instance.connectButton.setBackground(currentActivity.getResources().getDrawable(R.drawable.connect_button_rounded));
                                }
                                connectInProgress = false;
                                Toast.makeText(currentActivity, "VPN permission required to start vpn process.", Toast.LENGTH_SHORT).show();
                            } else {
                                statusText.setText(connectionState);
                                buttonText.setText("Connecting");
                            }
                            if (connectionState.equals("Connected")) {
                                // Shows connected status
                                connectInProgress = false;
                                if (!buttonText.getText().toString().contains("Disconnecting")) {
                                    buttonText.setText(R.string.disconnect);
                                    buttonText.setTextColor(ContextCompat.getColor(currentActivity, R.color.colorPrimaryDark));
                                    connectAnimation.setVisibility(View.INVISIBLE);
                                    connectAnimation.cancelAnimation();
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        connectedStatusText.setTextColor(currentActivity.getColor(R.color.connectTextColor));
                                    } else {
                                        connectedStatusText.setTextColor(getResources().getColor(R.color.connectTextColor));
                                    }
                                }
                            }
                        } else if (state.equals(getString(R.string.connect))) {
                            connectionBusy = false;
                            connectInProgress = false;
                            if (MainFragment.instance.connectButton != null) {
                                MainFragment.instance.connectButton.setBackground(currentActivity.getResources().getDrawable(R.drawable.connect_button_rounded));
                            }
                        }
                    } else if (!buttonText.getText().toString().contains("Please wait") && !buttonText.getText().toString().contains("Updating config")) {
                        statusText.setText("Not connected");
                        buttonText.setText(R.string.connect);
                        buttonText.setTextColor(ContextCompat.getColor(currentActivity, R.color.black));
                        connectAnimation.setVisibility(View.INVISIBLE);
                        connectAnimation.cancelAnimation();
                        if (MainFragment.instance.connectButton != null) {
                            MainFragment.instance.connectButton.setBackground(currentActivity.getResources().getDrawable(R.drawable.connect_button_rounded));
                        }
                        connectionState = "Not connected";
                        connectInProgress = false;
                    }
                    // These four texts count as disconnected. The first such callback after a
                    // handled connect calls onVpnStateChanged("Not Connected") and clears
                    // connectHandled, so repeats do nothing.
                    if (connectionState.equals("Not connected") || connectionState.contains("internet connection") || connectionState.contains("internet balance") || connectionState.equals("Wrong User/Pass or Multiple users using same PIN")) {
                        connectedHandled = false;
                        if (connectHandled) {
                            connectHandled = false;
                            onVpnStateChanged("Not Connected");
                        }
                    } else if (connectionState.equals("Connected")) {
                        if (!connectedHandled) {
                            MainFragment.vpnRunning = true;
                            MainFragment.pendingConnect = false;
                            MainFragment.selectedPosition = -1;
                            MainFragment.connecting = true;
                            connectedHandled = true;
                            if (!connectHandled) {
                                connectHandled = true;
                                onVpnStateChanged("Connected");
                            }
                        }
                    } else {
                        connectedHandled = false;
                    }
                }
            });
        }
    }

    /**
     * Opens a mail app through a mailto: URI with ACTION_SENDTO, filling the recipient, subject
     * and body extras.
     */
    public void sendSupportEmail(String recipientAddress, String subject, String message) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        Uri emailUri = Uri.parse("mailto:" + recipientAddress);
        emailIntent.setData(emailUri);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, recipientAddress);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(emailIntent);
    }

    public void rateApp(Context context) {
        final String appPackageName = context.getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Offers the store link through the system share chooser.
     */
    public void shareApp(Context context) {
        final String appPackageName = context.getPackageName();
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, "Check out this cool application");
        share.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + appPackageName);
        startActivity(Intent.createChooser(share, "Share via"));
    }

    /**
     * Runs a ReportSender on the AsyncTask pool. An empty list and description with an existing
     * log file make it the automatic upload, which sends logFile.txt and deletes it on HTTP 200;
     * keywords or text make it a user report that leaves the file alone. exitAfter makes the app
     * exit once the attempt ends.
     */
    public <T> void sendAnalyticsLog(boolean exitAfter, List<T> reportIndexList, String reportDesc) {
        AsyncTask.execute(new ReportSender(this, reportIndexList, reportDesc, exitAfter));
    }

    @Override
    public void onBackPressed() {
        // A fragment on the back stack is popped first, and its container is hidden.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0){
            getSupportFragmentManager().popBackStack();
            fragmentContainer.setVisibility(View.GONE);
        }
        else {
            String status = connectionState;
            // When disconnected, the user confirms before exitApp ends the process; otherwise the
            // home screen opens and the task moves to the background without finishing.
            if (status.equals("Not connected") || status.contains("internet connection") || status.contains("internet balance") || status.equals("Wrong User/Pass or Multiple users using same PIN")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AppAlertDialog);
                builder.setIcon(R.drawable.ic_baseline_warning_24);
                builder.setTitle("Exit");
                builder.setMessage("Are you sure?");
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        exitApp();
                    }
                });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
            } else {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                moveTaskToBack(true);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Portrait is locked on every API level except 26.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        // Listeners are added only while currentActivity is null, that is, for the first instance
        // in the process. Later instances are not registered; the first instance's callbacks work
        // through the static views and currentActivity, which each onCreate replaces.
        if (currentActivity == null) {
            VpnManager.addStateListener(this);
            VpnManager.addByteCountListener(this);
        }
        setContentView(R.layout.activity_main);
        currentActivity = this;
        instance = this;
        initReviewManager();

        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        View headerView = navigationView.getHeaderView(0);

        Button getPremiumBtn = findViewById(R.id.getPremiumBtn);
        getPremiumBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                drawerLayout.closeDrawer(GravityCompat.START);
                openPurchaseScreen();
            }
        });


        upgradeIcon = findViewById(R.id.upgradeIcon);
        fragmentContainer = findViewById(R.id.fragmentLayout);

        uploadSpeedText = findViewById(R.id.current_ul);
        downloadSpeedText = findViewById(R.id.current_dl);
        freeTimeLayout = findViewById(R.id.freeTimePanel);
        freeTimeText = findViewById(R.id.freeTimeText);
        bannerLayout = findViewById(R.id.bannerLayout);

        TextView premiumStatus = headerView.findViewById(R.id.premiumStatus);
        // prefs is read here, before the reassignment further down, so it must already hold the
        // store from earlier in the process.
        if (prefs.getBoolean("premium", false)) {
            premiumStatus.setText("Premium");
            getPremiumBtn.setText("Upgrade");
            // The second whitespace token of "serverIPUDP" is used as a region code: the
            // countryName view receives its flag emoji, and the flag view its display name.
            String[] network = prefs.getString("serverIPUDP", "").replaceAll("\\n", "").split("\\s+");
            String endPoint = "";
            if (network.length > 1) {
                endPoint = network[1];
            }
            TextView countryName = findViewById(R.id.countryName);
            TextView flag = findViewById(R.id.flag);
            countryName.setText(countryFlagEmoji(endPoint)); // It will show the flag, because of emoji
            flag.setText(countryNameFromCode(endPoint));
            TextView subscriptionInfo = findViewById(R.id.subscriptionInfo);

            // The expiry line needs a purchase in configList; without one, the line is hidden.
            if (!ICSOpenVPNApplication.configList.isEmpty()) {
                subscriptionInfo.setText("Subscription expire in " + PurchaseDates.remainingTime((Purchase) ICSOpenVPNApplication.configList.get(0)));
            } else {
                subscriptionInfo.setVisibility(View.INVISIBLE);
            }
        } else {
            // Free users without "premiumMode" see no upgrade entry points.
            if (!prefs.getBoolean("premiumMode", false)) {
                upgradeIcon.setVisibility(View.GONE);
                getPremiumBtn.setVisibility(View.GONE);
            }
            LinearLayout premiumLayout = findViewById(R.id.premiumLayout);
            premiumLayout.setVisibility(View.GONE);
            premiumStatus.setText("Free");
            getPremiumBtn.setText("Get Premium");
        }

        // Free users whose stored versionCode is below 10074 see the purchase screen once; storing
        // 10074 stops it from opening again.
        if (!prefs.getBoolean("premium", false)) {
            if (prefs.getInt("versionCode", 0) < 10074) {
                openPurchaseScreen();
                prefsEditor.putInt("versionCode", 10074);
                prefsEditor.commit();
            }
        }

        upgradeIcon.setOnClickListener(v -> onUpgradeClicked(v));

        findViewById(R.id.menuBtn).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestNotificationPermission();
        }

        TextView helpBtn = findViewById(R.id.help);
        TextView rateBtn = findViewById(R.id.rate);
        TextView reportBtn = findViewById(R.id.report);
        TextView shareBtn = findViewById(R.id.share);

        helpBtn.setOnClickListener(v -> onSupportClicked(v));
        rateBtn.setOnClickListener(v -> onRateClicked(v));
        reportBtn.setOnClickListener(v -> onReportClicked(v));
        shareBtn.setOnClickListener(v -> onShareClicked(v));

        // The installation ID arrives asynchronously; until then, firebaseInstallId stays empty.
        FirebaseInstallations.getInstance().getId()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    public void onComplete(Task<String> task) {
                        if (task.isSuccessful()) {
                            firebaseInstallId = task.getResult();
                        }
                    }
                });

        if (connectionState.equals("Connected")) {
            needsRefresh = true;
        }
        prefs = getSharedPreferences("MyPrefsVPN", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        prefsEditor.putLong("lastRun", System.currentTimeMillis());
        prefsEditor.commit();

        connectionNotifier = new ConnectionNotifier(currentActivity);
        connectionNotifier.start();
        Intent intent = getIntent();
        // An intent with the action "OPEN_PURCHASE_FRAGMENT" opens the purchase screen straight
        // away.
        if (intent != null && "OPEN_PURCHASE_FRAGMENT".equals(intent.getAction())) {
            openPurchaseScreen();
        }

        // In timer mode, the limit comes from "freeTimeInitialDuration" (default 3600000 ms). An
        // existing timer is restarted if the VPN is already connected, and connectHandled is
        // raised so the next Connected callback skips the connect effects; a new timer gets the
        // limit as its duration.
        if (prefs.getString("freeTimeEnable", "false").equals("timer")) {
            // Free timer
            freeTimeLimitMs = Long.parseLong(prefs.getString("freeTimeInitialDuration", (3600000) + ""));
            if (freeTimeTimer != null) {
                if (VpnManager.getStateStringRes(VpnManager.currentState) == R.string.state_connected) {
                    connectHandled = true;
                    freeTimeTimer.stop();
                    freeTimeTimer.start();
                }
            } else {
                freeTimeTimer = FreeTimeTimer.create();
                freeTimeTimer.setDuration(freeTimeLimitMs);
            }
        } else if (freeTimeTimer == null && prefs.getString("freeTimeEnable", "false").equals("true")) {
            // The panel mode counts down the default duration.
            freeTimeTimer = FreeTimeTimer.create();
            freeTimeTimer.setDuration(freeTimeLimitMs);
        }
        mainHandler = new Handler();

        promoButton = findViewById(R.id.promoButton);
        promoText = findViewById(R.id.promoText);

        premiumBanner = findViewById(R.id.premiumLayoutBtn);

        // The ad module is created here if it does not exist yet, before the loading ad is
        // enabled.
        if (ICSOpenVPNApplication.adsManager == null) {
            ICSOpenVPNApplication.adsManager = AdModule.getInstance();
        }
        ICSOpenVPNApplication.adsManager.enableLoadingAd(currentActivity);
        sendAnalytics = Boolean.parseBoolean(prefs.getString("sendAnalytics", "true"));
        // Interval in minutes; the default 2*24*60 equals 2880, the same as the field's initial
        // value.
        analyticsIntervalMinutes = Integer.parseInt(prefs.getString("analyticsTime", 2 * 24 * 60 + ""));
        currentProtocol = prefs.getString("currentProto", "P5");
        quitRequested = false;
        statusText = findViewById(R.id.connectionStatus);
        buttonText = findViewById(R.id.connectButtonText);
        connectAnimation = findViewById(R.id.connectAnimation);
        connectedStatusText = findViewById(R.id.connectedStatusText);
        // An activity recreated while connected shows the Disconnect style at once instead of
        // waiting for a state callback.
        if (connectionState.equals("Connected")) {
            // Shows connected status
            buttonText.setText(R.string.disconnect);
            buttonText.setTextColor(ContextCompat.getColor(currentActivity, R.color.colorPrimaryDark));
            connectAnimation.setVisibility(View.INVISIBLE);
            connectAnimation.cancelAnimation();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                connectedStatusText.setTextColor(currentActivity.getColor(R.color.connectTextColor));
            } else {
                connectedStatusText.setTextColor(getResources().getColor(R.color.connectTextColor));
            }
        }
        expireText = findViewById(R.id.expireText);
        expireText.setText("" + prefs.getString("expire", ""));
        viewPager = findViewById(R.id.viewPager);
        // The adapter starts empty; showStartupAd adds the home page through showMainFragment.
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), this);

        TextView versionText = findViewById(R.id.versionTxt);
        versionText.setText("V. 1.7.4");

        // The receiver and the startup ad come after all static views are bound, since
        // showMainFragment reads buttonText and the lookups write to shared fields.
        registerNetworkReceiver();
        showStartupAd();
    }

    /**
     * networkConnected is set here, at registration; the receiver reads it but does not change it,
     * so lookups on later broadcasts follow the connection state at startup. networkType keeps its
     * last value when neither Wi-Fi nor mobile is connected.
     */
    private void registerNetworkReceiver() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        networkConnected = conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isConnected();
        if (connectivityReceiver == null) {
            connectivityReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    NetworkInfo mobileInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                    if (wifiInfo != null && wifiInfo.isConnected()) {
                        networkType = "Wifi";
                    } else if (mobileInfo != null && mobileInfo.isConnected()) {
                        networkType = "MobileData";
                    }

                    if (networkConnected) {
                        fetchLocationInfo();
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(connectivityReceiver, intentFilter);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public void onDestroy() {
        // While connected, the static flags ask for the connection to be kept and resumed, and
        // needsRefresh lets the next showMainFragment or onResume rebuild the pager.
        if (connectionState.equals("Connected")) {
            keepConnectedOnDestroy = true;
            autoConnectPending = true;
        }
        needsRefresh = true;
        super.onDestroy();
        if (connectivityReceiver !=null) {
            unregisterReceiver(connectivityReceiver);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (viewPager != null) {
            viewPager.setVisibility(View.VISIBLE);
        }
        if (prefs.getBoolean("premium", false)) {
            if (premiumBanner != null) {
                premiumBanner.setVisibility(View.GONE);
            }
        }
        // Premium users on a non-premium server are asked to switch until they decline once in
        // this process; then, as in showMainFragment, the pager is rebuilt if it is still empty.
        String status = connectionState;
        if (status.equals("Connected")) {
            if (!prefs.getBoolean("premiumServer", false)) {
                if (prefs.getBoolean("premium", false)) {
                    if (!premiumServerDeclined) {
                        showPremiumServerDialog(currentActivity, true);
                    }
                }
            }

            if (!needsRefresh) {
                return;
            }
            if (pagerAdapter.getCount() > 0) {
                return;
            }

            runOnUiThread(new Runnable() {
                public void run() {
                    needsRefresh = false;
                    pagerAdapter.addFragment(R.string.home, MainFragment.class);
                    viewPager.setAdapter(pagerAdapter);
                    viewPager.clearOnPageChangeListeners();
                    TabIndicator tabIndicator = findViewById(R.id.tab_indicator);
                    tabIndicator.setViewPager(viewPager);
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        activityStarted = true;
        if (connectionState.equals("Connected")) {
            needsRefresh = true;
        }
    }

    /**
     * With the screen on and no purchase screen just opened, the activity finishes, unless the
     * button shows "Connecting". The stop that the purchase screen causes keeps it and clears the
     * flag. Stops caused by the screen turning off keep it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        activityStarted = false;
        if (((PowerManager) getSystemService(Context.POWER_SERVICE)).isInteractive()) {
            if (!purchaseOpened) {
                String status = buttonText.getText().toString();
                if (!status.contains("Connecting")) {
                    purchaseOpened = false;
                    finish();
                }
            } else {
                purchaseOpened = false;
            }
        }
    }

    /**
     * startActivity returns before the purchase activity covers this one, so purchaseOpened is
     * already true when onStop runs.
     */
    public void openPurchaseScreen() {
        Intent intent = new Intent(currentActivity, PurchaseActivity.class);
        currentActivity.startActivity(intent);
        purchaseOpened = true;
    }

    /**
     * Non-cancelable choice: "Yes" first disconnects when needNow is set, then updates the config
     * through MainFragment; "No" stores "premiumServer" as false and stops onResume from asking
     * again in this process.
     */
    public void showPremiumServerDialog(Context context, boolean needNow) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Upgrade to Premium Server");
        builder.setMessage("Do you want to disconnect the VPN and upgrade to the premium server, or do it in the next connection?");

        builder.setPositiveButton("Yes, Upgrade Now", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (needNow) {
                    MainFragment.instance.disconnectVpn("premium");
                }
                MainFragment.instance.updateConfigIfReachable();
            }
        });
        builder.setNegativeButton("No, Do it Later", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                premiumServerDeclined = true;
                prefsEditor.putBoolean("premiumServer", false);
                prefsEditor.commit();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Launches the in-app review with the ReviewInfo prepared by initReviewManager; without it,
     * records -1 and shows a toast.
     */
    public void requestReview() {
        if (reviewInfo != null) {
            Task flow = reviewManager.launchReviewFlow(this, reviewInfo);
            flow.addOnCompleteListener(task -> onReviewFlowComplete(flow, task));
        } else {
            reviewStatus = -1;
            Toast.makeText(this, "Something went wrong!Please try again later.", Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    public void updateByteCount(long inRaw, long outRaw, long inDiff, long outDiff) {
        Resources res = getResources();
                // "%2$s %1$s" prints the second argument first: the rate formatted from half the
                // diff, then the running total. The views change only while connectionState is
                // "Connected", so callbacks after a disconnect leave the reset "0.0 kbit/s 0 KB"
                // texts in place.
                String downloadSpeed = String.format("%2$s %1$s",
                        OpenVPNService.formatByteCount(inRaw, false, res), OpenVPNService.formatByteCount(inDiff / 2, true, res));
                String uploadSpeed = String.format("%2$s %1$s",
                        OpenVPNService.formatByteCount(outRaw, false, res), OpenVPNService.formatByteCount(outDiff / 2, true, res));
                // Check if downloadSpeedText and uploadSpeedText are initialized
                if (uploadSpeedText != null && downloadSpeedText != null) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (connectionState.equals("Connected")) {
                                uploadSpeedText.setText(uploadSpeed);
                                downloadSpeedText.setText(downloadSpeed);
                            }
                        }
                    });
                }
    }
}
