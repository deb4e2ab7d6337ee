/*
 * Exercises the main screen of a free user under Robolectric against a local HTTPS
 * ProviderBackend, whose address fills every API preference. setUp starts the backend, writes the
 * config values into the application preferences and resets MainActivity's and VpnManager's static
 * state. tearDown unregisters the screen and MainFragment from VpnManager and stops the backend.
 * VPN sessions are driven by vpn, which reports a state through VpnManager and drains the main
 * looper. Network effects are read from backend.requests. waitFor polls them while still draining
 * the looper, so work that background threads post back to the main thread gets delivered.
 */
package com.pelrizo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.fragments.MainFragment;

import com.pelrizo.Ads.SplashActivity;
import com.pelrizo.R;
import com.pelrizo.core.ICSOpenVPNApplication;
import com.pelrizo.core.VpnManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import backend.ProviderBackend;
import codec.Base64Encoder;
import ui.ReportDialog;

/**
 * Jobs 4, 8-13 and 24: the main screen of a new free user behind the install check, with the
 * remote config values the splash stores, against the backend replacement. VPN states arrive
 * through VpnManager as the service reports them.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityJobsTest {
    private ProviderBackend backend;
    private SharedPreferences prefs;
    private MainActivity screen;

    @Before
    public void setUp() throws Exception {
        backend = ProviderBackend.start();
        ProviderBackend.trustThisServer();
        String api = "https://127.0.0.1:" + backend.port;
        prefs = ICSOpenVPNApplication.prefs;
        prefs.edit().putBoolean("Agree", true).putInt("versionCode", 10074)
                .putString("supportEmail", "support@example.com")
                .putString("reportList", "Cannot connect,Slow connection,Other")
                .putString("analyticsAPI", api + "/analytics").putString("analyticsTime", "2880")
                .putString("locationAPI", api + "/location").putString("feedbackAPI", api + "/feedback?")
                .putString("currentProto", "P5").putString("serverIPUDP", "P5 us 127.0.0.1 1194 udp 0.0.0.0 3")
                .commit();
        // With the priority set to api, the location comes from locationAPI on the backend, which
        // the connectivity test reads back.
        SplashActivity.locationPriority = "api";
        // A new process: MainActivity's statics start as declared.
        MainActivity.currentActivity = null;
        MainActivity.connectionState = "Not connected";
        MainActivity.connectHandled = false;
        MainActivity.freeTimeTimer = null;
        // The idle state, so the first CONNECTED a test reports is a change from it.
        VpnManager.currentState = "NOPROCESS";
    }

    @After
    public void tearDown() {
        // VpnManager keeps its listeners statically, so the screen and fragment registered in this
        // test would otherwise still get the state updates of later tests.
        VpnManager.removeStateListener(screen);
        VpnManager.removeStateListener(MainFragment.instance);
        backend.stop();
    }

    @Test
    public void drawerShowsFreeAndItsEntriesMailRateShareReport_backAsksBeforeExit() {
        start();
        assertEquals("Free", ((TextView) screen.findViewById(R.id.premiumStatus)).getText().toString());

        Intent mail = click(R.id.help);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@example.com", mail.getDataString());
        assertEquals("market://details?id=com.pelrizo", click(R.id.rate).getDataString());
        Intent share = click(R.id.share);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The share chooser wraps the real send intent in EXTRA_INTENT; its text must end with the
        // store query for the app's package.
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=com.pelrizo"));

        screen.onBackPressed();
        // Back does not close the screen at once; it first shows a confirmation dialog.
        assertEquals("Are you sure?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The exit dialog is left unanswered; the report entry still opens a ReportDialog fragment
        // under the tag report.
        click(R.id.report);
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("report") instanceof ReportDialog);
    }

    @Test
    public void premiumUserWithoutAServerCountrySeesNoFlag() {
        // With serverIPUDP holding only the protocol name there is no country code, so the country
        // label stays empty.
        prefs.edit().putBoolean("premium", true).putString("serverIPUDP", "P5").commit();
        start();
        assertEquals("Premium", ((TextView) screen.findViewById(R.id.premiumStatus)).getText().toString());
        assertEquals("", ((TextView) screen.findViewById(R.id.countryName)).getText().toString());
    }

    @Test
    public void eachDisconnectLogsTheSession_anOverdueLogIsPostedAndDeleted() throws Exception {
        start();
        // The log file in the app's files directory holds session entries until they are posted.
        File log = new File(screen.getFilesDir(), "logFile.txt");

        session();
        // No analyticsSendTime has been stored yet, so the first session's entry is posted and the
        // log file removed.
        waitFor(() -> posted().size() == 1 && !log.exists());
        // Exactly one connect_time in the post means each disconnect logs one entry.
        assertEquals(1, count(posted().get(0), "\"connect_time\""));

        // 30 minutes after the last send, inside the 2880-minute interval, the next session's entry stays.
        prefs.edit().putString("analyticsSendTime", new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US)
                .format(new Date(System.currentTimeMillis() - 30 * 60 * 1000))).commit();
        session();
        // Nothing may be posted here, so there is nothing to poll for; the half second gives any
        // background send a chance to happen first.
        Thread.sleep(500);
        // The log holds only the new session's entry, because the earlier one was posted and the
        // file deleted.
        assertEquals(1, count(new String(Files.readAllBytes(log.toPath())), "\"connect_time\""));
        assertEquals(1, posted().size());
    }

    @Test
    public void reportSendsTheChosenEntriesAndText_anEmptyOneIsRefused() throws Exception {
        start();
        click(R.id.report);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup content = (ViewGroup) dialog.getWindow().getDecorView();

        // An AlertDialog normally closes on a positive click; the dialog still showing proves the
        // empty report was refused before that.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Choose a problem or describe it.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        find(content, CheckBox.class, "Slow connection").performClick();
        // A quote, a backslash and a line break as a user may type them; ">>>" puts a plus sign
        // in the Base64 of the form.
        String text = "Drops at night >>> \"timeout\" in C:\\vpn\nthen slow";
        ((EditText) find(content, EditText.class, null)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Report Sent.".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject report = new JSONObject(posted().get(0));
        // Slow connection is the second of the three reportList entries and i is 1, so the chosen
        // entries are sent by zero-based index.
        assertEquals("1", report.getString("i"));
        // The quote, backslash and line break must come through JSON escaping and the form
        // encoding unchanged.
        assertEquals(text, report.getString("iDesc"));
    }

    @Test
    public void connectivityChangeStoresTheLocation_aBlockedCountryDisconnects() throws Exception {
        prefs.edit().putString("blockedCountries", "XX,US").commit();
        start();
        // A Wi-Fi-only device, its Wi-Fi off.
        shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);

        // The broadcast starts the location lookup; the backend answers US, which blockedCountries
        // lists, so the app records Blocked as the disconnect cause.
        screen.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> "Blocked".equals(prefs.getString("disconnectCause", "")));

        // The four stored values are joined with spaces only so they can be compared at once; each
        // comes from the backend's location answer.
        assertEquals("US Loopback LOCAL-NET 127.0.0.1", prefs.getString("country", "") + " " + prefs.getString("city", "")
                + " " + prefs.getString("isp_name", "") + " " + prefs.getString("network_ip", ""));
    }

    @Test
    public void connectWithExclusionTestSendsTheFeedbackPing() throws Exception {
        prefs.edit().putBoolean("exclusionTestEnable", true).commit();
        start();

        vpn("CONNECTED");
        // The feedback ping is sent in the background after CONNECTED, so it is polled for.
        waitFor(() -> backend.requests.stream().anyMatch(r -> r.startsWith("GET /feedback?")));
        // The ping carries the VPN address from serverIPUDP and the protocol from currentProto as
        // name:value pairs separated by underscores.
        assertTrue(backend.requests.stream().anyMatch(r -> r.contains("_vpnIP:127.0.0.1_protoName:P5_")));
    }

    @Test
    public void freeTimeCountsDownWhileConnectedAndDisconnectsAtZero() {
        prefs.edit().putString("freeTimeEnable", "true").putString("gitNotificationInactiveDays", "3").commit();
        start();

        vpn("CONNECTED");
        // One second of looper time after CONNECTED takes the countdown from 01:00:00 to 00:59:59,
        // so free time is one hour and ticks on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, MainActivity.freeTimeLayout.getVisibility());
        assertEquals("00:59:59", MainActivity.freeTimeText.getText().toString());

        // Another hour of looper time brings the counter to zero, and the app ends the session
        // with the cause maxTimer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        assertEquals("maxTimer", prefs.getString("disconnectCause", ""));
        // The test reports NOPROCESS itself, the state the service reports once the VPN has
        // stopped.
        vpn("NOPROCESS");
        // The disconnect starts the reminder service, whose own notification leaves this one in place.
        Robolectric.buildService(NotificationService.class, shadowOf(screen.getApplication()).getNextStartedService()).create().destroy();
        assertTrue(notifications().stream().anyMatch(n -> title(n).equals("VPN disconnected")));
    }

    @Test
    public void freeUserIsNotifiedOfTheConnectionNotOfAPlainDisconnect() {
        start();

        vpn("CONNECTED");
        // A connected free user gets exactly one notification, on the openvpn_newstat channel.
        assertEquals(1, notifications().size());
        assertEquals("VPN connected", title(notifications().get(0)));
        assertEquals("openvpn_newstat", notifications().get(0).getChannelId());

        vpn("NOPROCESS");
        // Still one after a plain disconnect: it adds no notification of its own.
        assertEquals(1, notifications().size());
    }

    @Test
    public void longHeavySessionRequestsTheReview_withoutTheStoreItFails() throws Exception {
        // The comment below reads satisfactoryUsage as kilobytes; a duration of 0 leaves traffic
        // as the only bar a session must clear.
        prefs.edit().putString("satisfactoryUsage", "100").putString("satisfactoryDuration", "0").commit();
        start();

        // 10 KB up and 20 KB down stay below 100 KB.
        sessionWith(10 * 1024, 20 * 1024);
        // The failure toast never appeared, so no review was attempted.
        assertFalse(ShadowToast.showedToast("Something went wrong!Please try again later."));

        // 2,000,000 plus 9,000,000 bytes is far above 100 KB, so a review is requested; with no
        // store present it fails, shows the toast and sets reviewStatus to -1.
        sessionWith(2000000, 9000000);
        assertEquals("Something went wrong!Please try again later.", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, MainActivity.reviewStatus);
    }

    private void start() {
        screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Empties the queue of started activities, so a later click sees only the intent its own
        // click started.
        while (shadowOf(screen).getNextStartedActivity() != null) {
            // what the first start opened (purchase offer, permission request)
        }
    }

    private void session() {
        vpn("CONNECTED");
        vpn("NOPROCESS");
    }

    private void sessionWith(long upload, long download) throws InterruptedException {
        vpn("CONNECTED");
        prefs.edit().putLong("upload", upload).putLong("download", download).commit();
        // A little over a second of real time between connect and disconnect makes the session at
        // least one second long.
        Thread.sleep(1100);
        vpn("NOPROCESS");
    }

    private static void vpn(String state) {
        // Drains the main looper after each state, so the next line already sees what that state
        // caused.
        VpnManager.updateState(state, "");
        idle();
    }

    private Intent click(int id) {
        screen.findViewById(id).performClick();
        idle();
        // Null if the click started no activity.
        return shadowOf(screen).getNextStartedActivity();
    }

    /** The analytics posts, decoded as a server reads a form. */
    private List<String> posted() {
        // Each analytics post is recorded as POST /analytics a= followed by the value; the value
        // is URL-decoded first and Base64-decoded second, so a plus sign in the Base64 must
        // survive the form encoding.
        return backend.requests.stream().filter(r -> r.startsWith("POST /analytics a="))
                .map(r -> new String(Base64Encoder.decode(URLDecoder.decode(r.substring("POST /analytics a=".length()), StandardCharsets.UTF_8)))).toList();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static int count(String text, String part) {
        // Splitting on the key and subtracting one counts its matches; the -1 limit keeps trailing
        // empty pieces, so a match at the very end still counts. For example, a text with one
        // connect_time splits into two pieces, giving 1. The part is read as a regular expression.
        return text.split(part, -1).length - 1;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 100 times with 50 ms sleeps, about 5 seconds in all, and fails the test if
        // the condition still does not hold.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static View find(ViewGroup root, Class<?> type, String text) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (type.isInstance(child) && (text == null || text.equals(((TextView) child).getText().toString()))) {
                return child;
            }
            // The search is depth-first and returns the first match; a subtree that holds a match
            // is searched a second time to return it.
            if (child instanceof ViewGroup && find((ViewGroup) child, type, text) != null) {
                return find((ViewGroup) child, type, text);
            }
        }
        return null;
    }
}
