/*
 * Handles an incoming SMS in four steps: it converts the broadcast into an Sms marked as received,
 * shows a notification if the user enabled them, stores the message through SmsTool, and then
 * rebroadcasts it inside this app as "SMS_RECEIVED".
 */
package rentedex.nathanhaze.com.cryptsms.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.HitBuilders;

import rentedex.nathanhaze.com.cryptsms.CryptoApplication;
import rentedex.nathanhaze.com.cryptsms.CryptoHelper;
import rentedex.nathanhaze.com.cryptsms.Sms;
import rentedex.nathanhaze.com.cryptsms.SmsTool;

public class SmsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Sms message = CryptoHelper.getMessageFromIntent(context, intent);
        // Type "1" marks the message as received; the conversation adapter draws any type other
        // than "2" as the other side's.
        message.setType("1");
        try {
            boolean allowNotification = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("allowNotification", false);
            if(allowNotification)
                CryptoHelper.sendNotification(context, message);
        }catch (NullPointerException e) {
            // A NullPointerException from the preference read or the notification is reported to
            // the analytics tracker as non-fatal, and the message is still stored and rebroadcast.
            CryptoApplication.getInstance().getDefaultTracker().send(new HitBuilders.ExceptionBuilder().setDescription(
                    "geMessageFromIntent " + e.getMessage()).setFatal(false).build());
        }
        SmsTool.addReceivedMessage(context, message);
        Intent intentNew = new Intent("SMS_RECEIVED");
        intentNew.setPackage(context.getPackageName());
        intentNew.putExtra("sms_text", message);
        context.sendBroadcast(intentNew);
    }
}
