/*
 * Exercises the hotline report screen and the reporter's details against TownStub. The tests cover
 * required-field checks, gallery and camera photos, sending with stored details and user id, a
 * failed send, filling the street from a located address, and the details round trip. Sent reports
 * are read back from reports.jsonl in the server's data directory, one JSON object per line.
 * GeocoderShadow replaces the platform geocoder so a test chooses the address found.
 */
package alberen.thadassa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The hotline report and the reporter's details, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderShadow.class)
public class MokedTest {
    private Path data;
    /**
     * An 8 by 8 PNG used both as the gallery file and as the camera output, so uploaded files can
     * be compared byte for byte.
     */
    private final byte[] photo = photo();

    @Before
    public void start() throws Exception {
        data = TownStub.start();
        // Deleting the report log means each test starts with no reports, which the check for no
        // file before a valid submit depends on.
        Files.deleteIfExists(data.resolve("reports.jsonl"));
        // Camera and storage permissions are granted before each test for the photo paths.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static byte[] photo() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Resets toasts, clicks submit and waits for the toast that ends the send. It then returns the
     * log's last line as the report just sent.
     */
    private JSONObject submit(MokedActivity moked) throws Exception {
        ShadowToast.reset();
        moked.findViewById(R.id.submit).performClick();
        TownStub.await(() -> ShadowToast.getLatestToast() != null);
        List<String> reports = Files.readAllLines(data.resolve("reports.jsonl"));
        return new JSONObject(reports.get(reports.size() - 1));
    }

    private void pickFromGallery(MokedActivity moked, final String path) throws Exception {
        moked.findViewById(R.id.imgOn1).performClick();
        // Item 1 of the photo dialog is the gallery, which must start a pick with request code 2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(moked).getNextStartedActivityForResult();
        assertEquals(2, pick.requestCode);
        Uri uri = Uri.parse("content://gallery.example/images/7");
        // The resolver answers the returned uri with a cursor whose every column gives path, and
        // with the PNG as its stream. The activity's path lookup therefore gets path, which may be
        // null.
        shadowOf(moked.getContentResolver()).setCursor(uri, new BaseCursor() {
            public int getColumnIndexOrThrow(String column) {
                return 0;
            }

            public boolean moveToFirst() {
                return true;
            }

            public String getString(int column) {
                return path;
            }
        });
        shadowOf(moked.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(photo));
        shadowOf(moked).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private void takePhoto(MokedActivity moked) throws Exception {
        moked.findViewById(R.id.imgOn2).performClick();
        // Item 0 is the camera: request code 1 and an EXTRA_OUTPUT uri. The test writes the PNG to
        // that file itself and returns RESULT_OK with no data.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult camera = shadowOf(moked).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(1, camera.requestCode);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(output.getPath()).toPath(), photo);
        shadowOf(moked).receiveResult(camera.intent, Activity.RESULT_OK, null);
    }

    @Test
    public void reportWithPhotosIsSentWithTheReportersDetails() throws Exception {
        MokedUserActivity user = Robolectric.buildActivity(MokedUserActivity.class).setup().get();
        type(user, R.id.fname, "דנה");
        type(user, R.id.email, "dana@mail.example");
        user.findViewById(R.id.save).performClick();

        MokedActivity moked = Robolectric.buildActivity(MokedActivity.class).setup().get();
        // An empty street, then a street with no text, each show a toast and write no report.
        moked.findViewById(R.id.submit).performClick();
        assertEquals("אנא בחר את הרחוב בו מתרחש האירוע", ShadowToast.getTextOfLatestToast());
        type(moked, R.id.mokedStreet2, "הרצל");
        moked.findViewById(R.id.submit).performClick();
        assertEquals("אנא הזן את פרטי הדיווח", ShadowToast.getTextOfLatestToast());
        assertFalse(Files.exists(data.resolve("reports.jsonl")));

        File gallery = File.createTempFile("gallery", ".png");
        Files.write(gallery.toPath(), photo);
        // a gallery entry without a file path is refused
        pickFromGallery(moked, null);
        // The null-path pick only shows an error toast; the next pick and the camera photo fill
        // the first two image views.
        assertEquals("התרחשה שגיאה, נסה שנית", ShadowToast.getTextOfLatestToast());
        pickFromGallery(moked, gallery.getPath());
        takePhoto(moked);
        assertTrue(((ImageView) moked.findViewById(R.id.img1)).getDrawable() != null);
        assertTrue(((ImageView) moked.findViewById(R.id.img2)).getDrawable() != null);

        type(moked, R.id.mokedHome, "5");
        type(moked, R.id.mokedText, "פנס רחוב שבור");
        // A successful send shows a toast and finishes with RESULT_OK. The report joins street and
        // house number with a space.
        JSONObject report = submit(moked);
        assertEquals("נשלח בהצלחה!", ShadowToast.getTextOfLatestToast());
        assertTrue(moked.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(moked).getResultCode());

        assertEquals("הרצל 5", report.getString("rAddress"));
        assertEquals("פנס רחוב שבור", report.getString("rInfo"));
        assertEquals("דנה", report.getString("pFName"));
        assertEquals("dana@mail.example", report.getString("pEmail"));
        // The unused third slot is sent as an empty string.
        assertEquals("", report.getString("img3"));
        String prefix = "https://uploads.webstudio.example/";
        // Each returned URL names a file under the data directory holding the same PNG bytes. The
        // second slot's key is rImg2, not img2.
        for (String image : new String[]{report.getString("img1"), report.getString("rImg2")}) {
            assertTrue(image, image.startsWith(prefix));
            assertArrayEquals(photo, Files.readAllBytes(data.resolve(image.substring(prefix.length()))));
        }
        // The server's userId is saved under userId in the default preferences.
        int userId = report.getInt("userId");
        assertEquals(userId, PreferenceManager.getDefaultSharedPreferences(moked).getInt("userId", 0));

        // the next report is sent with the stored userId
        moked = Robolectric.buildActivity(MokedActivity.class).setup().get();
        type(moked, R.id.mokedStreet2, "הרצל");
        type(moked, R.id.mokedText, "שוב");
        assertEquals(userId, submit(moked).getInt("userId"));
    }

    @Test
    public void failedSendKeepsTheFormUsable() throws Exception {
        MokedActivity moked = Robolectric.buildActivity(MokedActivity.class).setup().get();
        // The overlay stays hidden until submit.
        assertEquals(View.GONE, moked.progressDialog.root.getVisibility());
        type(moked, R.id.mokedStreet2, "הרצל");
        type(moked, R.id.mokedText, "פנס רחוב שבור");
        TownStub.up(false);
        ShadowToast.reset();
        // Submit shows the overlay at once. After the failed send a toast appears, the activity
        // stays open and the overlay is hidden again.
        moked.findViewById(R.id.submit).performClick();
        assertEquals(View.VISIBLE, moked.progressDialog.root.getVisibility());
        TownStub.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("התרחשה שגיאה, אנא נסה שנית מאוחר יותר", ShadowToast.getTextOfLatestToast());
        assertFalse(moked.isFinishing());
        assertEquals(View.GONE, moked.progressDialog.root.getVisibility());
    }

    @Test
    public void locatedStreetIsFilledAndSent() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Fine location permission, an enabled GPS provider and a last known fix let the screen
        // look up an address on create.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Address address = new Address(Locale.getDefault());
        address.setThoroughfare("הרצל");
        address.setSubThoroughfare("12");
        address.setLocality("הדסה");
        // The shadow's list is static, so it is cleared before adding this test's address.
        GeocoderShadow.addresses.clear();
        GeocoderShadow.addresses.add(address);

        ActivityController<MokedActivity> screen = Robolectric.buildActivity(MokedActivity.class).setup();
        MokedActivity moked = screen.get();
        final EditText street = moked.findViewById(R.id.mokedStreet);
        // Waits for the located address, which joins thoroughfare and house number, then the
        // locality after a comma.
        TownStub.await(() -> street.length() > 0);
        assertEquals("הרצל 12, הדסה", street.getText().toString());

        // the user corrects the located street
        type(moked, R.id.mokedStreet, "הרצל 14, הדסה");
        type(moked, R.id.mokedText, "פנס רחוב שבור");
        // The edited text, not the located one, is sent as rAddress.
        assertEquals("הרצל 14, הדסה", submit(moked).getString("rAddress"));
        screen.destroy();
        // Destroying the screen must remove its location listeners.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void toolbarButtonOpensTheReportersDetailsAndSavingReturns() {
        MokedActivity moked = Robolectric.buildActivity(MokedActivity.class).setup().get();
        // The toolbar button opens MokedUserActivity and finishes the report screen; saving there
        // starts MokedActivity and finishes.
        moked.findViewById(R.id.btn2).performClick();
        assertTrue(moked.isFinishing());
        Intent details = shadowOf(moked).getNextStartedActivity();
        assertEquals(MokedUserActivity.class.getName(), details.getComponent().getClassName());

        MokedUserActivity user = Robolectric.buildActivity(MokedUserActivity.class, details).setup().get();
        int[] fields = {R.id.fname, R.id.lname, R.id.phone, R.id.email};
        String[] values = {"דנה", "לוי", "0521111111", "dana@mail.example"};
        for (int i = 0; i < fields.length; i++) {
            type(user, fields[i], values[i]);
        }
        user.findViewById(R.id.save).performClick();
        assertTrue(user.isFinishing());
        assertEquals(MokedActivity.class.getName(), shadowOf(user).getNextStartedActivity().getComponent().getClassName());

        // A fresh details screen shows the four saved values, read back from preferences.
        user = Robolectric.buildActivity(MokedUserActivity.class).setup().get();
        for (int i = 0; i < fields.length; i++) {
            assertEquals(values[i], ((EditText) user.findViewById(fields[i])).getText().toString());
        }
    }
}
