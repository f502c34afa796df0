/*
 * Gives every app test a fresh Robolectric phone. Before each test it puts Google Analytics in dry
 * run so hits are only logged, installs the PhoneStore stub as both the SMS and the contacts
 * provider, runs paused AsyncTasks inline, and gives TelephonyManager a proxy SMS service. The
 * helpers seed that store, change phone state such as the default SMS app and granted permissions,
 * and drive activities and manifest receivers the way the device would. Tests read results back
 * through started-activity intents and the drained main looper.
 */
package rentedex.nathanhaze.com.cryptsms;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

import rentedex.nathanhaze.com.cryptsms.view.SingleThread;
import stubs.PhoneStore;

@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTestBase {
    protected Application app;

    @Before
    public void setUpPhone() {
        app = RuntimeEnvironment.getApplication();
        GoogleAnalytics.getInstance(app).setDryRun(true);
        Robolectric.setupContentProvider(PhoneStore.class, "sms");
        Robolectric.setupContentProvider(PhoneStore.class, "com.android.contacts");
        // Runnable::run does AsyncTask work on the calling thread, so loaded data is present
        // without waiting.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // SmsManager.divideMessage asks the phone's SMS service, which Robolectric lacks: answer defaults.
        ReflectionHelpers.setStaticField(TelephonyManager.class, "sISms", Proxy.newProxyInstance(
                ISms.class.getClassLoader(), new Class<?>[]{ISms.class},
                (proxy, method, args) -> ReflectionHelpers.defaultValueForType(method.getReturnType().getName())));
    }

    protected void text(String folder, String address, String body, long date) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("date", date);
        // The folder name is appended to the SMS content URI, for example "inbox" or "sent". No
        // type or read column is given, so whatever those rows carry comes from PhoneStore.
        app.getContentResolver().insert(Uri.withAppendedPath(Telephony.Sms.CONTENT_URI, folder), values);
    }

    protected void contact(String number, String name) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put(PhoneLookup.DISPLAY_NAME, name);
        // Inserted at the same lookup URI that SmsTool.getContactName queries, so the stub can
        // answer lookups for this number.
        app.getContentResolver().insert(PhoneLookup.CONTENT_FILTER_URI, values);
    }

    protected void makeDefault() {
        // Makes the platform report this app as the default SMS package.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
    }

    protected void grantPermissions() {
        // The four permissions the list screen needs. Tests that grant only some of them can see
        // the app request the rest.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS);
    }

    protected SharedPreferences.Editor preferences() {
        return PreferenceManager.getDefaultSharedPreferences(app).edit();
    }

    /**
     * Starts the activity that an intent names, or the manifest's launcher for null.
     */
    protected <T extends Activity> T start(Intent intent) throws Exception {
        if (intent == null) {
            // With null, the launcher intent is used, and its component names the launcher
            // activity.
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        }
        // Unchecked cast: if the caller expects the wrong activity type, it fails with
        // ClassCastException where the result is assigned.
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start, postCreate, resume and visible. The returned activity is
        // therefore resumed, and receivers registered in onResume are live.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    protected SingleThread openThread(String name, String number) throws Exception {
        Intent intent = new Intent(app, SingleThread.class);
        intent.putExtra("name", name);
        intent.putExtra("number", number);
        return start(intent);
    }

    protected Intent nextStarted() {
        // Each call takes one intent off the queue of started activities and returns null once the
        // queue is empty.
        return shadowOf(app).getNextStartedActivity();
    }

    protected String nextStartedClass() {
        return nextStarted().getComponent().getClassName();
    }

    protected static void idle() {
        // Runs every task queued on the main looper now, so posted work has finished before
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Hands the intent to the receiver that the manifest names for it, as the phone does.
     */
    protected void deliver(Intent intent) throws Exception {
        // Uses the first receiver the package manager matches for the intent. It builds it with
        // its no-argument constructor, calls onReceive directly, then drains the looper.
        String cls = app.getPackageManager().queryBroadcastReceivers(intent, 0).get(0).activityInfo.name;
        ((BroadcastReceiver) Class.forName(cls).getDeclaredConstructor().newInstance()).onReceive(app, intent);
        idle();
    }
}
