/*
 * Drives the manifest's SMS receivers through deliver and checks what follows. One test sends an
 * SMS_DELIVER intent built from a hand-made PDU, then checks the SMS store, notifications and an
 * open conversation. Notifications depend on the "allowNotification" default preference. A WAP
 * push is expected to come back as an in-app "SMS_RECEIVED" broadcast. A notification that cannot
 * be built is expected to show up as a non-fatal exception hit in the analytics dry-run log.
 */
package rentedex.nathanhaze.com.cryptsms.receiver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import rentedex.nathanhaze.com.cryptsms.PhoneTestBase;
import rentedex.nathanhaze.com.cryptsms.R;
import rentedex.nathanhaze.com.cryptsms.Sms;
import rentedex.nathanhaze.com.cryptsms.SmsTool;
import rentedex.nathanhaze.com.cryptsms.view.SingleThread;

public class ReceiverTest extends PhoneTestBase {

    /**
     * An SMS_DELIVER intent with one SMS-DELIVER PDU (3GPP TS 23.040), its text in UCS-2.
     */
    private static Intent smsDeliver(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // no service centre; SMS-DELIVER; the number's length in digits and its type
        pdu.writeBytes(new byte[]{0, 0x04, (byte) from.length(), (byte) 0x81});
        // Digits are packed two per byte, so an odd count gets an F filler: "555" becomes "555F".
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            // Each digit pair is written swapped. "5551234" pads to "5551234F" and gives the bytes
            // 0x55, 0x15, 0x32, 0xF4.
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        // protocol 0; UCS-2; sent 2025-12-16 12:34:00
        pdu.writeBytes(new byte[]{0, 0x08, 0x52, 0x21, 0x61, 0x21, 0x43, 0, 0});
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // For UCS-2 the length field counts bytes: "hello there" is 11 characters and 22 bytes.
        // Only the low byte is written, so a body must stay within 255 bytes.
        pdu.write(body.length);
        pdu.writeBytes(body);
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION);
        // "pdus" and "format" are the extras that Telephony.Sms.Intents.getMessagesFromIntent
        // reads.
        intent.putExtra("pdus", new Object[]{pdu.toByteArray()});
        intent.putExtra("format", "3gpp");
        return intent;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void incomingTextIsStoredShownAndNotifiedWhenAllowed() throws Exception {
        contact("5551234", "Alice");
        // Opened before delivery, so its receiver is registered and the test can see whether
        // incoming texts reach it.
        SingleThread thread = openThread(null, "5551234");
        // Set after the thread opens; the test expects the receiver to read it at delivery time.
        preferences().putBoolean("allowNotification", true).commit();
        deliver(smsDeliver("5551234", "hello there"));

        Sms stored = new SmsTool(app).getThread("5551234").get(0);
        // Received ("1") and unread ("0"), the values getMessageFromIntent gives every incoming
        // text.
        assertEquals("hello there 1 0", stored.getMsg() + " " + stored.getType() + " " + stored.getReadState());
        Notification notification = notifications().get(0);
        assertEquals("Alice", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("hello there", notification.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification must open the sender's conversation.
        assertEquals("5551234", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("number"));

        preferences().putBoolean("allowNotification", false).commit();
        deliver(smsDeliver("5559999", "no bell"));
        // Still one of each: with notifications off the second text adds no notification, and from
        // another number it is not added to the open thread.
        assertEquals(1, notifications().size());
        assertEquals(1, ((RecyclerView) thread.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void wapPushIsBroadcastInTheApp() throws Exception {
        Intent push = new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION);
        push.setType("application/vnd.wap.mms-message");
        push.putExtra("data", new byte[]{(byte) 0x8C, (byte) 0x82});
        deliver(push);
        // The action is the one SingleThread's receiver listens for, and the extra carries the
        // Sms.
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("SMS_RECEIVED", broadcast.getAction());
        assertTrue(broadcast.getSerializableExtra("sms_text") instanceof Sms);
    }

    @Test
    public void failedNotificationIsReportedToAnalyticsAsNonFatal() throws Exception {
        preferences().putBoolean("allowNotification", true).commit();
        // An SMS_DELIVER intent with no PDUs, so there is no sender to notify about. The test
        // expects no notification and a non-fatal hit rather than an exception out of onReceive.
        deliver(new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION));
        assertTrue(notifications().isEmpty());
        // Polls up to 50 times, 100 ms apart, about 5 seconds in all, before the final assertion.
        for (int i = 0; i < 50 && !nonFatalHitLogged(); i++) {
            Thread.sleep(100); // in case Google Analytics logs on its own thread
        }
        assertTrue(nonFatalHitLogged());
    }

    /**
     * Whether Google Analytics, in dry run, logged a non-fatal exception hit.
     */
    private static boolean nonFatalHitLogged() {
        // In the logged hit, t=exception is the hit type and exf=0 marks the exception as
        // non-fatal.
        return ShadowLog.getLogsForTag("GAv4").stream().anyMatch(log -> log.msg.contains("t=exception") && log.msg.contains("exf=0"));
    }
}
