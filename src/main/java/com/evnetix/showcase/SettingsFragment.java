package com.evnetix.showcase;

import android.os.Bundle;
import android.view.View;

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

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The sheet is built once; each time it is shown again it reads the stored values anew,
        // since a denied permission turns location off behind it.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                setPreferencesFromResource(R.xml.settings, null);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }
}
