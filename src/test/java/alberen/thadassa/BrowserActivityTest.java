/*
 * Drives BrowserActivity under Robolectric through four paths: loading the url extra, finishing
 * without a web url, pull-to-refresh with back navigation, and the file chooser's round trip. The
 * open helper adds the url extra only when given, so the null case has no extra at all. The
 * chooser test leans on the static BrowserActivity.filePathCallback, which ChromeClient and the
 * activity share.
 */
package alberen.thadassa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {
    private static final String URL = "https://community-site.example/news/";

    private static BrowserActivity open(String url) {
        Intent intent = new Intent();
        if (url != null) {
            intent.putExtra("url", url);
        }
        // setup runs create, start and resume, so the page load or an early finish has already
        // happened when get returns.
        return Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
    }

    @Test
    public void loadsThePageThenShowsItsTitle() {
        BrowserActivity activity = open(URL);
        TextView title = activity.toolbar.findViewById(R.id.title);
        SwipeRefreshLayout spinner = activity.findViewById(R.id.swipeContainer);
        ShadowWebView page = shadowOf(activity.webView);
        assertEquals(URL, page.getLastLoadedUrl());
        // Until onPageFinished, the title view holds the activity's loading text and the spinner
        // is on.
        assertEquals("טוען...", title.getText().toString());
        assertTrue(spinner.isRefreshing());

        // Calling the registered client's onPageFinished by hand finishes the load. After it the
        // spinner stops and the title must equal the WebView's title.
        page.getWebViewClient().onPageFinished(activity.webView, URL);
        assertFalse(spinner.isRefreshing());
        assertEquals(activity.webView.getTitle(), title.getText().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void finishesWithoutAWebUrl() {
        // A tel: url and a missing url both make the activity finish during setup.
        assertTrue(open("tel:046000000").isFinishing());
        assertTrue(open(null).isFinishing());
    }

    @Test
    public void refreshReloadsAndBackGoesBackOrCloses() {
        BrowserActivity activity = open(URL);
        ShadowWebView page = shadowOf(activity.webView);
        SwipeRefreshLayout spinner = activity.findViewById(R.id.swipeContainer);
        spinner.setRefreshing(false);
        // the pull's listener, as BrowserActivity registered it
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(spinner, "mListener").onRefresh();
        // The listener is read by reflection from the layout's private field; one onRefresh call
        // must give exactly one reload.
        assertEquals(1, page.getReloadInvocations());

        page.setCanGoBack(true);
        activity.toolbar.findViewById(R.id.back).performClick();
        activity.toolbar.findViewById(R.id.title).performClick();
        activity.onBackPressed();
        // With canGoBack true, the back button, the title and system back each call goBack once,
        // three in all, and the activity stays open.
        assertEquals(3, page.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        page.setCanGoBack(false);
        activity.onBackPressed();
        // Once there is no history, back finishes the activity instead.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileChooserHandsTheChosenFileToThePage() {
        BrowserActivity activity = open(URL);
        ShadowActivity shadow = shadowOf(activity);
        final List<Uri[]> answers = new ArrayList<>();

        // a picked file
        shadowOf(activity.webView).getWebChromeClient().onShowFileChooser(activity.webView, answers::add, null);
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        // The chooser must use request code 1, the code the activity's result handler answers, and
        // its first initial intent is the camera capture.
        assertEquals(1, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri picked = Uri.parse("content://media/external/file/12");
        // A result with data hands the page exactly that uri in a one-element array.
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, answers.get(0));

        // a photo: the result has no data, the camera's file goes to the page
        shadowOf(activity.webView).getWebChromeClient().onShowFileChooser(activity.webView, answers::add, null);
        chooser = shadow.getNextStartedActivityForResult();
        // A result without data gives the page the camera's EXTRA_OUTPUT uri, the one ChromeClient
        // kept in cameraPhotoUri.
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK, null);
        Uri photo = ((Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0])
                .getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertArrayEquals(new Uri[]{photo}, answers.get(1));

        // a cancel answers the page with no file
        shadowOf(activity.webView).getWebChromeClient().onShowFileChooser(activity.webView, answers::add, null);
        // A cancel answers with null and clears the static callback, so a later chooser does not
        // answer it a second time.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(2));
        assertNull(BrowserActivity.filePathCallback);
    }
}
