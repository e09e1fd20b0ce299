/*
 * Sends a GET or POST with form-encoded parameters and parses the reply body as a JSON object. For
 * GET the parameters are appended to the URL's query; for POST they go in a UTF-8 form body. The
 * whole body is read into memory before parsing.
 */
package app.events;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the site for a JSON object. Runs on a background thread. On a network error, or an answer
 * that is no JSON object, it returns an empty object, so the callers' JSONException paths apply.
 */
public class JsonRequest {

    public JSONObject request(String url, String method, Map<String, String> params) {
        try {
            String query = encode(params);
            boolean post = "POST".equals(method);
            // Any method other than POST is sent as GET. An existing query gets & and a new one
            // gets ?, e.g. a.php with tbl=events becomes a.php?tbl=events.
            if (!post && query.length() > 0) {
                url += (url.contains("?") ? "&" : "?") + query;
            }

            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod(post ? "POST" : "GET");
            if (post) {
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream os = con.getOutputStream();
                os.write(query.getBytes("UTF-8"));
                os.close();
            }

            // getInputStream throws IOException on an HTTP error status, which the catch turns
            // into an empty object.
            InputStream is = con.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = is.read(buffer)) > 0) {
                body.write(buffer, 0, n);
            }
            is.close();
            return new JSONObject(body.toString("UTF-8"));
        } catch (JSONException | IOException e) {
            Log.e("JsonRequest", url + ": " + e);
            return new JSONObject();
        }
    }

    /**
     * Joins entries as key=value pairs separated by &, each side URL-encoded in UTF-8, in the
     * map's iteration order. An empty map gives an empty string.
     */
    private static String encode(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(URLEncoder.encode(param.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        return query.toString();
    }
}
