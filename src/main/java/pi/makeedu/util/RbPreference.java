/*
 * Wraps the app's private "pref" SharedPreferences so a caller reads a string setting by key,
 * getting the given default when that key is absent.
 */
package pi.makeedu.util;

import android.content.Context;
import android.content.SharedPreferences;

/** Reads the "pref" preferences that MainActivity.savePreferences writes. */
public class RbPreference {
    private final SharedPreferences preferences;

    public RbPreference(Context context) {
        preferences = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
    }

    public String getValue(String key, String defValue) {
        return preferences.getString(key, defValue);
    }
}
