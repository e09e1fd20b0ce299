/*
 * Drives a distress screen that sends a text with the user's saved details and location, then
 * tries to place a call. Each resume runs requestLocation, which picks a last known GPS or network
 * fix and hands it to AddressLookupTask. That task turns the fix into text in the static
 * lastAddress. The alert button then reads the name and phone numbers that TroubleActivity stored
 * in the "hadassaDB" preferences, and reads lastAddress and the location field, to build the
 * message. Request codes route the returns: 99 from location settings, 355 from the messaging app,
 * and 255, 256 and 254 from permission prompts.
 */
package alberen.thadassa;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class Trouble2Activity extends Activity implements LocationListener {

    /**
     * Set to this in onCreate and used as the context for dialogs and toasts; requestLocation also
     * reaches the LocationManager through it, so it must be set before onResume runs.
     */
    public Activity activity;
    /**
     * Static and shared with AddressLookupTask, which writes it on a background thread; it holds
     * address text or the unknown placeholder, and stays null until the first requestLocation pass
     * sets it.
     */
    public static String lastAddress;
    /**
     * The fix chosen by the last requestLocation pass; null means no fix, and sendLocationSms then
     * leaves out the navigation link.
     */
    public Location location;
    /**
     * Becomes false only when both the GPS and network providers are off, and only that case shows
     * the location-settings dialog.
     */
    public Boolean locationEnabled;
    /** Set once the location permission has been asked for, so a refusal is not asked again. */
    public boolean locationPermissionAsked;

    /**
     * Builds the message from the preferences written by TroubleActivity plus lastAddress and
     * location, opens the messaging app with it prefilled, and then calls dialPhone.
     */
    public void sendLocationSms(){
        SharedPreferences db = getSharedPreferences("hadassaDB", 0);

        // lastAddress is read as it stands at click time, so if the background lookup has not
        // finished, the text from an earlier lookup, the placeholder or null goes into the
        // message.
        String name = db.getString("trFname", "") + " " + db.getString("trLname", "") + " נמצא במצוקה במקום " + lastAddress + ".";


        String body = "נייד: " +  db.getString("trPhone", "") + " .";
        String link = "";

        // Coordinates go in through Double.toString; for example, latitude 31.77 and longitude
        // 35.21 add "lat=31.77&lng=35.21" to the link.
        if (location != null){
            body+=" לניווט: ";
            link="https://rescue-alert.example/navigate/?lat=" + Double.toString(location.getLatitude()) + "&lng=" + Double.toString(location.getLongitude());
        }

        // Recipients form one comma-separated list with the saved contact first, followed by two
        // fixed numbers; an empty trPhone1 leaves the list starting with a comma.
        String phones = db.getString("trPhone1", "");
        phones+=",0500000001,0500000002";

        // SENDTO with an smsto URI only prefills the messaging app, and the user still sends the
        // message; request code 355 brings the outcome back to onActivityResult.
        Intent smsIntent  = new Intent(Intent.ACTION_SENDTO);
        smsIntent.setData(Uri.parse("smsto:" + phones));
        smsIntent.putExtra("address", phones);
        smsIntent.putExtra("sms_body", name + " " + body + " " + link);
        startActivityForResult(smsIntent, 355);

        // Runs as soon as the messaging screen is launched and does not wait for its result.
        dialPhone();

    }

    /**
     * On API 23 and above without CALL_PHONE, it asks for the permission with code 256 and
     * returns; onRequestPermissionsResult calls it again if the permission is granted. Below API
     * 23 the permission comes from install time.
     */
    public void dialPhone(){
        if (Build.VERSION.SDK_INT >= 23) {
            if (getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(Trouble2Activity.this,new String[]{Manifest.permission.CALL_PHONE},
                        256);
                return;
            }
        }

        // ACTION_CALL places the call directly rather than opening the dialer, which is why
        // CALL_PHONE is needed.
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:0500000002"));
        Trouble2Activity.this.startActivity(callIntent);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 99 means a return from the location settings screen, so the lookup runs again
        // whatever the result code is.
        if (requestCode ==  99){
            requestLocation();
        }
        else if (requestCode == 355){
            AlertDialog.Builder alertDialog = null;
            // RESULT_OK gives the success title; any other code, cancel included, gives the
            // failure title.
            if (resultCode == Activity.RESULT_OK) {
                alertDialog = new AlertDialog.Builder(activity).setTitle("אות המצוקה נשלח בהצלחה!");
            }
            else{
                alertDialog = new AlertDialog.Builder(activity).setTitle("אות המצוקה לא נשלח");
            }
            // The button only closes the dialog.
            alertDialog.setPositiveButton("אישור", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }).setIcon(android.R.drawable.ic_dialog_info).show();
        }
    }

    /**
     * Reads a last known fix and starts the address lookup for it. Runs on every resume and after
     * a settings return or permission grant; onPause removes the update requests again.
     */
    public void requestLocation() {
        Log.d("get location", "getted");

        // Starts as true because the missing-permission branch never checks providers; in that
        // case location stays null, no settings dialog appears, and lastAddress becomes the
        // placeholder.
        locationEnabled = true;
        // This local hides the field, and the field is assigned only after the try block, so a
        // pass that finds no fix also clears any earlier fix.
        Location location = null;

        if (Build.VERSION.SDK_INT >= 23
                && getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Code 255; onRequestPermissionsResult calls requestLocation again only if the
            // permission is granted. It is asked once per screen.
            if (!locationPermissionAsked) {
                locationPermissionAsked = true;
                ActivityCompat.requestPermissions(Trouble2Activity.this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        255);
            }
        } else {
            // Any exception is caught and printed, and location keeps whatever it held when the
            // exception was thrown, which is null if that was before getLastKnownLocation.
            try {
                LocationManager locationManager = (LocationManager)
                        this.activity.getApplicationContext()
                                .getSystemService(Context.LOCATION_SERVICE);

                // getting GPS status
                boolean isGPSEnabled = locationManager
                        .isProviderEnabled(LocationManager.GPS_PROVIDER);

                // getting network status
                boolean isNetworkEnabled = locationManager
                        .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                if (!isGPSEnabled && !isNetworkEnabled) { // no location provider is enabled
                    this.locationEnabled = false;
                } else {
                    this.locationEnabled = true;
                    // if GPS Enabled get lat/long using GPS Services
                    if (isGPSEnabled) {
                        // Registers this activity for updates with a minimum time of 10 ms and a
                        // minimum distance of 1 m; onPause removes the registration.
                        locationManager.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER,
                                10,
                                1,
                                this);
                        Log.d("GPS Enabled", "GPS Enabled");
                        location = locationManager
                                .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }

                    // The network provider is consulted only when GPS is off or GPS has no last
                    // fix, so a GPS fix takes precedence.
                    if (isNetworkEnabled && location == null) {
                        locationManager.requestLocationUpdates(
                                LocationManager.NETWORK_PROVIDER,
                                10,
                                1,
                                this);
                        Log.d("Network", "Network");
                        location = locationManager
                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        this.location = location;

        // With no fix, lastAddress becomes the placeholder either way, and the dialog is added
        // only when both providers are off.
        if (location == null) {
            if (!this.locationEnabled){
                new AlertDialog.Builder(activity).setTitle("לא ניתן לאתר את מיקומך").setMessage(
                        "כדי שנוכל לאתר את מיקומך, אנא הפעל את שירותי המיקום.")
                        .setPositiveButton(
                                "הגדרות שרותי המיקום",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Launch settings, allowing user to make a change
                                        Intent i = new Intent(
                                                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        // Code 99 makes onActivityResult run requestLocation again
                                        // once the user comes back.
                                        startActivityForResult(i, 99);
                                    }
                                })
                        .setNegativeButton("סגור", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).setIcon(android.R.drawable.ic_dialog_alert).show();
            }
            lastAddress = "לא ידוע";
        } else {
            // Geocoder lookups can block on network I/O, so the task runs off the main thread; its
            // result lands in lastAddress, not in this method.
            new AddressLookupTask(this).execute(location);
            System.out.println("fine");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setting the activity field here, before onResume, is what requestLocation and the
        // dialogs depend on.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trouble2);

        this.activity = this;
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 255){
            // A denied location permission is dropped silently, and since locationPermissionAsked
            // stays set, this screen does not ask again.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestLocation();
            }
        }
        else if (requestCode == 256){
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                dialPhone();
            }
            else{
                Toast toast = Toast.makeText(Trouble2Activity.this.activity, "לא ניתן לחייג למוקד", Toast.LENGTH_SHORT);
               toast.show();
            }
        }
        else if (requestCode == 254){
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                sendLocationSms();
            }
            else{
                Toast toast = Toast.makeText(Trouble2Activity.this.activity, "לא ניתן לשלוח הודעה על מיקומך", Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    @Override
    public void onResume() {
        // Runs the location lookup each time the screen returns to the front, and reattaches both
        // button listeners.
        requestLocation();
        final View btn = Trouble2Activity.this.findViewById(R.id.alert);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendLocationSms();
            }});

        // Reopens the details form and finishes this screen, so Back does not return here.
        View frm = Trouble2Activity.this.findViewById(R.id.btn2);

        frm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Trouble2Activity.this.getApplicationContext(), TroubleActivity.class);
                startActivity(intent);
                finish();
            }});

        // On a device without telephony, the alert listener is replaced so a tap only shows the
        // toast, and the same toast also appears on every resume.
        if (!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Toast toast = Toast.makeText(Trouble2Activity.this.activity, "לא ניתן לשלוח SMS ממכשיר זה, ולכן לחצן המצוקה אינו פעיל", Toast.LENGTH_LONG);
                        toast.show();
                    }});

            Toast toast = Toast.makeText(this.activity, "לא ניתן לשלוח SMS ממכשיר זה, ולכן לחצן המצוקה אינו פעיל", Toast.LENGTH_LONG);
            toast.show();
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        ((LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        super.onPause();
    }

    @Override
    public void onProviderDisabled(String provider) {

    }


    /**
     * Reverse-geocodes one Location into address text. The context passed in is the activity
     * itself, and as an inner class the task also writes the outer static lastAddress.
     */
    public class AddressLookupTask extends AsyncTask<Location, Void, Object> {
        public Context context;

        public AddressLookupTask(Context context) {
            this.context = context;
        }

        @Override
        public Object doInBackground(Location... params) {

            Geocoder geoCoder = new Geocoder(context,Locale.getDefault());
            String msg = "";
            List<Address> addresses = null;

            // Only the first parameter is used.
            Location location = params[0];
            try {
                // Asks for at most one result.
                addresses =  geoCoder.getFromLocation(
                        location.getLatitude(),
                        location.getLongitude(),
                        // In this sample, we get just a single address.
                        1);
            } catch (IOException ioException) {
                // Catch network or other I/O problems.
                Log.e("LocationSampleActivity", "IO Exception in getFromLocation()");
                ioException.printStackTrace();
                // Both error returns leave lastAddress unchanged, so it keeps the value from an
                // earlier lookup, or null.
                return "IO Exception trying to get address";
            } catch (IllegalArgumentException illegalArgumentException) {
                // Catch invalid latitude or longitude values.
                msg = "Illegal arguments " +
                        Double.toString(location.getLatitude()) +
                        " , " +
                        Double.toString(location.getLongitude() ) +
                        " passed to address service";
                Log.e("LocationSampleActivity", msg);
                illegalArgumentException.printStackTrace();
                return msg;

            }

            // If the reverse geocode returned an address
            if (addresses != null && addresses.size() > 0) {
                // Get the first address
                Address address = addresses.get(0);
            /*
             * Format the first line of address (if available)
             * and the city.
             */
                String addressText = String.format(
                        "%s, %s",
                        // If there's a street address, add it
                        address.getMaxAddressLineIndex() >= 0 ?
                                address.getAddressLine(0) : "",
                        // Locality is usually a city
                        address.getLocality());
                msg = addressText;
                lastAddress = msg;
                System.out.println("place: " + lastAddress);

            }
            else{
                msg = "No address found";
                // A null or empty result list sets the placeholder.
                lastAddress = "לא ידוע";
            }


            return msg;
        }


        @Override
        public void onPostExecute(Object msg) {
            // Only prints the message and does not update the UI.
            System.out.println((String)msg);
        }
    }

}
