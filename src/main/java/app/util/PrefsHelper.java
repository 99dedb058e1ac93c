package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's default shared preferences.
 */
public class PrefsHelper {

    public static SharedPreferences getPreferences(Context context) {
        // The default file is used, so every caller of this class sees the same values.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Callers apply the editor themselves.
     */
    public static SharedPreferences.Editor getEditor(Context context) {
        // Each call gives a new editor. Its changes are lost unless it is applied or committed.
        return getPreferences(context).edit();
    }

    /**
     * Null when nothing is stored under the key.
     */
    public static String getString(Context context, String key) {
        return getPreferences(context).getString(key, null);
    }
}
