/*
 * Lists events fetched from the site. onCreate starts LoadEventsTask, which POSTs a request for
 * the "events" table (15 per page) and turns the "items" array of the JSON reply into the static
 * events array. The UI step then hides the progress bar and either fills the list with
 * EventListAdapter and EventClickListener, which share that array, or shows a "no events" toast.
 */
package alberen.thadassa;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.events.EventClickListener;
import app.events.EventListAdapter;
import app.events.JsonRequest;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class EventsActivity extends Activity {

	public Activity activity;
	
	/**
	 * Static and shared; each load resets it to null before filling it again.
	 */
	public static JSONObject[] events;
	public ListView listView;
	
	public JsonRequest httpClient;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_events);

		activity = this;

		// The argument is ignored; the request URL and parameters are fixed in doInBackground.
		new LoadEventsTask().execute("");
	}
	
	public class LoadEventsTask extends AsyncTask<String, Void, JSONObject[]> {
		@Override
		public void onPreExecute() {
			
		}
		
		@Override
		public JSONObject[] doInBackground(String... args) {
			httpClient = new JsonRequest();
			
			HashMap<String, String> postParams = new HashMap<String, String>();
			// Login and table parameters are sent as the POST form body.
			postParams.put("pass", "PASSWORD_PLACEHOLDER");
			postParams.put("user", "app_user");
			postParams.put("tbl", "events");
			postParams.put("perPage", "15");

			JSONObject response = httpClient.request("https://www.community-site.example/app/get.json.php", "POST", postParams);

			// response.toString() is called unchecked, so this line assumes request returned an
			// object.
			Log.d("Create Response", response.toString());
			
			// Cleared first, so a failed or unsuccessful reply leaves null and leads to the toast.
			events = null;
			
			try {
				// Missing "success" or "num" keys throw JSONException, which is logged, and events
				// stays as it is at that point.
				int success = response.getInt("success");
				int num = response.getInt("num");
			    Log.d("Create Response", num + "");

			    // Only success == 1 fills the array; any other value returns null.
			    if (success == 1) {
			    	JSONArray jsonEvents = response.getJSONArray("items");
			    	events = new JSONObject[jsonEvents.length()];

			    	for (int i = 0; i < jsonEvents.length(); i++) {
			    		events[i] = jsonEvents.getJSONObject(i);
			    	}
			    }
			} catch (JSONException e) {
				e.printStackTrace();
				
				Log.d("error Response", "1");
			}
			
			return events;
		}
		
		@Override
		public void onPostExecute(JSONObject events[]) {
			ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBarEvents);
			progressBar.setVisibility(View.GONE);
			
			// The list and the click listener receive the same array, so a tapped position matches
			// the shown row.
			if (events != null) {
				listView = (ListView) findViewById(R.id.listView1);
		        listView.setAdapter(new EventListAdapter(activity, events));
		        listView.setOnItemClickListener(new EventClickListener(activity, events));
			} else {
				Toast.makeText(activity.getApplicationContext(), "לא נמצאו אירועים", Toast.LENGTH_LONG).show();
			}
		}
	}
}
