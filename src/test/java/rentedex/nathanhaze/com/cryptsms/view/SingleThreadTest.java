/*
 * Tests a conversation screen and the screens that feed it. Rows of SingleThread's adapter are
 * checked for their text, background drawable and whether they are the user's own. Sending is
 * checked against the shadow SmsManager and the SMS store. NewText's validation and hand-off, and
 * the Setting screen's preferences, complete the path into a conversation. Keys reach the screen
 * only through default preferences, and texts only through the PhoneStore stub.
 */
package rentedex.nathanhaze.com.cryptsms.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowSmsManager;

import rentedex.nathanhaze.com.cryptsms.CryptoHelper;
import rentedex.nathanhaze.com.cryptsms.PhoneTestBase;
import rentedex.nathanhaze.com.cryptsms.R;
import rentedex.nathanhaze.com.cryptsms.Sms;
import rentedex.nathanhaze.com.cryptsms.SmsTool;

public class SingleThreadTest extends PhoneTestBase {

    /**
     * The row that the adapter makes for a position: its text, its cell, whether it is mine.
     */
    private static void assertRow(SingleThread activity, int position, String text, int cell, boolean mine) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // The holder is created and bound directly rather than laid out, so any position can be
        // checked.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(position));
        list.getAdapter().bindViewHolder(holder, position);
        View row = holder.itemView;
        assertEquals(text, text(row, R.id.name));
        // Passing 0 skips the background check; the tests use it for rows that failed to decrypt.
        if (cell != 0) {
            // getCreatedFromResId gives the drawable resource the background was inflated from.
            assertEquals(cell, shadowOf(row.findViewById(R.id.root_view).getBackground()).getCreatedFromResId());
        }
        // The test tells the user's own rows apart by whether they contain tv_read.
        assertEquals(mine, row.findViewById(R.id.tv_read) != null);
    }

    @Test
    public void conversationShowsBothSidesAndDecryptsWithTheKey() throws Exception {
        preferences().putString("key", "secret").commit();
        text("inbox", "555", "plain from them", 1000);
        text("sent", "555", "plain from me", 2000);
        // An encrypted text is expected to show its plaintext on black_cell.
        text("inbox", "555", CryptoHelper.encrypt("hidden", "secret"), 3000);
        // Ciphertext after a "key:" prefix is expected to decrypt as well.
        text("inbox", "555", "key:" + CryptoHelper.encrypt("after a colon", "secret"), 4000);
        // Plain text that starts with "AB", as encrypt's output does with a 16-byte IV, is
        // expected to show "Error while decrypting".
        text("inbox", "555", "ABout lunch?", 5000);
        text("inbox", "777", "another conversation", 6000);
        SingleThread activity = openThread("Alice", "555");
        assertEquals("Alice", activity.getTitle().toString());
        // Five rows: the text from 777 belongs to another conversation.
        assertEquals(5, ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertRow(activity, 0, "plain from them", R.drawable.their_cell, false);
        assertRow(activity, 1, "plain from me", R.drawable.my_cell, true);
        assertRow(activity, 2, "hidden", R.drawable.black_cell, false);
        assertRow(activity, 3, "after a colon", R.drawable.black_cell, false);
        assertRow(activity, 4, "Error while decrypting", 0, false);

        preferences().putString("key", "other").commit();
        // With a different key the same ciphertext fails, since GCM's tag check rejects it.
        assertRow(openThread("Alice", "555"), 2, "Error while decrypting", 0, false);
    }

    @Test
    public void sendingEncryptsSendsStoresAndShowsTheText() throws Exception {
        preferences().putString("key", "secret").commit();
        SingleThread activity = openThread(null, "555");
        assertEquals("555", activity.getTitle().toString());
        EditText field = activity.findViewById(R.id.et_message);
        ShadowSmsManager smsManager = shadowOf(SmsManager.getDefault());
        activity.findViewById(R.id.btn_send).performClick();
        // Clicking with an empty field sends nothing.
        assertNull(smsManager.getLastSentMultipartTextMessageParams());

        field.setText("meet at noon");
        activity.findViewById(R.id.btn_send).performClick();
        ShadowSmsManager.TextMultipartParams sent = smsManager.getLastSentMultipartTextMessageParams();
        assertEquals("555", sent.getDestinationAddress());
        // The parts are joined again before decrypting, as a receiving phone has to do.
        String cipher = String.join("", sent.getParts());
        assertEquals("meet at noon", CryptoHelper.decrypt(cipher, "secret"));
        // get(0) is the sent text, since the store held nothing for 555 before.
        Sms stored = new SmsTool(app).getThread("555").get(0);
        assertEquals(cipher, stored.getMsg());
        assertEquals("2", stored.getType());
        assertEquals("", field.getText().toString());
        // The stored body is ciphertext, yet the row shows the plaintext and counts as the user's
        // own.
        assertRow(activity, 0, "meet at noon", R.drawable.black_cell, true);
    }

    @Test
    public void newTextOpensTheConversationOfANumber() throws Exception {
        NewText activity = start(new Intent(app, NewText.class));
        EditText number = activity.findViewById(R.id.et_number);
        activity.findViewById(R.id.btn_open).performClick();
        assertNotNull(number.getError());
        assertNull(nextStarted());

        number.setText("5551234");
        activity.findViewById(R.id.btn_open).performClick();
        Intent intent = nextStarted();
        assertEquals(SingleThread.class.getName(), intent.getComponent().getClassName());
        assertEquals("5551234", intent.getStringExtra("number"));
    }

    @Test
    public void settingsAreWhatTheReceiverAndTheConversationRead() throws Exception {
        Setting activity = start(new Intent(app, Setting.class));
        ((SwitchPreference) activity.findPreference("allowNotification")).setChecked(true);
        ((EditTextPreference) activity.findPreference("key")).setText("secret");
        // Changing the Preference objects writes the default shared preferences, the ones
        // SingleThread and the receiver read.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("allowNotification", false));

        text("inbox", "555", CryptoHelper.encrypt("hidden", "secret"), 1000);
        // The key typed in settings decrypts a text encrypted with it, because SingleThread reads
        // the key when it is created.
        assertRow(openThread(null, "555"), 0, "hidden", R.drawable.black_cell, false);
    }
}
