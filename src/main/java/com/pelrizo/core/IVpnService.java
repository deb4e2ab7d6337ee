package com.pelrizo.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * What a screen bound to OpenVPNService (action "com.pelrizo.START_SERVICE") may ask of it. The
 * service runs in the app's own process, so the binder is the service's object itself.
 */
public interface IVpnService extends IInterface {
    /** Stops the running connection, if any. */
    void stopVpn(boolean replaceConnection) throws RemoteException;

    /** Stops the running connection into the user-pause state, USERPAUSE; a new start resumes. */
    void pauseVpn() throws RemoteException;

    /** VpnService.protect: keeps the socket's traffic out of the VPN. */
    boolean protect(int fd) throws RemoteException;

    abstract class Stub extends Binder implements IVpnService {
        private static final String DESCRIPTOR = "com.pelrizo.core.IVpnService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IVpnService asInterface(IBinder binder) {
            return binder == null ? null : (IVpnService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
