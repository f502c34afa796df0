/*
 * Reads and writes the phone's SMS store through the content resolver. getList and getThread share
 * one query over the same columns and differ in filter, sort direction and whether rows are
 * collapsed to one per address. getContactName resolves display names through the contacts phone
 * lookup and is also used when a text arrives. addMessage inserts a row into whichever provider
 * folder the caller passes, such as Inbox or Sent.
 */
package rentedex.nathanhaze.com.cryptsms;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Telephony;

import java.util.ArrayList;

public class SmsTool {
    /**
     * read fetches columns by position, so this order must stay as it is: 0 address, 1 body, 2
     * date, 3 type, 4 read.
     */
    private static final String[] COLUMNS = {Telephony.Sms.ADDRESS, Telephony.Sms.BODY,
            Telephony.Sms.DATE, Telephony.Sms.TYPE, Telephony.Sms.READ};
    private Context context;

    public SmsTool(Context context) {
        this.context = context;
    }

    /**
     * One Sms per address with its latest text, the newest conversation first.
     */
    public ArrayList<Sms> getList() {
        // The order string is appended straight to the date column, giving "date DESC", so its
        // leading space is needed.
        return query(null, null, " DESC", true);
    }

    /**
     * The texts to and from one number, the oldest first.
     */
    public ArrayList<Sms> getThread(String number) {
        return query(Telephony.Sms.ADDRESS + " = ?", new String[]{number}, " ASC", false);
    }

    private ArrayList<Sms> query(String selection, String[] args, String order, boolean conversations) {
        ArrayList<Sms> list = new ArrayList<>();
        Cursor c = context.getContentResolver().query(Telephony.Sms.CONTENT_URI, COLUMNS, selection, args,
                Telephony.Sms.DATE + order);
        // A null cursor skips the loop and gives an empty list.
        while (c != null && c.moveToNext()) {
            Sms sms = read(c, null);
            if (!conversations) {
                list.add(sms);
            } else if (!list.contains(sms)) {
                // The row is read again so it carries a contact name. The lookup runs only for the
                // first row of each address, once per conversation rather than once per text.
                list.add(read(c, getContactName(context, sms.getAddress())));
            }
        }
        if (c != null) {
            c.close();
        }
        return list;
    }

    private static Sms read(Cursor c, String name) {
        // The Sms constructor turns the millisecond date into a short date-time string. Rows read
        // here are always marked not encrypted.
        return new Sms(name, c.getString(0), c.getString(1), c.getLong(2), c.getString(3), c.getString(4), false);
    }

    /**
     * The contact's display name for an address, or null when it is no contact's.
     */
    public static String getContactName(Context context, String address) {
        // Uri.encode keeps characters such as '+' or spaces in the number inside one path segment.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address));
        Cursor c = context.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME},
                null, null, null);
        String name = null;
        if (c != null) {
            if (c.moveToFirst()) {
                name = c.getString(0);
            }
            c.close();
        }
        return name;
    }

    public static void addReceivedMessage(Context context, Sms sms) {
        addMessage(context, Telephony.Sms.Inbox.CONTENT_URI, sms);
    }

    /**
     * Stores the text in a folder of the SMS store, dated now.
     */
    public static void addMessage(Context context, Uri folder, Sms sms) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, sms.getAddress());
        values.put(Telephony.Sms.BODY, sms.getMsg());
        // The stored date is the time of insertion, not the date carried by the Sms.
        values.put(Telephony.Sms.DATE, System.currentTimeMillis());
        values.put(Telephony.Sms.TYPE, sms.getType());
        values.put(Telephony.Sms.READ, sms.getReadState());
        context.getContentResolver().insert(folder, values);
    }
}
