package c.h.b;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.ValueCallback;

/**
 * State shared between the app's screens: the pending file chooser of BrowserActivity and the
 * preferences that MokedActivity and MokedUserActivity share.
 */
public class f_2 {
    /** The page's callback of a pending file chooser; BrowserActivity answers it. */
    public static ValueCallback<Uri[]> q_2;

    /** The camera file's Uri, as a string, for the pending file chooser. */
    public static String p;

    /** The app's default preferences. */
    @SuppressWarnings("deprecation")
    public static SharedPreferences D(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
