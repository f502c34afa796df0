/*
 * Shows one number's texts, loaded by SmsTool.getThread, through CustomAdapter, and sends new
 * ones. Sending encrypts with the key read in onCreate, sends the ciphertext as a multipart SMS,
 * stores it in the Sent folder and appends it to the list. While the activity is resumed, a
 * receiver for the app's "SMS_RECEIVED" broadcast appends incoming texts from this number. A key
 * changed in settings while the screen is open takes effect only when it is created again.
 */
package rentedex.nathanhaze.com.cryptsms.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;

import rentedex.nathanhaze.com.cryptsms.CryptoHelper;
import rentedex.nathanhaze.com.cryptsms.R;
import rentedex.nathanhaze.com.cryptsms.Sms;
import rentedex.nathanhaze.com.cryptsms.SmsTool;
import rentedex.nathanhaze.com.cryptsms.adapter.CustomAdapter;

import java.security.GeneralSecurityException;

/**
 * One conversation: its texts, decrypted with the key from the settings, and a field to send an
 * encrypted text.
 */
public class SingleThread extends AppCompatActivity {
    private String number;
    private String key;
    private RecyclerView rv;
    private CustomAdapter adapter;
    private EditText message;

    /**
     * The address is compared exactly, so the same number written another way, for example with a
     * country prefix, is not appended.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Sms sms = (Sms) intent.getSerializableExtra("sms_text");
            if (sms != null && number.equals(sms.getAddress())) {
                show(sms);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_thread);
        number = getIntent().getStringExtra("number");
        String name = getIntent().getStringExtra("name");
        setTitle(name == null || name.isEmpty() ? number : name);
        // Read only here, so both the adapter's decryption and send use the key as it was at
        // creation.
        key = PreferenceManager.getDefaultSharedPreferences(this).getString("key", "");
        rv = findViewById(R.id.recyclerView);
        rv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CustomAdapter(this, R.id.recyclerView, new SmsTool(this).getThread(number), key, this);
        rv.setAdapter(adapter);
        message = findViewById(R.id.et_message);
        findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered in onResume and removed in onPause, so only a visible conversation appends
        // incoming texts. Each unregister pairs with one register.
        registerReceiver(receiver, new IntentFilter("SMS_RECEIVED"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    private void send() {
        String text = message.getText().toString();
        // An empty field sends nothing. A field of only spaces is still sent.
        if (text.isEmpty()) {
            return;
        }
        try {
            String encrypted = CryptoHelper.encrypt(text, key);
            SmsManager smsManager = SmsManager.getDefault();
            // divideMessage splits the Base64 ciphertext into parts of SMS size. The receiver has
            // to join them again before decrypt can succeed.
            smsManager.sendMultipartTextMessage(number, null, smsManager.divideMessage(encrypted), null, null);
            // The stored body is the ciphertext, the same text that was sent. Type "2" marks it
            // sent and read "1" marks it read.
            Sms sms = new Sms(null, number, encrypted, System.currentTimeMillis(), "2", "1", true);
            SmsTool.addMessage(this, Telephony.Sms.Sent.CONTENT_URI, sms);
            show(sms);
            message.setText("");
        } catch (GeneralSecurityException e) {
            // When encryption fails, the typed text stays in the field and the exception message
            // is shown on it.
            message.setError(e.getMessage());
        }
    }

    private void show(Sms sms) {
        // The new Sms goes at the end, so after insertion its position is getItemCount() - 1. The
        // scroll then brings it into view.
        adapter.insertSms(sms);
        adapter.notifyItemInserted(adapter.getItemCount() - 1);
        rv.scrollToPosition(adapter.getItemCount() - 1);
    }
}
