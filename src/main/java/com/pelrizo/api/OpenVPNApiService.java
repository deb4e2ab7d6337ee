/*
 * Defines a Binder interface for controlling VPN profiles from another process, along with the
 * service-side stub that decodes incoming calls. OpenVPNApiStub.onTransact checks the interface
 * token and maps each transaction code from 1 to 15 onto one interface method. It reads the
 * arguments from the data parcel in the fixed order the caller wrote them, then writes a
 * no-exception header followed by any result into the reply. ParcelHelper encodes nullable objects
 * and lists with a leading int marker, so the reading side can tell null from a value. A subclass
 * supplies the method bodies, and every other code except the interface query goes to Binder's
 * default handling.
 */
package com.pelrizo.api;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

import status.ProfileStatus;

public interface OpenVPNApiService extends IInterface {
    void registerStatusCallback(OpenVPNStatusCallback statusCallback);

    void unregisterStatusCallback(OpenVPNStatusCallback statusCallback) throws RemoteException;

    void startProfile(String profileUuid) throws RemoteException;

    void selectProfile(String profileUuid);

    void disconnect() throws RemoteException;

    void pause() throws RemoteException;

    void resume() throws RemoteException;

    boolean importProfile(String ovpnConf, String name);

    void removeProfile(String profileUuid) throws RemoteException;

    boolean protectSocket(ParcelFileDescriptor pfd) throws RemoteException;

    Intent getProfileIntent(String packagename);

    Intent getPermissionIntent();

    List getProfiles();

    ProfileStatus getProfileStatus(String profileUuid, boolean nonNetworkStatus, String cn);

    void sendOptions(String args, Bundle extras);

    /**
     * Marker rules shared with the caller: a list is preceded by its size, or by -1 for null; a
     * single object is preceded by 1 when present, or by 0 for null.
     */
    abstract class ParcelHelper {
        /**
         * Writes each element through writeParcelable, so a null element appears as 0; for
         * example, the list [a, null] is written as 2, 1, a's fields, 0. Elements must implement
         * Parcelable or the cast throws ClassCastException.
         */
        private static void writeParcelableList(Parcel parcel, List list, int parcelableFlags) {
            if (list == null) {
                parcel.writeInt(-1);
                return;
            }
            int size = list.size();
            parcel.writeInt(size);
            for (int i = 0; i < size; i++) {
                Parcelable p = (Parcelable) list.get(i);
                writeParcelable(parcel, p, parcelableFlags);
            }
        }
        private static Object readParcelable(Parcel parcel, Parcelable.Creator creator) {
            // Any nonzero marker means an object follows; 0 yields null without touching the
            // creator.
            if (parcel.readInt() != 0)
                return creator.createFromParcel(parcel);
            else
                return null;
        }

        private static void writeParcelable(Parcel parcel, Parcelable obj, int parcelableFlags) {
            if (obj == null)
                parcel.writeInt(0);
            else {
                parcel.writeInt(1);
                obj.writeToParcel(parcel, parcelableFlags);
            }
        }
    }

    abstract class OpenVPNApiStub extends Binder implements OpenVPNApiService {
        public OpenVPNApiStub() {
            // Registers this object under the descriptor so that queryLocalInterface in the same
            // process returns it directly instead of a proxy.
            attachInterface(this, "com.pelrizo.api.IOpenVPNAPIService");
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only call transactions carry the token; system codes such as the interface query are
            // sent without one, so checking them would throw.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface("com.pelrizo.api.IOpenVPNAPIService");
            }

            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers the descriptor query with the same string used in attachInterface
                    // and enforceInterface; all three must match what the client writes.
                    reply.writeString("com.pelrizo.api.IOpenVPNAPIService");
                    return true;
                }

                case 1: {
                    List profiles = this.getProfiles();
                    // The no-exception header must come before the result, since the caller reads
                    // it first to decide whether an exception follows.
                    reply.writeNoException();
                    // A null list reaches the caller as -1.
                    ParcelHelper.writeParcelableList(reply, profiles, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }

                case 2: {
                    String profileUuid = data.readString();
                    this.startProfile(profileUuid);
                    reply.writeNoException();
                    return true;
                }

                case 3: {
                    String ovpnConf = data.readString();
                    String name = data.readString();
                    boolean result = this.importProfile(ovpnConf, name);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }

                case 4: {
                    String profileUuid = data.readString();
                    this.removeProfile(profileUuid);
                    reply.writeNoException();
                    return true;
                }

                case 5: {
                    Intent result = this.getProfileIntent(data.readString());
                    reply.writeNoException();
                    ParcelHelper.writeParcelable(reply, result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }

                case 6: {
                    Intent result = this.getPermissionIntent();
                    reply.writeNoException();
                    ParcelHelper.writeParcelable(reply, result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }

                case 7: {
                    this.disconnect();
                    reply.writeNoException();
                    return true;
                }

                case 8: {
                    this.pause();
                    reply.writeNoException();
                    return true;
                }

                case 9: {
                    this.resume();
                    reply.writeNoException();
                    return true;
                }

                case 10: {
                    // asInterface turns the received binder into a callback: the object itself
                    // when it lives in this process, a proxy otherwise, and null for a null
                    // binder.
                    OpenVPNStatusCallback callback = OpenVPNStatusCallback.OpenVPNStatusCallbackStub.asInterface(data.readStrongBinder());
                    this.unregisterStatusCallback(callback);
                    reply.writeNoException();
                    return true;
                }

                case 11: {
                    OpenVPNStatusCallback callback = OpenVPNStatusCallback.OpenVPNStatusCallbackStub.asInterface(data.readStrongBinder());
                    this.registerStatusCallback(callback);
                    reply.writeNoException();
                    return true;
                }

                case 12: {
                    String uuid = data.readString();
                    this.selectProfile(uuid);
                    reply.writeNoException();
                    return true;
                }

                case 13: {
                    // The descriptor arrives behind a 0/1 marker, so a caller that sent null
                    // reaches protectSocket with null.
                    ParcelFileDescriptor pfd = (ParcelFileDescriptor) ParcelHelper.readParcelable(data, ParcelFileDescriptor.CREATOR);
                    boolean result = this.protectSocket(pfd);
                    reply.writeNoException();
                    // Booleans travel as ints: 1 for true, 0 for false.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }

                case 14: {
                    String uuid = data.readString();
                    // The caller's int is read back as a boolean, with any nonzero value meaning
                    // true.
                    boolean nonNetworkStatus = data.readInt() != 0;
                    String cn = data.readString();
                    ProfileStatus res = this.getProfileStatus(uuid, nonNetworkStatus, cn);
                    reply.writeNoException();
                    ParcelHelper.writeParcelable(reply, res, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }

                case 15: {
                    String args = data.readString();
                    // extras may be null, signalled by a 0 marker instead of bundle contents.
                    Bundle extras = (Bundle) ParcelHelper.readParcelable(data, Bundle.CREATOR);
                    this.sendOptions(args, extras);
                    reply.writeNoException();
                    return true;
                }


            }

            // Codes not handled above fall through to Binder, which returns false for codes it
            // does not recognise.
            return super.onTransact(code, data, reply, flags);
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
