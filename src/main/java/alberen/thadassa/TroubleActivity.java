/*
 * Collects the user's first and last name, own phone number and contact's phone number, plus
 * acceptance of the terms. Tapping the form button checks these in order, saves them to the
 * "hadassaDB" preferences read by Trouble2Activity, then opens that screen and closes the form.
 * Terms acceptance comes back from TermsActivity under request code 10 and is kept in the static
 * termsAccepted and the "trTerms" key.
 */
package alberen.thadassa;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class TroubleActivity extends Activity {

    /**
     * 0 or 1. It is static, reloaded from preferences when onCreate starts the form afresh, and
     * set to 1 when the terms screen returns RESULT_OK.
     */
    public static int termsAccepted = 0;


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only RESULT_OK from the terms screen sets the flag; a cancel leaves it as it was, and
        // nothing here sets it back to 0.
        if (requestCode == 10 && resultCode == RESULT_OK) {
            termsAccepted = 1;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trouble);

        final View btn = TroubleActivity.this.findViewById(R.id.FrmBtn);
        // The checks run in order and stop at the first failure; for example, with a first name
        // filled in and the last name empty, only the last-name toast appears and nothing is
        // saved.
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Activity activity = TroubleActivity.this;

                final String fname = ((EditText)activity.findViewById(R.id.trFn)).getText().toString();
                final String lname = ((EditText)activity.findViewById(R.id.trLn)).getText().toString();
                final String phone = ((EditText)activity.findViewById(R.id.trPhone)).getText().toString();
                final String phone1 = ((EditText)activity.findViewById(R.id.trPhone1)).getText().toString();

                // Only an empty string fails, so input made only of spaces passes.
                if (fname.length() == 0){
                    Toast toast = Toast.makeText(activity.getApplicationContext(), "אנא מלא את שמך הפרטי", Toast.LENGTH_SHORT);
                    toast.show();
                }
                else if (lname.length() == 0){
                    Toast toast = Toast.makeText(activity.getApplicationContext(), "אנא מלא את שם משפחתך", Toast.LENGTH_SHORT);
                    toast.show();
                }
                else if (phone.length() == 0){
                    Toast toast = Toast.makeText(activity.getApplicationContext(), "אנא הזן מספר טלפון נייד שלך", Toast.LENGTH_SHORT);
                    toast.show();
                }
                else if (phone1.length() == 0){
                    Toast toast = Toast.makeText(activity.getApplicationContext(), "אנא הזן מספר טלפון נייד עבור איש הקשר שלך", Toast.LENGTH_SHORT);
                    toast.show();
                }
                else if (termsAccepted == 0){
                    Toast toast = Toast.makeText(activity.getApplicationContext(), "אנא אשר שקראת והסכמת לתנאי השימוש", Toast.LENGTH_SHORT);
                    toast.show();
                }
                else {
                    SharedPreferences db = activity.getSharedPreferences("hadassaDB", 0);

                    SharedPreferences.Editor editor = db.edit();
                    editor.putString("trFname", fname);
                    editor.putString("trLname", lname);
                    editor.putString("trPhone", phone);
                    editor.putString("trPhone1", phone1);
                    editor.putInt("trTerms", termsAccepted);
                    // commit writes synchronously, so the values are stored before
                    // Trouble2Activity reads them.
                    editor.commit();


                    Intent intent = new Intent(activity.getApplicationContext(), Trouble2Activity.class);
                    activity.startActivity(intent);
                    // Finishing removes the form from the back stack; Trouble2Activity's second
                    // button reopens it.
                    activity.finish();
                }

            }});

        final View termsBtn = TroubleActivity.this.findViewById(R.id.trTerms);
        termsBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(TroubleActivity.this.getApplicationContext(), TermsActivity.class);
                // Code 10 ties the terms screen's result to onActivityResult above.
                startActivityForResult(intent, 10);
            }});

        SharedPreferences db = this.getSharedPreferences("hadassaDB", 0);

        final EditText fn = (EditText)this.findViewById(R.id.trFn);
        final EditText ln = (EditText)this.findViewById(R.id.trLn);
        final EditText pn = (EditText)this.findViewById(R.id.trPhone);
        final EditText pn1 = (EditText)this.findViewById(R.id.trPhone1);

        // Restores the saved values; on a first run the fields are empty and the terms count as
        // not accepted. A recreated form keeps the terms flag it already holds.
        if (savedInstanceState == null) {
            // The static flag outlives this activity within the process, so the stored value
            // replaces it only on a fresh start.
            termsAccepted =db.getInt("trTerms",0);
        }
        fn.setText(db.getString("trFname",""));
        ln.setText(db.getString("trLname",""));
        pn.setText(db.getString("trPhone",""));
        pn1.setText(db.getString("trPhone1",""));

    }

}
