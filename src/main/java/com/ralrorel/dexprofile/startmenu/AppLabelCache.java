/*
 * Resolves a package name to its user-visible application label through the PackageManager and
 * keeps each resolved label in an in-memory map, so later lookups for that package skip the
 * package manager.
 */
package com.ralrorel.dexprofile.startmenu;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.ArrayMap;

public class AppLabelCache {

    private ArrayMap<String, String> mAppNames = new ArrayMap<String, String>();
    private final Context mContext;

    public AppLabelCache(final Context context) {
        mContext = context;
    }

    public String getAppLabel(final String packageName) {
        String appLabel = mAppNames.get(packageName);
        if (appLabel != null) {
            return appLabel;
        }
        final PackageManager packageManager = mContext.getPackageManager();
        final ApplicationInfo applicationInfo;
        try {
            applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            appLabel = packageManager.getApplicationLabel(applicationInfo).toString();
            mAppNames.put(packageName, appLabel);
            return appLabel;
        }
        catch (final PackageManager.NameNotFoundException e) {
            // An unknown or uninstalled package returns the package name itself and is not cached,
            // so an install made later is picked up on the next call.
            return packageName;
        }
    }
}
