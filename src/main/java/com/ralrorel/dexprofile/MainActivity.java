/*
 * Loads the main settings screen and fills the startup package choice with every app that has a
 * launcher activity. Each app is shown by its label, while the preference stores package names.
 */
package com.ralrorel.dexprofile;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceActivity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app's settings: what happens on entering and leaving DeX, and the sounds.
 */
public class MainActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.main_preferences);

        // One entry a package: the receiver launches packages.
        Map<String, CharSequence> apps = new LinkedHashMap<>();
        // One package can have several launcher activities; putIfAbsent keeps the first label
        // found, and LinkedHashMap keeps the order the package manager returned.
        for (ResolveInfo app : getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
            apps.putIfAbsent(app.activityInfo.packageName, app.activityInfo.applicationInfo.loadLabel(getPackageManager()));
        }
        MultiSelectListPreference startupPackages = (MultiSelectListPreference) findPreference("startupPackages");
        startupPackages.setEntries(apps.values().toArray(new CharSequence[0]));
        // Entries and entry values must match index by index, because entry i is shown and value i
        // is stored; taking both from the same map keeps them aligned.
        startupPackages.setEntryValues(apps.keySet().toArray(new CharSequence[0]));
    }
}
