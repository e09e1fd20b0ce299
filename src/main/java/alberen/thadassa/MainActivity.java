/*
 * Builds the home menu by pairing each button id in one array with the activity class at the same
 * index in the other, so a click starts that activity.
 */
package alberen.thadassa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The launcher's menu: one button a screen.
 */
public class MainActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        int[] buttons = {R.id.business, R.id.information, R.id.events, R.id.eventsCalendar, R.id.trouble, R.id.moked};
        Class<?>[] screens = {BusinessActivity.class, InformationActivity.class, EventsActivity.class,
                EventsNewActivity.class, TroubleActivity.class, MokedActivity.class};

        for (int i = 0; i < buttons.length; i++) {
            // Copied into a final local so each anonymous listener keeps its own screen class,
            // since the loop index cannot be captured.
            final Class<?> screen = screens[i];
            findViewById(buttons[i]).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startActivity(new Intent(MainActivity.this, screen));
                }
            });
        }
    }
}
