/*
 * Shows the list of conversations, but only when two conditions hold: this app is the default SMS
 * app (or a stored override is set) and the SMS and contacts permissions are granted. onCreate
 * first shows any list cached in CryptoApplication.list, sends the user to DefaultApp when the
 * first condition fails, and starts a permission request. LoadNames reloads the names from
 * onResume when both conditions hold, or from the permission callback once everything is granted.
 * It fills the shared static CryptoApplication.list on a worker thread and swaps in a new adapter
 * on the main thread. Tapping a row opens SingleThread for that contact.
 */
package rentedex.nathanhaze.com.cryptsms.view;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import rentedex.nathanhaze.com.cryptsms.CryptoApplication;
import rentedex.nathanhaze.com.cryptsms.R;
import rentedex.nathanhaze.com.cryptsms.Sms;
import rentedex.nathanhaze.com.cryptsms.SmsTool;
import rentedex.nathanhaze.com.cryptsms.UserSettings;
import rentedex.nathanhaze.com.cryptsms.adapter.CustomAdapterNames;

import java.util.ArrayList;
import java.util.List;

public class NameList extends AppCompatActivity {
    private ListView lv;
    private SmsTool tool;
    private CustomAdapterNames adapter;
    private ArrayList<String> namesBackup;
    private ProgressBar pb;
    private Button newTextBtn;
    private TextView defaultSms;

    /**
     * Set only by getPermissions and the permission callback. It is true when all four permissions
     * are granted or the device is below API 23, and onResume reloads names only when it is true.
     */
    private boolean hasPermissions = false;

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final  int PERMISSIONS = 0;
    /**
     * Request code for the system change-default dialog, checked in onActivityResult.
     */
    private static final int DEF_SMS_REQ = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_name_list);
        tool = new SmsTool(this);
        lv = findViewById(R.id.listView);
        pb = findViewById(R.id.pd_loading);
        // A list cached from an earlier load is shown at once, so the screen has rows while
        // LoadNames runs.
        if (CryptoApplication.list == null || CryptoApplication.list.isEmpty()) {
            adapter = new CustomAdapterNames(this, R.id.listView);
        } else {
            adapter = new CustomAdapterNames(this, R.id.listView, CryptoApplication.list);
        }
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position,
                                    long id) {
                goToMessages(position);
            }
        });
        newTextBtn = findViewById(R.id.button);
        newTextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    newUser();
            }
        });

        defaultSms = findViewById(R.id.tv_default_sms);

        // Without default status or the override, the user is sent to DefaultApp and this activity
        // finishes. finish does not end onCreate, so the permission check below still runs.
        if (!isDefaultSmsApp()) {

            if (UserSettings.getInstance(this).firstTimeOpen()) {
                UserSettings.getInstance(this).setFirstTime();
            }
            defaultSms.setVisibility(View.VISIBLE);
            newTextBtn.setVisibility(View.GONE);
            defaultSms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    askDefaultSmsDialog();
                }
            });
            startActivity(new Intent(this, DefaultApp.class));
            finish();
        } else {
            defaultSms.setVisibility(View.GONE);
        }

        // getPermissions returns false when it has just started a request, and in that case the
        // new-text button is made visible.
        if(!getPermissions())
            newTextBtn.setVisibility(View.VISIBLE);


    }
    private boolean isDefaultSmsApp() {
        // The override set through DefaultApp's tap counter counts as default status and is
        // checked first.
        if(UserSettings.getInstance(this).overrideDefaultApp())
            return true;


        if (getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this)))
            return true;


        return false;
    }

    private void askDefaultSmsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.default_sms));
        // Starts the change-default dialog and requests permissions at once, without waiting for
        // the dialog's result.
        builder.setPositiveButton("Make Default", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                makeDefaultSms();

                getPermissions();



            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();

        alert.show();

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the app has become the default, the prompt is hidden, the new-text button is shown
        // and permissions are requested; the permission callback then loads the names.
        if(requestCode == DEF_SMS_REQ && isDefaultSmsApp()) {
            defaultSms.setVisibility(View.GONE);
            newTextBtn.setVisibility(View.VISIBLE);
            getPermissions();
        }

    }

    private void showPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("To use this app, you must grant the permissions. Would like to grant permission");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Yes repeats the permission request for any permission still missing.
                getPermissions();
            }
        });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();

        alert.show();

    }
    /**
     * Asks for SEND_SMS, RECEIVE_SMS, READ_SMS and READ_CONTACTS in one request, listing only
     * those not yet granted. It returns true and sets hasPermissions when none are missing, or on
     * API below 23, where permissions are granted at install time.
     */
    private boolean getPermissions() {

        if (Build.VERSION.SDK_INT >= 23) {
            List<String> permissionsNeeded = new ArrayList<String>();

            if (checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.SEND_SMS);
            }
            if (checkSelfPermission(Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.RECEIVE_SMS);
            }
            if (checkSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.READ_SMS);
            }
            if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.READ_CONTACTS);
            }
            if (!permissionsNeeded.isEmpty()) {
                requestPermissions(permissionsNeeded.toArray(new String[permissionsNeeded.size()]), PERMISSIONS);

                hasPermissions = false;
                return false;
            } else {
                hasPermissions = true;
            }
        } else {
            hasPermissions = true;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS: {
                boolean isAllGranted = true;
                // Any denied result fails the check, and an empty result array, as from a
                // cancelled request, also counts as not granted.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        isAllGranted = false;
                    }
                }
                if (grantResults.length <= 0) {
                    isAllGranted = false;
                }

                // If everything is granted a fresh load starts; otherwise a dialog offers to ask
                // again.
                if (isAllGranted) {
                    hasPermissions = true;
                    new LoadNames().execute("");

                } else {
                    hasPermissions = false;
                    showPermissionDialog();
                }

            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so the list is reloaded each time both conditions
        // hold.
        if (isDefaultSmsApp() && hasPermissions) {
            new LoadNames().execute("");
        }
    }

    private void makeDefaultSms() {
        Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
        startActivityForResult(intent, DEF_SMS_REQ);
    }

    public void goToMessages(int position) {
        // position indexes the list that the shown adapter holds.
        Sms message = adapter.getItem(position);
        // SingleThread receives the row's name and address as the "name" and "number" extras; the
        // name can be null or empty.
        Intent intent = new Intent(NameList.this, SingleThread.class);
        intent.putExtra("name", message.getName());
        intent.putExtra("number", message.getAddress());
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.name_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_new) {
            startActivity(new Intent(this, NewText.class));
            return true;
        } else if (id == R.id.setting) {
            startActivity(new Intent(this, Setting.class));
            return true;
        } else if (id == R.id.share) {
            // Any exception while building or starting the share chooser is ignored, and the item
            // still counts as handled.
            try {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_SUBJECT, "Encrypt Text Messenger SMS");
                String sAux = "\n Download this app so we can  send encrpted texts \n\n";
                sAux = sAux + "https://play.google.com/store/apps/details?id=com.example.cryptsms \n\n";
                i.putExtra(Intent.EXTRA_TEXT, sAux);
                startActivity(Intent.createChooser(i, "Share app with friend"));
            } catch (Exception e) {
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void newUser() {
        startActivity(new Intent(this, NewText.class));
    }

    private class LoadNames extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            pb.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected String doInBackground(String... params) {
            // Runs off the main thread and replaces the shared static list, which onCreate later
            // reads as its cache.
            CryptoApplication.list = tool.getList();
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // An empty result keeps the current adapter and its rows.
            if (CryptoApplication.list.size() > 0) {
                adapter = new CustomAdapterNames(NameList.this, R.id.listView, CryptoApplication.list);
                lv.setAdapter(adapter);
            }
            // On API 17 and above, a destroyed activity skips hiding the progress bar. Below that
            // the check is not available and the bar is always hidden.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (NameList.this.isDestroyed()) {
                    return;
                }
            }
            pb.setVisibility(View.GONE);
        }
    }
}
