/*
 * Activity that hosts SettingsFragment in its content view; the fragment inflates its preferences
 * from R.xml.settings.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * The settings screen: the adaptive columns switch of the track grid.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation: after a configuration change the fragment manager restores the
        // fragment, and replacing it here would build a new one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // rootKey is passed on, so a nested preference screen in the same XML can be shown as
            // the root.
            setPreferencesFromResource(R.xml.settings, rootKey);
        }
    }
}
