/*
 * Orders apps by install time, oldest first, and falls back to case-insensitive label order when
 * two times are equal; for example, times 100 and 200 give -1, which places the first app earlier.
 */
package com.ralrorel.dexprofile.startmenu;

import java.util.Comparator;

public class AppInfoSortByLastInstalled implements Comparator<AppInfo> {

    private final Comparator<AppInfo> sortByLabel = new AppInfoSortByLabelComparator();

    @Override
    public int compare(AppInfo appInfo, AppInfo appInfo1) {
        return appInfo.getInstallTime() == appInfo1.getInstallTime() ? sortByLabel.compare(appInfo, appInfo1) :
               appInfo.getInstallTime() < appInfo1.getInstallTime() ? -1 :
               appInfo.getInstallTime() > appInfo1.getInstallTime() ? 1 :
               0;
    }

    @Override
    public boolean equals(Object o) {
        return false;
    }
}
