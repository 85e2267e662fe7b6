/*
 * Shows the enhanced settings screen and, as its virtual display window switch changes, starts or
 * stops VirtualDisplayWindowEngine by sending that service a start or stop action.
 */
package com.ralrorel.dexprofile;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings of the enhanced functions, the start menu and the virtual display window.
 */
public class EnhancedActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.enhanced_preferences);

        // Returning true lets the switch keep its new value. Turning it on starts the engine as a
        // foreground service; turning it off only needs a plain startService carrying the stop
        // action.
        findPreference("virtualDisplayWindow").setOnPreferenceChangeListener((preference, newValue) -> {
            Intent intent = new Intent(this, VirtualDisplayWindowEngine.class);
            if ((Boolean) newValue) {
                startForegroundService(intent.setAction(VirtualDisplayWindowEngine.ACTION_START_FOREGROUND_SERVICE));
            } else {
                startService(intent.setAction(VirtualDisplayWindowEngine.ACTION_STOP_FOREGROUND_SERVICE));
            }
            return true;
        });
    }
}
