package rentedex.nathanhaze.com.cryptsms;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Telephony;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsMessage;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import rentedex.nathanhaze.com.cryptsms.view.SingleThread;

/**
 * Encryption of texts with a shared key, and the handling of incoming texts.
 */
public class CryptoHelper {
    private static final String CHANNEL = "texts";

    /**
     * AES-GCM under the SHA-256 of the key text, with a random IV. The result is Base64 of
     * [the IV's length as two bytes][IV][cipher]; a 16-byte IV makes it start with "AB".
     */
    public static String encrypt(String text, String key) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        byte[] cipher = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
        ByteBuffer out = ByteBuffer.allocate(2 + iv.length + cipher.length);
        out.putShort((short) iv.length).put(iv).put(cipher);
        return Base64.encodeToString(out.array(), Base64.NO_WRAP);
    }

    /**
     * Throws GeneralSecurityException for a wrong key and for any text that encrypt did not make.
     */
    public static String decrypt(String text, String key) throws GeneralSecurityException {
        try {
            ByteBuffer in = ByteBuffer.wrap(Base64.decode(text, Base64.DEFAULT));
            byte[] iv = new byte[in.getShort()];
            in.get(iv);
            byte[] cipher = new byte[in.remaining()];
            in.get(cipher);
            return new String(cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(cipher), StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            throw new GeneralSecurityException(e);
        }
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(hash, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }

    /**
     * The texts in an SMS intent as one received Sms. An intent without SMS parts gives an Sms
     * with no address and an empty text.
     */
    public static Sms getMessageFromIntent(Context context, Intent intent) {
        SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        StringBuilder body = new StringBuilder();
        String address = null;
        long time = System.currentTimeMillis();
        if (parts != null) {
            for (SmsMessage part : parts) {
                body.append(part.getMessageBody());
                address = part.getOriginatingAddress();
                time = part.getTimestampMillis();
            }
        }
        String name = address == null ? null : SmsTool.getContactName(context, address);
        return new Sms(name, address, body.toString(), time, "1", "0", false);
    }

    /**
     * Shows the text in a notification that opens its conversation.
     */
    public static void sendNotification(Context context, Sms sms) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Texts", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(context, SingleThread.class);
        intent.putExtra("name", sms.getName());
        intent.putExtra("number", sms.getAddress());
        PendingIntent pending = PendingIntent.getActivity(context, sms.getAddress().hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        manager.notify(sms.getAddress().hashCode(), new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.sym_action_chat)
                .setContentTitle(sms.getName() != null ? sms.getName() : sms.getAddress())
                .setContentText(sms.getMsg())
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build());
    }
}
