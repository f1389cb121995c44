package com.evnetix.showcase;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

/**
 * The settings sheet's content: the location preferences, kept in the default preferences.
 */
public class SettingsFragment extends PreferenceFragmentCompat
{
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        setPreferencesFromResource(R.xml.settings, rootKey);
    }
}
