/*
 * Robolectric tests that import .ovpn files through ConfigConverter and then open the screens
 * around a saved profile the way the system would: the status screen, the log window, the
 * credentials popup, the shortcut picker, the VPN permission refusal, a failed import and the
 * quick settings tile. The ProfileManager singleton and the static VpnManager.currentState are
 * shared by every test, so setUp resets both. importProfile returns the new profile's UUID. launch
 * and launchWith take over the system's part: they run LaunchVPN, grant the VPN permission and
 * return whatever it started. idle() runs the work posted to the main looper, so state updates
 * reach the screens before anything is asserted.
 */
package com.pelrizo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.pelrizo.LaunchVPN;
import com.pelrizo.OpenVPNTileService;
import com.pelrizo.R;
import com.pelrizo.core.OpenVPNService;
import com.pelrizo.core.ProfileManager;
import com.pelrizo.core.VpnManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Jobs 16-20: the screens around a saved profile, each started as the system starts it. */
@RunWith(RobolectricTestRunner.class)
public class VpnScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The singleton outlives each test, so its in-memory list is emptied here. Without this,
        // counts such as the two rows in the shortcut test would include profiles from earlier
        // tests.
        ProfileManager.getInstance(app).getProfiles().clear();
        // The tile test relies on this: with NOPROCESS the tile starts as unavailable.
        VpnManager.currentState = "NOPROCESS";
    }

    @Test
    public void profileStatusScreenShowsTitleStateAndLog_answersOkOr1WithoutTheProfile() {
        String uuid = importProfile("home.ovpn", "remote 127.0.0.1 1194\n");
        // The screen finds its profile through the profileUUID extra. The last two asserts of this
        // test cover a wrong UUID and a missing one.
        VPNPreferences screen = Robolectric.buildActivity(VPNPreferences.class,
                new Intent().putExtra("com.pelrizo.profileUUID", uuid)).setup().get();
        // The screen only sees the update after idle() runs the posted work.
        VpnManager.updateState("RECONNECTING", "Connection refused");
        idle();

        // The profile name comes from the imported file's name, so the title reads "Editing
        // home.ovpn".
        assertEquals("Editing home.ovpn", screen.getTitle().toString());
        ListView status = screen.findViewById(android.R.id.list);
        // Row 0 shows the state's display text. The last adapter item is the log line, which is
        // the state text, a colon, then the message.
        assertEquals("Reconnecting", ((TextView) status.getAdapter().getView(0, null, status)).getText().toString());
        assertEquals("Reconnecting: Connection refused", status.getAdapter().getItem(status.getCount() - 1));
        assertEquals(View.GONE, screen.findViewById(R.id.layoutflagandname).getVisibility());
        screen.onBackPressed();
        // Backing out of a known profile answers RESULT_OK (-1).
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // An unknown UUID and a missing extra both answer 1, which is Activity.RESULT_FIRST_USER
        // and so distinct from OK and CANCELED.
        assertEquals(1, shadowOf(Robolectric.buildActivity(VPNPreferences.class,
                new Intent().putExtra("com.pelrizo.profileUUID", "removed")).setup().get()).getResultCode());
        assertEquals(1, shadowOf(Robolectric.buildActivity(VPNPreferences.class, new Intent()).setup().get()).getResultCode());
    }

    @Test
    public void logWindowShowsTheLogAndItsNewLines() {
        LogWindow window = Robolectric.buildActivity(LogWindow.class).setup().get();
        VpnManager.updateState("CONNECTED", "");
        idle();

        ListView log = window.findViewById(android.R.id.list);
        assertEquals("Connected", log.getAdapter().getItem(log.getCount() - 1));
    }

    @Test
    public void credentialsAreAskedSavedAndTheProfileConnects_noProfileClosesThePopup() {
        // auth-user-pass makes the profile need a username and password, so LaunchVPN opens the
        // popup instead of starting the service.
        String uuid = importProfile("work.ovpn", "remote 127.0.0.1 1194\nauth-user-pass\n");
        Intent asked = launch(uuid);
        // No service was started, so launchWith returned the next activity instead.
        assertEquals(CredentialsPopup.class.getName(), asked.getComponent().getClassName());

        CredentialsPopup popup = Robolectric.buildActivity(CredentialsPopup.class, asked).setup().get();
        // The popup hosts its AlertDialog in a DialogFragment tagged "dialog".
        AlertDialog dialog = (AlertDialog) ((DialogFragment) popup.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        // The first EditText found in the dialog's views leads to the layout that holds both
        // fields: child 0 is the username and child 1 is the password.
        LinearLayout fields = (LinearLayout) ((EditText) find(dialog.getWindow().getDecorView())).getParent();
        ((EditText) fields.getChildAt(0)).setText("ann");
        ((EditText) fields.getChildAt(1)).setText("secret");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // Reloading from storage into an empty list proves the credentials were saved, not just
        // kept in memory.
        ProfileManager.getInstance(app).getProfiles().clear();
        ProfileManager.getInstance(app).load(app);
        assertEquals("ann secret", ProfileManager.getProfile(app, uuid).username + " " + ProfileManager.getProfile(app, uuid).password);
        assertTrue(popup.isFinishing());
        // The popup starts LaunchVPN again. Run through launchWith, that launch now starts the
        // service with the profile's UUID.
        Intent started = launchWith(shadowOf(popup).getNextStartedActivity());
        assertEquals(uuid, started.getStringExtra(OpenVPNService.EXTRA_PROFILE_UUID));

        // Without a profile extra, the popup finishes as soon as it is created.
        assertTrue(Robolectric.buildActivity(CredentialsPopup.class, new Intent()).setup().get().isFinishing());
    }

    @Test
    public void shortcutListsTheProfilesAndItsIntentStartsOne() {
        importProfile("home.ovpn", "remote 127.0.0.1 1194\n");
        String uuid = importProfile("work.ovpn", "remote 127.0.0.1 1195\n");
        CreateShortcuts shortcuts = Robolectric.buildActivity(CreateShortcuts.class).setup().get();
        ListView list = shortcuts.getListView();
        // Two profiles were imported, so the picker shows two rows. Row 1 is work.ovpn.
        assertEquals(2, list.getCount());

        shadowOf(list).performItemClick(1);
        // The picker answers with the legacy shortcut extras: a name, and the intent the launcher
        // will fire.
        Intent shortcut = shadowOf(shortcuts).getResultIntent();
        assertEquals("work.ovpn", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // Running the shortcut's intent through LaunchVPN starts the service for the chosen
        // profile.
        Intent started = launchWith(shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT));
        assertEquals(uuid, started.getStringExtra(OpenVPNService.EXTRA_PROFILE_UUID));
    }

    @Test
    public void refusedVpnPermissionIsReportedAndNothingStarts() {
        String uuid = importProfile("home.ovpn", "remote 127.0.0.1 1194\n");
        // This is the intent a home screen shortcut sends.
        LaunchVPN launcher = Robolectric.buildActivity(LaunchVPN.class, new Intent(Intent.ACTION_MAIN)
                .putExtra("com.pelrizo.shortcutProfileUUID", uuid)).setup().get();

        // The activity LaunchVPN started is the VPN permission request. Answering it with CANCELED
        // plays the user refusing.
        shadowOf(launcher).receiveResult(shadowOf(launcher).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        idle();

        assertEquals("USER_VPN_PERMISSION_CANCELLED", VpnManager.currentState);
        // Null means the refusal started no service at all.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aFileWithoutServerIsReportedAndNotImported() throws Exception {
        File file = new File(app.getFilesDir(), "empty.ovpn");
        // The config has no remote line, so there is no server to import.
        Files.write(file.toPath(), "client\n".getBytes());
        ConfigConverter converter = Robolectric.buildActivity(ConfigConverter.class,
                new Intent(ConfigConverter.ACTION_IMPORT, Uri.fromFile(file))).setup().get();

        // A failed import answers CANCELED, shows a toast and adds no profile.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(converter).getResultCode());
        assertEquals("Error importing file", ShadowToast.getTextOfLatestToast());
        assertTrue(ProfileManager.getInstance(app).getProfiles().isEmpty());
    }

    @Test
    public void tileFollowsTheStateAndATapShowsTheToast() {
        String uuid = importProfile("home.ovpn", "remote 127.0.0.1 1194\n");
        OpenVPNTileService tileService = Robolectric.buildService(OpenVPNTileService.class).create().get();
        // The tile follows the VPN state only after onStartListening.
        tileService.onStartListening();
        Tile tile = tileService.getQsTile();
        assertEquals("Quick connect VPN", tile.getLabel().toString());
        // With state NOPROCESS and no connected profile, the tile shows its default label and is
        // unavailable.
        assertEquals(Tile.STATE_UNAVAILABLE, tile.getState());

        // The tile's label takes its name from the connected profile, so the UUID is set before
        // the state changes.
        VpnManager.setConnectedVpnProfile(uuid);
        VpnManager.updateState("CONNECTED", "");
        idle();
        assertEquals("VPN: home.ovpn", tile.getLabel().toString());
        assertEquals(Tile.STATE_ACTIVE, tile.getState());

        // Tapping while connected shows a toast whose text equals the default tile label.
        tileService.onClick();
        assertEquals("Quick connect VPN", ShadowToast.getTextOfLatestToast());
        // Stops the tile from following the state, so it does not react to later tests.
        tileService.onStopListening();
    }

    /** Imports a config file as MainFragment does, through ConfigConverter; returns the UUID. */
    private String importProfile(String name, String config) {
        File file = new File(app.getFilesDir(), name);
        try {
            Files.write(file.toPath(), config.getBytes());
        } catch (Exception e) {
            // A failed write fails the test directly instead of leaving a checked exception to
            // handle.
            throw new AssertionError(e);
        }
        ConfigConverter converter = Robolectric.buildActivity(ConfigConverter.class,
                new Intent(ConfigConverter.ACTION_IMPORT, Uri.fromFile(file))).setup().get();
        // ConfigConverter's result intent carries the UUID of the profile it saved.
        return shadowOf(converter).getResultIntent().getStringExtra("com.pelrizo.profileUUID");
    }

    private Intent launch(String uuid) {
        // ACTION_MAIN with shortcutProfileUUID is the same intent a home screen shortcut sends.
        return launchWith(new Intent(Intent.ACTION_MAIN).setClass(app, LaunchVPN.class)
                .putExtra("com.pelrizo.shortcutProfileUUID", uuid));
    }

    /** Runs LaunchVPN with the intent, the user allows the VPN; returns the screen or service it started. */
    private Intent launchWith(Intent intent) {
        LaunchVPN launcher = Robolectric.buildActivity(LaunchVPN.class, intent).setup().get();
        // The next activity LaunchVPN started is the permission request. RESULT_OK plays the user
        // allowing the VPN.
        shadowOf(launcher).receiveResult(shadowOf(launcher).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertTrue(launcher.isFinishing());
        Intent service = shadowOf(app).getNextStartedService();
        // The service is checked first. The next started activity, such as CredentialsPopup, is
        // returned only when no service was started, and the result is null when neither was.
        return service != null ? service : shadowOf(launcher).getNextStartedActivity();
    }

    /**
     * Depth-first search that returns the first EditText in child order, or null. For a view that
     * is not a ViewGroup, the loop ends at once.
     */
    private static View find(View view) {
        if (view instanceof EditText)
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    private static void idle() {
        // Runs every task queued on the main looper, including posted state updates.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
