/*
 * Runs a report form in which the user fills in two street fields, a house number and a report
 * text, and attaches up to four photos taken with the camera or picked from the gallery. At start
 * the last known device location is geocoded in the background and written into the first street
 * field. Tapping a photo tile sets one of four slot flags before the source dialog opens, and the
 * camera or gallery result is stored in the flagged slot's path field. Submitting runs SubmitTask,
 * which uploads each filled slot as a multipart POST, builds each image's URL locally, and sends
 * the report together with profile values from the default shared preferences. Each permission
 * request carries its own code (223 to 230), and onRequestPermissionsResult uses that code to
 * re-run the action that asked.
 */
package alberen.thadassa;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import androidx.appcompat.app.AppCompatActivity;

import app.events.JsonRequest;
import app.events.LoadingOverlay;

import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LocationListener only so that requestLastLocation can register this screen for
 * updates. The callbacks below are empty, so the location used comes only from the last known fix
 * read at request time.
 */
public class MokedActivity extends AppCompatActivity implements LocationListener {

    public static final int DEFAULT_VALUE = 0;
    /**
     * Set in onCreate and again after code 225 is granted. It is null when the permission is
     * missing, when both providers are off, or when no provider has a last known fix.
     */
    public Location lastLocation;
    /**
     * An empty image path means the slot has no photo. SubmitTask calls isEmpty on all four paths,
     * so onCreate must set them to "" before any submit.
     */
    public String reportUrl, imagePath1, imagePath2, imagePath3, imagePath4;
    /**
     * Assigned in onCreate only after the click listeners are built. Those listeners read it only
     * when clicked, by which point it is set.
     */
    public Activity activity;
    /**
     * Built and added to the container layout in onCreate. SubmitTask changes its message text
     * while the upload runs.
     */
    public LoadingOverlay progressDialog;
    /**
     * takePhoto sets this to the target file before launching the camera, and the camera result
     * reads it back. A gallery result overwrites it with the picked content Uri.
     */
    public Uri imageUri;
    /**
     * The tile listeners keep at most one of these true. Both result paths test them in order 1 to
     * 4, and if none is true the picked image is dropped.
     */
    public boolean slot1Selected, slot2Selected, slot3Selected, slot4Selected;

    /**
     * Decodes in two passes and opens the stream twice, first reading only the size and then
     * decoding with a power-of-two sample size. Example: a 4000x3000 image with scaleTo 600 halves
     * to 2000x1500 (scale 2), then to 1000x750 (scale 4), then stops because 500 is under 600. It
     * is decoded at about 1000x750. Any image smaller than twice scaleTo on either side is decoded
     * at full size.
     */
    public static Bitmap decodeScaledBitmap(Context context, Uri uri, int scaleTo) throws IOException {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Only outWidth and outHeight are filled and no pixels are allocated. The stream is
        // consumed, which is why a new stream is opened for the real decode.
        o.inJustDecodeBounds = true;
        InputStream in = context.getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(in, null, o);
        in.close();

        int scale = 1;

        // keep halving while both dimensions stay at least scaleTo
        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        while (true) {
            if (width_tmp / 2 < scaleTo || height_tmp / 2 < scaleTo) {
                break;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }

        // Uses a fresh Options object so that inJustDecodeBounds is false here. The scale computed
        // above is always a power of two, matching how inSampleSize is applied.
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        in = context.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, o2);
        in.close();
        return bitmap;
    }

    @SuppressLint("NewApi")
    public void takePhoto() {
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M && getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, 224);
            return;
        }
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        File file;
        String fname;
        // The name comes from the current epoch milliseconds, so each capture gets a new file
        // unless two captures fall in the same millisecond.
        fname = new Date().getTime() + ".png";
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The photo goes to the external storage root when it is mounted, and to the app cache
        // directory otherwise.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {


            file = new File(Environment.getExternalStorageDirectory(), fname);

        } else {
            file = new File(getCacheDir(), fname);

        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        // The camera writes the full image to this file rather than returning it in the result
        // Intent. Result code 1 then reads the file through imageUri.
        imageUri = Uri.fromFile(file);
        startActivityForResult(intent, 1);
    }

    /**
     * Validates the form and starts the upload. Either street field may be filled, but the report
     * text is required. The array order street2, house, text, street is the order SubmitTask reads
     * as fields[0] to fields[3]. When street2 is empty, SubmitTask sends the first street field,
     * which the geocoder fills and the user may change.
     */
    public final void submitReport()
    {

        EditText mokedStreet = (EditText) findViewById(R.id.mokedStreet);
        String streetTxt = mokedStreet.getText().toString();
        EditText mokedStreet2 = (EditText) findViewById(R.id.mokedStreet2);
        String street2 = mokedStreet2.getText().toString();
        EditText mokedHome = (EditText) findViewById(R.id.mokedHome);
                String homeTxt = mokedHome.getText().toString();
        EditText mokedText = (EditText) findViewById(R.id.mokedText);
                String txt = mokedText.getText().toString();

        // The form passes if either street field has text. The house number is never required.
        if (street2.length()==0 && streetTxt.length()==0) {
            Toast.makeText(getApplicationContext(),
                    "אנא בחר את הרחוב בו מתרחש האירוע", Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        if (txt.length()==0) {
            Toast.makeText(getApplicationContext(),
                    "אנא הזן את פרטי הדיווח", Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        // A String[] is itself an Object[], so execute receives it as the varargs array and
        // doInBackground can cast params straight back to String[].
        new SubmitTask().
                execute(new String[]{street2,homeTxt,txt,streetTxt});
    }
    /**
     * Stores the camera file's path, not the Uri, because uploadFile opens sources as plain Files.
     * The preview is decoded at scaleTo 600. The path is set before decoding, so a failed decode
     * still leaves the slot filled while the error toast is shown.
     */
    public void showCapturedImage() {
        try {
            if(slot1Selected) {
                imagePath1 = imageUri.getPath();
                ((ImageView) this.findViewById(R.id.img1)).setImageBitmap(decodeScaledBitmap(getApplicationContext(), imageUri, 600));
            }
            else if(slot2Selected) {
                imagePath2 = imageUri.getPath();
                ((ImageView) this.findViewById(R.id.img2)).setImageBitmap(decodeScaledBitmap(getApplicationContext(), imageUri, 600));
            }
            else if(slot3Selected) {
                imagePath3 = imageUri.getPath();
                ((ImageView) this.findViewById(R.id.img3)).setImageBitmap(decodeScaledBitmap(getApplicationContext(), imageUri, 600));
            }
            else if(slot4Selected) {
                imagePath4 = imageUri.getPath();
                ((ImageView) this.findViewById(R.id.img4)).setImageBitmap(decodeScaledBitmap(getApplicationContext(), imageUri, 600));
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(),
                    "התרחשה שגיאה, נסה שנית", Toast.LENGTH_SHORT)
                    .show();
            Log.e("Camera", e.toString());
        }
    }

    /**
     * A source that is not a regular file is logged and skipped. Every error is logged here and
     * none is thrown, so SubmitTask goes on and still sends the URL it built for that file.
     */
    public void uploadFile(String sourceFilePath, String fileName)
    {
        File file = new File(sourceFilePath);

        if (!file.isFile()) {
            Log.e("uploadFile", "Source File not exist :"+sourceFilePath);
            return;
        }
        try
        {
            // Caps one read buffer at 25 MiB. The buffer itself is sized from the bytes available
            // at the start.
            final int maxBufferSize = 25 * 1024 * 1024;

            FileInputStream is = new FileInputStream(file);

            final String boundaryString = "---------------------------7d226f700d0";
            // fileName goes into the query string unencoded. The names SubmitTask builds contain
            // only digits, an underscore and ".png".
            URL url = new URL("https://uploads.webstudio.example/upload.php?folder_name=town-council.example&file_name=" + fileName);

            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setRequestMethod("POST");


            con.setRequestProperty("Connection", "close");
            con.setRequestProperty("ENCTYPE", "multipart/form-data");
            con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundaryString);
            con.setRequestProperty("imageToAttach", "temp.png");

            DataOutputStream dos = new DataOutputStream(con.getOutputStream() );
            // Each delimiter line in the body is "--" followed by boundaryString, and the closing
            // delimiter at the end adds a trailing "--".
            dos.writeBytes(   "-----------------------------7d226f700d0" + "\r\n");
            dos.writeBytes("Content-Disposition: form-data; name=\"imageToAttach\";filename=" + sourceFilePath + "\r\n");
            dos.writeBytes("\r\n");

            // For a local file, available() reports the remaining bytes, so a file up to the cap
            // is sent in one read. After that bufferSize drops to 0, read returns 0 and the loop
            // ends. End of stream returns -1 and also ends it.
            int bufferSize = Math.min(is.available(), maxBufferSize);
            byte[] bufferData = new byte[bufferSize];
            int readSize = 0;

            while ((readSize = is.read(bufferData, 0, bufferSize)) > 0) {
                dos.write(bufferData, 0, readSize);
                bufferSize = Math.min(is.available(), maxBufferSize);
            }


            dos.writeBytes("\r\n");
            dos.writeBytes( "-----------------------------7d226f700d0--" + "\r\n");

            // Reading the response message makes the connection send the request and wait for the
            // server. The reply text and status are not checked.
            con.getResponseMessage();
            Log.i("uploadFile","HTTP Response is : "+dos.toString());

            is.close();
            dos.flush();
            dos.close();

        }
        catch (MalformedURLException ex)
        {
            Log.e("Upload file to server1", "error: " + ex.getMessage(), ex);
        }

        catch (Exception e)
        {
            Log.e("Upload file to server2", "error: " + e.getMessage(), e);
        }
    }

    @Override
    public void attachBaseContext(Context newBase)
    {
        // Wraps the base context so that the ViewPump interceptor set up in onCreate, which
        // applies the default font, acts on every view this activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 is the camera. Reading the captured file needs storage permission, so without it
        // the method asks with code 223. The 223 handler calls showCapturedImage, which still
        // finds the file through imageUri. A cancelled capture is ignored.
        if(requestCode==1 && resultCode==RESULT_OK) {
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M && getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 223);
                return;
            }
            showCapturedImage();
        }

        else if(requestCode==2 && resultCode==RESULT_OK){
            try {
                // Code 2 is the gallery. The content Uri is used for the preview, while the file
                // path from getRealPathFromUri is what gets uploaded. Any exception, including a
                // missing path, ends in the error toast and leaves that slot's earlier path
                // unchanged.
                imageUri = data.getData();
                if(slot1Selected) {
                    imagePath1 = getRealPathFromUri(imageUri);
                    ((ImageView) this.findViewById(R.id.img1)).setImageBitmap(decodeScaledBitmap(getApplicationContext(), imageUri, 600));
                }
                else if(slot2Selected) {
                    imagePath2 = getRealPathFromUri(imageUri);
                    ((ImageView) this.findViewById(R.id.img2)).setImageBitmap(decodeScaledBitmap(getApplicationContext(), imageUri, 600));
                }
                else if(slot3Selected) {
                    imagePath3 = getRealPathFromUri(imageUri);
                    ((ImageView) this.findViewById(R.id.img3)).setImageBitmap(decodeScaledBitmap(getApplicationContext(), imageUri, 600));
                }
                else if(slot4Selected) {
                    imagePath4 = getRealPathFromUri(imageUri);
                    ((ImageView) this.findViewById(R.id.img4)).setImageBitmap(decodeScaledBitmap(getApplicationContext(), imageUri, 600));
                }
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(),
                        "התרחשה שגיאה, נסה שנית", Toast.LENGTH_SHORT)
                        .show();
                Log.e("Camera", e.toString());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below.
        setContentView(R.layout.activity_moked);
        // SubmitTask sends the report to this URL.
        this.reportUrl = "https://town-council.example/app/add_report.php";
        ViewPump.Builder builder = ViewPump.builder();
        builder.addInterceptor(new CalligraphyInterceptor(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/OpenSansHebrew-Regular.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build())  );
        // Registers the font interceptor that the wrapper from attachBaseContext uses for later
        // inflation.
        ViewPump.init(builder.build());

        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        // The custom top bar is inflated into the toolbar, and the back button and the title both
        // close the screen.
        View topBar = getLayoutInflater().inflate(R.layout.top_bar2, null);
        toolbar.addView(topBar);
        TextView title = (TextView) topBar.findViewById(R.id.title);
        title.setText("דיווח למוקד");
        View backbutton = toolbar.findViewById(R.id.back);

        final Button userButton = (Button) toolbar.findViewById(R.id.btn2);

        userButton.setVisibility(View.VISIBLE);
        // Opens MokedUserActivity and finishes this screen, so a report in progress is dropped.
        userButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(activity, MokedUserActivity.class);
                activity.startActivity(intent);
                finish();
            }
        });

        backbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        }
        );
        title.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
            }
        );

        // Must stay above the location lookup below, because requestLastLocation and the
        // GeocodeTask call both read activity.
        this.activity = this;

        progressDialog = new LoadingOverlay(this, "מאמת נתונים...");
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.container);
        layout.addView(progressDialog.root);
        progressDialog.setShown(true);

        // Paths start empty, which SubmitTask reads as no photo in that slot.
        imagePath1 = "";
        imagePath2 = "";
        imagePath3 = "";
        imagePath4 = "";


        // Each tile marks its own slot and clears the other three before the dialog, so whichever
        // image arrives next lands in that slot.
        findViewById(R.id.imgOn1).setOnClickListener(new OnClickListener() {
            public void onClick(View s){
                slot1Selected = true;
                slot2Selected = false;
                slot3Selected = false;
                slot4Selected = false;
                showImageSourceDialog();
            }
        });
        findViewById(R.id.imgOn2).setOnClickListener(new OnClickListener() {
            public void onClick(View s){
                slot1Selected = false;
                slot2Selected = true;
                slot3Selected = false;
                slot4Selected = false;
                showImageSourceDialog();
            }
        });
        findViewById(R.id.imgOn3).setOnClickListener(new OnClickListener() {
            public void onClick(View s){
                slot1Selected = false;
                slot2Selected = false;
                slot3Selected = true;
                slot4Selected = false;
                showImageSourceDialog();
            }
        });
        findViewById(R.id.imgOn4).setOnClickListener(new OnClickListener() {
            public void onClick(View s){
                slot1Selected = false;
                slot2Selected = false;
                slot3Selected = false;
                slot4Selected = true;
                showImageSourceDialog();
            }
        });

        final TextView submitButton = (TextView) this.findViewById(R.id.submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                submitReport();
            }
        });

        // If the permission is missing, requestLastLocation asks for it and returns null. Once
        // granted, code 225 repeats the lookup.
        lastLocation = requestLastLocation();
        if(lastLocation != null) {
            new GeocodeTask(activity.getApplicationContext())
                    .execute(lastLocation);
        }

    }
    @Override
    public void onDestroy(){
        // Clears the second street value and its id. onResume copies the stored value into the
        // field, so the next instance starts empty unless the key is written again.
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        e.putString("mokedStreet2", "");
        e.putInt("mokedStreet2Id",0);

        e.commit();

        // requestLastLocation registered this screen for updates.
        ((LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE)).removeUpdates(this);
        super.onDestroy();
    }
    /**
     * Left empty: updates are requested but ignored, so the street field is filled only once, from
     * the last known fix.
     */
    public void onLocationChanged(Location location) {

    }

    public void onProviderDisabled(String provider) {

    }

    public void onProviderEnabled(String provider) {
    }

    /**
     * Each code re-runs the action that asked for the permission. A cancelled request comes back
     * with an empty grantResults array and is treated as a denial.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
                                           grantResults) {
        switch (requestCode)
        {
                // Code 230 comes from pickImageFromGallery.
                case 230:
                {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        pickImageFromGallery();
                    }
                    else
                    {
                        Toast.makeText(activity, "כדי לצרף תמונה, יש לאפשר שימוש בהרשאה 'אחסון'", Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                // Code 226 retries the whole submit, which validates the form again.
                case 226:
                {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        submitReport();
                    }
                    else
                    {
                        Toast.makeText(activity, "כדי לצרף תמונה, יש לאפשר שימוש בהרשאה 'אחסון'", Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                // Code 225 comes from requestLastLocation and repeats the lookup and geocoding
                // done in onCreate.
                case 225:
                {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        lastLocation = requestLastLocation();
                        if(lastLocation != null) {
                            new GeocodeTask(activity.getApplicationContext()).execute(lastLocation);
                        }
                    }
                    else
                    {
                        Toast.makeText(activity, "לא ניתן לאתר את מיקומך", Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                case 224:
                {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        takePhoto();
                    }
                    else
                    {
                        Toast.makeText(activity, "לא ניתן להשתמש במצלמה", Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                // Code 223 comes from the camera result. showCapturedImage catches its own errors,
                // so this catch is only a second guard.
                case 223:
                {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        try {
                            showCapturedImage();
                        } catch (Exception ex) {
                            // error fetching image -> do nothing
                        }
                    }
                    else
                    {
                        Toast.makeText(activity, "כדי להשתמש בתמונה יש לאפשר שימוש בהרשאה 'אחסון'", Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        // Runs after onCreate and on every return to the screen, so it overwrites whatever is in
        // the second street field with the stored value, or with "" when the key is absent.
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(activity);
        EditText input = (EditText) findViewById(R.id.mokedStreet2);
        input.setText(p.getString("mokedStreet2",""));
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Returns a last known fix, preferring GPS, and asks the network provider only when GPS gave
     * none. Each provider it asks is also registered with this listener for updates every 300000
     * ms (5 minutes) or 10 m. Any exception is printed and the location found so far is returned,
     * possibly null.
     */
    public Location requestLastLocation(){
        LocationManager locationManager;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 225);
            return(null);
        }
        Location location = null;
        try {

            locationManager = (LocationManager) activity.getApplicationContext()
                    .getSystemService(LOCATION_SERVICE);

            // getting GPS status
            boolean isGPSEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            boolean isNetworkEnabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // With both providers off, the method shows a long toast asking the user to enable
            // location, and returns null.
            if (!isGPSEnabled && !isNetworkEnabled) {
                // no location provider is enabled
                Toast.makeText(getApplicationContext(),
                        "כעל מנת שנוכל לזהות את מיקומך אוטומטית, יש להפעיל את שרותי המיקום.",
                        Toast.LENGTH_LONG).show();
            } else {

                // if GPS Enabled get lat/long using GPS Services
                if (isGPSEnabled) {
                    locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            300000,
                                    10, this);

                    Log.d("GPS Enabled", "GPS Enabled");
                    location = locationManager
                            .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
                if (isNetworkEnabled) {
                    // When GPS is enabled but has no last fix, both providers end up registered.
                    if (location == null) {
                        locationManager.requestLocationUpdates(
                                LocationManager.NETWORK_PROVIDER,
                                300000,
                                        10, this);
                        Log.d("Network", "Network");
                        location = locationManager
                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return location;
    }
    /**
     * Reads only the first row. getColumnIndexOrThrow throws when the DATA column is absent, and
     * an empty DATA value throws too, so no null path is stored.
     */
    public String getRealPathFromUri(Uri contentUri) {
        // Asks the media provider for the file path column, because uploadFile needs a filesystem
        // path rather than a content Uri.
        String[] proj = { MediaStore.Images.Media.DATA };

        // The cursor comes from managedQuery, so the activity manages its lifecycle and it is not
        // closed here.
        @SuppressWarnings("deprecation")
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();

        return Objects.requireNonNull(cursor.getString(column_index), "no file path");
    }

    /**
     * Without storage permission it asks with code 230, and the handler for 230 calls this method
     * again. The picked image returns through onActivityResult with code 2.
     */
    public void pickImageFromGallery(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 230);
            return;
        }
        //Create an Intent with action as ACTION_PICK
        Intent intent=new Intent(Intent.ACTION_PICK);
        // Sets the type as image/*. This ensures only components of type image are selected
        intent.setType("image/*");
        // Launching the Intent
        startActivityForResult(intent,2);
    }

    public void showImageSourceDialog()
    {
        // Index 0 is the camera, 1 the gallery and 2 cancel. Cancel has no case, so the dialog
        // just closes and the slot flag stays set.
        final CharSequence[] items = { "צלם תמונה חדשה", "בחר תמונה מהגלריה","ביטול" };
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("בחר פעולה");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item)
                {
                    // Take photo
                    case 0:
                        takePhoto();
                        break;
                    // Choose from library
                    case 1:
                        pickImageFromGallery();
                        break;
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Uses a raw AsyncTask. onPreExecute and onPostExecute run on the UI thread, while
     * doInBackground runs the uploads one after another, then the report request, and returns the
     * server's success value.
     */
    public class SubmitTask extends AsyncTask {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog.message.setText("שולח נתונים, אנא המתן...");
            progressDialog.show();

            // Update the message while the request is still running.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressDialog.message.setText("עדיין עובדים...");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.message.setText("פעולה זו עשויה לקחת מס' דקות...");
                        }
                    }, 3000);
                }
            }, 5000);
        }

        @Override
        public Object doInBackground(Object[] params) {
            String[] fields = (String[]) params;
            String imageUrl1="";
            String imageUrl2="";
            String imageUrl3="";
            String imageUrl4="";
            String fname1="";
            String fname2="";
            String fname3="";
            String fname4="";

            // Each filled slot gets a name made of the current milliseconds, the slot number and
            // ".png", for example <millis>_2.png. The suffix keeps names distinct even when two
            // uploads fall in the same millisecond.
            if (!imagePath1.isEmpty()) {
                fname1 = new Date().getTime() + "_1" + ".png";
                uploadFile(imagePath1, fname1);
            }
            if (!imagePath2.isEmpty()) {
                fname2 = new Date().getTime() + "_2" +".png";
                uploadFile(imagePath2, fname2);
            }
            if (!imagePath3.isEmpty()) {
                fname3 = new Date().getTime() + "_3" +".png";
                uploadFile(imagePath3, fname3);
            }
            if (!imagePath4.isEmpty()) {
                fname4 = new Date().getTime() + "_4" +".png";
                uploadFile(imagePath4, fname4);
            }

            // The image URLs are built here, not returned by the upload. Their folder is the year
            // and the zero-padded month read from the device clock in this fixed zone:
            // Calendar.MONTH is zero-based, so March gives 2, then 3, then "03".
            Calendar lastDate = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem"));
            int yy = lastDate.get(Calendar.YEAR);
            int mm = lastDate.get(Calendar.MONTH) + 1;
            String month = String.format("%02d", mm);

            // A slot whose name stayed "" has no file, so its URL stays "" and is sent empty.
            if(!fname1.equals("")) {
                imageUrl1 = "https://uploads.webstudio.example/town-council.example/" + yy + "/" + month + "/" + fname1;
            }
            if(!fname2.equals("")) {
                imageUrl2 = "https://uploads.webstudio.example/town-council.example/" + yy + "/" + month + "/" + fname2;
            }
            if(!fname3.equals("")) {
                imageUrl3 = "https://uploads.webstudio.example/town-council.example/" + yy + "/" + month + "/" + fname3;
            }
            if(!fname4.equals("")) {
                imageUrl4 = "https://uploads.webstudio.example/town-council.example/" + yy + "/" + month + "/" + fname4;
            }
            // Profile values missing from preferences go out as "", and a missing userId goes out
            // as "0".
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(activity);
            JsonRequest request = new JsonRequest();
            HashMap<String, String> requestParams = new HashMap<String, String>();

            // A typed street2 is joined with the house number. Otherwise the first street field is
            // sent as it stands.
            String address = fields[0];
            // Example: street2 "Main" and house "5" give "Main 5". With street2 empty, fields[3]
            // is sent alone and the house number is not added.
            if (address.length() > 0)
            {
                address = fields[0] + " " + fields[1];
            }
            else
            {
                address = fields[3];
            }
            // The same four URLs are sent twice, under the rImg keys and under the img keys.
            requestParams.put("rAddress", address);
            requestParams.put("rInfo",fields[2]);
            requestParams.put("rImg",imageUrl1);
            requestParams.put("rImg2",imageUrl2);
            requestParams.put("rImg3",imageUrl3);
            requestParams.put("rImg4",imageUrl4);
            requestParams.put("img1",imageUrl1);
            requestParams.put("img2",imageUrl2);
            requestParams.put("img3",imageUrl3);
            requestParams.put("img4",imageUrl4);

            requestParams.put("pFName",p.getString("fname",""));
            requestParams.put("pLName",p.getString("lname",""));
            requestParams.put("pCellphone",p.getString("phone",""));
            requestParams.put("pEmail",p.getString("email",""));

            requestParams.put("userId",""+p.getInt("userId",0));

            requestParams.put("pass","YOUR_API_PASSWORD");
            requestParams.put("user","YOUR_API_USER");

            // The parameters are sent to reportUrl with the GET method, and the reply is read as a
            // JSON object.
            JSONObject json = request.request(reportUrl, "GET", requestParams);
            Log.d("Create Response", json.toString());
            int ret = 0;

            try {
                SharedPreferences.Editor e = p.edit();
                // userId is read before success. If the reply lacks userId, the JSONException
                // skips the success read too, and ret stays 0, which onPostExecute reports as an
                // error.
                e.putInt("userId", json.getInt("userId"));
                e.commit();
                ret = json.getInt("success");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return(ret);
        }

        @Override
        public void onPostExecute(Object result) {
            // doInBackground always returns a boxed int, so the cast and the unboxing in r == 1
            // hold.
            final Integer r = (Integer) result;
            progressDialog.setShown(true);

            // Only 1 counts as success: the screen sets RESULT_OK for its caller and closes. Any
            // other value keeps the form filled so the user can try again.
            if(r == 1) {
                Toast.makeText(getApplicationContext(), "נשלח בהצלחה!", Toast.LENGTH_SHORT)
                        .show();
                Intent i = new Intent();
                // Report sent, return OK to the caller
                activity.setResult(RESULT_OK, i);
                finish();
            }
            else {
                Toast.makeText(getApplicationContext(), "התרחשה שגיאה, אנא נסה שנית מאוחר יותר", Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * Returns the text for the street field; a missing street name gives an empty street.
     */
    public class GeocodeTask extends AsyncTask<Location, Void, Object> {

        /**
         * onCreate passes the application context, so the Geocoder does not hold a reference to
         * the activity.
         */
        public Context context;

        public GeocodeTask(Context c) {
            context = c;
        }
        @Override
        public Object doInBackground(Location... locations) {
            Geocoder gc;

            // From Lollipop on, the Hebrew locale is requested by its legacy language tag "iw".
            // Older versions use the device default locale.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                gc = new Geocoder(context, Locale.forLanguageTag("iw"));
            } else {
                gc = new Geocoder(context, Locale.getDefault());
            }

            // Turn the Location into a readable list of addresses
            List<Address> addresses = null;
            // Only the first Location is used. onCreate and the 225 handler each pass exactly one.
            Location currentLoc = locations[0];
            double latitude;
            double longitude;
            try {
                latitude = currentLoc.getLatitude();
                longitude = currentLoc.getLongitude();
                // At most one result is requested. An IOException or bad coordinates are logged,
                // leaving addresses null.
                addresses = gc.getFromLocation(latitude, longitude, 1);
            } catch (IOException e) {
                Log.e("LocationSampleActivity",
                        "IO Exception in getFromLocation()");
                e.printStackTrace();
            } catch (IllegalArgumentException e2) {
                // Error message to post in the log
                String errorLocation = "Illegal arguments "
                        + Double.toString(currentLoc.getLatitude())
                        + " , "
                        + Double.toString(currentLoc.getLongitude())
                        + " passed to address service";
                Log.e("LocationSampleActivity", errorLocation);
                e2.printStackTrace();
            }

            // Example: thoroughfare "Main", sub-thoroughfare "5" and locality "Town" give "Main 5,
            // Town". With no thoroughfare and no number the text is ", Town". With no results the
            // text stays "".
            String addressText = "";
            if (addresses != null && (addresses.size() > 0))
            {
                Address adr = addresses.get(0);
                String city = addresses.get(0).getLocality();
                addressText = Objects.toString(adr.getThoroughfare(), "");

                if (adr.getSubThoroughfare() != null)
                {
                    addressText = addressText + " " + adr.getSubThoroughfare();
                }

                addressText = addressText + ", " + city;
            }
            return(addressText);
        }

        @Override
        public void onPostExecute(Object result) {
            String addressText = (String) result;
            // An empty result leaves the first street field as it is, so text the user has already
            // typed is kept. The outer activity is reached through MokedActivity.this because this
            // method runs on the task.
            if(!addressText.isEmpty()) {
                EditText e = (EditText) MokedActivity.this.findViewById(R.id.mokedStreet);
                e.setText(addressText);
            }
        }
    }
}
