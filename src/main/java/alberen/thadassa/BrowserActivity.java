/*
 * Shows one http or https page, named by the "url" intent extra, in a WebView under a custom
 * toolbar, and closes itself for any other address. onCreate sets up the font interceptor,
 * toolbar, cookies, WebView settings, pull-to-refresh and both web clients, then loads the page.
 * ChromeClient and WebClient get this activity, and chooser results come back through
 * onActivityResult, which answers the static filePathCallback. The system back key, the toolbar
 * back button and the title all go through navigateBack, and an empty title passed to setTitle
 * closes the screen.
 */
package alberen.thadassa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.events.ChromeClient;
import app.events.RefreshListener;
import app.events.WebClient;

import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

public class BrowserActivity extends AppCompatActivity {
    /** The page's callback of a pending file chooser; onActivityResult answers it. */
    public static ValueCallback<Uri[]> filePathCallback;

    /** The camera file's Uri, as a string, for the pending file chooser. */
    public static String cameraPhotoUri;

    /**
     * Set in onCreate; setTitle finds the title view through it, so it must be set before setTitle
     * can update the text.
     */
    public Toolbar toolbar;

    public WebView webView;
    public Activity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_browser);
        // Kept so the listeners and the web clients built below can be handed the activity.
        activity = this;

        // calligraphy
        ViewPump.Builder b = ViewPump.builder();
        // The Calligraphy interceptor gives inflated text views the default font unless the
        // fontPath attribute names another one. attachBaseContext wraps the context so that
        // inflation passes through ViewPump.
        b.addInterceptor(new CalligraphyInterceptor(
                new CalligraphyConfig.Builder()
                        .setDefaultFontPath("fonts/OpenSansHebrew-Regular.ttf")
                        .setFontAttrId(R.attr.fontPath)
                        .build()
        ));
        ViewPump.init(b.build());

        // toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // The top_bar2 layout is inflated with no parent and added to the toolbar; the title and
        // back views are looked up inside it.
        View parentToolbar = getLayoutInflater().inflate(R.layout.top_bar2, null);
        toolbar.addView(parentToolbar);
        final TextView toolbarTextView = (TextView) toolbar.findViewById(R.id.title);

        // The back button and the title text both lead to navigateBack, just as the system back
        // key does.
        final View toolbarBackButton = toolbar.findViewById(R.id.back);
        toolbarBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                navigateBack();
            }
        });

        toolbarTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                navigateBack();
            }
        });

        // url
        String url = getIntent().getStringExtra("url");
        if (!isWebUrl(url)) {
            finish();
            return;
        }

        // title
        toolbarTextView.setText("טוען...");

        // webview
        webView = (WebView) findViewById(R.id.webView);

        int apiVersion = Build.VERSION.SDK_INT;

        // webview cookies
        CookieManager cookieManager = CookieManager.getInstance();

        // Third-party cookies for this WebView can only be enabled from API 21 on; older versions
        // only get cookies turned on in general.
        if (apiVersion >= Build.VERSION_CODES.LOLLIPOP) {
            // cookies for Android 5.0+
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        } else {
            // cookies for Android 5.0-
            cookieManager.setAcceptCookie(true);
        }

        // webview settings
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);

        // From API 19 on, the WebView draws on a hardware layer, and below that on a software
        // layer. The last branch covers every version the first two miss.
        if (apiVersion >= Build.VERSION_CODES.LOLLIPOP) {
            // pages loaded by mixed contents for Android 5.0+
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

            // layer for Android 5.0+
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else if (apiVersion >= Build.VERSION_CODES.KITKAT) {
            // layer for Android 4.4-5.0-
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else if (apiVersion < Build.VERSION_CODES.KITKAT) {
            // layer for Android 4.3-
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // file upload
        webView.setWebChromeClient(new ChromeClient(activity));

        // "to refresh" container
        final SwipeRefreshLayout mySwipeRefreshLayout = (SwipeRefreshLayout) activity.findViewById(R.id.swipeContainer);

        // A pull gesture on the container calls RefreshListener, which holds the WebView.
        mySwipeRefreshLayout.setOnRefreshListener(
                new RefreshListener(webView)
        );

        // spinner
        mySwipeRefreshLayout.setEnabled(true);
        // The spinner starts on at once. The layout is also passed to WebClient below, the only
        // other holder of it here.
        mySwipeRefreshLayout.setRefreshing(true);

        mySwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // webview client
        webView.setWebViewClient(new WebClient(
                mySwipeRefreshLayout,
                activity
        ));

        // navigate the webview to a url
        webView.loadUrl(url);
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // Needed for the Calligraphy setup in onCreate: without this wrapper, ViewPump never sees
        // this activity's inflation.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    // for file upload
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Below API 21 nothing is answered here and filePathCallback is left as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Stays null on cancel, on a request code other than 1, or when no Uri is found, so
            // the page then gets null.
            Uri[] results = null;
            if (resultCode == RESULT_OK) {
                // Request code 1 is the only one treated as a file chooser result.
                if (requestCode == 1) {
                    if (null == filePathCallback) {
                        return;
                    }
                    // No result intent is treated as a camera capture, and the Uri stored in
                    // cameraPhotoUri is sent. Otherwise the Uri comes from the intent's data
                    // string.
                    if (intent == null) {
                        if (cameraPhotoUri != null) {
                            results = new Uri[]{Uri.parse(cameraPhotoUri)};
                        }
                    } else {
                        String dataString = intent.getDataString();
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        }
                    }
                }
            }
            // The callback is answered at most once, then cleared, so a later chooser starts from
            // a clean state.
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(results);
            }
            filePathCallback = null;
        }
    }

    @Override
    public void onBackPressed() {
        navigateBack();
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);

        // An empty title finishes the activity, but the toolbar text is still set below.
        if (title.equals("")) {
            finish();
        }

        final TextView toolbarTextView = (TextView) toolbar.findViewById(R.id.title);
        toolbarTextView.setText(title);
    }

    private static boolean isWebUrl(String url) {
        if (url == null) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Steps back through the WebView history while it has any, and closes the screen once it runs
     * out.
     */
    public void navigateBack() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }
}
