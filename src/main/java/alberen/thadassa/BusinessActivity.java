/*
 * Shows a fixed business page from the site in a WebView. Tapped tel: links open the dialer,
 * mailto: links open a plain-text send intent, and every other link loads in the same WebView. The
 * back key steps back through the page history, then closes the activity.
 */
package alberen.thadassa;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BusinessActivity extends Activity {
	public WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_business);
		
		webView = (WebView) findViewById(R.id.webview1);
		// This client is replaced by the one set just below.
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		
		webView.setWebViewClient(new WebViewClient() {
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		        // Returning true at the end keeps the WebView from loading any URL itself. tel: is
		        // passed whole to the dialer; for mailto: only the To address goes into the send
		        // intent, with an empty subject.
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
		        } else {
                    view.loadUrl(url);
                }
		        return true;
		    }
		});
		
		// The app=1 query is sent with the start page.
		String url = "https://community-site.example//business/?app=1";
		
		webView.loadUrl(url);
	}
	
	/**
	 * Only back-key presses are handled here; every other key goes to the default handling.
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
}
