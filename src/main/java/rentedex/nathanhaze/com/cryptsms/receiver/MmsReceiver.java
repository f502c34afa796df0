/*
 * Turns an incoming message broadcast into an Sms through CryptoHelper and rebroadcasts it as
 * "SMS_RECEIVED" with the Sms under "sms_text"; setPackage limits delivery to receivers in this
 * app.
 */
package rentedex.nathanhaze.com.cryptsms.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import rentedex.nathanhaze.com.cryptsms.CryptoHelper;
import rentedex.nathanhaze.com.cryptsms.Sms;

public class MmsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Sms message = CryptoHelper.getMessageFromIntent(context, intent);
        Intent intentNew = new Intent("SMS_RECEIVED");
        intentNew.setPackage(context.getPackageName());
        intentNew.putExtra("sms_text", message);
        context.sendBroadcast(intentNew);
    }
}
