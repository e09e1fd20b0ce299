/*
 * Binder plumbing for ResultReceiver. Stub answers incoming calls: transaction 1 carries a result
 * code and an optional Bundle, and hands them to the enclosing ResultReceiver. Proxy only wraps a
 * remote IBinder and sends nothing itself.
 */
package app.resultreceiver;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IResultReceiver extends IInterface {
    public static abstract class Stub extends Binder implements IResultReceiver {
        public static final int NO_FLAGS = 0;

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply,
                int flags) throws RemoteException {
            switch (code) {
                case 1:
                    // Throws SecurityException if the caller's token does not match.
                    data.enforceInterface("android.support.v4.os.IResultReceiver");
                    int resultCode = data.readInt();
                    Bundle resultData;
                    // A flag int of 0 means no Bundle follows.
                    if (data.readInt() != 0) {
                        resultData = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        resultData = null;
                    }
                    ((ResultReceiver.LocalReceiver) this).outer.onReceiveResult(resultCode, resultData);
                    return true;
                case INTERFACE_TRANSACTION:
                    // Answers the standard descriptor query with the same name the constructor
                    // attaches.
                    reply.writeString("android.support.v4.os.IResultReceiver");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static class Proxy implements IResultReceiver {
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }
        }

        public Stub() {
            // Lets queryLocalInterface with this name return the object itself within the same
            // process.
            attachInterface(this, "android.support.v4.os.IResultReceiver");
        }
    }
}
