/*
 * Client-side Binder calls to a custom tabs service. Proxy wraps a remote IBinder, and each method
 * follows the same pattern. It writes the "android.support.customtabs.ICustomTabsService"
 * interface token and the arguments into a fresh Parcel, then sends a blocking transaction. It
 * rethrows any remote exception from the reply and reads a nonzero int as true. warmup uses
 * transaction code 2, newSession 3 and mayLaunchUrl 4.
 */
package app.customtabs;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface ICustomTabsService extends IInterface {
    boolean mayLaunchUrl(ICustomTabsCallback callback, Uri uri, Bundle bundle,
            List<Bundle> list) throws RemoteException;

    boolean newSession(ICustomTabsCallback callback) throws RemoteException;

    boolean warmup(long flags) throws RemoteException;

    public static abstract class Stub extends Binder implements ICustomTabsService {
        /**
         * Passed as the transact flags, making each call a two-way call that waits for the reply.
         */
        public static final int NO_FLAGS = 0;

        public static class Proxy implements ICustomTabsService {
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public boolean mayLaunchUrl(ICustomTabsCallback callback, Uri url, Bundle extras, List<Bundle> list) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    // A non-null callback must be an ICustomTabsCallback.Stub, or the cast throws
                    // ClassCastException.
                    data.writeStrongBinder(callback != null ? (ICustomTabsCallback.Stub) callback : null);
                    // A presence flag comes before the Uri: 1 and its data, or just 0 for null.
                    if (url != null) {
                        data.writeInt(1);
                        url.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // The extras flag is always 1 and extras is written unconditionally, so a null
                    // bundle cannot be sent.
                    data.writeInt(1);
                    extras.writeToParcel(data, 0);
                    data.writeTypedList(list);
                    this.remote.transact(4, data, reply, NO_FLAGS);
                    // Throws here if the remote side wrote an exception, before the result int is
                    // read.
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    // Both parcels go back to the pool even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean newSession(ICustomTabsCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    // Unlike mayLaunchUrl, no null check comes before the cast.
                    data.writeStrongBinder((ICustomTabsCallback.Stub) callback);
                    this.remote.transact(3, data, reply, NO_FLAGS);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean warmup(long flags) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    data.writeLong(flags);
                    // Only the flags are written after the token.
                    this.remote.transact(2, data, reply, NO_FLAGS);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
