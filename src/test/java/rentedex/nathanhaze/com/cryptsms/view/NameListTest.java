/*
 * Tests the app's entry flow and its conversation list against PhoneTestBase's fresh stub store.
 * Launching while not the default SMS app hands over to DefaultApp, which asks the system to
 * change the default and opens NameList only once that has happened. Six taps on its image bypass
 * this. NameList requests missing permissions, asks again through a dialog after a denial, and
 * loads its rows once they are granted. Rows show the newest text of each address under its
 * contact name, and the menu and button open the other screens.
 */
package rentedex.nathanhaze.com.cryptsms.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Telephony;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import rentedex.nathanhaze.com.cryptsms.PhoneTestBase;
import rentedex.nathanhaze.com.cryptsms.R;

public class NameListTest extends PhoneTestBase {
    /**
     * The values of PackageManager.PERMISSION_GRANTED (0) and PERMISSION_DENIED (-1).
     */
    private static final int GRANTED = 0;
    private static final int DENIED = -1;

    @Test
    public void startHandsOverToDefaultAppWhenNotDefault() throws Exception {
        grantPermissions();
        // Even with every permission granted, the launcher finishes itself while the app is not
        // the default.
        assertTrue(start(null).isFinishing());
        assertEquals(DefaultApp.class.getName(), nextStartedClass());
    }

    @Test
    public void defaultButtonAsksTheSystemAndOpensTheListOnceDefault() throws Exception {
        // Started directly, so the default-app screen is tested without the launcher's hand-off.
        DefaultApp activity = start(new Intent(app, DefaultApp.class));
        activity.findViewById(R.id.btn_default_app).performClick();
        Intent request = nextStarted();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, request.getAction());
        assertEquals(app.getPackageName(), request.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
        // A cancelled change while the app is still not the default starts nothing.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertNull(nextStarted());

        // Once the app is the default and the result is RESULT_OK, the result opens NameList.
        makeDefault();
        activity.findViewById(R.id.btn_default_app).performClick();
        shadowOf(activity).receiveResult(nextStarted(), Activity.RESULT_OK, null);
        assertEquals(NameList.class.getName(), nextStartedClass());
    }

    @Test
    public void sixTapsOnTheImageOverrideTheDefaultApp() throws Exception {
        View image = start(new Intent(app, DefaultApp.class)).findViewById(R.id.imageView);
        // Five taps start nothing. The sixth starts NameList, which is expected to stay open
        // although the app was never made the default.
        for (int i = 0; i < 5; i++) {
            image.performClick();
        }
        assertNull(nextStarted());
        image.performClick();
        Activity list = start(nextStarted());
        assertTrue(list instanceof NameList);
        assertFalse(list.isFinishing());
    }

    @Test
    public void asksForMissingPermissionsAndAgainAfterADenial() throws Exception {
        makeDefault();
        // Two of the four are granted, so the request must name exactly the other two, in this
        // order.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS);
        NameList list = start(null);
        ShadowActivity.PermissionsRequest request = shadowOf(list).getLastRequestedPermission();
        String[] asked = {Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS};
        assertArrayEquals(asked, request.requestedPermissions);

        // READ_CONTACTS is denied, so a dialog is expected. Its positive button must make a new
        // request, a different object from the first.
        list.onRequestPermissionsResult(request.requestCode, asked, new int[]{GRANTED, DENIED});
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNotSame(request, shadowOf(list).getLastRequestedPermission());

        // Seeded only after the denial, so the single row shows that the list loads on the granted
        // result.
        text("inbox", "5551234", "hello", 1000);
        list.onRequestPermissionsResult(request.requestCode, asked, new int[]{GRANTED, GRANTED});
        idle();
        assertEquals(1, ((ListView) list.findViewById(R.id.listView)).getAdapter().getCount());
    }

    @Test
    public void menuAndButtonOpenTheirScreens() throws Exception {
        NameList list = startAsDefault();
        shadowOf(list).clickMenuItem(R.id.action_new);
        assertEquals(NewText.class.getName(), nextStartedClass());
        shadowOf(list).clickMenuItem(R.id.setting);
        assertEquals(Setting.class.getName(), nextStartedClass());
        shadowOf(list).clickMenuItem(R.id.share);
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        // The share intent comes wrapped in a chooser, so its text is read from EXTRA_INTENT.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("send encrpted texts"));
        list.findViewById(R.id.button).performClick();
        assertEquals(NewText.class.getName(), nextStartedClass());
    }

    @Test
    public void listShowsTheLatestTextOfEachAddressNewestFirst() throws Exception {
        contact("5551234", "Alice");
        text("inbox", "5551234", "old", 1000);
        text("inbox", "5559999", "from bob", 2000);
        // Both texts for 5551234 collapse into one row showing the sent text at 3000. Alice at
        // 3000 sorts before 5559999 at 2000, and a number with no contact shows as itself.
        text("sent", "5551234", "newest", 3000);
        ListView rows = startAsDefault().findViewById(R.id.listView);
        assertEquals(2, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Alice: newest", text(row, R.id.name) + ": " + text(row, R.id.tv_message));
        row = rows.getAdapter().getView(1, null, rows);
        assertEquals("5559999: from bob", text(row, R.id.name) + ": " + text(row, R.id.tv_message));
    }

    @Test
    public void tappingARowOpensItsConversation() throws Exception {
        contact("5551234", "Alice");
        text("inbox", "5551234", "hi", 1000);
        ListView rows = startAsDefault().findViewById(R.id.listView);
        text("inbox", "5559999", "newer", 2000);
        start(null); // another list reloads the shared list
        // After the reload the shared list puts 5559999 first (2000 > 1000). Position 0 must still
        // open Alice, the row this older list shows.
        rows.performItemClick(null, 0, 0);
        Intent intent = nextStarted();
        assertEquals(SingleThread.class.getName(), intent.getComponent().getClassName());
        assertEquals("Alice", intent.getStringExtra("name"));
        assertEquals("5551234", intent.getStringExtra("number"));
    }

    private NameList startAsDefault() throws Exception {
        makeDefault();
        grantPermissions();
        return start(null);
    }
}
