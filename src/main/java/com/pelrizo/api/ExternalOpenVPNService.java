package com.pelrizo.api;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import app.profile.VpnProfile;

import com.pelrizo.LaunchVPN;
import com.pelrizo.core.IVpnService;
import com.pelrizo.core.OpenVPNService;
import com.pelrizo.core.ProfileManager;
import com.pelrizo.core.VpnManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import status.ConnectionLevel;
import status.ProfileStatus;

/**
 * Serves OpenVPNApiService to other apps (action "com.pelrizo.api.IOpenVPNAPIService"): lists,
 * imports, starts and removes profiles, controls the VPN through OpenVPNService, and tells every
 * registered OpenVPNStatusCallback each VPN state change.
 */
public class ExternalOpenVPNService extends Service implements VpnManager.StateListener {
    private final RemoteCallbackList<OpenVPNStatusCallback> callbacks = new RemoteCallbackList<>();
    private IVpnService vpnService;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            vpnService = IVpnService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            vpnService = null;
        }
    };

    private final OpenVPNApiService.OpenVPNApiStub binder = new OpenVPNApiService.OpenVPNApiStub() {
        @Override
        public List getProfiles() {
            List<ProfileStatus> list = new ArrayList<>();
            for (VpnProfile profile : ProfileManager.getInstance(ExternalOpenVPNService.this).getProfiles())
                list.add(status(profile));
            return list;
        }

        /** As a launcher shortcut does: LaunchVPN asks the VPN permission and the credentials it needs. */
        @Override
        public void startProfile(String profileUuid) {
            startActivity(new Intent(ExternalOpenVPNService.this, LaunchVPN.class).setAction(Intent.ACTION_MAIN)
                    .putExtra("com.pelrizo.shortcutProfileUUID", profileUuid).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }

        /** While paused, makes it the profile of the VPN: the one resume() connects. */
        @Override
        public void selectProfile(String profileUuid) {
            if ("USERPAUSE".equals(VpnManager.currentState) && ProfileManager.getProfile(ExternalOpenVPNService.this, profileUuid) != null)
                VpnManager.setConnectedVpnProfile(profileUuid);
        }

        @Override
        public void disconnect() throws RemoteException {
            if (vpnService != null)
                vpnService.stopVpn(false);
        }

        @Override
        public void pause() throws RemoteException {
            if (vpnService != null)
                vpnService.pauseVpn();
        }

        @Override
        public void resume() {
            if ("USERPAUSE".equals(VpnManager.currentState))
                startService(new Intent(ExternalOpenVPNService.this, OpenVPNService.class)
                        .putExtra(OpenVPNService.EXTRA_PROFILE_UUID, VpnManager.getConnectedProfileId()));
        }

        /** Takes what ConfigConverter takes, a config naming a "remote" server, under a free name. */
        @Override
        public boolean importProfile(String ovpnConf, String name) {
            return ProfileManager.getInstance(ExternalOpenVPNService.this)
                    .importProfile(ExternalOpenVPNService.this, name, ovpnConf) != null;
        }

        @Override
        public void removeProfile(String profileUuid) {
            VpnProfile profile = ProfileManager.getProfile(ExternalOpenVPNService.this, profileUuid);
            if (profile != null)
                ProfileManager.getInstance(ExternalOpenVPNService.this).remove(ExternalOpenVPNService.this, profile);
        }

        /** Keeps the socket's traffic out of the VPN; the descriptor is this process's copy. */
        @Override
        public boolean protectSocket(ParcelFileDescriptor pfd) throws RemoteException {
            boolean protectedSocket = vpnService != null && vpnService.protect(pfd.getFd());
            try {
                pfd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return protectedSocket;
        }

        /** The app's start screen, where its profiles are. */
        @Override
        public Intent getProfileIntent(String packagename) {
            return getPackageManager().getLaunchIntentForPackage(getPackageName());
        }

        /** The system's VPN permission request; null once it is granted. */
        @Override
        public Intent getPermissionIntent() {
            return VpnService.prepare(ExternalOpenVPNService.this);
        }

        /** Null for an unknown profile; the app keeps no status beyond the VPN state. */
        @Override
        public ProfileStatus getProfileStatus(String profileUuid, boolean nonNetworkStatus, String cn) {
            VpnProfile profile = ProfileManager.getProfile(ExternalOpenVPNService.this, profileUuid);
            return profile == null ? null : status(profile);
        }

        /** The engine takes no options while it runs. */
        @Override
        public void sendOptions(String args, Bundle extras) {
        }

        @Override
        public void registerStatusCallback(OpenVPNStatusCallback statusCallback) {
            callbacks.register(statusCallback);
        }

        @Override
        public void unregisterStatusCallback(OpenVPNStatusCallback statusCallback) {
            callbacks.unregister(statusCallback);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        VpnManager.addStateListener(this);
        bindService(new Intent(this, OpenVPNService.class).setAction("com.pelrizo.START_SERVICE"), connection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        VpnManager.removeStateListener(this);
        unbindService(connection);
        callbacks.kill();
        super.onDestroy();
    }

    @Override
    public void onStateChanged(String state, String logmessage, int localizedResId, ConnectionLevel level, Intent intent) {
        int count = callbacks.beginBroadcast();
        for (int i = 0; i < count; i++) {
            try {
                callbacks.getBroadcastItem(i).updateStatus(state, logmessage, level.name(), Long.toString(System.currentTimeMillis()));
            } catch (RemoteException e) {
                // a client that died: the list drops it
            }
        }
        callbacks.finishBroadcast();
    }

    /** The VPN state belongs to the profile of the VPN; every other profile is not connected. */
    private ProfileStatus status(VpnProfile profile) {
        String uuid = profile.getUUID().toString();
        boolean current = uuid.equals(VpnManager.getConnectedProfileId());
        String state = current ? VpnManager.currentState : "NOPROCESS";
        return new ProfileStatus(uuid, profile.getName(), state, VpnManager.getLevel(state).name());
    }
}
