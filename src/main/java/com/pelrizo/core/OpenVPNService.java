package com.pelrizo.core;

import android.content.Intent;
import android.content.res.Resources;
import android.net.VpnService;
import android.os.IBinder;

import app.fragments.MainFragment;
import app.profile.VpnProfile;
import engine.VpnEngine;

import java.util.Locale;

/**
 * Runs a profile's configuration on the VPN engine, one connection at a time, and reports the
 * engine's states and byte counts to VpnManager. Started with the profile's UUID in
 * EXTRA_PROFILE_UUID (LaunchVPN); bound with action "com.pelrizo.START_SERVICE" it answers an
 * IVpnService.
 */
public class OpenVPNService extends VpnService implements VpnEngine.Listener {
    public static final String EXTRA_PROFILE_UUID = "com.pelrizo.profileUUID";
    private volatile VpnEngine engine;
    /** The state once the stopped engine has ended: NOPROCESS, or USERPAUSE after a pause. */
    private volatile String endState;

    private final IVpnService.Stub binder = new IVpnService.Stub() {
        @Override
        public void stopVpn(boolean replaceConnection) {
            // A stop ends a pause too.
            if (engine == null && VpnManager.currentState.equals("USERPAUSE"))
                VpnManager.updateState("NOPROCESS", "");
            stopEngine("NOPROCESS");
        }

        @Override
        public void pauseVpn() {
            stopEngine("USERPAUSE");
        }

        @Override
        public boolean protect(int fd) {
            return OpenVPNService.this.protect(fd);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        if ("com.pelrizo.START_SERVICE".equals(intent.getAction()))
            return binder;
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = intent == null ? null : ProfileManager.getProfile(this, intent.getStringExtra(EXTRA_PROFILE_UUID));
        if (profile != null) {
            stopEngine("NOPROCESS");
            VpnManager.setConnectedVpnProfile(profile.getUUID().toString());
            // A launch from the main screen dials the first server of the line MainFragment read
            // for it; other launches find no line and dial the profile's own remote.
            String[] servers = MainFragment.serverIps;
            MainFragment.serverIps = null;
            String config = servers == null || servers.length < 4 ? profile.config
                    : profile.config.replaceFirst("(?m)^remote\\s+\\S+\\s+\\d+", "remote " + servers[2] + " " + servers[3]);
            final VpnEngine started = new VpnEngine(config, this);
            engine = started;
            new Thread(() -> {
                started.run();
                // Not when another connection has replaced this one.
                if (engine == null)
                    VpnManager.updateState(endState, "");
            }, "vpn-engine").start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopEngine("NOPROCESS");
        super.onDestroy();
    }

    private synchronized void stopEngine(String endState) {
        VpnEngine running = engine;
        if (running != null) {
            this.endState = endState;
            engine = null;
            VpnManager.updateState("Exiting", "");
            running.stop();
        }
    }

    @Override
    public void onState(String state, String message) {
        VpnManager.updateState(state, message);
    }

    @Override
    public void onByteCount(long in, long out, long diffIn, long diffOut) {
        // The session's totals, which MainActivity's session log and review check read.
        ICSOpenVPNApplication.prefs.edit().putLong("download", in).putLong("upload", out).apply();
        VpnManager.updateByteCount(in, out, diffIn, diffOut);
    }

    /**
     * A byte count as text: a speed in bits per second with one decimal ("12.0 kbit/s"), or an
     * amount in whole binary units ("3 MB"), in the number format of the app's locale.
     */
    public static String formatByteCount(long bytes, boolean speed, Resources res) {
        Locale locale = res.getConfiguration().locale;
        if (speed) {
            double bits = bytes * 8 / 1000.0;
            String[] units = {"kbit/s", "Mbit/s", "Gbit/s"};
            int unit = 0;
            for (; bits >= 1000 && unit < units.length - 1; unit++)
                bits /= 1000;
            return String.format(locale, "%.1f %s", bits, units[unit]);
        }
        long amount = bytes / 1024;
        String[] units = {"KB", "MB", "GB", "TB"};
        int unit = 0;
        for (; amount >= 1024 && unit < units.length - 1; unit++)
            amount /= 1024;
        return String.format(locale, "%d %s", amount, units[unit]);
    }
}
