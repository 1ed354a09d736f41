/*
 * Wraps the app's default shared preferences. Writes are saved in the background through apply().
 * Reads return null for a name that was never stored.
 */
package helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceHelper {

    // 推播訊息的儲存名稱
    public final String key = "push_message";

    private final SharedPreferences preferences;

    public PreferenceHelper(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void putString(String name, String value) {
        preferences.edit().putString(name, value).apply();
    }

    public String getString(String name) {
        return preferences.getString(name, null);
    }
}
