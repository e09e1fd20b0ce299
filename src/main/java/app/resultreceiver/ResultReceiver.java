/*
 * A Parcelable that carries a result callback across processes as a Binder. writeToParcel creates
 * a LocalReceiver the first time and writes its binder. The Parcel constructor reads a binder back
 * and uses the local IResultReceiver when it lives in the same process, and a Proxy otherwise.
 * Incoming results reach onReceiveResult, which does nothing here and is left for subclasses to
 * override.
 */
package app.resultreceiver;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

@SuppressLint("BanParcelableUsage")
public class ResultReceiver implements Parcelable {
    public static final Parcelable.Creator<ResultReceiver> CREATOR = new Parcelable.Creator<ResultReceiver>() {
        @Override
        public final ResultReceiver createFromParcel(Parcel in) {
            return new ResultReceiver(in);
        }

        @Override
        public final ResultReceiver[] newArray(int size) {
            return new ResultReceiver[size];
        }
    };
    /**
     * Null until a parcel supplies one or writeToParcel creates it.
     */
    public IResultReceiver receiver;

    public class LocalReceiver extends IResultReceiver.Stub {
        // enclosing receiver that incoming results are delivered to
        final ResultReceiver outer = ResultReceiver.this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Called from LocalReceiver's transaction handling with the code and the Bundle, which may be
     * null.
     */
    public void onReceiveResult(int resultCode, Bundle resultData) {
    }

    public ResultReceiver(Parcel in) {
        IBinder binder = in.readStrongBinder();
        IResultReceiver result;
        // A null binder leaves receiver null, so a later writeToParcel creates a new local
        // receiver.
        if (binder == null) {
            result = null;
        } else {
            IInterface local = binder.queryLocalInterface("android.support.v4.os.IResultReceiver");
            result = local instanceof IResultReceiver ? (IResultReceiver) local : new IResultReceiver.Stub.Proxy(binder);
        }
        this.receiver = result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Locked so that concurrent writes create at most one LocalReceiver.
        synchronized (this) {
            if (this.receiver == null) {
                this.receiver = new LocalReceiver();
            }
            dest.writeStrongBinder(this.receiver.asBinder());
        }
    }
}
