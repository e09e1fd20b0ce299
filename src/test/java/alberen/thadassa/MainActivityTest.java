/*
 * Clicks each menu button in turn and checks that the next started activity is its paired screen.
 * The arrays repeat MainActivity's pairing, so both must change together.
 */
package alberen.thadassa;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void eachButtonOpensItsScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] buttons = {R.id.business, R.id.information, R.id.events, R.id.eventsCalendar, R.id.trouble, R.id.moked};
        Class<?>[] screens = {BusinessActivity.class, InformationActivity.class, EventsActivity.class,
                EventsNewActivity.class, TroubleActivity.class, MokedActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            // getNextStartedActivity consumes the intent, so each step sees only the start from
            // its own click.
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
