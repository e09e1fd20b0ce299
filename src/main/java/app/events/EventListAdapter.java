/*
 * Renders each event JSON object into an event_row view and reuses convertView when the list
 * supplies one.
 */
package app.events;

import android.app.Activity;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import alberen.thadassa.R;

import org.json.JSONObject;

/**
 * One row an event: its name, date and hour, and place. Name and place are HTML text.
 */
public class EventListAdapter extends ArrayAdapter<JSONObject> {

    public EventListAdapter(Activity activity, JSONObject[] events) {
        super(activity, R.layout.event_row, events);
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // Inflating needs an Activity; getContext returns the Activity given to the
            // constructor.
            row = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.event_row, parent, false);
        }
        // optString gives an empty string for a missing key. Date and hour are joined by a space
        // and trimmed, so an event with no e_hour shows only its date, e.g. 2027-01-14.
        JSONObject event = getItem(position);

        ((TextView) row.findViewById(R.id.eventName)).setText(Html.fromHtml(event.optString("e_name")).toString());
        ((TextView) row.findViewById(R.id.eventDate)).setText((event.optString("e_date") + " " + event.optString("e_hour")).trim());
        ((TextView) row.findViewById(R.id.eventPlace)).setText(Html.fromHtml(event.optString("e_place")).toString());
        return row;
    }
}
