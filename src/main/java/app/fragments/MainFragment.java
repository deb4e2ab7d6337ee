package app.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import app.profile.VpnProfile;
import status.ConnectionLevel;

import com.pelrizo.R;
import com.pelrizo.Ads.SplashActivity;
import com.pelrizo.LaunchVPN;
import com.pelrizo.activities.ConfigConverter;
import com.pelrizo.activities.FileSelect;
import com.pelrizo.activities.MainActivity;
import com.pelrizo.activities.VPNPreferences;
import com.pelrizo.core.ICSOpenVPNApplication;
import com.pelrizo.core.IVpnService;
import com.pelrizo.core.OpenVPNService;
import com.pelrizo.core.ProfileManager;
import com.pelrizo.core.VpnManager;

import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeSet;

public class MainFragment extends ListFragment implements VpnManager.StateListener {
    /**
     * Set to the newest instance in onCreate, so code holding it reaches the last fragment
     * created.
     */
    public static MainFragment instance;
    public static int selectedPosition = -1;
    /**
     * Created in onCreate on the main thread, so every Runnable posted through it by connect and
     * retryConnect runs on that thread; a call made before onCreate would find it null.
     */
    Handler handler = null;
    public ImageButton connectButton = null;
    /**
     * Binder interface to OpenVPNService, set when the bind from onResume completes and cleared
     * when the service disconnects; static, so all instances share one value, and callers check it
     * for null before calling stopVpn.
     */
    public static IVpnService vpnService;
    /**
     * True from the start of a config reload until the UI step of loadServerConfig clears it;
     * while it is true, handleReconnectFailure does nothing, so more reconnect failures during a
     * reload do not start a second one.
     */
    boolean updatingConfig = false;
    /**
     * Whitespace-separated tokens of the stored server line, seven per server, so the expected
     * profile count is length / 7; for example 21 tokens mean 3 profiles. Stays null until a
     * non-empty line has been split.
     */
    public static String[] serverEntries;
    /**
     * Written by launchVpn from the same serverIPUDP line, split on whitespace.
     */
    public static String[] serverIps;
    public ImageView flagView = null;
    public ImageView logoView = null;
    public static boolean pendingConnect;
    public static boolean vpnRunning;
    public static boolean connecting;
    static boolean disconnecting;
    public static boolean configReady = true;
    public static boolean configPending;
    public static boolean refreshNeeded;
    public static boolean loaded;
    /**
     * True only on the run where the stored tlsversion was still "0"; ProfileLoadTask then clears
     * every profile and resets it.
     */
    public static boolean firstRun;
    static boolean manualConnect;
    static boolean forceUpdate;

    private ArrayAdapter serverAdapter;
    /**
     * Number of RECONNECTING states seen for the current attempt, compared against getRetryLimit()
     * - 1 in onStateChanged.
     */
    int retryCount = 0;
    /**
     * How many times in a row the retry limit has been reached: at 0 the next failure shows the
     * retry dialog, above 0 it reloads the server config.
     */
    int failCount = 0;

    String statusText = "";

    /**
     * Passed to every server selection in loadServerConfig; nothing in this class assigns another
     * value.
     */
    String deviceId = "";

    /**
     * Profile last opened in the editor; result code 1 removes exactly this profile from the list.
     */
    protected VpnProfile selectedProfile = null;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Turns the raw binder into the IVpnService interface so disconnectVpn and
            // handleReconnectFailure can call stopVpn on it.
            vpnService = IVpnService.Stub.asInterface(service);
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            vpnService = null;
        }
    };

    /**
     * Reads the retry count that loadServerConfig stores from token 6 of the server line. A
     * missing, non-numeric, zero or negative value falls back to 3, so the result is at least 1.
     */
    private int getRetryLimit() {
        try {
            int limit = Integer.parseInt(ICSOpenVPNApplication.prefs.getString("retry", "3"));
            if (limit > 0) {
                return limit;
            }
        } catch (Exception e) {
        }
        return 3;
    }

    private ProfileManager getProfileManager() {
        return ProfileManager.getInstance(MainActivity.currentActivity);
    }

    /**
     * Adds the profile to the manager, reloads the manager's data, persists the new profile and
     * appends it to the visible list without re-sorting; sorting happens only on the next
     * reloadProfiles.
     */
    private void addProfile(VpnProfile profile) {
        getProfileManager().add(profile);
        getProfileManager().load(MainActivity.currentActivity);
        getProfileManager()
                .save(MainActivity.currentActivity, profile);
        serverAdapter.add(profile);
    }


    /**
     * Remembers the profile so onActivityResult can remove it on result code 1, then opens
     * VPNPreferences with request code 92 and passes the UUID under the package name plus
     * ".profileUUID".
     */
    private void openProfileEditor(VpnProfile profile) {
        selectedProfile = profile;
        startActivityForResult(
                new Intent(MainActivity.currentActivity, VPNPreferences.class).putExtra(
                        MainActivity.currentActivity.getPackageName() + ".profileUUID",
                        profile.getUUID()
                                .toString()), 92);
        MainActivity.currentActivity.overridePendingTransition(0, 0);
    }

    /**
     * With a null profile the dialog creates an empty profile; with a profile it creates a copy
     * and pre-fills a suggested name. A name already held by another profile is refused with a
     * toast, and nothing is added.
     */
    private void showProfileDialog(final VpnProfile profile) {
        Context context = MainActivity.currentActivity;
        if (context != null) {
            final EditText input = new EditText(context);
            input.setSingleLine();
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            if (profile == null)
                builder.setTitle(R.string.menu_add_profile);
            else {
                builder.setTitle(context.getString(R.string.duplicate_profile_title,
                        profile.name));
                input.setText(getString(R.string.copy_of_profile, profile.name));
            }
            builder.setMessage(R.string.add_profile_name_prompt);
            builder.setView(input);
            builder.setNeutralButton(R.string.import_configuration, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ensureConfigFile();
                }
            });
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String name = input.getText()
                            .toString();
                    if (getProfileManager().findByName(name) == null) {
                        VpnProfile createdProfile;
                        if (profile != null)
                            createdProfile = profile.copyAs(name);
                        else
                            createdProfile = new VpnProfile(name);
                        addProfile(createdProfile);
                        openProfileEditor(createdProfile);
                    } else {
                        Toast.makeText(MainActivity.currentActivity, R.string.duplicate_profile_name, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.create()
                    .show();
        }
    }

    /**
     * Builds a new adapter on each call instead of clearing the old one. Profiles pass through a
     * TreeSet ordered by ProfileComparator, which sorts them by name and drops any profile whose
     * name equals one already added, so two profiles with the same name show as one row.
     */
    private void reloadProfiles() {
        serverAdapter = new ServerListAdapter(MainActivity.currentActivity, R.layout.server_list_item, R.id.text1);
        Collection profiles = getProfileManager().getProfiles();
        TreeSet sorted = new TreeSet<VpnProfile>(new ProfileComparator());
        sorted.addAll(profiles);
        serverAdapter.addAll(sorted);
        setListAdapter(serverAdapter);
    }

    /**
     * Hands the Uri to ConfigConverter; request code 231 makes onActivityResult add the imported
     * profile to the list using the UUID it returns.
     */
    private void importConfig(Uri data) {
        Intent importIntent =
                new Intent(MainActivity.currentActivity, ConfigConverter.class);
        importIntent.setAction(ConfigConverter.ACTION_IMPORT);
        importIntent.setData(data);
        startActivityForResult(importIntent, 231);
    }

    /**
     * Request code 43; onActivityResult turns the returned RESULT_PATH into a file Uri and imports
     * it.
     */
    private void openFileSelect() {
        Intent startFC = new Intent(MainActivity.currentActivity, FileSelect.class);
        startFC.putExtra("com.pelrizo.NO_INLINE_SELECTION", true);
        startFC.putExtra("Notepad", R.string.select_config_file);
        startActivityForResult(startFC, 43);
    }

    /**
     * Opens the file picker only when ConfigFileHelper reports the config as not ready and still
     * returns a config file. The result is true in every case, so callers cannot tell whether a
     * picker was opened.
     */
    private boolean ensureConfigFile() {
        if (!ConfigFileHelper.isConfigReady(getActivity())) {
            if (ConfigFileHelper.getConfigFile(getActivity(), ConfigFileHelper.ConfigType.OVPN_CONFIG) != null) {
                openFileSelect();
            }
        }

        return true;
    }

    /**
     * Records the start time under vpnStart after launching; connect checks that key, so only the
     * first start ever waits 3 seconds for the list to fill.
     */
    private void startConnection(VpnProfile profile) {
        launchVpn(profile);

        MainActivity.prefsEditor.putString("vpnStart", currentTimestamp());
        MainActivity.prefsEditor.commit();

    }

    /**
     * Credentials are applied first so the profile that LaunchVPN loads by UUID already carries
     * them; any exception only resets connectionState.
     */
    private void launchVpn(VpnProfile profile) {
        try {
            applyCredentials();
            serverIps = ICSOpenVPNApplication.prefs.getString("serverIPUDP", "").split("\\s+");

            MainActivity.buttonText.setText("Please wait");
            MainActivity.connectionState = "Please wait";
            connecting = true;

            Intent intent = new Intent(MainActivity.currentActivity, LaunchVPN.class);
            intent.putExtra("com.pelrizo.shortcutProfileUUID", profile.getUUID()
                    .toString());
            intent.setAction("android.intent.action.MAIN");
            startActivity(intent);
        } catch (Exception ie) {
            ie.printStackTrace();
            MainActivity.connectionState = "Not connected";
        }
    }

    /**
     * Stores the flag in the static forceUpdate and starts UrlFetchTask: its background step
     * reloads the server line and its UI step reconnects.
     */
    public void fetchServerConfig(boolean retry) {
        forceUpdate = retry;
        new UrlFetchTask().execute();
    }

    private class UrlFetchTask extends AsyncTask<URL, Void, Long> {

        protected Long doInBackground(URL... urls) {
            loadServerConfig();
            return 0L;
        }

        /**
         * Runs on the UI thread after loadServerConfig has returned, so the reconnect uses the
         * server line that was just stored.
         */
        protected void onPostExecute(Long result) {
            MainActivity.buttonText.setText("Please wait");
            connectButton.setBackground(MainActivity.currentActivity.getResources().getDrawable(R.drawable.connect_btn_bg_connected));
            retryConnect();
        }
    }

    /**
     * Returns the stored server line, or "" when none has been fetched yet.
     */
    public String getApiData(int tryCount) {
        return MainActivity.prefs.getString("serverIPUDP", "");
    }

    /**
     * Runs on the UrlFetchTask background thread, so it may block inside selectServerAddress; only
     * the final step is posted to the UI thread.
     */
    public void loadServerConfig() {
        String protocol = "";
        SplashActivity.protoFilenames = ICSOpenVPNApplication.prefs.getString("allProtoGitFilenameList", "").split(",");
        SplashActivity.protoFailOverIps = ICSOpenVPNApplication.prefs.getString("allProtoFailOverIPList", "").split(",");
        SplashActivity.protoFailOverGitLink = ICSOpenVPNApplication.prefs.getString("allProtoFailOverGitLink", "");

        String filename = ICSOpenVPNApplication.prefs.getString("defaultFailOverGitFilename", "");
        String failoverIp = ICSOpenVPNApplication.prefs.getString("defaultFailOverIP", "");

        final String result;

        // A premium user not yet moved to premium servers has currentProto cleared, which forces
        // the first-selection branch below once; premiumServer then stays true, so later calls
        // skip this step.
        if(ICSOpenVPNApplication.prefs.getBoolean("premium", false) && !ICSOpenVPNApplication.prefs.getBoolean("premiumServer", false)){
            MainActivity.prefsEditor.putString("currentProto", "");
            MainActivity.prefsEditor.putBoolean("premiumServer", true);
            MainActivity.prefsEditor.commit();
        }

        // No protocol chosen yet, so the selection uses the default filename and failover IP.
        if (ICSOpenVPNApplication.prefs.getString("currentProto", "").length() == 0) {
            result = SplashActivity.selectServerAddress(SplashActivity.apiProtos[6], SplashActivity.protoFailOverGitLink + filename, failoverIp, deviceId);
            String[] dataarray = result.split(" ");
            // A result is stored only if it has at least seven space-separated tokens: token 0 is
            // the protocol tag, 5 the timeout and 6 the retry limit read by getRetryLimit, and an
            // eighth token, if present, is the operator. A shorter result leaves every stored
            // value unchanged.
            if (dataarray.length > 6) {
                MainActivity.prefsEditor.putString("serverIPUDP", result);
                MainActivity.prefsEditor.putString("udpMode", "true");
                MainActivity.prefsEditor.putString("timeout", dataarray[5]);
                MainActivity.prefsEditor.putString("retry", dataarray[6]);
                MainActivity.prefsEditor.putString("currentProto", dataarray[0]);
                if (dataarray.length > 7) {
                    MainActivity.prefsEditor.putString("operator", dataarray[7]);
                }
                MainActivity.prefsEditor.commit();
            }
            // Read back after the commit, so it holds the new tag on success and stays empty on
            // failure.
            SplashActivity.currentProto = ICSOpenVPNApplication.prefs.getString("currentProto", "");
        } else {
            SplashActivity.currentProto = ICSOpenVPNApplication.prefs.getString("currentProto", "");
            // A new server is selected only when the stored server line does not contain the
            // current protocol tag. Clearing serverIPUDP to "" forces this whenever currentProto
            // is non-empty. For "P5" the second entry (index 1) of the filename and failover lists
            // is used, so those lists need at least two entries. Any other tag keeps the default
            // filename, failover IP and an empty protocol.
            if (!ICSOpenVPNApplication.prefs.getString("serverIPUDP", "").contains(SplashActivity.currentProto)) {
                if (SplashActivity.currentProto.equals("P5")) {
                    protocol = "5";
                    filename = SplashActivity.protoFilenames[1];
                    failoverIp = SplashActivity.protoFailOverIps[1];
                }
                result = SplashActivity.selectServerAddress(protocol, SplashActivity.protoFailOverGitLink + filename, failoverIp, deviceId);
                String[] dataarray = result.split(" ");
                if (dataarray.length > 6) {
                    MainActivity.prefsEditor.putString("serverIPUDP", result);
                    MainActivity.prefsEditor.putString("udpMode", "true");
                    MainActivity.prefsEditor.putString("timeout", dataarray[5]);
                    MainActivity.prefsEditor.putString("retry", dataarray[6]);
                    MainActivity.prefsEditor.putString("currentProto", dataarray[0]);
                    if (dataarray.length > 7) {
                        MainActivity.prefsEditor.putString("operator", dataarray[7]);
                    }
                    MainActivity.prefsEditor.commit();
                }
            }
        }
        MainActivity.keepConnectedOnDestroy = true;

        // The fragment may have been detached while the background work ran; if so, the counters
        // and state are not reset.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Clears the reload guard and both failure counters so the next reconnect
                    // sequence starts from zero, then re-splits the new server line without
                    // connecting.
                    updatingConfig = false;
                    retryCount = 0;
                    failCount = 0;
                    refreshState(false);
                }
            });
        }
    }

    /**
     * Copies the username and password from string resources into prefs, then into every stored
     * profile, saving each one, so all profiles share one credential pair.
     */
    public void applyCredentials() {
        SharedPreferences.Editor prefsPrivateEdit = MainActivity.prefs.edit();
        prefsPrivateEdit.putString("user", MainActivity.currentActivity.getString(R.string.vpn_user));
        prefsPrivateEdit.putString("pass", MainActivity.currentActivity.getString(R.string.vpn_pass));
        prefsPrivateEdit.commit();

        Collection<VpnProfile> profiles = getProfileManager().getProfiles();
        for (VpnProfile currProf : profiles) {
            currProf.username = MainActivity.prefs.getString("user", "");
            currProf.password = MainActivity.prefs.getString("pass", "");

            getProfileManager().save(MainActivity.currentActivity, currProf);
        }
    }

    /**
     * Needs an active network; without one it only reports the state and shows a toast. The
     * profile used is always the first list item, so list order decides the server.
     */
    public void connect() {
        try {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

            if (activeNetworkInfo != null) {
                connectButton.setBackground(MainActivity.currentActivity.getResources().getDrawable(R.drawable.connect_btn_bg_connected));
                try {
                    // An empty vpnStart means no connection has ever been started and the list may
                    // still be filling, so the lookup waits 3 seconds in that case.
                    if (ICSOpenVPNApplication.prefs.getString("vpnStart", "").isEmpty()) {
                        MainActivity.buttonText.setText("Please wait");
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    VpnProfile vprof = (VpnProfile) getListAdapter().getItem(0);
                                    startConnection(vprof);
                                } catch (Exception ex) {
                                    // An empty list retries as the immediate path does below,
                                    // while the fragment is still attached.
                                    if (getActivity() != null) {
                                        connectButton.setClickable(false);
                                        refreshState(true);
                                        MainActivity.buttonText.setText("Please wait");
                                    }
                                }
                            }
                        }, 3000);
                    } else {
                        // getItem(0) on an empty list throws, which leads to the catch below.
                        VpnProfile vprof = (VpnProfile) getListAdapter().getItem(0);
                        startConnection(vprof);
                    }
                } catch (Exception ex) {
                    // Disables the button and asks refreshState to re-split the server line and
                    // call connect again after 2 seconds, at which point the button is enabled
                    // again.
                    connectButton.setClickable(false);
                    refreshState(true);
                    MainActivity.buttonText.setText("Please wait");
                }
            } else {
                MainActivity.connectionState = "No internet connection!";
                Toast.makeText(MainActivity.currentActivity, "No internet connection!", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ie) {

        }
    }

    @Override
    public void onStateChanged(String state, String logmessage, int localizedResId,
                               ConnectionLevel level, Intent intent) {

        // NOPROCESS, any state while MainActivity.connectionBusy is set, and the user's pause are
        // ignored, so they never count as reconnect attempts.
        if (!state.equals("NOPROCESS") && !MainActivity.connectionBusy
                && VpnManager.getStateStringRes(state) != R.string.state_userpause) {
            // after the configured number of reconnect attempts, give up on this server
            if (state.equals("RECONNECTING")) {
                // With the default limit of 3, the first two RECONNECTING states raise retryCount
                // to 1 and then 2, and the third finds 2 == 3 - 1 and calls
                // handleReconnectFailure; with a limit of 1 the first one does.
                if (retryCount == getRetryLimit() - 1) {
                    handleReconnectFailure();
                } else {
                    retryCount++;
                }
            } else if (state.equals("CONNECTED")) {
                // A successful connection clears both counters, so the failure path starts over.
                retryCount = 0;
                failCount = 0;
            }
        }
    }

    @Override
    public void onLogLine(String logline) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fills the list from the profile manager once the host activity exists.
        reloadProfiles();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result codes 1 and 2 come from the editor and are handled before the RESULT_OK check,
        // which then returns because neither equals RESULT_OK. Code 2 opens the duplicate dialog
        // for the returned profile.
        if (resultCode == 1) {
            if (serverAdapter != null && selectedProfile != null)
                serverAdapter.remove(selectedProfile);
        } else if (resultCode == 2 && data != null) {
            String profileUUID = data.getStringExtra("com.pelrizo.profileUUID");
            VpnProfile profile = ProfileManager
                    .findByUuid(MainActivity.currentActivity, profileUUID);
            if (profile != null)
                showProfileDialog(profile);

        }
        if (resultCode != Activity.RESULT_OK)
            return;

        // The editor closed with RESULT_OK: saves the edited profile and rebuilds the sorted list
        // so a renamed profile moves into place.
        if (requestCode == 92) {
            String profileUUID = data.getStringExtra("com.pelrizo.profileUUID");

            VpnProfile profile = ProfileManager
                    .findByUuid(MainActivity.currentActivity, profileUUID);
            if (profile != null) {
                getProfileManager()
                        .save(MainActivity.currentActivity, profile);
                reloadProfiles();
            }
        } else if (requestCode == 43) {
            String resultPath = data.getStringExtra("RESULT_PATH");
            if (resultPath != null) {
                Uri uri = new Uri.Builder().path(resultPath)
                        .scheme("file")
                        .build();
                importConfig(uri);
            }
        } else if (requestCode == 231) {
            String profileUUID = data.getStringExtra("com.pelrizo.profileUUID");
            // Adds the imported profile at the end of the list, unsorted.
            if (serverAdapter != null)
                serverAdapter.add(ProfileManager
                        .findByUuid(MainActivity.currentActivity, profileUUID));
        } else if (requestCode == 392) {
            // Request code 392 carries a Uri in the result data, which goes straight to import.
            if (data != null)
                importConfig(data.getData());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        instance = this;

        // allows the blocking calls made from the UI thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Paired with removeStateListener in onDestroy.
        VpnManager.addStateListener(this);

        // Reads the same prefs file directly when the application has not set it yet.
        if (ICSOpenVPNApplication.prefs == null)
            ICSOpenVPNApplication.prefs = MainActivity.instance.getSharedPreferences("MyPrefsVPN", Context.MODE_PRIVATE);

        // A tlsversion of "0", or no value at all, marks a first run; writing "1" makes this
        // branch run only once for these prefs.
        if (ICSOpenVPNApplication.prefs.getString("tlsversion", "0").equals("0")) {
            firstRun = true;
            MainActivity.prefsEditor.putString("tlsversion", "1");
            MainActivity.prefsEditor.commit();
        }

        handler = new Handler();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.servers_activity_layout_2, container, false);

        connectButton = v.findViewById(R.id.connectButton);

        // The button shows the connected look only when the service is bound and the label reads
        // "Connected".
        if (vpnService != null && MainActivity.buttonText.getText().toString().equals("Connected")) {
            connectButton.setBackgroundDrawable(MainActivity.currentActivity.getResources().getDrawable(R.drawable.connect_btn_bg_connected));
        } else {
            connectButton.setBackgroundDrawable(MainActivity.currentActivity.getResources().getDrawable(R.drawable.connect_btn_bg));
        }
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // While a connection is in progress a tap only shows a message. Otherwise the
                // button acts as disconnect when it shows the disconnect label, is refused while a
                // disconnect is running, and connects directly when adsReady is false. Only when
                // adsReady is true is the subscription dialog shown.
                if (!MainActivity.connectInProgress) {

                    // The label text decides the action: the localized disconnect string means the
                    // VPN is up.
                    if (MainActivity.buttonText.getText().toString().equals(MainFragment.this.getString(R.string.button_disconnect))) {
                        disconnectVpn("disconnectButton");
                    } else {

                        if (disconnecting) {
                            Toast.makeText(getActivity(), "Please wait, VPN Disconnecting...", Toast.LENGTH_SHORT).show();
                        } else {
                            if (!SplashActivity.adsReady) {
                                startConnect();
                            } else {

                                MainActivity.currentActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.currentActivity);
                                        builder.setTitle("Subscription Required");
                                        builder.setMessage("Please purchase a subscription to use the VPN service.");

                                        builder.setCancelable(false);

                                        builder.setPositiveButton("Subscribe Now", (dialog, which) -> {
                                            MainActivity.instance.openPurchaseScreen();
                                        });

                                        builder.setNegativeButton("Cancel", (dialog, which) -> {
                                            dialog.dismiss();
                                        });

                                        Dialog dialog = builder.create();

                                        // The dialog is built but not shown when the activity is
                                        // already finishing.
                                        if (!MainActivity.currentActivity.isFinishing()) {
                                            dialog.show();
                                        }

                                    }
                                });

                            }

                        }

                    }

                } else {
                    Toast.makeText(getActivity(), "Please wait, VPN connecting...", Toast.LENGTH_SHORT).show();
                }

            }
        });

        return v;
    }

    class ServerListAdapter extends ArrayAdapter {
        public ServerListAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
        }

        /**
         * No row takes a recycled view, so a row view is never recycled into another position,
         * however many rows are added after ListView has read getViewTypeCount. That count is
         * never below 1, because ListView rejects 0.
         */
        @Override
        public int getItemViewType(int position) {
            return IGNORE_ITEM_VIEW_TYPE;
        }

        @Override
        public int getViewTypeCount() {
            if (getCount() < 1)
                return 1;
            else
                return getCount();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops VpnManager from calling this destroyed fragment.
        VpnManager.removeStateListener(this);
        MainActivity.currentActivity.overridePendingTransition(0, 0);
        vpnRunning = false;

    }

    /**
     * Must be called while the fragment is attached, since it reads getActivity() directly. It
     * resets the load flags and copies the stored server line into apiData. A non-empty line
     * becomes serverEntries by turning tabs and line breaks into spaces and splitting on
     * whitespace; an empty one keeps the previous serverEntries. With startConnect true it calls
     * connect after 2 seconds and re-enables the button its callers disabled.
     */
    public void refreshState(final boolean startConnect) {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nf = cm.getActiveNetworkInfo();
        if (nf != null) {
            loaded = false;
            configPending = true;
            configReady = true;
            refreshNeeded = true;
            FileSelect.fileIndex = -1;
            statusText = "";

            String apiData = getApiData(0);

            SharedPreferences.Editor editor = MainActivity.prefs.edit();
            editor.putString("apiData", apiData);
            editor.commit();

            if (apiData.length() > 0) {
                serverEntries = apiData.replaceAll("[\\t\\n\\r]", " ").split("\\s+");
            }

            MainActivity.currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (startConnect) {
                        // Cleared so onResume and ProfileLoadTask do not press the button a second
                        // time for the same pending status.
                        ICSOpenVPNApplication.isPremiumChecked = false;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                connect();
                                connectButton.setClickable(true);
                            }
                        }, 2000);
                    }
                }
            });

        } else {
            MainActivity.connectionState = "No internet connection!";
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unbinds what onResume bound, keeping bind and unbind in pairs across foreground cycles.
        MainActivity.currentActivity.unbindService(serviceConnection);
        MainActivity.currentActivity.overridePendingTransition(0, 0);

    }

    @Override
    public void onResume() {
        super.onResume();

        // BIND_AUTO_CREATE creates the service if needed; vpnService is set later, once the
        // connection callback arrives.
        Intent intent = new Intent(MainActivity.currentActivity, OpenVPNService.class);
        intent.setAction("com.pelrizo.START_SERVICE");
        MainActivity.currentActivity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        MainActivity.currentActivity.overridePendingTransition(0, 0);

        Collection profiles = getProfileManager().getProfiles();

        // No server data yet: waits 1 second, then loads profiles if a list adapter exists by
        // then.
        if (serverEntries == null && MainActivity.currentActivity != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getListAdapter() != null) {
                        new ProfileLoadTask(MainActivity.currentActivity).execute();
                    }
                }
            }, 1000);

        } else if (profiles.size() < serverEntries.length / 7 || !loaded) {
            // Fewer profiles than servers in the line (for example 2 profiles for 21 tokens, which
            // is 3 servers), or a load not yet marked done, triggers another load.
            if (getListAdapter() != null) {
                new ProfileLoadTask(MainActivity.currentActivity).execute();
            }
        } else {
            // When everything is loaded and a status is pending after a premium check, the check
            // is consumed and the connect button is clicked on the user's behalf.
            if (MainActivity.pendingStatus.length() > 0 && ICSOpenVPNApplication.isPremiumChecked) {
                ICSOpenVPNApplication.isPremiumChecked = false;
                connectButton.performClick();
            }
        }
    }

    /**
     * Removes the first list item and rebuilds the adapter on each pass, so item 0 is always a
     * profile the manager still holds; the loop ends when the manager holds none.
     */
    public void clearProfiles() {
        while (getProfileManager().getProfiles()
                .size() > 0) {
            if (!getListAdapter().isEmpty()) {
                VpnProfile profile = (VpnProfile) getListAdapter().getItem(0);
                getProfileManager().remove(MainActivity.currentActivity, profile);
            }

            reloadProfiles();
        }
    }

    /**
     * Reconciles the profile list with serverEntries: onPreExecute runs on the UI thread,
     * doInBackground on a worker thread, and the list changes are posted back to the UI thread.
     */
    public class ProfileLoadTask extends AsyncTask<Void, Void, Void> {

        private Activity activity;

        public ProfileLoadTask(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            // On a first run every stored profile is removed before loading.
            if (firstRun) {
                clearProfiles();


            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Collection profiles = getProfileManager().getProfiles();

                // The fetch below runs only while not loaded, and only when serverEntries is still
                // null and either no profile exists or this is the first run.
                if (!loaded) {
                    if (profiles.isEmpty() || serverEntries != null || firstRun) {
                        if (serverEntries == null) {
                            firstRun = false;
                            refreshNeeded = true;

                            String apiData = MainActivity.prefs.getString("apiData", "");

                            // Prefers the apiData copy saved by refreshState and falls back to the
                            // live server line.
                            if (apiData.length() == 0) {
                                apiData = getApiData(0);
                            } else {
                                apiData = MainActivity.prefs.getString("apiData", "");
                            }

                            if (apiData.length() > 0) {
                                serverEntries = apiData.replaceAll("[\\t\\n\\r]", " ").split("\\s+");
                            } else {
                                // No server data at all: marks the load as done and pending so
                                // later checks skip this step.
                                configPending = true;
                                loaded = true;
                                return null;
                            }

                        }
                    }
                }

                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            if (serverEntries != null) {
                                // Fewer profiles than servers: asks for the config file and marks
                                // the config as not ready.
                                if (profiles.size() < serverEntries.length / 7) {
                                    ensureConfigFile();
                                    configReady = false;
                                } else {
                                    // Every server has a profile and no username is stored yet, so
                                    // the list is rebuilt once and marked loaded.
                                    if (serverEntries != null && !loaded && !configPending && profiles.size() == serverEntries.length / 7 && MainActivity.prefs.getString("user", "").equals("")) {
                                        configPending = true;
                                        reloadProfiles();
                                        loaded = true;
                                    }

                                    if (MainActivity.pendingStatus.length() > 0 && ICSOpenVPNApplication.isPremiumChecked) {
                                        ICSOpenVPNApplication.isPremiumChecked = false;
                                        connectButton.performClick();
                                    }
                                }
                            }
                        }
                    });
                }
            } catch (Exception ex) {
                System.out.println(ex);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            // Records that a profile load has finished, whatever its outcome.
            MainActivity.prefsEditor.putBoolean("profile", true);
            MainActivity.prefsEditor.commit();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        MainActivity.currentActivity.overridePendingTransition(0, 0);
    }

    /**
     * Runs one ping against the stored pingURL and waits for it to exit; exit status 0 means
     * reachable. An empty pingURL counts as reachable and any error as unreachable. The calling
     * thread is blocked while ping runs.
     */
    boolean isServerReachable() {
        String pingURL = ICSOpenVPNApplication.prefs.getString("pingURL", "");
        if (pingURL.length() > 0) {
            try {
                String[] command = {"ping", "-c", "1", pingURL};
                return (Runtime.getRuntime().exec(command).waitFor() == 0);
            } catch (Exception e) {
                return false;
            }
        } else
            return true;
    }

    /**
     * Keeps the button unclickable for 3 seconds to absorb repeated taps, then connects at once
     * and sets manualConnect, which disconnectVpn clears.
     */
    public void retryConnect() {
        connectButton.setClickable(false);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                connectButton.setClickable(true);
            }
        }, 3000);
        connect();
        manualConnect = true;
    }

    /**
     * Stores the time of the button press under connectVPN before connecting.
     */
    void startConnect() {
        MainActivity.prefsEditor.putString("connectVPN", currentTimestamp());
        MainActivity.prefsEditor.commit();
        retryConnect();

    }

    /**
     * Keeps the cause both in MainActivity and in prefs. disconnecting is true only while stopVpn
     * runs on this thread. With no bound service nothing is stopped, but the flags and the button
     * are still reset.
     */
    public void disconnectVpn(String cause) {

        MainActivity.lastDisconnectCause = cause;
        MainActivity.prefsEditor.putString("disconnectCause", cause);
        MainActivity.prefsEditor.commit();

        disconnecting = true;
        if (vpnService != null) {
            try {
                vpnService.stopVpn(false);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        disconnecting = false;
        manualConnect = false;
        vpnRunning = false;

        connectButton.setBackground(MainActivity.currentActivity.getResources().getDrawable(R.drawable.connect_btn_bg));

    }

    /**
     * Formats the current time as "yyyy-MM-dd HH:mm:ss" with US digits in the fixed GMT+6 zone,
     * whatever the device zone; a formatting failure returns an all-zero stamp of the same shape.
     */
    String currentTimestamp() {
        try {
            @SuppressLint("SimpleDateFormat") DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+6"));
            Calendar cal = Calendar.getInstance();
            return dateFormat.format(cal.getTime());
        } catch (Exception ex) {
            return "0000-00-00 00:00:00";
        }
    }

    /**
     * Orders null profiles first, then profiles with null names, then named ones by
     * String.compareTo, so uppercase names sort before lowercase; equal names compare as 0.
     */
    static class ProfileComparator implements Comparator<VpnProfile> {
        public int compareProfiles(VpnProfile lhs, VpnProfile rhs) {
            if (lhs == rhs)
                return 0;
            if (lhs == null)
                return -1;
            if (rhs == null)
                return 1;

            if (lhs.name == null)
                return -1;
            if (rhs.name == null)
                return 1;

            return lhs.name.compareTo(rhs.name);
        }

        @Override
        public int compare(VpnProfile lhs, VpnProfile rhs) {
            return compareProfiles(lhs, rhs);
        }
    }

    /**
     * Same reload as the second-failure branch of handleReconnectFailure. If the ping succeeds, it
     * clears apiData and the server line, which makes loadServerConfig select a new server, and
     * shows the updating label; otherwise only a toast appears.
     */
    public void updateConfigIfReachable() {
        if (isServerReachable()) {
            updatingConfig = true;

            MainActivity.prefsEditor.putString("apiData", "");
            MainActivity.prefsEditor.putString("serverIPUDP", "");
            MainActivity.prefsEditor.commit();

            MainActivity.currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    MainActivity.buttonText.setText("Updating config...");
                }
            });
            fetchServerConfig(false);
        } else {
            MainActivity.currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(MainActivity.currentActivity, "Something went wrong, please check your internet connection and try again.", Toast.LENGTH_LONG).show();
                }
            });

        }
    }

    /**
     * Resets the region to the default, then stops the tunnel through the bound service and
     * records statusChecker as the disconnect cause.
     */
    void handleReconnectFailure() {

        if (!updatingConfig) {
            SplashActivity.serverRegion = VpnManager.defaultRegion;
            SharedPreferences.Editor prefEditor = MainActivity.prefs.edit();

            if (vpnService != null) {
                try {
                    vpnService.stopVpn(false);
                    prefEditor.putString("disconnectCause", "statusChecker");
                    prefEditor.commit();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            // second failure in a row: reload the server config, first one: offer a retry
            if (failCount > 0) {
                retryCount = 0;
                failCount = 0;
                // Reloads only if the ping succeeds; either way both counters are already zero.
                if (isServerReachable()) {
                    updatingConfig = true;

                    prefEditor.putString("apiData", "");
                    prefEditor.putString("serverIPUDP", "");
                    prefEditor.commit();

                    MainActivity.currentActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            MainActivity.buttonText.setText("Updating config...");
                        }
                    });
                    fetchServerConfig(false);
                } else {
                    MainActivity.currentActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(MainActivity.currentActivity, "Something went wrong, please check your internet connection and try again.", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } else {
                // First failure: counts it, restarts the retry count and shows the error dialog,
                // whose Try Again button calls retryConnect; the next failure takes the reload
                // branch.
                failCount++;
                retryCount = 0;
                MainActivity.currentActivity.runOnUiThread(new Runnable() {
                    @SuppressLint("UseCompatLoadingForDrawables")
                    public void run() {
                        Toast.makeText(MainActivity.currentActivity, "Something went wrong, please try again...", Toast.LENGTH_LONG).show();
                        View view = LayoutInflater.from(MainActivity.currentActivity).inflate(R.layout.error_dialog_box, null);

                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.currentActivity);
                        builder.setView(view);

                        ImageView disconnectImage = view.findViewById(R.id.disconnectedIcon);
                        LinearLayout disconnectImageBG = view.findViewById(R.id.disconnectedImageBG);

                        TextView errorTitle = view.findViewById(R.id.errorTitle);
                        TextView errorDescription = view.findViewById(R.id.errorDescription);

                        disconnectImage.setBackground(MainActivity.currentActivity.getDrawable(android.R.drawable.ic_dialog_alert));
                        disconnectImageBG.setBackground(MainActivity.currentActivity.getDrawable(R.drawable.connect_btn_bg_when_failed));

                        ImageView btnNo = view.findViewById(R.id.btnNo);
                        Button tryAgain = view.findViewById(R.id.tryAgain);
                        tryAgain.setBackground(MainActivity.currentActivity.getDrawable(R.drawable.connect_btn_bg_when_failed_try_again));

                        AlertDialog dialog = builder.create();
                        dialog.setCancelable(false);
                        // A transparent window background lets only the custom layout's own shape
                        // show.
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


                        errorTitle.setText("Connection Failed!");
                        errorTitle.setTextColor(Color.WHITE);
                        errorDescription.setText("");
                        tryAgain.setText("Try Again");
                        dialog.show();

                        // With freeTimeEnable set to "timer", the free-time timer starts when the
                        // dialog appears.
                        if (ICSOpenVPNApplication.prefs.getString("freeTimeEnable", "false").equals("timer"))
                            MainActivity.freeTimeTimer.start();

                        btnNo.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

                        tryAgain.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Retries the same server; retryCount was reset before the dialog
                                // was shown.
                                retryConnect();
                                dialog.dismiss();
                            }
                        });
                    }
                });
            }
        }
    }
}
