/*
 * Opens EventsInfoActivity for a tapped row and passes the event's e_id as the eventId extra.
 * Position indexes the same array the adapter shows.
 */
package app.events;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import alberen.thadassa.EventsInfoActivity;

import org.json.JSONObject;

/**
 * A tap on an event opens its page.
 */
public class EventClickListener implements AdapterView.OnItemClickListener {
    public Activity activity;
    public JSONObject[] events;

    public EventClickListener(Activity activity, JSONObject[] events) {
        this.activity = activity;
        this.events = events;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(activity, EventsInfoActivity.class);
        // optInt gives 0 when e_id is missing or not a number.
        intent.putExtra("eventId", events[position].optInt("e_id"));
        activity.startActivity(intent);
    }
}
