/*
 * Makes blocking GET calls to the album-art web service and returns the raw response body as a
 * string. One shared instance holds a context, and each request uses it to read the base URL
 * preference, so a changed preference applies from the next call. request builds the query from
 * the method, the key, the JSON format and the caller's parameters, opens an HttpURLConnection
 * with 15-second timeouts and reads the whole body as UTF-8. Any I/O or runtime failure is logged
 * and becomes null. Because it blocks on the network, it must be called off the main thread.
 */
package app.media.api;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Sends GET requests to the album-art web service. The base URL is the "api_base_url" preference.
 */
public class ApiClient {

    public static final String PREF_BASE_URL = "api_base_url";
    public static final String DEFAULT_BASE_URL = "https://ws.audioscrobbler.com/2.0/";

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static ApiClient instance;

    private Context context;

    private ApiClient() {
    }

    /**
     * The shared client, reading its preference through the application context of context.
     */
    public static synchronized ApiClient getInstance(Context context) {
        if (instance == null) {
            instance = new ApiClient();
        }
        Context app = context.getApplicationContext();
        // The stored context is replaced on every getInstance call. The application context is
        // preferred, so the shared instance does not hold an activity.
        instance.context = app != null ? app : context;
        return instance;
    }

    /**
     * GETs baseUrl?method=..&api_key=..&format=json&params and returns the body, or null on
     * failure. An error body (HTTP 4xx/5xx) is returned too; ResponseParser turns it into null.
     */
    public String request(String method, String apiKey, Map<String, String> params) {
        String base = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_BASE_URL, DEFAULT_BASE_URL);
        HttpURLConnection connection = null;
        try {
            // If the base already has a query string, the parameters are joined with '&' instead
            // of '?'; for example, a base ending in "x?a=1" continues as "x?a=1&method=...".
            StringBuilder url = new StringBuilder(base).append(base.contains("?") ? '&' : '?');
            url.append("method=").append(encode(method))
                    .append("&api_key=").append(encode(apiKey))
                    .append("&format=json");
            // Entries with a null key or value are left out rather than sent empty. Keys and
            // values are URL-encoded as UTF-8, so a space becomes '+'.
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (entry.getKey() != null && entry.getValue() != null) {
                        url.append('&').append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
                    }
                }
            }
            connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // For codes of 400 and above the error stream is read, and its body carries the
            // service's error object for ResponseParser to reject. Either stream can be null,
            // which ends the call with null.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                return null;
            }
            // Try-with-resources closes the stream even when a read fails midway; the outer catch
            // still logs and returns null.
            try (InputStream body = in) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read returns -1, then decodes the whole buffer at
                // once, so a multi-byte UTF-8 character split across two chunks still decodes
                // correctly.
                for (int n; (n = body.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            }
        } catch (IOException | RuntimeException e) {
            Log.w("ApiClient", method + " failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String encode(String s) throws UnsupportedEncodingException {
        // A null argument is encoded as the empty string, so a missing method or key still gives a
        // well-formed "name=" pair.
        return URLEncoder.encode(s == null ? "" : s, "UTF-8");
    }
}
