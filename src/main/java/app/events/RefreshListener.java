package app.events;

import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Pull to refresh: reloads the page; WebClient stops the spinner when it has loaded.
 */
public class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public WebView webView;

    public RefreshListener(WebView webView) {
        this.webView = webView;
    }

    @Override
    public void onRefresh() {
        webView.reload();
    }
}
