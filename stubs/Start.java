package stubs;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;

import rentedex.nathanhaze.com.cryptsms.CryptoHelper;
import rentedex.nathanhaze.com.cryptsms.PhoneTestBase;
import rentedex.nathanhaze.com.cryptsms.R;

/**
 * The app's start under Robolectric, its host here: CryptoApplication, then the manifest's
 * launcher activity, with the app the default SMS app, its permissions granted and the phone
 * stand-in holding a few texts and one contact. It prints the rows of the conversation list.
 * Run it with: mvn -q test -Dtest=Start
 */
public class Start extends PhoneTestBase {
    @Test
    public void start() throws Exception {
        contact("5551234", "Alice");
        text("inbox", "5551234", "Are we still on for tonight?", 1000);
        text("sent", "5551234", CryptoHelper.encrypt("Yes, at eight", "our key"), 2000);
        text("inbox", "5559876", "Your parcel is on its way", 3000);
        makeDefault();
        grantPermissions();
        ListView rows = start(null).findViewById(R.id.listView);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            System.out.println(text(row, R.id.name) + ": " + text(row, R.id.tv_message));
        }
    }
}
