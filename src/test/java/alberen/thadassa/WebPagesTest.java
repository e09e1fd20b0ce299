package alberen.thadassa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The town's pages in a WebView: business directory, information and an event's page. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    /** Taps a tel:, a mailto: and a plain link of the page and checks where each goes. */
    private static void checkLinks(Activity activity, WebView webView) {
        ShadowWebView page = shadowOf(webView);
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(webView, "tel:046000000"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:046000000", dial.getDataString());

        page.getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:info@community-site.example?subject=hi");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"info@community-site.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        page.getWebViewClient().shouldOverrideUrlLoading(webView, "https://community-site.example/news/");
        assertEquals("https://community-site.example/news/", page.getLastLoadedUrl());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    private static void checkBackKey(Activity activity, WebView webView) {
        shadowOf(webView).setCanGoBack(true);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(!activity.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void businessDirectory() {
        BusinessActivity activity = Robolectric.buildActivity(BusinessActivity.class).setup().get();
        assertEquals("https://community-site.example//business/?app=1", shadowOf(activity.webView).getLastLoadedUrl());
        checkLinks(activity, activity.webView);
        checkBackKey(activity, activity.webView);
    }

    @Test
    public void informationPage() {
        InformationActivity activity = Robolectric.buildActivity(InformationActivity.class).setup().get();
        assertEquals("https://community-site.example//information/?app=1", shadowOf(activity.webView).getLastLoadedUrl());
        checkLinks(activity, activity.webView);
    }

    @Test
    public void eventPage() {
        Intent intent = new Intent().putExtra("eventId", 4);
        EventsInfoActivity activity = Robolectric.buildActivity(EventsInfoActivity.class, intent).setup().get();
        assertEquals("https://community-site.example/calc/4/?app=1", shadowOf(activity.webView).getLastLoadedUrl());
        checkLinks(activity, activity.webView);
        checkBackKey(activity, activity.webView);
    }
}
