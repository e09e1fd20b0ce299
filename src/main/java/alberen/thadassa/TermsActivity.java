package alberen.thadassa;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * The distress button's terms of use. Accepting returns RESULT_OK to TroubleActivity; back
 * returns without it.
 */
public class TermsActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);

        findViewById(R.id.accept).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
