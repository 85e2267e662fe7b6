package com.ralrorel.dexprofile;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceActivity;

import java.util.List;

/**
 * The app's settings: what happens on entering and leaving DeX, and the sounds.
 */
public class MainActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.main_preferences);

        List<ResolveInfo> apps = getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        CharSequence[] labels = new CharSequence[apps.size()];
        CharSequence[] packages = new CharSequence[apps.size()];
        for (int i = 0; i < apps.size(); i++) {
            labels[i] = apps.get(i).loadLabel(getPackageManager());
            packages[i] = apps.get(i).activityInfo.packageName;
        }
        MultiSelectListPreference startupPackages = (MultiSelectListPreference) findPreference("startupPackages");
        startupPackages.setEntries(labels);
        startupPackages.setEntryValues(packages);
    }
}
