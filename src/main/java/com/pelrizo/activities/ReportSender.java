/*
 * Builds the analytics or user-report payload and posts it on a background thread, then hands its
 * result steps to the UI thread. With no keywords, no description and an existing log file, it is
 * an automatic upload: it attaches logFile.txt and, on HTTP 200, deletes the file and stamps
 * "analyticsSendTime". Anything else is a user report that sends the matching report-list indices
 * and the description and shows a sent or error toast. Device fields, the base64 purchase JSON and
 * the log form one JSON text, which is base64-encoded and posted as form field "a". Each finished
 * path ends with ExitAfterReport or ExitAfterReportFailure, which exit the app when exitAfter was
 * requested.
 */
package com.pelrizo.activities;

import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import codec.Base64Encoder;

import org.json.JSONObject;

class ReportSender implements Runnable {
    final MainActivity activity;
    /**
     * Report keywords, matched as substrings against the "reportList" pref; empty for automatic
     * uploads.
     */
    final java.util.List keywords;
    final String description;
    final boolean exitAfter;

    ReportSender(MainActivity activity, java.util.List keywords, String description, boolean exitAfter) {
        this.activity = activity;
        this.keywords = keywords;
        this.description = description;
        this.exitAfter = exitAfter;
    }

    @Override
    public void run() {
        // Starts true, so a failure before the mode is known still shows the error toast; from the
        // assignment below, it follows userReport.
        boolean toast = true;
        try {
            if (!MainActivity.sendAnalytics) {
                activity.runOnUiThread(new ExitAfterReport(this));
                return;
            }
            String purchaseInfo = MainActivity.purchaseInfoJson();
            String installTime = "";
            String updateTime = "";
            String localAnalyticsUrl = "";
            // An empty "analyticsAPI" leaves the URL empty, and new URL("") throws, so the send
            // falls into the catch.
            if (!MainActivity.prefs.getString("analyticsAPI", "").isEmpty()) {
                localAnalyticsUrl = MainActivity.prefs.getString("analyticsAPI", "");
            }
            // Load app info
            if (MainActivity.prefs.getString("app_name", "").isEmpty()) {
                MainActivity.prefsEditor.putString("device", Build.MODEL);
                MainActivity.prefsEditor.putString("app_name", "com.pelrizo");
                MainActivity.prefsEditor.putString("os", String.valueOf(Build.VERSION.SDK_INT));
                MainActivity.prefsEditor.putString("app_version", "1.7.4");
                MainActivity.prefsEditor.commit();
            }
            if (!activity.firebaseInstallId.isEmpty()) {
                SharedPreferences.Editor editor = MainActivity.prefs.edit();
                editor.putString("fiamID", activity.firebaseInstallId);
                editor.commit();
            }
            // Load log file content
            File dir = MainActivity.currentActivity.getFilesDir();
            File file = new File(dir, "logFile.txt");
            boolean userReport = file.exists();
            // Stays null when no file is read, and the text null then lands inside the log array.
            String logFileContent = null;
            // A present file with no keywords and no text is the automatic upload; any keyword or
            // description, or no file at all, makes a user report.
            if (userReport && keywords.isEmpty() && description.isEmpty()) {
                userReport = false;
                logFileContent = activity.readFileText(MainActivity.currentActivity, "logFile.txt");
            } else {
                userReport = true;
            }
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("GMT+6"));
                // Install and update times are formatted in GMT+6, like the session stamps; a
                // lookup failure leaves them empty.
                long installTimeLong = MainActivity.currentActivity.getPackageManager().getPackageInfo(MainActivity.currentActivity.getPackageName(), 0).firstInstallTime;
                installTime = sdf.format(new Date(installTimeLong));
                long updateTimeLong = MainActivity.currentActivity.getPackageManager().getPackageInfo(MainActivity.currentActivity.getPackageName(), 0).lastUpdateTime;
                updateTime = sdf.format(new Date(updateTimeLong));
            } catch (Exception e) {
            }
            // Only a user report shows the error toast on failure
            toast = userReport;

            // Collect indices of the report list entries matching the given keywords
            String[] reportList = MainActivity.prefs.getString("reportList", "").split(",");
            StringBuilder encodedReportList = new StringBuilder();
            // Each keyword is tested against every entry, so with reportList "Slow speed,No
            // connect" the keyword "connect" yields "1", and an entry matched by two keywords is
            // listed twice.
            for (int i = 0; i < keywords.size(); i++) {
                for (int j = 0; j < reportList.length; j++) {
                    if (reportList[j].contains((CharSequence) keywords.get(i))) {
                        if (encodedReportList.length() == 0) {
                            encodedReportList = new StringBuilder(String.valueOf(j));
                        } else {
                            encodedReportList.append(",").append(j);
                        }
                    }
                }
            }
            String android_id = MainActivity.prefs.getString("android_id", "");
            String device = MainActivity.prefs.getString("device", "");
            String platform = MainActivity.platformName;
            String os = MainActivity.prefs.getString("os", "");
            String app_name = MainActivity.prefs.getString("app_name", "");
            String app_version = MainActivity.prefs.getString("app_version", "");
            // The purchase JSON is base64-encoded on its own and embedded as a string; the whole
            // payload is then encoded again and URL-encoded as "a".
            byte[] purchaseInfoBytes = Base64Encoder.encode(purchaseInfo.getBytes());
            byte[] analyticsBytes = Base64Encoder.encode(("{\n" +
                    " \"u_id\":\"" + android_id + "\",\n" +
                    "  \"device\":\"" + device + "\",\n" +
                    "  \"platform\":\"" + platform + "\",\n" +
                    "  \"os\":\"" + os + "\",\n" +
                    "  \"appname\":\"" + app_name + "\",\n" +
                    "  \"app_version\":\"" + app_version + "\",\n" +
                    "  \"firstInstallTime\":\"" + installTime + "\",\n" +
                    "  \"lastUpdateTime\":\"" + updateTime + "\",\n" +
                    "  \"purchaseInfo\":\"" + new String(purchaseInfoBytes) + "\",\n" +
                    "  \"fcm_number\":\"" + MainActivity.prefs.getString("fcmNumber", "") + "\",\n" +
                    "  \"fiamID\":\"" + MainActivity.prefs.getString("fiamID", "") + "\",\n" +
                    "  \"i\":\"" + encodedReportList + "\",\n" +
                    "  \"iDesc\":" + JSONObject.quote(description) + ",\n" +
                    "  \"log\": [\n" + logFileContent + "  ]\n" +
                    "}").getBytes());
            String qStr = "a=" + URLEncoder.encode(new String(analyticsBytes), "UTF-8");

            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                SSLContext sslcontext = SSLContext.getInstance("TLS");
                // null trust managers keep the platform's certificate checks
                sslcontext.init(null, null, null);
                HttpsURLConnection.setDefaultSSLSocketFactory(sslcontext.getSocketFactory());
            }
            HostnameVerifier hv =
                    new DefaultHostnameCheck(this);

            HttpsURLConnection conn = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(new URL(localAnalyticsUrl).openConnection());
            conn.setRequestMethod("POST");
            // Content-Length counts bytes in the platform charset; after URL-encoding the text is
            // ASCII, so it equals the string length.
            conn.setRequestProperty("Content-Length", "" + qStr.getBytes().length);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setHostnameVerifier(hv);
            OutputStream out = conn.getOutputStream();
            DataOutputStream stmt = new DataOutputStream(out);
            stmt.writeBytes(qStr);
            stmt.flush();
            stmt.close();
            Log.i("STATUS", String.valueOf(conn.getResponseCode()));
            Log.i("MSG", conn.getResponseMessage());
            conn.disconnect();

            // Only an automatic upload deletes the log and stamps the send time, so a failed one
            // keeps its entries for the next attempt.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                if (!userReport)
                {
                    // delete the file only when the report was sent successfully
                    activity.deleteFile(new File(activity.getApplicationContext().getFilesDir(), "logFile.txt"));
                    MainActivity.prefsEditor.putString("analyticsSendTime", activity.nowAsString());
                    MainActivity.prefsEditor.commit();
                }
                else
                {
                    MainActivity.currentActivity.runOnUiThread(new ReportSentToast(this));
                }
            } else {
                if (userReport)
                {
                    MainActivity.currentActivity.runOnUiThread(new ReportErrorToast(this));
                }
            }
            activity.runOnUiThread(new ExitAfterReport(this));
        } catch (Exception e) {
            if (toast) {
                MainActivity.currentActivity.runOnUiThread(new ReportErrorToastFallback(this));
            }
            e.printStackTrace();
            activity.runOnUiThread(new ExitAfterReportFailure(this));
        }
    }
}
