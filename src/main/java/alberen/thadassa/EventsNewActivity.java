/*
 * Shows the site's calendar page in a WebView and turns some of its links into calendar entries.
 * Links on the site whose URL contains "get.events" start AddToCalendarTask. It POSTs to that URL,
 * reads the "item" object from the JSON reply, and opens the calendar's edit screen filled with
 * the event's time, place and name. Other links follow the tel:, mailto: and in-WebView rules used
 * by the other web screens.
 */
package alberen.thadassa;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import app.events.JsonRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EventsNewActivity extends Activity {
	public WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_events_new);
		
		webView = (WebView) findViewById(R.id.webview1);
		// Replaced by the client set just below.
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		
		webView.setWebViewClient(new WebViewClient() {
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		        if( url.startsWith("tel:") ){
		            Intent intent = new Intent(Intent.ACTION_DIAL,
		                    Uri.parse(url));
		            startActivity(intent);
		        } else if( url.startsWith("mailto:") ){
		            MailTo mailTo = MailTo.parse(url);
		            Intent intent = new Intent(Intent.ACTION_SEND);
		            intent.setType("text/plain");
		            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
		            intent.putExtra(Intent.EXTRA_SUBJECT, "");
		            startActivity(intent);
		        } else if (url.startsWith("https://community-site.example/") && url.contains("get.events")) {
                    new AddToCalendarTask().execute(url);
                } else {
                    view.loadUrl(url);
                }
		        
		        return true;
		    }
		});
		
		String url = "https://community-site.example/app/view.cal.php";
		
		webView.loadUrl(url);
	}

	/**
	 * Back steps through the history, and closes the activity once there is none.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
	        if (webView.canGoBack()) {
	            webView.goBack();
	        } else {
	            finish();
	        }

	        return true;
	    }

	    return super.onKeyDown(keyCode, event);
	}
	
	public class AddToCalendarTask extends AsyncTask<String, Void, JSONObject> {
        @Override
        public void onPreExecute() {
        	super.onPreExecute();

    		// Shown while the request runs and hidden again in onPostExecute.
    		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBarEvents);
    		progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public JSONObject doInBackground(String... args) {
    		JsonRequest httpClient = new JsonRequest();
    		
    		HashMap<String, String> postParams = new HashMap<String, String>();
    		// The URL comes from the tapped link; only the login fields are posted.
    		postParams.put("pass", "PASSWORD_PLACEHOLDER");
    		postParams.put("user", "app_user");
    		
    		JSONObject response = httpClient.request(args[0], "POST", postParams);

    		// toString is called unchecked, so a null response fails here.
    		Log.d("Create Response", response.toString());
    		
    		return response;
        }

        @Override
        public void onPostExecute(JSONObject response) {
        	ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBarEvents);
			progressBar.setVisibility(View.GONE);

			try {
				// Missing keys throw JSONException, and a date that does not match the pattern
				// throws ParseException. Both are only printed, and no calendar screen opens.
				JSONObject event = response.getJSONObject("item");

				String hour = event.getString("e_hour");
				
				// An empty hour becomes "12:00", so the parsed text is e_date followed by "
				// 12:00".
				if ("".equals(hour)) {
					hour = "12:00";
				}
				
				String dateStr = event.getString("e_date") + " " + hour;

				// Parsed in the device's default time zone.
				Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(dateStr);
				
				long startMillis = d.getTime();
				// End equals start, so the entry has no length.
				long endMillis = startMillis;
				
				Intent calendarIntent = new Intent(Intent.ACTION_EDIT);
				calendarIntent.setType("vnd.android.cursor.item/event");
				calendarIntent.putExtra("beginTime", startMillis);
				calendarIntent.putExtra("allDay", false);
				// The entry is set to repeat every year.
				calendarIntent.putExtra("rrule", "FREQ=YEARLY");
				calendarIntent.putExtra("endTime", endMillis);
				// Html.fromHtml turns markup and entities in the place and name into plain text.
				calendarIntent.putExtra("eventLocation", Html.fromHtml(event.getString("e_place")).toString());
				calendarIntent.putExtra("title", Html.fromHtml(event.getString("e_name")).toString());

				startActivity(calendarIntent);
			} catch (JSONException | ParseException e) {
				e.printStackTrace();
			}
        }
    }
}
