package alberen.thadassa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.EditText;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** The distress button: its form, its terms and the alert itself. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderShadow.class)
public class TroubleTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void save(String contact) {
        RuntimeEnvironment.getApplication().getSharedPreferences("hadassaDB", 0).edit()
                .putString("trFname", "דנה").putString("trLname", "לוי")
                .putString("trPhone", "0521111111").putString("trPhone1", contact).putInt("trTerms", 1).commit();
    }

    @Test
    public void formAsksForEachFieldAndTheTermsThenSavesAndOpensTheButton() {
        TroubleActivity form = Robolectric.buildActivity(TroubleActivity.class).setup().get();
        int[] fields = {R.id.trFn, R.id.trLn, R.id.trPhone, R.id.trPhone1};
        String[] values = {"דנה", "לוי", "0521111111", "0522222222"};
        String[] toasts = {"אנא מלא את שמך הפרטי", "אנא מלא את שם משפחתך", "אנא הזן מספר טלפון נייד שלך",
                "אנא הזן מספר טלפון נייד עבור איש הקשר שלך", "אנא אשר שקראת והסכמת לתנאי השימוש"};
        for (int i = 0; i < toasts.length; i++) {
            form.findViewById(R.id.FrmBtn).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            if (i < fields.length) {
                type(form, fields[i], values[i]);
            }
        }

        form.findViewById(R.id.trTerms).performClick();
        ShadowActivity.IntentForResult terms = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(TermsActivity.class.getName(), terms.intent.getComponent().getClassName());
        assertEquals(10, terms.requestCode);
        shadowOf(form).receiveResult(terms.intent, Activity.RESULT_CANCELED, null);
        form.findViewById(R.id.FrmBtn).performClick();
        assertFalse(form.isFinishing());
        shadowOf(form).receiveResult(terms.intent, Activity.RESULT_OK, null);
        form.findViewById(R.id.FrmBtn).performClick();

        assertEquals(Trouble2Activity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        assertTrue(form.isFinishing());
        SharedPreferences db = context.getSharedPreferences("hadassaDB", 0);
        assertEquals("0522222222", db.getString("trPhone1", ""));
        assertEquals(1, db.getInt("trTerms", 0));

        TroubleActivity again = Robolectric.buildActivity(TroubleActivity.class).setup().get();
        for (int i = 0; i < fields.length; i++) {
            assertEquals(values[i], ((EditText) again.findViewById(fields[i])).getText().toString());
        }
    }

    @Test
    public void termsAcceptOrBack() {
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
        terms.findViewById(R.id.accept).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(terms).getResultCode());
        assertTrue(terms.isFinishing());

        terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
        terms.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(terms).getResultCode());
        assertTrue(terms.isFinishing());
    }

    private Trouble2Activity openButton(boolean gps) throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        ShadowLocationManager locations = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, gps);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.7);
        fix.setLongitude(35.2);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, "הרצל 12");
        address.setLocality("הדסה");
        GeocoderShadow.addresses.clear();
        GeocoderShadow.addresses.add(address);
        Trouble2Activity.lastAddress = null;
        return Robolectric.buildActivity(Trouble2Activity.class).setup().get();
    }

    @Test
    public void alertTextsTheLocationThenCalls() throws Exception {
        save("0522222222");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        Trouble2Activity button = openButton(true);
        TownStub.await(() -> Trouble2Activity.lastAddress != null);

        button.findViewById(R.id.alert).performClick();
        // the newest first: the call, then the SMS before it
        Intent call = shadowOf(button).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0500000002", call.getDataString());
        ShadowActivity.IntentForResult sms = shadowOf(button).getNextStartedActivityForResult();
        assertEquals(355, sms.requestCode);
        assertEquals(Intent.ACTION_SENDTO, sms.intent.getAction());
        assertEquals("smsto:0522222222,0500000001,0500000002", sms.intent.getDataString());
        assertEquals("דנה לוי נמצא במצוקה במקום הרצל 12, הדסה. נייד: 0521111111 . לניווט:  "
                + "https://rescue-alert.example/navigate/?lat=31.7&lng=35.2", sms.intent.getStringExtra("sms_body"));

        shadowOf(button).receiveResult(sms.intent, Activity.RESULT_OK, null);
        assertEquals("אות המצוקה נשלח בהצלחה!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        shadowOf(button).receiveResult(sms.intent, Activity.RESULT_CANCELED, null);
        assertEquals("אות המצוקה לא נשלח", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        button.findViewById(R.id.btn2).performClick();
        assertEquals(TroubleActivity.class.getName(), shadowOf(button).getNextStartedActivity().getComponent().getClassName());
        assertTrue(button.isFinishing());
        button.onPause();
        assertTrue(shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void aRefusedLocationIsNotAskedForAgainOnResume() {
        ActivityController<Trouble2Activity> screen = Robolectric.buildActivity(Trouble2Activity.class).setup();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen.get()).getLastRequestedPermission();
        screen.get().onRequestPermissionsResult(255, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        screen.pause().resume();
        assertSame(asked, shadowOf(screen.get()).getLastRequestedPermission());
    }

    @Test
    public void callAsksForThePermissionAndARefusalToasts() throws Exception {
        save("0522222222");
        Trouble2Activity button = openButton(true);
        button.findViewById(R.id.alert).performClick();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(button).getLastRequestedPermission().requestedPermissions[0]);
        button.onRequestPermissionsResult(256, new String[]{Manifest.permission.CALL_PHONE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("לא ניתן לחייג למוקד", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noLocationServicesOffersTheSettings() throws Exception {
        Trouble2Activity button = openButton(false);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("לא ניתן לאתר את מיקומך", dialog.getTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(button).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        assertEquals(99, settings.requestCode);
        assertEquals("לא ידוע", Trouble2Activity.lastAddress);
    }

    @Test
    public void withoutTelephonyTheButtonOnlyToasts() throws Exception {
        save("0522222222");
        Trouble2Activity button = openButton(true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        button = Robolectric.buildActivity(Trouble2Activity.class).setup().get();
        ShadowToast.reset();
        button.findViewById(R.id.alert).performClick();
        assertEquals("לא ניתן לשלוח SMS ממכשיר זה, ולכן לחצן המצוקה אינו פעיל", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(button).getNextStartedActivity());
    }
}
