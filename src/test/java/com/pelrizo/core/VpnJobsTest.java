/*
 * Robolectric tests that drive MainActivity from the server line stored in preferences. start()
 * writes the line, builds the activity and, while the profiles load in the background, runs the
 * FileSelect and ConfigConverter screens that MainFragment asks for and hands back their results.
 * connect() taps or follows a launch already under way, finds the LaunchVPN start, grants the
 * permission and feeds the started intent to the bound OpenVPNService. Watchers on the status text
 * and the button text record every text shown into `shown`. A ServerSocket on loopback serves as
 * the VPN server.
 */
package com.pelrizo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ListView;
import android.widget.TextView;

import app.fragments.MainFragment;
import app.profile.VpnProfile;

import com.pelrizo.Ads.SplashActivity;
import com.pelrizo.LaunchVPN;
import com.pelrizo.R;
import com.pelrizo.activities.ConfigConverter;
import com.pelrizo.activities.FileSelect;
import com.pelrizo.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Jobs 5-7 as a new user meets them on the main screen: the server line's profiles, connect and
 * disconnect, a server that does not answer. The test plays the system: it runs the screens the
 * app starts, hands their results back, and runs the VPN service the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every text set on connectionStatus or connectButtonText, in order, as watch() records it.
     */
    private final List<String> shown = new ArrayList<>();
    private ServerSocket server;
    /**
     * The one service instance in the test: it is bound through Robolectric, and connect() calls
     * its onStartCommand directly.
     */
    private OpenVPNService service;
    /**
     * Set by start(). tearDown reads it, so each test calls start().
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        // A new process: the statics start as declared, no profile is loaded.
        MainActivity.currentActivity = null;
        MainActivity.connectionState = "Not connected";
        MainActivity.connectInProgress = false;
        SplashActivity.adsReady = false;
        MainFragment.serverEntries = null;
        MainFragment.loaded = false;
        FileSelect.fileIndex = -1;
        VpnManager.currentState = "NOPROCESS";
        ProfileManager.getInstance(app).getProfiles().clear();
        service = Robolectric.buildService(OpenVPNService.class).create().get();
        // When MainActivity binds OpenVPNService, it gets this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class),
                service.onBind(new Intent("com.pelrizo.START_SERVICE")));
    }

    @After
    public void tearDown() throws Exception {
        service.onDestroy();
        server.close();
        // Takes the activity and fragment of this test off VpnManager's state listeners.
        VpnManager.removeStateListener(main.get());
        VpnManager.removeStateListener(MainFragment.instance);
    }

    @Test
    public void oneProfilePerServer_connectGoesThroughTheStepsWithSpeeds_tapAgainDisconnects() throws Exception {
        // Each server entry has seven fields, so 14 fields give two profiles. The first points at
        // the test server, the second at port 1195.
        start("P5 us 127.0.0.1 " + server.getLocalPort() + " tcp 0.0.0.0 3 P5 de 127.0.0.1 1195 tcp 0.0.0.0 3");
        assertEquals(2, MainFragment.instance.getListAdapter().getCount());
        assertEquals("P5", ((VpnProfile) MainFragment.instance.getListAdapter().getItem(0)).getName());
        // The second profile's config has a remote line built from the second entry's address and
        // port.
        assertTrue(((VpnProfile) MainFragment.instance.getListAdapter().getItem(1)).config.contains("remote 127.0.0.1 1195\n"));

        // Accepts one connection and writes 4000 zero bytes every 200 ms, about 20,000 bytes a
        // second, so the download speed becomes non-zero. The loop ends when a write fails after
        // the socket closes.
        new Thread(() -> {
            try (Socket tunnel = server.accept(); OutputStream out = tunnel.getOutputStream()) {
                for (;;) {
                    out.write(new byte[4000]);
                    Thread.sleep(200);
                }
            } catch (Exception closed) {
            }
        }).start();
        connect(true);
        // The speed must start with a non-zero digit, followed by a KB total, for example "156.2
        // kbit/s 78 KB".
        waitFor(() -> text(R.id.current_dl).matches("[1-9][0-9.]* kbit/s \\d+ KB"));
        assertTrue(shown.toString(), shown.containsAll(List.of("Connecting", "Waiting for server reply", "Authenticating",
                "Getting client configuration", "Assigning IP addresses", "Connected")));
        assertEquals("Disconnect", text(R.id.connectButtonText));

        // While connected, the same button disconnects.
        MainFragment.instance.connectButton.performClick();
        waitFor(() -> "Not connected".equals(text(R.id.connectionStatus)));
        assertEquals("Connect", text(R.id.connectButtonText));
    }

    @Test
    public void closedPortFailsAfterTheRetryLimit_theSecondFailureReloadsTheConfig() throws Exception {
        // The closed port refuses every connection, so each attempt fails.
        server.close();
        ServerSocket answering = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        // The failover server line of the remote config, which the reload falls back to here.
        String failover = "P5 de 127.0.0.1 " + answering.getLocalPort() + " tcp 0.0.0.0 3";
        // Both lists are stored in preferences before start(), so they are in place when the
        // reload reads them.
        ICSOpenVPNApplication.prefs.edit().putString("allProtoGitFilenameList", "p3.json,p5.json")
                .putString("allProtoFailOverIPList", "," + failover).commit();
        start("P5 us 127.0.0.1 " + server.getLocalPort() + " tcp 0.0.0.0 3");

        connect(true);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Connection Failed!", ((TextView) failed.findViewById(R.id.errorTitle)).getText().toString());
        // Exactly three reconnect attempts are shown before the failure dialog.
        assertEquals(3, shown.stream().filter("Reconnecting"::equals).count());

        failed.findViewById(R.id.tryAgain).performClick();
        // Tapping Try again starts the launch itself, so connect() only follows it.
        connect(false);
        // The reload is done once serverIPUDP holds the failover line.
        waitFor(() -> failover.equals(ICSOpenVPNApplication.prefs.getString("serverIPUDP", "")));
        assertTrue(shown.contains("Updating config..."));

        // The app then dials the reloaded line's server itself, with the profile imported for it.
        connect(false);
        waitFor(() -> shown.contains("Connected"));
        answering.close();
    }

    @Test
    @Config(qualifiers = "h1600dp")
    public void aFirstTapBeforeTheProfilesAreInWaits_importsJoinTheShownList() throws Exception {
        // An empty line gives zero servers, so start() does not wait for any profile.
        start("");
        MainFragment.instance.connectButton.performClick();
        // Four seconds after a tap made before any profile exists, the button shows "Please wait".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("Please wait", text(R.id.connectButtonText));

        for (String name : List.of("a.ovpn", "b.ovpn", "c.ovpn", "d.ovpn")) {
            File file = new File(app.getFilesDir(), name);
            Files.write(file.toPath(), "remote 127.0.0.1 1194\n".getBytes());
            ConfigConverter imported = Robolectric.buildActivity(ConfigConverter.class,
                    new Intent(ConfigConverter.ACTION_IMPORT, Uri.fromFile(file))).setup().get();
            // 231 is the request code MainFragment handles for an import result. It gets the
            // intent ConfigConverter answered with.
            MainFragment.instance.onActivityResult(231, Activity.RESULT_OK, shadowOf(imported).getResultIntent());
            // After the second, the profile screen answers as the user leaves it: the list is built anew.
            if (name.startsWith("b"))
                MainFragment.instance.onActivityResult(92, Activity.RESULT_OK, shadowOf(imported).getResultIntent());
            shadowOf(Looper.getMainLooper()).idle();
        }
        ListView list = main.get().findViewById(android.R.id.list);
        // All four imports are in the list, including those imported after it was rebuilt.
        assertEquals(4, list.getCount());
    }

    /** MainActivity with the server line in prefs, until it holds a profile per server. */
    private void start(String serverLine) throws Exception {
        // Agree is set so MainActivity opens its main screen. The server line is the one start()
        // counts below.
        ICSOpenVPNApplication.prefs.edit().putBoolean("Agree", true).putString("currentProto", "P5")
                .putString("serverIPUDP", serverLine).commit();
        // setup() takes the activity through resume, which starts the background load of the
        // profiles.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        watch(R.id.connectionStatus);
        watch(R.id.connectButtonText);
        // For example, 14 fields / 7 = 2 servers. "" splits into one empty field, and 1 / 7 gives
        // 0.
        int servers = serverLine.split(" ").length / 7;
        // Waits up to 20 rounds of 100 ms sleep plus one second of looper time each.
        for (int i = 0; i < 20 && ProfileManager.getInstance(app).getProfiles().size() < servers; i++) {
            Thread.sleep(100); // the profiles load on a background task
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // The screens MainFragment asks for run and answer; after an import MainActivity is
            // back on top.
            for (ShadowActivity.IntentForResult asked; (asked = shadowOf(main.get()).getNextStartedActivityForResult()) != null; ) {
                String name = String.valueOf(asked.intent.getComponent());
                // The screen is picked by class name. Any other screen that was asked for is
                // dropped without a result.
                Class<? extends Activity> screen = name.contains("FileSelect") ? FileSelect.class
                        : name.contains("ConfigConverter") ? ConfigConverter.class : null;
                if (screen != null) {
                    Activity done = Robolectric.buildActivity(screen, asked.intent).setup().get();
                    // Hands the screen's result code and intent back to MainActivity as its
                    // answer.
                    shadowOf(main.get()).receiveResult(asked.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                }
                if (screen == ConfigConverter.class)
                    main.pause().resume();
            }
        }
        // One more second of looper time, so posted UI updates run after the last import.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Taps connect (or follows a launch already under way), then does what the system does for LaunchVPN. */
    private void connect(boolean tap) throws InterruptedException {
        if (tap)
            MainFragment.instance.connectButton.performClick();
        // Three seconds of looper time let any delayed launch get posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // A reload's reconnect comes from a background task, so the launch is waited for.
        Intent[] found = new Intent[1];
        // Skips every other started activity until LaunchVPN turns up. The one-element array holds
        // the find, because the lambda cannot assign a local.
        waitFor(() -> {
            for (Intent next; found[0] == null && (next = shadowOf(main.get()).getNextStartedActivity()) != null; )
                if (String.valueOf(next.getComponent()).contains("LaunchVPN"))
                    found[0] = next;
            return found[0] != null;
        });
        Intent launch = found[0];
        // Connecting opens no profile screen.
        for (ShadowActivity.IntentForResult asked; (asked = shadowOf(main.get()).getNextStartedActivityForResult()) != null; )
            assertFalse(String.valueOf(asked.intent.getComponent()).contains("VPNPreferences"));
        LaunchVPN launcher = Robolectric.buildActivity(LaunchVPN.class, launch).create().get();
        // The next activity LaunchVPN started is the permission request. RESULT_OK grants it.
        shadowOf(launcher).receiveResult(shadowOf(launcher).getNextStartedActivity(), Activity.RESULT_OK, null);
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!started.hasExtra(OpenVPNService.EXTRA_PROFILE_UUID)); // binding starts it too
        // startId 1 for every start, as nothing here checks startIds.
        service.onStartCommand(started, 0, 1);
    }

    private void watch(int id) {
        ((TextView) main.get().findViewById(id)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // Records each text after it is set, including repeats, so the count of
                // "Reconnecting" in the retry test is exact.
                shown.add(s.toString());
            }
        });
    }

    private String text(int id) {
        return ((TextView) main.get().findViewById(id)).getText().toString();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 50 ms give at most 10 s, then the condition is asserted once more.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
