package app.events;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A view that covers a form with a spinner and a message while work runs.
 */
public class LoadingOverlay {
    public LinearLayout root;
    public TextView message;

    public LoadingOverlay(Activity activity, String text) {
        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.argb(200, 255, 255, 255));
        root.setClickable(true);
        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        root.addView(new ProgressBar(activity));
        message = new TextView(activity);
        message.setText(text);
        message.setTextColor(Color.BLACK);
        root.addView(message);
    }

    /** Covers the form. */
    public void show() {
        setShown(false);
    }

    /** Whether the form is shown: true takes the overlay away. */
    public void setShown(boolean formShown) {
        root.setVisibility(formShown ? View.GONE : View.VISIBLE);
    }
}
