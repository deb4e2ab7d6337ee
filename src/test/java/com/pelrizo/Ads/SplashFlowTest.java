/*
 * Robolectric tests of SplashActivity against a local ProviderBackend started for each test. They
 * cover the first-start agreement and its install check, loading remote config and a server line,
 * and maintenance mode. They also cover fallbacks when the API and JSON sources fail, declined ad
 * consent, and an update of a type the splash does not ask for. startLoading marks the agreement
 * as given, starts the splash and polls until it opens its next activity. Each test then checks
 * that activity and the prefs the splash wrote.
 */
package com.pelrizo.Ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.pelrizo.activities.MainActivity;
import com.pelrizo.core.ICSOpenVPNApplication;
import com.pelrizo.fragments.CustomDialogActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import backend.ProviderBackend;

/** Jobs 2-3: the agreement and install check, remote config and server choice. */
@RunWith(RobolectricTestRunner.class)
public class SplashFlowTest {
    private ProviderBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = ProviderBackend.start();
        ProviderBackend.trustThisServer();
        // A new process: the splash's statics start unset.
        SplashActivity.configLoaded = false;
        // configFetched and updateCheckStarted are private, so they are cleared through
        // reflection; for a static field the target object passed is null.
        Field fetched = SplashActivity.class.getDeclaredField("configFetched");
        fetched.setAccessible(true);
        fetched.setBoolean(null, false);
        Field updateChecked = SplashActivity.class.getDeclaredField("updateCheckStarted");
        updateChecked.setAccessible(true);
        updateChecked.setBoolean(null, false);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void agreeingRunsTheInstallCheckWhichAsksToReinstall() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The first activity the splash starts for a result must be the agreement screen.
        ShadowActivity.IntentForResult asked = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(CustomDialogActivity.class.getName(), asked.intent.getComponent().getClassName());

        // Delivering RESULT_OK as if the user agreed. The splash is then expected to store "Agree"
        // as true and show a dialog titled "Failed!" from its install check.
        shadowOf(splash).receiveResult(asked.intent, SplashActivity.RESULT_OK, null);

        assertEquals("Failed!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(ICSOpenVPNApplication.prefs.getBoolean("Agree", false));
    }

    @Test
    public void remoteConfigAndServerLineFromTheApiThenMainScreen() throws Exception {
        Intent next = startLoading();

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // apiIP must point at the local backend's port. The stored server line must equal the stub
        // file data/server-line-5.txt, and currentProto must be "P5".
        assertEquals("127.0.0.1:" + backend.port, ICSOpenVPNApplication.prefs.getString("apiIP", ""));
        assertEquals(read("data/server-line-5.txt"), ICSOpenVPNApplication.prefs.getString("serverIPUDP", ""));
        assertEquals("P5", ICSOpenVPNApplication.prefs.getString("currentProto", ""));
        // The first request the backend receives must be the server list with an empty country
        // parameter.
        assertTrue(backend.requests.get(0).startsWith("GET /api/servers?country=&app="));
    }

    @Test
    public void maintenanceShowsItsMessageAndGoesNoFurther() throws Exception {
        // With maintenance on, the splash shows its message and starts no next activity, so
        // startLoading polls to its limit and returns null.
        configure("maintenanceMode", "true");

        assertNull(startLoading());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The service is under maintenance. Please come back later.", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void failingApiDomainAndJsonFallBackToTheFailoverList() throws Exception {
        // All three sources are broken: a missing API file, an empty domain and a missing
        // fail-over JSON. The test then expects the server line below, with the reasons kept in
        // apiExceptionR and gitExceptionR.
        configure("apiFilename", "missing");
        configure("domainName", "");
        configure("defaultFailOverGitFilename", "missing.json");

        startLoading();

        assertEquals("P5 fr 127.0.0.1 1197 udp 0.0.0.0 3", ICSOpenVPNApplication.prefs.getString("serverIPUDP", ""));
        assertTrue(ICSOpenVPNApplication.prefs.getString("apiExceptionR", "").endsWith("-Address is empty. Exception triggered."));
        assertTrue(ICSOpenVPNApplication.prefs.getString("gitExceptionR", "").contains("missing.json"));
    }

    @Test
    public void declinedConsentStillOpensTheMainScreen() throws Exception {
        // The user declined consent, so ads may not be requested.
        ConsentInformation consent = AdModule.consentInformation;
        // A ConsentInformation stub that never calls back and reports that ads may not be
        // requested. The finally block restores the real one so later tests are unaffected.
        AdModule.consentInformation = new ConsentInformation() {
            public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                    OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
            }

            public boolean canRequestAds() {
                return false;
            }
        };
        // adLoadFailed is static, so it is set to false here before the splash runs.
        ICSOpenVPNApplication.adLoadFailed = false;
        try {
            assertEquals(MainActivity.class.getName(), startLoading().getComponent().getClassName());
        } finally {
            AdModule.consentInformation = consent;
        }
    }

    @Test
    public void updateOfATypeNotAllowedStillOpensTheMainScreen() throws Exception {
        configure("inAppUpdateEnable", "true");
        // The fake is swapped into the splash's private appUpdateManager field by startLoading
        // before loading begins.
        FakeAppUpdateManager updates = new FakeAppUpdateManager(RuntimeEnvironment.getApplication());
        // Only an immediate update is offered; the splash asks for a flexible one.
        updates.setUpdateAvailable(10075, AppUpdateType.IMMEDIATE);

        assertEquals(MainActivity.class.getName(), startLoading(updates).getComponent().getClassName());
    }

    private Intent startLoading() throws Exception {
        return startLoading(null);
    }

    /** Starts the splash, then loads behind the install check as it would; the next screen. */
    private Intent startLoading(AppUpdateManager updates) throws Exception {
        ICSOpenVPNApplication.prefsEditor.putBoolean("Agree", true).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        if (updates != null) {
            Field manager = SplashActivity.class.getDeclaredField("appUpdateManager");
            manager.setAccessible(true);
            manager.set(splash, updates);
        }
        splash.startLoading();
        Intent next = null;
        // Polls up to 100 times. Each pass advances the main looper by 100 ms and sleeps 20 ms of
        // real time for background work, about 10 s of looper time in all. A null result means
        // nothing was started.
        for (int i = 0; i < 100 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            next = shadowOf(splash).getNextStartedActivity();
        }
        return next;
    }

    private void configure(String key, String value) throws Exception {
        // Reads the backend's JSON config, sets one key to a string value and writes it back, so
        // only requests after the change see it; "true" is stored as a string, not a boolean.
        JSONObject config = new JSONObject(new String(Files.readAllBytes(backend.configFile), StandardCharsets.UTF_8));
        Files.write(backend.configFile, config.put(key, value).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String read(String file) throws Exception {
        // Expected files live under stubs/backend, relative to the test's working directory; trim
        // drops surrounding whitespace, such as a final newline, before the comparison with the
        // stored pref.
        return new String(Files.readAllBytes(Paths.get("stubs/backend", file)), StandardCharsets.UTF_8).trim();
    }
}
