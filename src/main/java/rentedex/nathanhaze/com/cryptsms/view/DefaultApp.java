/*
 * Asks the user to make this app the default SMS app before the conversation list opens. The
 * button starts the system change-default dialog. When it returns, the code checks the actual
 * default package rather than the result code, and opens NameList only if this app is now the
 * default. A tap counter on the image offers another way past this screen by storing an override
 * in UserSettings.
 */
package rentedex.nathanhaze.com.cryptsms.view;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import rentedex.nathanhaze.com.cryptsms.R;
import rentedex.nathanhaze.com.cryptsms.UserSettings;

public class DefaultApp extends AppCompatActivity {
    private static final int DEF_SMS_REQ = 10;
    /**
     * Counts taps for this activity instance only; it starts again at 0 when the activity is
     * recreated.
     */
    private int count= 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_default);
        ImageView iv = findViewById(R.id.imageView);
        iv.setClickable(true);
        // Tapping the image more than five times skips the default SMS app requirement
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                count++;
                // The sixth tap sets the override, starts NameList and closes this screen.
                if(count > 5 ) {
                    UserSettings.getInstance(view.getContext()).setOverrideDefaultApp();
                    startActivity(new Intent(view.getContext(), NameList.class));
                    finish();
                }
            }
        });
        findViewById(R.id.btn_default_app).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeDefaultSms();
            }
        });

    }
    private void makeDefaultSms() {
        Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
        startActivityForResult(intent, DEF_SMS_REQ);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If the user declines, nothing happens and this screen stays open.
        if(requestCode == DEF_SMS_REQ  && isDefaultSmsApp()) {
            startActivity(new Intent(this, NameList.class));
        }
    }
    private boolean isDefaultSmsApp() {


        // getDefaultSmsPackage returns null when no default is set, and equals then gives false.
        if (getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this)))
            return true;


        return false;
    }
}
