/*
 * Runs the launch screen from the network and consent checks, through remote configuration, server
 * selection and an optional in-app update, to the main screen. onCreate calls
 * checkStartupConditions, which leads to verifyInstallation and then startLoading.
 * fetchRemoteConfig copies Firebase Remote Config values into the shared preferences and hands off
 * to applyRemoteConfig, which either shows a blocking dialog or runs ServerConfigTask to pick a
 * server through selectServerAddress on a worker thread. proceedToNextScreen waits for the
 * configured loading time, may show an app-open ad, and then calls openMainScreen. Static flags
 * shared across retries decide which steps run again, and the billing callbacks keep the "premium"
 * preference in step with purchases.
 */
package com.pelrizo.Ads;

import billing.PurchaseDates;
import billing.PurchaseListener;

import billingtypes.ProductType;

import com.google.android.play.core.install.InstallStateUpdatedListener;

import billingmodels.ProductDetails;
import billingmodels.Purchase;
import billingmodels.PricingOffer;
import billingmodels.PurchaseResult;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.pelrizo.R;
import com.pelrizo.activities.MainActivity;
import com.pelrizo.core.ICSOpenVPNApplication;
import com.pelrizo.fragments.CustomDialogActivity;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONObject;

import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import codec.Base64Encoder;

/**
 * Doubles as the billing PurchaseListener: applyRemoteConfig registers this instance with the
 * billing client, so purchase and product callbacks arrive here even while the launch flow is
 * still running.
 */
public class SplashActivity extends AppCompatActivity implements PurchaseListener {
    public static String ispName = "";
    public static boolean adsReady = false;
    public static String apiFilename;
    /**
     * Comma-separated lists loaded from preferences in applyRemoteConfig and selectServerAddress.
     * apiKeys supplies the query parameter names (indexes 0 to 12), apiDomains supplies the path
     * segment (index 0 or 1), and apiProtos supplies the protocol code that loadServerEndpoints
     * sends for a first selection (index 6).
     */
    public static String[] apiDomains = null;
    public static String[] apiKeys = null;
    public static String[] apiProtos = null;
    public static String apiPath = "";
    public static boolean appOpenAdShown = false;
    public static String appKey = "";
    private static String inAppUpdateMode = null;
    public static int locationApiHitDays = 3;
    /**
     * Drives the choice of API path segment in selectServerAddress: "ae" or empty selects
     * apiDomains[0], and any other value selects apiDomains[1]. It is also sent as the first query
     * parameter.
     */
    public static String countryCode = "";

    public static String locationPriority = "";
    public static String geoCountry = "";
    public static String geoCity = "";
    public static String serverName = "";
    /**
     * Set by each selectServerAddress call to the path segment it used, so other code can read
     * which domain entry served the last request.
     */
    public static String chosenDomain = "";
    /**
     * configLoaded makes sure applyRemoteConfig runs at most once per fetch, even when both the
     * complete and failure listeners fire. configFetched becomes true once server endpoints are
     * loaded, and it makes startLoading skip straight to the update check. Both flags are reset
     * before a retry.
     */
    public static boolean configLoaded = false;
    private static boolean configFetched = false;
    public static String deviceKey = "";
    /**
     * Filled from remote config after a successful fetch and compared with 10074 by
     * proceedToNextScreen and the app-open ad callback to decide whether the forced update dialog
     * blocks the way forward. It stays 0 until a fetch succeeds.
     */
    private static int latestVersionCode;
    public static String serverRegion = "";
    /**
     * Passed to the PurchaseDates builder in applyRemoteConfig together with the subscription ids.
     */
    String licenseKey = "YOUR_BILLING_PUBLIC_KEY";
    /**
     * blockingDialogShown and connectionErrorShown record that a dead-end dialog was shown.
     * verifyInstallation reads them to clear the config flags so the whole fetch runs again, and
     * applyRemoteConfig clears them on each pass. updateCheckStarted lets ServerConfigTask start
     * checkInAppUpdate only once per process.
     */
    private static boolean blockingDialogShown = false;
    private static boolean connectionErrorShown = false;
    private static boolean updateCheckStarted = false;
    /**
     * The splash instance set in onCreate. Most dialogs are built on it and check isFinishing on
     * it before show, so it must be assigned before checkStartupConditions runs.
     */
    public static Activity currentActivity = null;
    public static SplashActivity instance = null;
    private String[] blockedCountries;
    private Application application;
    private AppUpdateManager appUpdateManager;
    private FirebaseRemoteConfig remoteConfig;
    /**
     * Per-protocol lists split from remote config. loadServerEndpoints reads index 1 of
     * protoFilenames and protoFailOverIps for protocol "P5", and prefixes protoFailOverGitLink to
     * a filename to form the fallback JSON address.
     */
    public static String[] protoFilenames;
    public static String[] protoFailOverIps = null;
    public static String protoFailOverGitLink = "";
    public static String currentProto;
    /**
     * Key looked up in the fallback JSON object during the third failover step of
     * selectServerAddress. It is refreshed from preferences just before that lookup.
     */
    public static String serverKey;

    /**
     * Reads the stream line by line and joins the lines with no separator, so line breaks are
     * lost. If an IOException interrupts the read, it returns whatever text was gathered before
     * the error instead of throwing.
     */
    public static String readStream(InputStream stream) {
        BufferedReader br = new BufferedReader(new InputStreamReader(stream));
        StringBuilder total = new StringBuilder();
        String line;
        try {
            while ((line = br.readLine()) != null) {
                total.append(line);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return total.toString();
    }

    /**
     * Once set, it stays true for the life of this instance, so later calls to verifyInstallation
     * on the same screen keep taking the error branch.
     */
    private boolean installerError = false;

    /**
     * Seconds of splash delay. startLoadingCountdown writes it on each timer tick, and
     * proceedToNextScreen overwrites it with its own value before using it as the delay, so the
     * timer's value only matters between those two points.
     */
    private long loadingCountdown = 0;

    /**
     * Counts down in one-second ticks to mirror the remaining load time into loadingCountdown. For
     * example, with seconds = 5 the timer runs 5000 ms, and the first tick sees about 4999 ms
     * left, giving 4 + 1 = 5.
     */
    private void startLoadingCountdown(long seconds) {
        new CountDownTimer(seconds * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                // Adds 1 because integer division rounds down, so the field never drops to 0 while
                // time is still left: 999 ms left gives 0 + 1 = 1.
                loadingCountdown = (millisUntilFinished / 1000) + 1;
            }

            public void onFinish() {
                loadingCountdown = 0;
            }
        }.start();
    }


    /**
     * True only when an active network exists and reports itself connected. A connecting or absent
     * network counts as offline, and every internet dialog in this class depends on that.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    /**
     * Opens the Play Store listing for this package through the market scheme. If no activity
     * handles that scheme, it falls back to the web listing URL. The dialog arguments are unused
     * so the method can be passed as a button listener.
     */
    private void openStoreListing(DialogInterface dialog, int which) {
        final String appPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Returns a whitespace-separated server line for the given protocol code by trying up to four
     * sources in order: the API at the "apiIP" host, the same API at the "domainName" host, a JSON
     * file at failoverGitUrl, and finally a random entry of failOverIPS split on "/". Error
     * messages from failed steps are stored under "apiExceptionR" and "gitExceptionR", and both
     * are cleared when an API call succeeds. It does blocking network I/O, so it must run off the
     * main thread.
     */
    public static String selectServerAddress(String protocol, String failoverGitUrl, String failOverIPS, String gitFilename1) {
        // Java's split drops trailing empty strings, so a stored list with fewer than 13 real
        // names leaves apiKeys too short. Building the query below then throws an index exception,
        // and control falls through to the failover steps.
        apiKeys = ICSOpenVPNApplication.prefs.getString("apiKeys", ",,,,,,,,,").split(",");
        apiDomains = ICSOpenVPNApplication.prefs.getString("apiDomain", "google,facebook").split(",");
        apiFilename = ICSOpenVPNApplication.prefs.getString("apiFilename", "");
        // Protocol "r" clears the region so the query's region parameter is sent empty.
        if (protocol.equals("r")) {
            serverRegion = "";
        }

        try {
            // The host comes from the "apiIP" preference. If it is empty, the URL has no host, the
            // connection fails, and the first failover runs.
            String baseUrl = "https://" + ICSOpenVPNApplication.prefs.getString("apiIP", "") + "/";
            // For example, countryCode "ae" or "" selects apiDomains[0], while "us" selects
            // apiDomains[1]. If apiDomains has only one entry, the second case throws and falls
            // into the failover path.
            if (countryCode.equals("ae") || countryCode.toLowerCase().equals("")) {
                chosenDomain = apiDomains[0];
            } else {
                chosenDomain = apiDomains[1];
            }
            String remoteDomain = baseUrl + chosenDomain + "/" + apiFilename;
            // Builds the GET query from 13 parameter names in apiKeys order. The app key
            // (lowercased), device key, stored android_id, the filename argument and the text
            // "true" are Base64-encoded. Country, protocol, region and app id are sent as plain
            // text. Index 7 is always sent empty, index 11 is always 1, and index 12 is 1 or 0
            // from the "premium" preference.
            String serverPathAPI = remoteDomain + "?" + apiKeys[0] + "=" + countryCode + "&" + apiKeys[1] + "=" + new String(Base64Encoder.encode(appKey.toLowerCase().getBytes())) + "&" + apiKeys[2] + "=v." + "1.7.4" + "&" + apiKeys[3] + "=" + protocol + "&" + apiKeys[4] + "=" + new String(Base64Encoder.encode(deviceKey.getBytes())) + "&" + apiKeys[5] + "=" + new String(Base64Encoder.encode(ICSOpenVPNApplication.prefs.getString("android_id", "").getBytes())) + "&" + apiKeys[6] + "=" + new String(Base64Encoder.encode(gitFilename1.getBytes())) + "&" + apiKeys[7] + "=&" + apiKeys[8] + "=" + new String(Base64Encoder.encode(String.valueOf(true).getBytes())) + "&" + apiKeys[9] + "=" + serverRegion + "&" + apiKeys[10] + "=" + ICSOpenVPNApplication.prefs.getString("appID", "")
                    + "&" + apiKeys[11] + "=1" + "&" + apiKeys[12] + "=" + (ICSOpenVPNApplication.prefs.getBoolean("premium", false) ? "1" : "0");
            URL url = new URL(serverPathAPI);
            // Delegates every host check to the platform's default HttpsURLConnection verifier, so
            // host checking behaves the same as it would without a custom verifier.
            HostnameVerifier hv =
                    new HostnameVerifier() {
                        public boolean verify(String host, SSLSession session) {
                            return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
                        }

                    };
            // The connection is wrapped by Firebase Performance so the request is measured. The
            // cast to HttpsURLConnection fails with an exception if the host setting yields a
            // non-HTTPS connection, and that exception also leads to the failover path.
            HttpsURLConnection con = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            // Both the connect and read timeouts are 5 seconds, so one step of this chain waits at
            // most about 10 seconds before the next step is tried.
            con.setReadTimeout(5000 /* milliseconds */);
            con.setConnectTimeout(5000 /* milliseconds */);
            con.setRequestMethod("GET");
            con.setDoInput(true);
            con.setHostnameVerifier(hv);
            con.connect();
            InputStream inputStream = con.getInputStream();
            InputStreamReader isw = new InputStreamReader(inputStream);
            BufferedReader bw = new BufferedReader(isw);
            StringBuilder text = new StringBuilder();
            String line;
            while ((line = bw.readLine()) != null) {
                text.append(line);
            }
            bw.close();

            // Decode response
            byte[] result = Base64Encoder.decode(text.toString());
            // The body is read as one line of Base64 text and decoded to UTF-8 before it is
            // parsed.
            String resultDecodedString = new String(result, "UTF-8");

            // Splits on runs of whitespace. A usable server line must contain at least seven
            // fields, matching how loadServerEndpoints reads fields 0, 5, 6 and optionally 7.
            String[] items = resultDecodedString.split("\\s+");

            // For example, "A B C D E F G" gives 7 items and is accepted, while a six-field reply
            // reaches the throw below and moves on to the next source.
            if (items.length > 6) {
                bw.close();
                // Removes every "END" marker from the accepted text before it is returned.
                if (resultDecodedString.contains("END")) {
                    resultDecodedString = resultDecodedString.replaceAll("END", "");
                } else if (resultDecodedString.length() == 0) {
                    String[] serverArray = failOverIPS.split("/");
                    int randIndex = new Random().nextInt(serverArray.length);
                    return serverArray[randIndex];
                }
                // A successful API reply clears both stored error messages, so stale failures are
                // not carried into later diagnostics.
                ICSOpenVPNApplication.prefsEditor.putString("apiExceptionR", "");
                ICSOpenVPNApplication.prefsEditor.putString("gitExceptionR", "");
                ICSOpenVPNApplication.prefsEditor.commit();
                return resultDecodedString;
            } else {
                // The message carries the decoded reply. The outer catch stores it under
                // "apiExceptionR" and tries the next source.
                throw new RuntimeException("invalid format " + resultDecodedString);
            }
        } catch (Exception ex) {
            // ****** 1st Failover Option

            try {
                // Replaces any earlier stored API error with this attempt's message. The second
                // attempt's message is appended to it below, joined with "-".
                ICSOpenVPNApplication.prefsEditor.putString("apiExceptionR", ex.getMessage());
                ICSOpenVPNApplication.prefsEditor.commit();
                // The second source repeats the same query against the "domainName" host. If that
                // preference is empty, the throw below skips straight to the JSON fallback.
                String addressesLink = ICSOpenVPNApplication.prefs.getString("domainName", "");
                if (!addressesLink.isEmpty()) {
                    String baseUrl = "https://" + addressesLink + "/";
                    if (countryCode.equals("ae") || countryCode.toLowerCase().equals("")) {
                        chosenDomain = apiDomains[0];
                    } else {
                        chosenDomain = apiDomains[1];
                    }
                    String remoteDomain = baseUrl + chosenDomain + "/" + apiFilename;
                    String serverPathAPI = remoteDomain + "?" + apiKeys[0] + "=" + countryCode + "&" + apiKeys[1] + "=" + new String(Base64Encoder.encode(appKey.toLowerCase().getBytes())) + "&" + apiKeys[2] + "=v." + "1.7.4" + "&" + apiKeys[3] + "=" + protocol + "&" + apiKeys[4] + "=" + new String(Base64Encoder.encode(deviceKey.getBytes())) + "&" + apiKeys[5] + "=" + new String(Base64Encoder.encode(ICSOpenVPNApplication.prefs.getString("android_id", "").getBytes())) + "&" + apiKeys[6] + "=" + new String(Base64Encoder.encode(gitFilename1.getBytes())) + "&" + apiKeys[7] + "=&" + apiKeys[8] + "=" + new String(Base64Encoder.encode(String.valueOf(true).getBytes())) + "&" + apiKeys[9] + "=" + serverRegion + "&" + apiKeys[10] + "=" + ICSOpenVPNApplication.prefs.getString("appID", "")
                            + "&" + apiKeys[11] + "=1" + "&" + apiKeys[12] + "=" + (ICSOpenVPNApplication.prefs.getBoolean("premium", false) ? "1" : "0");


                    URL url = new URL(serverPathAPI);
                    HostnameVerifier hv =
                            new HostnameVerifier() {
                                public boolean verify(String host, SSLSession session) {
                                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
                                }
                            };
                    HttpsURLConnection con = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                    con.setReadTimeout(5000 /* milliseconds */);
                    con.setConnectTimeout(5000 /* milliseconds */);
                    con.setRequestMethod("GET");
                    con.setDoInput(true);
                    con.setHostnameVerifier(hv);
                    con.connect();
                    InputStream inputStream = con.getInputStream();
                    InputStreamReader isw = new InputStreamReader(inputStream);
                    BufferedReader bw = new BufferedReader(isw);
                    StringBuilder text = new StringBuilder();
                    String line;
                    while ((line = bw.readLine()) != null) {
                        text.append(line);
                    }
                    bw.close();

                    // Decode response
                    byte[] result = Base64Encoder.decode(text.toString());
                    String resultDecodedString = new String(result, "UTF-8");

                    String[] items = resultDecodedString.split("\\s+");

                    if (items.length > 6) {
                        bw.close();
                        if (resultDecodedString.contains("END")) {
                            resultDecodedString = resultDecodedString.replaceAll("END", "");
                        } else if (resultDecodedString.length() == 0) {
                            String[] serverArray = failOverIPS.split("/");
                            int randIndex = new Random().nextInt(serverArray.length);
                            return serverArray[randIndex];
                        }
                        ICSOpenVPNApplication.prefsEditor.putString("apiExceptionR", "");
                        ICSOpenVPNApplication.prefsEditor.putString("gitExceptionR", "");
                        ICSOpenVPNApplication.prefsEditor.commit();
                        return resultDecodedString;
                    } else {
                        throw new RuntimeException("invalid format " + resultDecodedString);
                    }
                } else {
                    // Raising here routes the empty-host case into the same handler as a network
                    // failure, so the JSON fallback runs.
                    throw new Exception("Address is empty. Exception triggered.");
                }

            } catch (Exception addressesException) {

                // ****** 2nd Failover Option

                String previousApiException = ICSOpenVPNApplication.prefs.getString("apiExceptionR", "");
                // For example, "timeout" from the first host and "Address is empty. Exception
                // triggered." give "timeout-Address is empty. Exception triggered.".
                ICSOpenVPNApplication.prefsEditor.putString("apiExceptionR", previousApiException + "-" + addressesException.getMessage());
                ICSOpenVPNApplication.prefsEditor.commit();

                try {
                    // Refreshed from preferences here because this step can run before
                    // applyRemoteConfig has set anything else.
                    serverKey = ICSOpenVPNApplication.prefs.getString("serverKey", "");
                    // The JSON fallback needs no query. It expects a JSON object whose value under
                    // serverKey is a comma-separated list of server lines.
                    URL url = new URL(failoverGitUrl);
                    HttpsURLConnection con = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                    con.setReadTimeout(5000 /* milliseconds */);
                    con.setConnectTimeout(5000 /* milliseconds */);
                    con.setRequestMethod("GET");
                    con.setDoInput(true);
                    con.connect();

                    InputStream it = con.getInputStream();
                    String readJson = readStream(it);
                    it.close();
                    con.disconnect();
                    // A missing key, invalid JSON or an HTTP error throws here, which moves on to
                    // the last step.
                    JSONObject json = new JSONObject(readJson);
                    String[] servers = json.getString(serverKey).split(",");
                    // Picks one server line at random, so load is spread across the listed
                    // entries. For example, with three entries the index is 0, 1 or 2.
                    int randIndex = new Random().nextInt(servers.length);

                    ICSOpenVPNApplication.prefsEditor.putString("gitExceptionR", "");

                    return servers[randIndex];

                } catch (Exception gitException) {
                    // Records the JSON failure before falling back to the address list passed in
                    // by the caller.
                    ICSOpenVPNApplication.prefsEditor.putString("gitExceptionR", gitException.getMessage());
                    ICSOpenVPNApplication.prefsEditor.commit();

                    // ****** 3rd Failover Option

                    String[] customServers = failOverIPS.split("/");
                    // Last step: the caller's failover string is split on "/" and one entry is
                    // picked at random. A string with no "/" yields that single entry.
                    int randIndex = new Random().nextInt(customServers.length);

                    return customServers[randIndex];
                }
            }
        }
    }

    /**
     * Shows a non-cancelable dialog whose only button finishes the activity and ends the process.
     * It is posted to the UI thread so it can also be called from a callback thread.
     */
    void showServiceUnavailable() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle("Service Unavailable");
                builder.setCancelable(false);
                builder.setMessage("This service is currently unavailable.");
                builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                        System.exit(0);
                    }
                });
                if (!currentActivity.isFinishing()) {
                    builder.show();
                }
            }
        });
    }

    /**
     * Asks the application object to show an app-open ad on currentActivity. When the ad finishes,
     * the callback shows the forced update dialog or opens the main screen. The return value is
     * whatever the application reports, or false when the application is not an
     * ICSOpenVPNApplication.
     */
    public boolean initAppOpenAd() {
        application = getApplication();
        if (application instanceof ICSOpenVPNApplication) {
            return ((ICSOpenVPNApplication) application).showAppOpenAd(currentActivity, new ICSOpenVPNApplication.AdClosedCallback() {
                @Override
                public void onAdFinished() {
                    // Uses the same forced-update test as proceedToNextScreen, so a closed ad
                    // cannot bypass a required update.
                    if (ICSOpenVPNApplication.prefs.getString("inAppUpdateEnable", "false").equalsIgnoreCase("forceUpdate") && latestVersionCode > 10074) {
                        showForceUpdateDialog();
                    } else {
                        openMainScreen();
                    }
                    appOpenAdShown = true;
                }
            });
        } else {
            Log.e("SplashActivity", "Failed to cast application to MyApplication.");
            appOpenAdShown = false;
            return false;
        }
    }

    /**
     * First gate of the launch flow: no network shows a retry dialog, a missing "Agree" flag opens
     * the agreement screen, and otherwise verifyInstallation continues the flow.
     */
    void checkStartupConditions() {
        if (!isNetworkAvailable()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setTitle("Warning");
                    builder.setCancelable(false);
                    builder.setMessage("Please check your internet connection");
                    builder.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Try Again reruns the whole check, so the user moves forward only
                            // once the network is back. The dialog is dismissed after the new
                            // check has started.
                            checkStartupConditions();
                            dialog.dismiss();
                        }
                    });

                    if (!currentActivity.isFinishing()) {
                        builder.show();
                    }
                }
            });
        } else if (!ICSOpenVPNApplication.prefs.getBoolean("Agree", false)) {
            // The agreement screen returns to onActivityResult with request code 1, which
            // continues the flow.
            showAgreementDialog();
        } else {
            verifyInstallation();
        }
    }

    /**
     * Stops the flow with an exit dialog unless the package was installed by the Play Store and
     * Google Play services report SUCCESS. Both failures show the same reinstall message.
     * Otherwise it calls startLoading. Any exception is only printed, which leaves the splash
     * screen waiting.
     */
    void verifyInstallation() {
        try {
            String installer = "";
            String installerTitle = "";
            // Compares the installer package name with the Play Store's package name. A sideloaded
            // install or a null installer fails this test.
            if (!"com.android.vending".equals(getPackageManager().getInstallerPackageName(getPackageName()))) {
                installerError = true;
                installerTitle = "The app " + getString(R.string.app_name) + " must be reinstalled from the Google Play Store";
                installer = "Failed!";
            }

            // Checked only to set the error when the installer test passed, so the message stays
            // the same whichever check failed.
            int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(currentActivity);

            if (result != ConnectionResult.SUCCESS) {
                if (!installerError) {
                    installerError = true;
                    installerTitle = "The app " + getString(R.string.app_name) + " must be reinstalled from the Google Play Store";
                    installer = "Failed!";
                }
            }

            // The dialog cannot be canceled. Both buttons end the process, and Reinstall opens the
            // store listing first.
            if (installerError) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(installer);
                builder.setCancelable(false);
                builder.setMessage(installerTitle);
                builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                        System.exit(0);
                    }
                });
                // Adds the Reinstall button only when this call set the failure title.
                if (installer.equals("Failed!")) {
                    builder.setNegativeButton("Reinstall", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();

                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + getPackageName())));
                            } catch (android.content.ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                            }

                            finish();
                            System.exit(0);
                        }
                    });
                }
                if (!currentActivity.isFinishing()) {
                    builder.show();
                }
            } else {
                // Returning here after a connection error or a blocking dialog forces a fresh
                // remote config fetch and apply, instead of skipping to the update check with
                // stale state.
                if (connectionErrorShown || blockingDialogShown) {
                    configLoaded = false;
                    configFetched = false;
                }

                startLoading();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Starts MainActivity with no transition when the device is online, or when MainActivity
     * reports its connection state as "Connected". Otherwise it shows a retry dialog that calls
     * this method again.
     */
    public void openMainScreen() {
        if (isNetworkAvailable() || MainActivity.connectionState.equals("Connected")) {
            startActivity(new Intent(this, MainActivity.class));
            overridePendingTransition(0, 0);
            // Set after the launch so that onResume, when the user comes back to this screen, runs
            // proceedToNextScreen again.
            pendingMainNavigation = true;
        } else {
            if (!isNetworkAvailable()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity, R.style.AppAlertDialog);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle("Warning");
                builder.setCancelable(false);
                builder.setMessage("Please check your internet connection");
                builder.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        openMainScreen();
                    }
                });

                if (!currentActivity.isFinishing()) {
                    builder.show();
                }
            }
        }
    }

    /**
     * Request code 1 is matched in onActivityResult. Only RESULT_OK stores agreement and
     * continues.
     */
    private void showAgreementDialog() {
        Intent intent = new Intent(currentActivity, CustomDialogActivity.class);
        startActivityForResult(intent, 1);
    }

    /**
     * Request code for the Play in-app update flow, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_FOR_UPDATE = 222;

    private boolean pendingMainNavigation = false;

    /**
     * Non-cancelable dialog whose only button opens the store listing. The screen does not
     * continue afterwards, so the user cannot get past a forced update without updating.
     */
    private void showForceUpdateDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Update Required")
                .setMessage("A new version of the app is available. Please update to continue.")
                .setPositiveButton("Update", (dialog, which) -> openStoreListing(dialog, which))
                .setCancelable(false)
                .show();
    }

    /**
     * Asks Play for update info. "forceUpdate" requests an immediate update, and any other mode
     * requests a flexible one. The flow moves on through proceedToNextScreen when no update is
     * available or the type is not allowed, or after the download completes. The success and
     * failure listeners are attached to two separate info requests.
     */
    private void checkInAppUpdate() {
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(
                new OnSuccessListener<AppUpdateInfo>() {
                    @Override
                    public void onSuccess(AppUpdateInfo appUpdateInfo) {
                        // Forced updates request an immediate update, all others a flexible one
                        int updateType = ICSOpenVPNApplication.prefs.getString("inAppUpdateEnable", "false").equalsIgnoreCase("forceUpdate") ? AppUpdateType.IMMEDIATE : AppUpdateType.FLEXIBLE;

                        // An available and allowed update starts the Play flow. Its outcome comes
                        // back in onActivityResult or in installStateListener rather than here.
                        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                            if (appUpdateInfo.isUpdateTypeAllowed(updateType)) {
                                try {
                                    appUpdateManager.startUpdateFlowForResult(appUpdateInfo, updateType, currentActivity, REQUEST_CODE_FOR_UPDATE);
                                } catch (IntentSender.SendIntentException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // An update is available but not allowed for this type, so launch
                                // continues without it.
                                proceedToNextScreen();
                            }
                        }
                        // Covers every availability state other than UPDATE_AVAILABLE, including
                        // an update already in progress.
                        if (appUpdateInfo.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE) {
                            Log.e("inAppUpdate", "UPDATE_NOT_AVAILABLE: ");
                            proceedToNextScreen();
                        }
                    }
                });

        // If the info request fails, forced mode blocks with a store dialog, and any other mode
        // continues.
        appUpdateManager.getAppUpdateInfo().addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (ICSOpenVPNApplication.prefs.getString("inAppUpdateEnable", "").equalsIgnoreCase("forceUpdate")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity, R.style.AppAlertDialog);
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setTitle("Update Required");
                    builder.setCancelable(false);
                    builder.setMessage("An update to " + getString(R.string.app_name) + " required to continue.");
                    builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + getPackageName())));
                            } catch (android.content.ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                            }
                        }
                    });

                    // Marks the dead end so that a later verifyInstallation pass resets the config
                    // flags and fetches again.
                    blockingDialogShown = true;
                    if (!currentActivity.isFinishing()) {
                        builder.show();
                    }
                } else {
                    proceedToNextScreen();
                }
            }
        });

        // Registered on each check and removed in onDestroy, so a flexible download that finishes
        // while this screen is alive triggers completion.
        appUpdateManager.registerListener(installStateListener);
    }

    /**
     * When a flexible update finishes downloading, it asks Play to install it and then continues
     * the launch flow.
     */
    private final InstallStateUpdatedListener installStateListener = new InstallStateUpdatedListener() {
        @Override
        public void onStateUpdate(InstallState state) {
            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                completeAppUpdate();
                proceedToNextScreen();
            }
        }
    };

    private void completeAppUpdate() {
        appUpdateManager.completeUpdate();
    }

    /**
     * Request 1 is the agreement screen: on RESULT_OK the flow continues and "Agree" is saved, so
     * later launches skip the screen. For the update request, any result other than RESULT_OK lets
     * the launch continue and shows a toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                verifyInstallation();
                // Saved after verifyInstallation starts, and committed synchronously.
                ICSOpenVPNApplication.prefsEditor.putBoolean("Agree", true);
                ICSOpenVPNApplication.prefsEditor.commit();
            }
        }

        if (requestCode == REQUEST_CODE_FOR_UPDATE) {
            if (resultCode != RESULT_OK) {
                // Posted to the UI thread because proceedToNextScreen may show dialogs and post
                // delayed work.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        proceedToNextScreen();

                        Toast.makeText(currentActivity, "Update canceled.", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * Returns the last splash instance set in onCreate, or null before the first one is created.
     */
    public static SplashActivity getInstance() {
        return instance;
    }

    /**
     * Publishes this instance through the static fields before anything else, because the dialogs
     * and the ad module use currentActivity. It then creates the update manager and starts the
     * check chain.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivity = this;
        instance = this;

        setContentView(R.layout.activity_splash);
        ((TextView) findViewById(R.id.version_text)).setText("V. 1.7.4");

        // Initialize app update manager to handle App updates.
        appUpdateManager = AppUpdateManagerFactory.create(this);
        // Portrait is forced on every SDK level except Android 8.0 (API 26).
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        checkStartupConditions();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only runs after openMainScreen has launched the main screen and the user has returned
        // here. It repeats the routing, so the forced update dialog or the ad logic applies again.
        if (currentActivity != null && pendingMainNavigation) {
            proceedToNextScreen();
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the listener added in checkInAppUpdate so the manager does not call into a
        // destroyed activity.
        appUpdateManager.unregisterListener(installStateListener);
        super.onDestroy();
    }


    /**
     * For each purchase, acknowledges it, adds it to configList, recomputes "premium" and the
     * remaining duration from the billing client, and then restarts the splash in a new task when
     * MainActivity is on screen, so the app reloads with the new premium state.
     */
    @Override
    public void onProductsPurchased(List purchases) {

        for (Object purchaseObj : purchases) {
            Purchase purchase = (Purchase) purchaseObj;
            String purchaseProduct = purchase.getProductId();
            purchase.acknowledge();

            Log.d("IABModule", "onProductsPurchased: " + purchaseProduct);

            ICSOpenVPNApplication.configList.add(purchase);

            // Reset to false and raised again only when the billing client reports a purchase and
            // configList is not empty, so a failed check does not leave an old premium flag in
            // place.
            ICSOpenVPNApplication.prefsEditor.putBoolean("premium", false);
            if (ICSOpenVPNApplication.consentInfo.isPurchased() && !ICSOpenVPNApplication.configList.isEmpty()) {
                ICSOpenVPNApplication.prefsEditor.putBoolean("premium", true);
                // The billing client's remaining time in milliseconds is stored as text under
                // "freeTimeInitialDuration".
                long remainingDuration = ICSOpenVPNApplication.consentInfo.getDurationMs(ICSOpenVPNApplication.configList);
                ICSOpenVPNApplication.prefsEditor.putString("freeTimeInitialDuration", remainingDuration + "");
            }
            ICSOpenVPNApplication.prefsEditor.commit();

            if (MainActivity.currentActivity != null) {
                Intent intent = new Intent(MainActivity.currentActivity,
                        SplashActivity.class);
                // NEW_TASK with CLEAR_TASK replaces the whole task, so MainActivity is removed and
                // the launch flow runs again from onCreate.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);

                MainActivity.currentActivity.startActivity(intent);
            }
        }
    }

    /**
     * Stores device details in preferences for use in later requests. The android_id is written
     * when none is stored yet, or when the system value differs and is not empty, so an empty
     * system value never replaces a stored one.
     */
    void reportDeviceInfo() {
        String android_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (ICSOpenVPNApplication.prefs.getString("android_id", "").length() == 0
                || (!ICSOpenVPNApplication.prefs.getString("android_id", "").equals(android_id)
                && android_id.length() > 0)) {
            ICSOpenVPNApplication.prefsEditor.putString("android_id", android_id);
        }

        ICSOpenVPNApplication.prefsEditor.putString("device", Build.MODEL);
        ICSOpenVPNApplication.prefsEditor.putString("app_name", "com.pelrizo");
        ICSOpenVPNApplication.prefsEditor.putString("os", String.valueOf(Build.VERSION.SDK_INT));
        ICSOpenVPNApplication.prefsEditor.putString("app_version", "1.7.4");
        ICSOpenVPNApplication.prefsEditor.commit();
    }

    /**
     * Converts "loadingTime" from milliseconds to whole seconds, for example "5000" to 5 or "1500"
     * to 1, and saves the device info. It then either fetches remote config and starts the
     * countdown, or, when endpoints are already loaded, goes straight to the update check.
     */
    void startLoading() {
        // The stored value must be a whole number of milliseconds, because Integer.parseInt is
        // applied to it directly.
        long loadingDuration = Integer.parseInt(ICSOpenVPNApplication.prefs.getString("loadingTime", "5000")) / 1000;

        reportDeviceInfo();
        if (!configFetched) {
            fetchRemoteConfig();
            startLoadingCountdown(loadingDuration);
        } else {
            checkInAppUpdate();
        }
    }

    /**
     * Only logs the product id of the acknowledged purchase.
     */
    @Override
    public void onPurchaseAcknowledged(Purchase purchase) {
        Log.d("IABModule", "onPurchaseAcknowledged: " + purchase.getProductId());
    }

    @Override
    public void onPurchaseFailed(Purchase purchase) {

    }

    @Override
    public void onBillingError(PurchaseDates billingConnector, PurchaseResult error) {

    }

    /**
     * Activates the latest remote values, copies them into preferences, and then calls
     * applyRemoteConfig exactly once for this fetch, whether or not the fetch succeeded. A failed
     * fetch leaves the previously stored preferences in use.
     */
    void fetchRemoteConfig() {

        // Load Remote Config
        remoteConfig = FirebaseRemoteConfig.getInstance();

        // A 1-second minimum fetch interval makes nearly every launch fetch from the server
        // instead of using cached values.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(1)
                .build();
        remoteConfig.setConfigSettingsAsync(configSettings);

        // The complete listener runs on both success and failure, and the failure listener also
        // runs on failure. The configLoaded guard in both keeps applyRemoteConfig from running
        // twice.
        remoteConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener() {

            @Override
            public void onComplete(Task task) {

                // Values are copied only on success, so a failed fetch never overwrites stored
                // preferences with defaults.
                if (task.isSuccessful()) {
                    // Main Config
                    ICSOpenVPNApplication.prefsEditor.putBoolean("adModuleLogEnable", Boolean.parseBoolean(remoteConfig.getString("adModuleLogEnable")));
                    // Stored as a long, unlike most values here, which are copied as strings and
                    // parsed where they are used.
                    ICSOpenVPNApplication.prefsEditor.putLong("cacheClearTime", remoteConfig.getLong("cacheClearTime"));
                    ICSOpenVPNApplication.prefsEditor.putBoolean("exclusionTestEnable", Boolean.parseBoolean(remoteConfig.getString("exclusionTestEnable")));

                    // Maintenance Config
                    ICSOpenVPNApplication.prefsEditor.putString("maintenanceMode", remoteConfig.getString("maintenanceMode"));
                    ICSOpenVPNApplication.prefsEditor.putString("maintenanceMessage", remoteConfig.getString("maintenanceMessage"));

                    // Ads Config
                    ICSOpenVPNApplication.prefsEditor.putString("googleBannerAdId", remoteConfig.getString("googleBannerAdId"));
                    ICSOpenVPNApplication.prefsEditor.putString("googleInterstitialAdId", remoteConfig.getString("googleInterstitialAdId"));
                    ICSOpenVPNApplication.prefsEditor.putString("googleRewardInterstitialAdId", remoteConfig.getString("googleRewardInterstitialAdId"));
                    ICSOpenVPNApplication.prefsEditor.putString("googleRewardedAdId", remoteConfig.getString("googleRewardedAdId"));
                    ICSOpenVPNApplication.prefsEditor.putString("applovinInterstitialAdId", remoteConfig.getString("applovinInterstitialAdId"));
                    ICSOpenVPNApplication.prefsEditor.putString("applovinRewardedAdId", remoteConfig.getString("applovinRewardedAdId"));
                    ICSOpenVPNApplication.prefsEditor.putString("facebookBannerAdId", remoteConfig.getString("facebookBannerAdId"));
                    ICSOpenVPNApplication.prefsEditor.putString("facebookInterstitialAdId", remoteConfig.getString("facebookInterstitialAdId"));
                    ICSOpenVPNApplication.prefsEditor.putString("applovinAppOpenAdId", remoteConfig.getString("applovinAppOpenAdId"));
                    ICSOpenVPNApplication.prefsEditor.putString("googleAppOpenAdId", remoteConfig.getString("googleAppOpenAdId"));
                    ICSOpenVPNApplication.prefsEditor.putString("appOpenAdList", remoteConfig.getString("appOpenAdList"));
                    ICSOpenVPNApplication.prefsEditor.putString("otherAdInterval", remoteConfig.getString("otherAdInterval"));
                    ICSOpenVPNApplication.prefsEditor.putString("googleRewardedAdRequestTime", remoteConfig.getString("googleRewardedAdRequestTime"));
                    ICSOpenVPNApplication.prefsEditor.putString("googleAdInterval", remoteConfig.getString("googleAdInterval"));
                    ICSOpenVPNApplication.prefsEditor.putString("rewardedAdList", remoteConfig.getString("rewardedAdList"));
                    ICSOpenVPNApplication.prefsEditor.putString("otherRewardedAdRequestTime", remoteConfig.getString("otherRewardedAdRequestTime"));
                    ICSOpenVPNApplication.prefsEditor.putString("bannerAdList", remoteConfig.getString("bannerAdList"));
                    ICSOpenVPNApplication.prefsEditor.putString("interstitialAdList", remoteConfig.getString("interstitialAdList"));
                    ICSOpenVPNApplication.prefsEditor.putString("connectedAdList", remoteConfig.getString("connectedAdList"));
                    ICSOpenVPNApplication.prefsEditor.putString("disconnectedAdList", remoteConfig.getString("disconnectedAdList"));
                    ICSOpenVPNApplication.prefsEditor.putString("loadingTime", remoteConfig.getString("loadingTime"));
                    ICSOpenVPNApplication.prefsEditor.putString("loadingAdList", remoteConfig.getString("loadingAdList"));
                    ICSOpenVPNApplication.prefsEditor.putString("loadingAdInterval", remoteConfig.getString("loadingAdInterval"));
                    ICSOpenVPNApplication.prefsEditor.putString("appOpenAdInterval", remoteConfig.getString("appOpenAdInterval"));
                    ICSOpenVPNApplication.prefsEditor.putString("interstitialAdTime", remoteConfig.getString("interstitialAdTime"));
                    ICSOpenVPNApplication.prefsEditor.putString("bannerAdTime", remoteConfig.getString("bannerAdTime"));

                    // Server Config
                    ICSOpenVPNApplication.prefsEditor.putString("requestForNewVersion", remoteConfig.getString("requestForNewVersion"));
                    ICSOpenVPNApplication.prefsEditor.putString("defaultFailOverGitFilename", remoteConfig.getString("defaultFailOverGitFilename"));
                    ICSOpenVPNApplication.prefsEditor.putString("allProtoFailOverIPList", remoteConfig.getString("allProtoFailOverIPList"));
                    ICSOpenVPNApplication.prefsEditor.putString("allProtoFailOverGitLink", remoteConfig.getString("allProtoFailOverGitLink"));
                    ICSOpenVPNApplication.prefsEditor.putString("allProtoGitFilenameList", remoteConfig.getString("allProtoGitFilenameList"));
                    ICSOpenVPNApplication.prefsEditor.putString("apiIP", remoteConfig.getString("apiIP"));
                    ICSOpenVPNApplication.prefsEditor.putString("connectionTime", remoteConfig.getString("connectionTime"));
                    ICSOpenVPNApplication.prefsEditor.putString("locationApiHitDays", remoteConfig.getString("locationApiHitDays"));
                    ICSOpenVPNApplication.prefsEditor.putString("sendAnalytics", remoteConfig.getString("sendAnalytics"));
                    ICSOpenVPNApplication.prefsEditor.putString("apiKeys", remoteConfig.getString("apiKeys"));
                    ICSOpenVPNApplication.prefsEditor.putString("apiDomain", remoteConfig.getString("apiDomain"));
                    ICSOpenVPNApplication.prefsEditor.putString("apiProto", remoteConfig.getString("apiProto"));
                    ICSOpenVPNApplication.prefsEditor.putString("apiFilename", remoteConfig.getString("apiFilename"));
                    ICSOpenVPNApplication.prefsEditor.putString("locationPriority", remoteConfig.getString("locationPriority"));
                    ICSOpenVPNApplication.prefsEditor.putString("blockedCountries", remoteConfig.getString("blockedCountries"));
                    ICSOpenVPNApplication.prefsEditor.putString("analyticsTime", remoteConfig.getString("analyticsTime"));
                    ICSOpenVPNApplication.prefsEditor.putString("serverKey", remoteConfig.getString("serverKey"));

                    // The remote key names differ in case or spelling from the preference keys for
                    // the next few values, for example "locationApi" is stored as "locationAPI",
                    // so reads elsewhere must use the preference name.
                    ICSOpenVPNApplication.prefsEditor.putString("locationAPI", remoteConfig.getString("locationApi"));
                    ICSOpenVPNApplication.prefsEditor.putString("analyticsAPI", remoteConfig.getString("analyticsApi"));
                    ICSOpenVPNApplication.prefsEditor.putString("feedbackAPI", remoteConfig.getString("feedbackApi"));
                    ICSOpenVPNApplication.prefsEditor.putString("defaultFailOverIP", remoteConfig.getString("defaultFailOverIP"));
                    ICSOpenVPNApplication.prefsEditor.putString("anaPackageAPI", remoteConfig.getString("anaPackageApi"));
                    ICSOpenVPNApplication.prefsEditor.putString("excludedPackageList", remoteConfig.getString("excludedPackageList"));
                    ICSOpenVPNApplication.prefsEditor.putString("excludeWordList", remoteConfig.getString("excludeWordList"));
                    ICSOpenVPNApplication.prefsEditor.putString("excludeSourceList", remoteConfig.getString("excludeSourceList"));
                    ICSOpenVPNApplication.prefsEditor.putString("pingURL", remoteConfig.getString("pingUrl"));

                    // Live App Config
                    ICSOpenVPNApplication.prefsEditor.putString("checkLiveApp", remoteConfig.getString("checkLiveApp"));

                    // Billing Config
                    ICSOpenVPNApplication.prefsEditor.putString("freeTimeEnable", remoteConfig.getString("freeTimeEnable"));
                    ICSOpenVPNApplication.prefsEditor.putString("freeTimeButtonText", remoteConfig.getString("freeTimeButtonText"));
                    ICSOpenVPNApplication.prefsEditor.putString("freeTimeAdText", remoteConfig.getString("freeTimeAdText"));
                    ICSOpenVPNApplication.prefsEditor.putString("freeTimeDuration", remoteConfig.getString("freeTimeDuration"));
                    ICSOpenVPNApplication.prefsEditor.putString("freeTimeAdInterval", remoteConfig.getString("freeTimeAdInterval"));
                    ICSOpenVPNApplication.prefsEditor.putString("freeTimeInterstitialAdList", remoteConfig.getString("freeTimeInterstitialAdList"));
                    ICSOpenVPNApplication.prefsEditor.putString("freeTimeInterstitialAdProtoList", remoteConfig.getString("freeTimeInterstitialAdProtoList"));
                    ICSOpenVPNApplication.prefsEditor.putString("freeTimeNotificationTime", remoteConfig.getString("freeTimeNotificationTime"));
                    ICSOpenVPNApplication.prefsEditor.putString("freeTimeInitialDuration", remoteConfig.getString("freeTimeInitialDuration"));
                    ICSOpenVPNApplication.prefsEditor.putString("inAppUpdateEnable", remoteConfig.getString("inAppUpdateEnable"));
                    ICSOpenVPNApplication.prefsEditor.putString("freeTimeButtonEnable", remoteConfig.getString("freeTimeButtonEnable"));
                    // Read later as "appID" and sent as query parameter 10 in selectServerAddress.
                    ICSOpenVPNApplication.prefsEditor.putString("appID", remoteConfig.getString("appId"));

                    // Other Configs
                    ICSOpenVPNApplication.prefsEditor.putString("maintenanceLink", remoteConfig.getString("maintenanceLink"));
                    ICSOpenVPNApplication.prefsEditor.putString("gitNotificationIntervalTime", remoteConfig.getString("gitNotificationIntervalTime"));
                    ICSOpenVPNApplication.prefsEditor.putString("gitNotificationInactiveDays", remoteConfig.getString("gitNotificationInactiveDays"));
                    ICSOpenVPNApplication.prefsEditor.putString("privacyPolicyLink", remoteConfig.getString("privacyPolicyLink"));
                    ICSOpenVPNApplication.prefsEditor.putString("satisfactoryUsage", remoteConfig.getString("satisfactoryUsage"));
                    ICSOpenVPNApplication.prefsEditor.putString("supportEmail", remoteConfig.getString("supportEmail"));
                    ICSOpenVPNApplication.prefsEditor.putString("reportList", remoteConfig.getString("reportList"));

                    ICSOpenVPNApplication.prefsEditor.putString("satisfactoryDuration", remoteConfig.getString("satisfactoryDuration"));
                    ICSOpenVPNApplication.prefsEditor.putString("serverFlashList", remoteConfig.getString("serverFlashList"));
                    ICSOpenVPNApplication.prefsEditor.putString("gitNotificationImageName", remoteConfig.getString("gitNotificationImageName"));
                    ICSOpenVPNApplication.prefsEditor.putString("gitNotificationFilename", remoteConfig.getString("gitNotificationFilename"));

                    ICSOpenVPNApplication.prefsEditor.putString("configAPI", remoteConfig.getString("configAPI"));
                    ICSOpenVPNApplication.prefsEditor.putString("testUIDList", remoteConfig.getString("testUIDList"));
                    ICSOpenVPNApplication.prefsEditor.putString("blockUIDList", remoteConfig.getString("blockUIDList"));

                    ICSOpenVPNApplication.prefsEditor.putString("connectCount", remoteConfig.getString("connectCount"));
                    ICSOpenVPNApplication.prefsEditor.putString("connectDuration", remoteConfig.getString("connectDuration"));

                    ICSOpenVPNApplication.prefsEditor.putString("issuedOperatorList", remoteConfig.getString("issuedOperatorList"));
                    ICSOpenVPNApplication.prefsEditor.putString("tlsOperatorList", remoteConfig.getString("tlsOperatorList"));
                    ICSOpenVPNApplication.prefsEditor.putString("networkSite", remoteConfig.getString("networkSite"));
                    ICSOpenVPNApplication.prefsEditor.putString("subscriptionIds", remoteConfig.getString("subscriptionIds"));
                    ICSOpenVPNApplication.prefsEditor.putString("domainName", remoteConfig.getString("domainName"));


                    // Load Boolean by key
                    ICSOpenVPNApplication.prefsEditor.putBoolean("premiumMode", remoteConfig.getBoolean("premiumMode"));

                    // Narrowed from long to int and kept in a static field rather than in
                    // preferences.
                    latestVersionCode = (int) remoteConfig.getLong("latestVersionCode");

                    // Committed synchronously, so applyRemoteConfig, called next, reads the new
                    // values.
                    ICSOpenVPNApplication.prefsEditor.commit();
                }

                // Runs applyRemoteConfig even when the fetch failed, so the launch continues with
                // stored or default values.
                if (!configLoaded) {
                    configLoaded = true;
                    applyRemoteConfig();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception ex) {
                ex.printStackTrace();

                if (!configLoaded) {
                    configLoaded = true;
                    applyRemoteConfig();
                }
            }
        });
    }

    /**
     * For each product, logs its id and price, then appends it to productList. Subscriptions take
     * the formatted price of the first pricing phase of the first offer, and other products use
     * the one-time price. A subscription with no offers would make get(0) throw.
     */
    @Override
    public void onProductsFetched(List productDetailsList) {
        for (Object object : productDetailsList) {

            ProductDetails productDetails = (ProductDetails) object;
            String productId = productDetails.getProductId();
            String price;

            if (Objects.equals(productDetails.getProductType(), ProductType.SUBS)) {
                PricingOffer offerDetails = (PricingOffer) productDetails.getSubscriptionOffers().get(0);
                PricingOffer.PricingPhase pricingPhase = (PricingOffer.PricingPhase) offerDetails.getPricingPhases().get(0);
                price = pricingPhase.getFormattedPrice();
            } else {
                price = productDetails.getOneTimePrice();
            }

            Log.d("IABModule", "onProductsFetched Product: " + productId);
            Log.d("IABModule", "onProductsFetched Price: " + price);

            // Keep the fetched product in the productList for the purchase screen
            ICSOpenVPNApplication.productList.add(productDetails);
        }
    }

    /**
     * Sets up billing, loads the API lists, and routes the launch flow. A blocked device,
     * maintenance mode, "install" mode or being offline each end in a dialog. Otherwise
     * ServerConfigTask loads server endpoints. It runs once per fetch, guarded by configLoaded.
     */
    void applyRemoteConfig() {

        List<String> subscriptionIds = new ArrayList<>();

        String subscriptionIdsStr = ICSOpenVPNApplication.prefs.getString("subscriptionIds", "").trim();

        // Splits on commas and drops blank entries, so " a, ,b " gives the ids a and b.
        if (!subscriptionIdsStr.isEmpty()) {
            String[] subscriptionIdsArray = subscriptionIdsStr.split(",");
            for (String id : subscriptionIdsArray) {
                String trimmedId = id.trim();
                if (!trimmedId.isEmpty()) {
                    subscriptionIds.add(trimmedId);
                }
            }
        }

        // The billing client is created only when ids are configured, so consentInfo can stay
        // null, and proceedToNextScreen checks for that.
        if (!subscriptionIdsStr.isEmpty()) {
            ICSOpenVPNApplication.consentInfo = new PurchaseDates(this, licenseKey)
                    .setProductIds(subscriptionIds)
                    .build()
                    .start();

            ICSOpenVPNApplication.consentInfo.setListener(this);
        }

        // The API lists are refreshed only outside maintenance. In other modes the static values
        // from earlier are kept.
        if (ICSOpenVPNApplication.prefs.getString("maintenanceMode", "false").equals("false")) {
            // Load API Data from remote config
            apiKeys = ICSOpenVPNApplication.prefs.getString("apiKeys", "").split(",");
            apiDomains = ICSOpenVPNApplication.prefs.getString("apiDomain", "").split(",");
            apiProtos = ICSOpenVPNApplication.prefs.getString("apiProto", "").split(",");
            apiFilename = ICSOpenVPNApplication.prefs.getString("apiFilename", "");
            apiPath = ICSOpenVPNApplication.prefs.getString("locationAPI", "");
            locationPriority = ICSOpenVPNApplication.prefs.getString("locationPriority", "");
            // The stored value must be an integer string, because Integer.parseInt is applied to
            // it directly.
            locationApiHitDays = Integer.parseInt(ICSOpenVPNApplication.prefs.getString("locationApiHitDays", "3"));
            blockedCountries = ICSOpenVPNApplication.prefs.getString("blockedCountries", "").split(",");
        }

        // Cleared on each pass, and set again below only if this pass shows a dead-end dialog.
        connectionErrorShown = false;
        blockingDialogShown = false;

        final String testDevicesID = ICSOpenVPNApplication.prefs.getString("testUIDList", "");
        final String blockedDevicesID = ICSOpenVPNApplication.prefs.getString("blockUIDList", "");

        if (!testDevicesID.isEmpty()) {
            // Match by substring on the stored android_id: a listed test device has its full
            // remote config posted to "configAPI".
            if (testDevicesID.contains(ICSOpenVPNApplication.prefs.getString("android_id", ""))) {
                postConfigReport();
            }
        }

        // The blocked-device test is a substring match against the stored android_id, and it is
        // checked before the maintenance modes.
        if (!blockedDevicesID.isEmpty() && blockedDevicesID.contains(ICSOpenVPNApplication.prefs.getString("android_id", ""))) {
            showServiceUnavailable();
        } else if (isNetworkAvailable() && ICSOpenVPNApplication.prefs.getString("maintenanceMode", "false").equals("true")) {
            // Maintenance
            AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity, R.style.AppAlertDialog);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle("Warning");
            builder.setCancelable(false);
            builder.setMessage(ICSOpenVPNApplication.prefs.getString("maintenanceMessage", ""));
            builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                    System.exit(0);
                }
            });

            // Recorded so that a later verifyInstallation pass refetches the config instead of
            // reusing it.
            blockingDialogShown = true;
            if (!currentActivity.isFinishing()) {
                builder.show();
            }
        } else if (ICSOpenVPNApplication.prefs.getString("maintenanceMode", "false").equals("install")) {
            // "install" mode shows the maintenance message with a button that opens
            // "maintenanceLink" and then ends the process. The catch retries the same intent.
            AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity, R.style.AppAlertDialog);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle("Warning");
            builder.setCancelable(false);
            builder.setMessage(ICSOpenVPNApplication.prefs.getString("maintenanceMessage", ""));
            builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();

                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(ICSOpenVPNApplication.prefs.getString("maintenanceLink", ""))));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(ICSOpenVPNApplication.prefs.getString("maintenanceLink", ""))));
                    }

                    finish();
                    System.exit(0);
                }
            });
            if (!currentActivity.isFinishing()) {
                builder.show();
            }
        } else if (isNetworkAvailable() && ICSOpenVPNApplication.prefs.getString("defaultFailOverIP", "").length() != 0) {
            // Sets the per-protocol lists here as well as in loadServerEndpoints before starting
            // the background task.
            protoFilenames = ICSOpenVPNApplication.prefs.getString("allProtoGitFilenameList", "").split(",");
            protoFailOverIps = ICSOpenVPNApplication.prefs.getString("allProtoFailOverIPList", "").split(",");
            protoFailOverGitLink = ICSOpenVPNApplication.prefs.getString("allProtoFailOverGitLink", "");

            // ServerConfigTask must run on a worker thread because loadServerEndpoints makes
            // blocking network calls.
            new ServerConfigTask().execute(new URL[]{});
        } else {
            // Reached when offline, or when "defaultFailOverIP" is empty. Try Again clears both
            // config flags so startLoading fetches and applies the config again.
            AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity, R.style.AppAlertDialog);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle("Warning");
            builder.setCancelable(false);
            builder.setMessage("Please check your internet connection");
            builder.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    configFetched = false;
                    configLoaded = false;
                    startLoading();
                }
            });

            // Recorded so that verifyInstallation also resets the config flags if it is reached
            // again.
            connectionErrorShown = true;
            if (!currentActivity.isFinishing()) {
                builder.show();
            }
        }
    }

    /**
     * Background step of the launch flow: onPreExecute starts the ad SDKs on the UI thread,
     * doInBackground loads server endpoints off the main thread, and onPostExecute marks the
     * config fetched and chooses between the update check and proceedToNextScreen.
     */
    private class ServerConfigTask extends AsyncTask<URL, Integer, Long> {

        /**
         * Always returns 0. Only the side effects of loadServerEndpoints matter.
         */
        protected Long fetchServerEndpoints(URL... urls) {
            loadServerEndpoints();
            return 0L;
        }

        /**
         * Runs on the UI thread after the server lookup. An "inAppUpdateEnable" value of "false"
         * skips the update check entirely.
         */
        protected void onEndpointsFetched(Long result) {
            // Later calls to startLoading see this and go straight to checkInAppUpdate instead of
            // fetching again.
            configFetched = true;

            inAppUpdateMode = ICSOpenVPNApplication.prefs.getString("inAppUpdateEnable", "false");
            if (inAppUpdateMode.equals("false")) {
                proceedToNextScreen();
            } else {
                // The update check starts at most once per process, even if the task runs again
                // after a retry.
                if (!updateCheckStarted) {
                    updateCheckStarted = true;
                    checkInAppUpdate();
                }
            }
        }

        protected void onPreExecute() {
            super.onPreExecute();

            // Ads are started before the server lookup so they can load during the splash delay.
            // AdModule.adProviderEnabled[2] decides the second argument.
            ICSOpenVPNApplication.adsManager.initThirdPartySdks(currentActivity, AdModule.adProviderEnabled[2]);
            ICSOpenVPNApplication.adsManager.startAds(currentActivity);
        }

        /**
         * Runs on the worker thread, and delegates to fetchServerEndpoints so the work is kept in
         * one method.
         */
        @Override
        protected Long doInBackground(URL... urls) {
            return fetchServerEndpoints(urls);
        }

        /**
         * Runs on the UI thread once doInBackground returns.
         */
        @Override
        protected void onPostExecute(Long result) {
            onEndpointsFetched(result);
        }
    }

    /**
     * Makes sure a server line is stored under "serverIPUDP" together with its protocol, timeout,
     * retry and optional operator fields. With no current protocol it picks a default server. With
     * one, it refetches when the stored line no longer fits. Before that, version and premium
     * changes can clear "currentProto" to force a new selection. Runs on the worker thread.
     */
    public void loadServerEndpoints() {
        protoFilenames = ICSOpenVPNApplication.prefs.getString("allProtoGitFilenameList", "").split(",");
        // Obtain failover ip and git link from config
        protoFailOverIps = ICSOpenVPNApplication.prefs.getString("allProtoFailOverIPList", "").split(",");
        protoFailOverGitLink = ICSOpenVPNApplication.prefs.getString("allProtoFailOverGitLink", "");

        // When "requestForNewVersion" is "true", a stored "appVersion" below 10074 clears the
        // protocol so a new server is selected. The stored version is then set to 10074.
        if (ICSOpenVPNApplication.prefs.getString("requestForNewVersion", "").equalsIgnoreCase("true")) {
            if (ICSOpenVPNApplication.prefs.getInt("appVersion", 10074) < 10074) {
                ICSOpenVPNApplication.prefsEditor.putString("currentProto", "");
            }
            ICSOpenVPNApplication.prefsEditor.putInt("appVersion", 10074);
            ICSOpenVPNApplication.prefsEditor.commit();
        }

        // The first time premium is seen, "currentProto" is cleared once, and "premiumServer"
        // prevents the clear from happening again.
        if (ICSOpenVPNApplication.prefs.getBoolean("premium", false)) {
            if (!ICSOpenVPNApplication.prefs.getBoolean("premiumServer", false)) {
                ICSOpenVPNApplication.prefsEditor.putString("currentProto", "");
                ICSOpenVPNApplication.prefsEditor.putBoolean("premiumServer", true);
                ICSOpenVPNApplication.prefsEditor.commit();
            }
        }

        // Server Configuration
        String protoGit = ICSOpenVPNApplication.prefs.getString("defaultFailOverGitFilename", "");
        // Defaults for a first selection: the JSON filename and the failover address list both
        // come from remote config.
        String baseAddress = ICSOpenVPNApplication.prefs.getString("defaultFailOverIP", "");

        //sets failover ip as default
        if (ICSOpenVPNApplication.prefs.getString("currentProto", "").isEmpty()) {
            // Requests with the protocol code at apiProtos[6]. apiProtos must therefore hold at
            // least seven entries, or this call throws.
            String server = selectServerAddress(apiProtos[6], protoFailOverGitLink + protoGit, baseAddress, "");
            // The line is split on single spaces. A line with at least seven fields is stored, and
            // anything shorter leaves the stored server unchanged.
            String[] items = server.split(" ");

            if (items.length > 6) {
                ICSOpenVPNApplication.prefsEditor.putString("serverIPUDP", server);
                ICSOpenVPNApplication.prefsEditor.putString("udpMode", "true");
                // Field 5 is stored as "timeout", field 6 as "retry", field 0 as "currentProto",
                // and field 7, when present, as "operator". For example, "P5 a b c d 30 3 x"
                // stores timeout 30, retry 3, protocol P5 and operator x.
                ICSOpenVPNApplication.prefsEditor.putString("timeout", items[5]);
                ICSOpenVPNApplication.prefsEditor.putString("retry", items[6]);
                ICSOpenVPNApplication.prefsEditor.putString("currentProto", items[0]);
                if (items.length > 7) {
                    ICSOpenVPNApplication.prefsEditor.putString("operator", items[7]);
                }
                ICSOpenVPNApplication.prefsEditor.commit();
            }

            // Read back from preferences, so the static field reflects the stored value whether or
            // not the selection above succeeded.
            currentProto = ICSOpenVPNApplication.prefs.getString("currentProto", "");
        } else {
            currentProto = ICSOpenVPNApplication.prefs.getString("currentProto", "");

            // Field 2 of the stored line is the flag that is checked against "serverFlashList".
            String[] brokenServerItems = ICSOpenVPNApplication.prefs.getString("serverIPUDP", "").split("\\s+");
            String serverFlag = "";
            if (brokenServerItems.length > 1) {
                serverFlag = brokenServerItems[2];
            }
            // Refetches when the stored line no longer contains the current protocol, or when its
            // flag appears in "serverFlashList". An empty flag always matches, because
            // contains("") is true for any string.
            if (!ICSOpenVPNApplication.prefs.getString("serverIPUDP", "").contains(currentProto)
                    || ICSOpenVPNApplication.prefs.getString("serverFlashList", "").contains(serverFlag)) {
                String protocol = "";
                // Only "P5" picks protocol "5" and index 1 of the per-protocol lists. Any other
                // protocol sends an empty protocol code with the default filename and addresses.
                switch (currentProto) {
                    case "P5":
                        protocol = "5";
                        protoGit = protoFilenames[1];
                        baseAddress = protoFailOverIps[1];
                        break;
                }

                // The result is stored only if it has at least seven fields, the same rule used
                // for a first selection.
                String server = selectServerAddress(protocol, protoFailOverGitLink + protoGit, baseAddress, "");
                String[] items = server.split(" ");

                if (items.length > 6) {
                    ICSOpenVPNApplication.prefsEditor.putString("serverIPUDP", server);
                    ICSOpenVPNApplication.prefsEditor.putString("udpMode", "true");
                    ICSOpenVPNApplication.prefsEditor.putString("timeout", items[5]);
                    ICSOpenVPNApplication.prefsEditor.putString("retry", items[6]);
                    ICSOpenVPNApplication.prefsEditor.putString("currentProto", items[0]);
                    if (items.length > 7) {
                        ICSOpenVPNApplication.prefsEditor.putString("operator", items[7]);
                    }
                    ICSOpenVPNApplication.prefsEditor.commit();


                }
            }
        }
    }

    /**
     * Appends every fetched purchase to configList, whatever the product type. It then resets
     * "premium" and raises it again only when the billing client reports a purchase and the list
     * is not empty, storing the remaining duration.
     */
    @Override
    public void onPurchaseProductsFetched(ProductType productType, List products) {

        switch (productType) {
            case SUBS:
                ICSOpenVPNApplication.configList.addAll(products);
                Log.d("IABModule", "onPurchaseProductsFetched: SUBS");
                break;
            case INAPP:
                ICSOpenVPNApplication.configList.addAll(products);
                Log.d("IABModule", "onPurchaseProductsFetched: INAPP");
                break;
            case COMBINED:
                ICSOpenVPNApplication.configList.addAll(products);
                Log.d("IABModule", "onPurchaseProductsFetched: COMBINED");
                break;
        }

        for (Object product : products) {
            Purchase purchase = (Purchase) product;
            Log.d("IABModule", "onPurchaseProductsFetched: " + purchase.getProductId());
        }

        // Check if the device is purchased
        ICSOpenVPNApplication.prefsEditor.putBoolean("premium", false);
        // Same premium rule as in onProductsPurchased, so both callbacks leave the preferences in
        // the same state.
        if (ICSOpenVPNApplication.consentInfo.isPurchased() && !ICSOpenVPNApplication.configList.isEmpty()) {
            ICSOpenVPNApplication.prefsEditor.putBoolean("premium", true);

            long remainingDuration = ICSOpenVPNApplication.consentInfo.getDurationMs(ICSOpenVPNApplication.configList);
            ICSOpenVPNApplication.prefsEditor.putString("freeTimeInitialDuration", remainingDuration + "");
        }

        ICSOpenVPNApplication.prefsEditor.commit();
    }

    /**
     * Posts every remote config key and its string value to the "configAPI" URL on a background
     * thread, formatted as a JSON-like object, Base64-encoded and URL-encoded into the form field
     * "a". Failures are caught and ignored, so this report never affects the launch flow.
     */
    void postConfigReport() {
        AsyncTask.execute(new Runnable() {
            public void run() {
                try {

                    // The key set is fetched twice, once to size the array and once to fill it, so
                    // both reads must return the same keys.
                    final int noOfAttributes = remoteConfig.getAll().keySet().size();
                    String[] attributesArray = new String[noOfAttributes];
                    remoteConfig.getAll().keySet().toArray(attributesArray);
                    StringBuilder formattedConfig = new StringBuilder();

                    // Writes "key":"value" pairs separated by commas, with no comma after the last
                    // pair. For example, keys a and b give "a":"1","b":"2".
                    for (int attributeCounter = 0; attributeCounter < noOfAttributes; attributeCounter++) {
                        formattedConfig.append("\"");
                        formattedConfig.append(attributesArray[attributeCounter]);
                        formattedConfig.append("\"");
                        formattedConfig.append(":");
                        formattedConfig.append("\"");
                        formattedConfig.append(remoteConfig.getString(attributesArray[attributeCounter]));
                        formattedConfig.append("\"");
                        if (attributeCounter != noOfAttributes - 1) {
                            formattedConfig.append(",");
                        }
                    }

                    HostnameVerifier hv =
                            new HostnameVerifier() {
                                public boolean verify(String host, SSLSession session) {
                                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
                                }
                            };

                    // Post the full remote configuration
                    URL remoteUrl = new URL(ICSOpenVPNApplication.prefs.getString("configAPI", ""));
                    // The body is wrapped in braces, Base64-encoded, then URL-encoded, so the
                    // Base64 characters + / = survive form encoding.
                    String data = "a=" + URLEncoder.encode(new String(Base64Encoder.encode(("{\n" + formattedConfig + " }").getBytes())), "UTF-8");

                    HttpsURLConnection con = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(remoteUrl.openConnection());
                    con.setRequestMethod("POST");
                    con.setRequestProperty("Content-Length", "" + data.getBytes().length);
                    con.setDoOutput(true);
                    con.setDoInput(true);
                    con.setHostnameVerifier(hv);

                    DataOutputStream os = new DataOutputStream(con.getOutputStream());
                    os.writeBytes(data);
                    // Reading the response code sends the request written to the stream above and
                    // waits for the reply. The result is only logged.
                    if (con.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                        Log.e("", "Success");
                    } else {
                        Log.e("", "Fail");
                    }
                    os.flush();
                    os.close();
                    con.disconnect();
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Final routing step. A forced update with a newer latestVersionCode blocks with the update
     * dialog. Otherwise it syncs "premium" from billing, then opens the main screen either after
     * the loading delay or at once, showing an app-open ad first for non-premium users when both
     * ad preferences are set.
     */
    public void proceedToNextScreen() {
        // latestVersionCode is 0 until a fetch succeeds, so the forced dialog needs a successful
        // fetch in the current process.
        if (ICSOpenVPNApplication.prefs.getString("inAppUpdateEnable", "false").equalsIgnoreCase("forceUpdate") && latestVersionCode > 10074) {
            showForceUpdateDialog();
        } else {
            // Only raises the premium flag here, and never clears it, unlike the purchase
            // callbacks.
            if (ICSOpenVPNApplication.consentInfo != null && ICSOpenVPNApplication.consentInfo.isPurchased()) {
                if (!ICSOpenVPNApplication.prefs.getBoolean("premium", false) && !ICSOpenVPNApplication.configList.isEmpty()) {
                    ICSOpenVPNApplication.prefsEditor.putBoolean("premium", true);

                    long remainingDuration = ICSOpenVPNApplication.consentInfo.getDurationMs(ICSOpenVPNApplication.configList);
                    ICSOpenVPNApplication.prefsEditor.putString("freeTimeInitialDuration", remainingDuration + "");
                }
            }

            // A delay equal to "loadingTime" is used when ad loading failed or ads may be
            // requested. When ads may not be requested, -1 skips the delay.
            if (ICSOpenVPNApplication.adLoadFailed) {
                loadingCountdown = Integer.parseInt(ICSOpenVPNApplication.prefs.getString("loadingTime", "5000")) / 1000;
            } else {
                if (AdModule.consentInformation.canRequestAds()) {
                    loadingCountdown = Integer.parseInt(ICSOpenVPNApplication.prefs.getString("loadingTime", "5000")) / 1000;
                } else {
                    loadingCountdown = -1;
                }
            }

            // For example, "5000" gives 5 s and a 5000 ms delay. A value below 1000 gives 0
            // seconds, which takes the no-delay branch like -1.
            if ((loadingCountdown * 1000) > 0) {

                long loadingDuration = loadingCountdown * 1000;

                new android.os.Handler().postDelayed(new Runnable() {
                    public void run() {

                        // An app-open ad is tried only for non-premium users when both
                        // "primaryAppOpenAd" and "googleAppOpenAdId" are set.
                        if (!ICSOpenVPNApplication.prefs.getBoolean("premium", false) && !ICSOpenVPNApplication.prefs.getString("primaryAppOpenAd", "").isEmpty() && !ICSOpenVPNApplication.prefs.getString("googleAppOpenAdId", "").isEmpty()) {
                            // If the ad module reports that it could not show the ad, the main
                            // screen opens at once. When the ad is shown, the ad flow is left to
                            // continue the navigation.
                            if (!ICSOpenVPNApplication.adsManager.showAppOpenAd(ICSOpenVPNApplication.prefs.getString("primaryAppOpenAd", ""), true)) {
                                openMainScreen();
                            }

                            appOpenAdShown = true;
                        } else {
                            openMainScreen();
                            appOpenAdShown = false;
                        }
                    }
                }, loadingDuration);
            } else {
                // No-delay path: it applies the same ad rule only if ads may be requested, and
                // otherwise opens the main screen directly.
                if (AdModule.consentInformation.canRequestAds()) {
                    if (!ICSOpenVPNApplication.prefs.getBoolean("premium", false) && !ICSOpenVPNApplication.prefs.getString("primaryAppOpenAd", "").isEmpty() && !ICSOpenVPNApplication.prefs.getString("googleAppOpenAdId", "").isEmpty()) {
                        appOpenAdShown = true;
                        if (!ICSOpenVPNApplication.adsManager.showAppOpenAd(ICSOpenVPNApplication.prefs.getString("primaryAppOpenAd", ""), true)) {
                            openMainScreen();
                        }
                    } else {
                        openMainScreen();
                        appOpenAdShown = false;
                    }
                } else {
                    openMainScreen();
                    appOpenAdShown = false;
                }
            }
        }
    }

}
