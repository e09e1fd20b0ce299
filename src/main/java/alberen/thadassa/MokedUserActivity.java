/*
 * Edits the reporter's first name, last name, phone and email, kept in the default shared
 * preferences under the keys in KEYS. On create it fills each field from preferences, using an
 * empty string for a missing key. Save writes all four back, then opens MokedActivity and finishes
 * this screen.
 */
package alberen.thadassa;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

/**
 * The reporter's details, saved where MokedActivity's SubmitTask reads them.
 */
public class MokedUserActivity extends Activity {
    /**
     * KEYS and FIELDS are matched by index, so both arrays must keep the same length and order.
     */
    public static final String[] KEYS = {"fname", "lname", "phone", "email"};
    public static final int[] FIELDS = {R.id.fname, R.id.lname, R.id.phone, R.id.email};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moked_user);

        final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        for (int i = 0; i < KEYS.length; i++) {
            ((EditText) findViewById(FIELDS[i])).setText(p.getString(KEYS[i], ""));
        }

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = p.edit();
                for (int i = 0; i < KEYS.length; i++) {
                    editor.putString(KEYS[i], ((EditText) findViewById(FIELDS[i])).getText().toString());
                }
                editor.commit();

                startActivity(new Intent(getApplicationContext(), MokedActivity.class));
                finish();
            }
        });
    }
}
