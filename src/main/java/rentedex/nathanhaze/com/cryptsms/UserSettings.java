/*
 * Wraps a private preferences file holding two flags. overrideDefaultApp stays false until it is
 * set, and firstTimeOpen stays true until setFirstTime is called. Each setter writes only one
 * fixed value, so neither flag can be switched back from this class.
 */
package rentedex.nathanhaze.com.cryptsms;

import android.content.Context;
import android.content.SharedPreferences;

public class UserSettings {
    private static UserSettings instance;
    private final Context context;
    private final SharedPreferences prefs;

    private UserSettings(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("user_settings", Context.MODE_PRIVATE);
    }

    /**
     * One instance for the running application.
     */
    public static synchronized UserSettings getInstance(Context context) {
        // A new instance is built when the caller's application context differs from the cached
        // one. The application context is kept rather than an activity.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new UserSettings(context.getApplicationContext());
        }
        return instance;
    }

    public boolean overrideDefaultApp() {
        return prefs.getBoolean("overrideDefaultApp", false);
    }

    public void setOverrideDefaultApp() {
        // apply writes to disk in the background, but the new value is readable from prefs right
        // away.
        prefs.edit().putBoolean("overrideDefaultApp", true).apply();
    }

    public boolean firstTimeOpen() {
        return prefs.getBoolean("firstTimeOpen", true);
    }

    public void setFirstTime() {
        prefs.edit().putBoolean("firstTimeOpen", false).apply();
    }
}
