package app.events;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Keeps the pages in the WebView; when one has loaded, stops the spinner and shows the page's
 * title as the activity's title.
 */
public class WebClient extends WebViewClient {
    public SwipeRefreshLayout swipeRefreshLayout;
    public Activity activity;

    public WebClient(SwipeRefreshLayout swipeRefreshLayout, Activity activity) {
        this.swipeRefreshLayout = swipeRefreshLayout;
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        swipeRefreshLayout.setRefreshing(false);
        activity.setTitle(view.getTitle());
    }
}
