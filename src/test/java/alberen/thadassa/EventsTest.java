/*
 * Runs the events screens against TownStub, which is started before each test. The tests cover the
 * list in EventsActivity, opening an event page, the calendar screen's link that becomes a
 * calendar insert, and JsonRequest's GET, POST and failure paths. Requests finish after setup
 * returns, so tests wait with TownStub.await before asserting.
 */
package alberen.thadassa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.events.JsonRequest;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The events list, an event's page and adding an event to the calendar, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    @Before
    public void startStub() throws Exception {
        TownStub.start();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheEventsAndATapOpensTheEventPage() throws Exception {
        EventsActivity activity = Robolectric.buildActivity(EventsActivity.class).setup().get();
        final ListView list = activity.findViewById(R.id.listView1);
        // setup returns before the background load sets the adapter.
        TownStub.await(() -> list.getAdapter() != null);

        // After loading, the progress bar is gone and the last request URL carries no query
        // string.
        assertEquals(View.GONE, activity.findViewById(R.id.progressBarEvents).getVisibility());
        // the account goes in the body of an encrypted request
        assertEquals("https://www.community-site.example/app/get.json.php", TownStub.last.toString());
        // Three events arrive; the first row shows name and place with HTML decoded, and date and
        // hour joined by a space.
        assertEquals(3, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("ערב שירי \"ארץ ישראל\"", text(first, R.id.eventName));
        assertEquals("2027-01-07 20:30", text(first, R.id.eventDate));
        assertEquals("היכל התרבות, רחוב הנשיא 4", text(first, R.id.eventPlace));
        // The second event has no hour, so its date cell holds only the date.
        assertEquals("2027-01-14", text(list.getAdapter().getView(1, null, list), R.id.eventDate));

        // Clicking position 1 starts EventsInfoActivity, which loads that event's page.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(EventsInfoActivity.class.getName(), open.getComponent().getClassName());
        EventsInfoActivity page = Robolectric.buildActivity(EventsInfoActivity.class, open).setup().get();
        assertEquals("https://community-site.example/calc/4/?app=1", shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void noEventsWhenTheSiteIsDown() throws Exception {
        TownStub.up(false);
        EventsActivity activity = Robolectric.buildActivity(EventsActivity.class).setup().get();
        // The toast marks that the failed request was handled, and no adapter is set.
        TownStub.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("לא נמצאו אירועים", ShadowToast.getTextOfLatestToast());
        assertNull(((ListView) activity.findViewById(R.id.listView1)).getAdapter());
    }

    @Test
    public void calendarLinkAddsTheEventToThePhoneCalendar() throws Exception {
        EventsNewActivity activity = Robolectric.buildActivity(EventsNewActivity.class).setup().get();
        assertEquals("https://community-site.example/app/view.cal.php", shadowOf(activity.webView).getLastLoadedUrl());

        // event 4 has no hour: it starts at 12:00
        shadowOf(activity.webView).getWebViewClient()
                .shouldOverrideUrlLoading(activity.webView, "https://community-site.example/app/get.events.php?id=4");
        // A get.events.php link on the site is fetched in the background, so the test waits for
        // the started activity.
        TownStub.await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent calendar = shadowOf(activity).getNextStartedActivity();
        // The intent is an ACTION_EDIT calendar insert. With no hour, beginTime is noon on the
        // event's date, and the expected value is parsed in the default time zone.
        assertEquals(Intent.ACTION_EDIT, calendar.getAction());
        assertEquals("vnd.android.cursor.item/event", calendar.getType());
        assertEquals("יריד ספרים", calendar.getStringExtra("title"));
        assertEquals("כיכר העירייה", calendar.getStringExtra("eventLocation"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2027-01-14 12:00").getTime(),
                calendar.getLongExtra("beginTime", 0));
        // The spinner is hidden and the WebView stays on the calendar page, so the link itself was
        // not loaded.
        assertEquals(View.GONE, activity.findViewById(R.id.progressBarEvents).getVisibility());
        assertEquals("https://community-site.example/app/view.cal.php", shadowOf(activity.webView).getLastLoadedUrl());

        // the same link on another site gets no account: it only opens
        String other = "https://other.example/app/get.events.php?id=4";
        shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, other);
        // On another host the link simply loads in the WebView.
        assertEquals(other, shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void jsonRequestSendsGetParamsInTheQueryAndPostParamsInTheBody() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("tbl", "events");
        params.put("perPage", "2");
        // GET params go in the query, so num and the item count follow perPage 2.
        JSONObject list = new JsonRequest().request("http://www.community-site.example/app/get.json.php", "GET", params);
        assertEquals(2, list.getInt("num"));
        assertEquals(2, list.getJSONArray("items").length());

        params.clear();
        params.put("id", "5");
        // POST sends id in the body, and the event comes back under item.
        JSONObject event = new JsonRequest().request("https://community-site.example/app/get.events.php", "POST", params);
        assertEquals("בית העם", event.getJSONObject("item").getString("e_place"));
    }

    @Test
    public void jsonRequestGivesAnEmptyObjectOnFailure() throws Exception {
        // A reply that is not JSON and a refused connection both give an empty object.
        Map<String, String> params = new HashMap<>();
        // an answer that is no JSON object
        assertEquals(0, new JsonRequest().request("https://community-site.example/missing.html", "GET", params).length());
        TownStub.up(false);
        assertEquals(0, new JsonRequest().request("http://www.community-site.example/app/get.json.php", "GET", params).length());
    }
}
