package com.bradeza.onelytics;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The "enable_update" and "require_wifi" settings, kept in the default SharedPreferences where
 * WidgetProvider reads them.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
