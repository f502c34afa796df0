/*
 * Keeps process-wide state for the app. onCreate saves the running Application in a static field
 * so getInstance can reach it, and the public static Sms list is shared between screens. The
 * analytics tracker is built on first use.
 */
package rentedex.nathanhaze.com.cryptsms;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

public class CryptoApplication extends Application {
    /**
     * The conversation list that NameList loads and shows.
     */
    public static ArrayList<Sms> list;
    private static CryptoApplication instance;
    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static CryptoApplication getInstance() {
        return instance;
    }

    public synchronized Tracker getDefaultTracker() {
        if (tracker == null) {
            // The method is synchronized, so two first calls at once still build only one Tracker;
            // later calls return the cached one.
            tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));
        }
        return tracker;
    }
}
