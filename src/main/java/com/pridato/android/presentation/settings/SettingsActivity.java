package com.pridato.android.presentation.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.pridato.android.R;

/**
 * The settings screen: the drawing screen's preferences, stored in the default preferences.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
