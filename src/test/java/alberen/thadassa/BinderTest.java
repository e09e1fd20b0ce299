/*
 * Checks binder calls at the parcel level. One test sends a raw transaction to a ResultReceiver's
 * binder and expects onReceiveResult to get the sent code and bundle. The other drives
 * ICustomTabsService.Stub.Proxy against a local Binder that records each transaction.
 */
package alberen.thadassa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import app.customtabs.ICustomTabsCallback;
import app.customtabs.ICustomTabsService;
import app.resultreceiver.ResultReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BinderTest {

    @Test
    public void resultReceiverGetsWhatIsSentThroughItsBinder() throws Exception {
        final List<Object> received = new ArrayList<>();
        Parcel empty = Parcel.obtain();
        ResultReceiver receiver = new ResultReceiver(empty) {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                received.add(resultCode);
                received.add(resultData.getString("key"));
            }
        };
        Parcel parcel = Parcel.obtain();
        // Writing the receiver to a parcel and reading the strong binder back gives the binder a
        // remote sender would call.
        receiver.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        IBinder binder = parcel.readStrongBinder();

        Bundle bundle = new Bundle();
        bundle.putString("key", "value");
        Parcel data = Parcel.obtain();
        // The layout is the interface token, result code 7, then 1 before the bundle as the AIDL
        // marker for a present parcelable. A oneway call needs no reply parcel.
        data.writeInterfaceToken("android.support.v4.os.IResultReceiver");
        data.writeInt(7);
        data.writeInt(1);
        bundle.writeToParcel(data, 0);
        assertTrue(binder.transact(1, data, null, IBinder.FLAG_ONEWAY));

        assertEquals(List.of(7, "value"), received);
    }

    /** A service binder that records each call's code and answers with its own result. */
    static class Service extends Binder {
        final List<Integer> codes = new ArrayList<>();
        final List<Long> flags = new ArrayList<>();
        final int answer;

        Service(int answer) {
            this.answer = answer;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int f) {
            // enforceInterface throws on any other token, so each recorded code shows the proxy
            // sent the service descriptor.
            data.enforceInterface("android.support.customtabs.ICustomTabsService");
            codes.add(code);
            // Only transaction 2 carries a long, which is kept so the test can check warmup's
            // argument.
            if (code == 2) {
                flags.add(data.readLong());
            }
            // The proxy reads an exception header, then an int; 1 reads back as true and 0 as
            // false.
            reply.writeNoException();
            reply.writeInt(answer);
            return true;
        }
    }

    @Test
    public void customTabsProxySendsEachCallAndReturnsTheAnswer() throws Exception {
        Service service = new Service(1);
        ICustomTabsService proxy = new ICustomTabsService.Stub.Proxy(service);
        ICustomTabsCallback callback = new ICustomTabsCallback.Stub() {
        };

        assertTrue(proxy.warmup(5));
        assertTrue(proxy.newSession(callback));
        assertTrue(proxy.mayLaunchUrl(callback, Uri.parse("https://community-site.example/"), new Bundle(),
                Collections.<Bundle>emptyList()));
        // warmup, newSession and mayLaunchUrl use codes 2, 3 and 4, and warmup's 5 arrives as the
        // long 5.
        assertEquals(List.of(2, 3, 4), service.codes);
        assertEquals(List.of(5L), service.flags);

        assertEquals(false, new ICustomTabsService.Stub.Proxy(new Service(0)).warmup(0));
    }
}
