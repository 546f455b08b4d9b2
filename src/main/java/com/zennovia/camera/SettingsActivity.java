package com.zennovia.camera;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen: the preferences of res/xml/settings.xml, stored in the default
 * SharedPreferences where SettingsHelper and the preference widgets read them.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
