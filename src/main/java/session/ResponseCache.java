/*
 * Caches one reply string under a single key in a private preferences file. getCachedResponse,
 * save and saveResponse all go through the same getValue and setValue pair.
 */
package session;

import android.content.Context;
import android.content.SharedPreferences;

public class ResponseCache {

    private static final String KEY = "bundle_response";

    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    Context context;
    int version = 0;

    public ResponseCache(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("bundle_manager", version);
        this.editor = prefs.edit();
    }

    public String getValue() {
        return prefs.getString(KEY, null);
    }

    public void setValue(String value) {
        editor.putString(KEY, value);
        // apply writes to disk in the background, but getValue sees the new value at once. Passing
        // null removes the key, so later reads return null.
        editor.apply();
    }

    public String getCachedResponse() {
        return getValue();
    }

    public void save(String value) {
        setValue(value);
    }

    public void saveResponse(String value) {
        setValue(value);
    }

}
