package com.pelrizo.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import com.pelrizo.LaunchVPN;
import com.pelrizo.core.OpenVPNService;
import com.pelrizo.core.ProfileManager;
import com.pelrizo.core.VpnManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import status.ProfileStatus;

/**
 * Job 23 as another app meets it: it binds the API and calls it by transaction code. The test
 * plays the system for what the app starts (LaunchVPN, then OpenVPNService).
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalOpenVPNServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The states the callback receives, in order. waitFor matches against this list's toString.
     */
    private final List<String> states = new ArrayList<>();
    /**
     * The API binder from ExternalOpenVPNService.onBind. Every call() goes through it.
     */
    private IBinder api;

    @Test
    public void anotherAppImportsStartsPausesResumesDisconnectsAndRemoves() throws Exception {
        ProfileManager.getInstance(app).getProfiles().clear();
        VpnManager.currentState = "NOPROCESS";
        // Port 0 picks a free port on loopback, with a backlog of 5. The socket is closed when the
        // try block ends.
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            OpenVPNService vpn = Robolectric.buildService(OpenVPNService.class).create().get();
            // When ExternalOpenVPNService binds OpenVPNService, Robolectric hands it this
            // service's binder.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class),
                    vpn.onBind(new Intent("com.pelrizo.START_SERVICE")));
            ServiceController<ExternalOpenVPNService> service = Robolectric.buildService(ExternalOpenVPNService.class).create();
            api = service.get().onBind(new Intent("com.pelrizo.api.IOpenVPNAPIService"));
            shadowOf(app).clearStartedServices(); // its bind of OpenVPNService
            // The callback records only the state of each update.
            OpenVPNStatusCallback.OpenVPNStatusCallbackStub callback = new OpenVPNStatusCallback.OpenVPNStatusCallbackStub() {
                public void updateStatus(String state, String message, String level, String utcTime) {
                    states.add(state);
                }

                // Returns itself, so call() can write the callback as a strong binder.
                public IBinder asBinder() {
                    return this;
                }
            };
            // An update as the service in another process sends it.
            Parcel update = Parcel.obtain();
            // The fields are written in the order updateStatus takes them: state, message, level
            // and UTC time, after the token.
            update.writeInterfaceToken("com.pelrizo.api.IOpenVPNStatusCallback");
            update.writeString("NOPROCESS");
            update.writeString("");
            update.writeString("LEVEL_NOTCONNECTED");
            update.writeString("0");
            // Rewinds the parcel so the stub reads it from the token onward.
            update.setDataPosition(0);
            // Transaction code 1 reaches updateStatus. A oneway call needs no reply parcel, and
            // transact returns true once the code is handled.
            assertTrue(callback.transact(1, update, null, IBinder.FLAG_ONEWAY));
            assertEquals(List.of("NOPROCESS"), states);
            // The hand-made update only checks the decoding, so it is dropped before the real
            // updates arrive.
            states.clear();
            // Code 11 hands the callback over. Every state waited for below arrives through it.
            call(11, callback);

            // Code 3 imports a config under a name and answers 1 on success. Work points at port 1
            // and still imports, so importing does not contact the server.
            assertEquals(1, call(3, "client\nremote 127.0.0.1 " + server.getLocalPort() + "\n", "Home").readInt());
            assertEquals(1, call(3, "client\nremote 127.0.0.1 1\n", "Work").readInt());
            // A config without a remote line answers 0 and adds nothing, so the list below holds 2
            // profiles, not 3.
            assertEquals(0, call(3, "client\ndev tun\n", "Bad").readInt());
            List<ProfileStatus> profiles = profiles();
            assertEquals("Home", profiles.get(0).name);
            assertEquals("Work", profiles.get(1).name);
            assertEquals(2, profiles.size());

            // Code 2 starts a profile by UUID. The API then starts LaunchVPN, which the next lines
            // run.
            call(2, profiles.get(0).uuid);
            // The user grants the VPN permission that LaunchVPN asks.
            Activity launch = Robolectric.buildActivity(LaunchVPN.class, shadowOf(app).getNextStartedActivity()).create().get();
            shadowOf(launch).receiveResult(shadowOf(launch).getNextStartedActivity(), Activity.RESULT_OK, null);
            // The intent started after the permission is granted is fed to the service with
            // startId 1.
            vpn.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
            waitFor("CONNECTED");
            // The full sequence of states, from the first connect step to CONNECTED.
            assertEquals(List.of("CONNECTING", "WAIT", "AUTH", "GET_CONFIG", "ASSIGN_IP", "CONNECTED"), states);
            // Code 14 takes the UUID, an int and a null string. The reply holds a 1 marker, then
            // the parcelled ProfileStatus.
            Parcel status = call(14, profiles.get(0).uuid, 0, null);
            assertEquals(1, status.readInt());
            assertEquals("LEVEL_CONNECTED", ProfileStatus.CREATOR.createFromParcel(status).level);

            // Code 8 pauses (USERPAUSE), code 9 resumes and code 7 disconnects (NOPROCESS).
            call(8);
            waitFor("USERPAUSE");
            call(9);
            // Resuming starts the service again, so that start is passed on with startId 2.
            vpn.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
            waitFor("CONNECTED");
            call(7);
            waitFor("NOPROCESS");

            // Code 4 removes Work, leaving only Home.
            call(4, profiles.get(1).uuid);
            assertEquals("Home", profiles().get(0).name);
            assertEquals(1, profiles().size());
            service.destroy();
            vpn.onDestroy();
        }
    }

    /** One call as a client makes it: interface token, the arguments, the exception header. */
    private Parcel call(int code, Object... args) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // The token has to match the descriptor the service checks before it reads any arguments.
        data.writeInterfaceToken("com.pelrizo.api.IOpenVPNAPIService");
        // Each argument is written by its class: IBinder as a strong binder, Integer as an int,
        // anything else, null included, as a string.
        for (Object arg : args) {
            if (arg instanceof IBinder)
                data.writeStrongBinder((IBinder) arg);
            else if (arg instanceof Integer)
                data.writeInt((Integer) arg);
            else
                data.writeString((String) arg);
        }
        // Flags 0 make the call synchronous, so the reply is filled in when transact returns.
        api.transact(code, data, reply, 0);
        // Throws if the service wrote an exception. Otherwise it skips the header, so the caller's
        // reads start at the result.
        reply.readException();
        return reply;
    }

    private List<ProfileStatus> profiles() throws Exception {
        Parcel reply = call(1);
        List<ProfileStatus> list = new ArrayList<>();
        // The reply has a count, then for each item a 1 marker and the parcel. A 0 marker stops
        // the loop early.
        for (int i = reply.readInt(); i > 0 && reply.readInt() == 1; i--)
            list.add(ProfileStatus.CREATOR.createFromParcel(reply));
        return list;
    }

    /** Until the callback has been told the state, at most 10 s. */
    private void waitFor(String state) throws InterruptedException {
        // 200 rounds of 50 ms come to at most 10 s. The loop stops early on a false match too, for
        // example "...DISCONNECTED]" when waiting for CONNECTED.
        for (int i = 0; i < 200 && !states.toString().endsWith(state + "]"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The check needs a space before the state, so "DISCONNECTED" does not pass for CONNECTED.
        // The state must also follow at least one earlier entry. On failure the message shows the
        // list.
        assertTrue(states.toString(), states.toString().endsWith(" " + state + "]"));
    }
}
