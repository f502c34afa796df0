/*
 * Preference screen inflated from XML. Its values go to the default shared preferences, where
 * SingleThread reads "key".
 */
package rentedex.nathanhaze.com.cryptsms.view;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import rentedex.nathanhaze.com.cryptsms.R;

public class Setting extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
