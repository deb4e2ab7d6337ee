/*
 * Defines a one-method Binder callback that receives VPN status updates, plus the pieces for both
 * ends of the call. The receiving side extends OpenVPNStatusCallbackStub and implements
 * updateStatus. The sending side gets an OpenVPNStatusCallback from a binder through asInterface,
 * which returns the local object in the same process and a StatusCallbackProxy otherwise. Both
 * ends agree on a single transaction code, the interface token, and four strings in the order
 * state, message, level, utc_time.
 */
package com.pelrizo.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface OpenVPNStatusCallback extends IInterface {
    void updateStatus(String state, String message, String level, String utc_time) throws RemoteException;

    abstract class OpenVPNStatusCallbackStub extends Binder implements OpenVPNStatusCallback {
        public OpenVPNStatusCallbackStub() {
            attachInterface(this, "com.pelrizo.api.IOpenVPNStatusCallback");
        }

        /** Takes the update that StatusCallbackProxy sends from another process. */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Any other code, including the interface query, is left to Binder's default handling.
            if (code != FIRST_CALL_TRANSACTION)
                return super.onTransact(code, data, reply, flags);
            data.enforceInterface("com.pelrizo.api.IOpenVPNStatusCallback");
            // Java evaluates arguments left to right, so the four strings are read in the order
            // the proxy wrote them; no reply is written because the proxy sends the call one-way.
            updateStatus(data.readString(), data.readString(), data.readString(), data.readString());
            return true;
        }

        public static OpenVPNStatusCallback asInterface(IBinder binder) {
            if (binder == null)
                return null;
            // Returns the stub itself when the binder belongs to this process, so calls then skip
            // parceling entirely.
            IInterface ii = binder.queryLocalInterface("com.pelrizo.api.IOpenVPNStatusCallback");
            if (ii instanceof OpenVPNStatusCallback)
                return (OpenVPNStatusCallback) ii;
            else
                return new StatusCallbackProxy(binder);
        }

        private static class StatusCallbackProxy implements OpenVPNStatusCallback {
            /**
             * The binder of the receiving stub; asBinder hands it back so the proxy can be passed
             * on as the same remote object.
             */
            private IBinder remote;

            StatusCallbackProxy(IBinder remote) {
                this.remote = remote;
            }

            public void updateStatus(String state, String message, String level, String utc_time) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.pelrizo.api.IOpenVPNStatusCallback");
                    data.writeString(state);
                    data.writeString(message);
                    data.writeString(level);
                    data.writeString(utc_time);
                    // A one-way call does not wait for the receiver, which is why no reply parcel
                    // is passed.
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }

            }

            public IBinder asBinder() {
                return remote;
            }
        }
    }
}
