/*
 * Orders apps by call count, highest first, and breaks ties by case-insensitive label; for
 * example, counts 5 and 2 give -1, so the app with five calls comes before the other.
 */
package com.ralrorel.dexprofile.startmenu;

import java.util.Comparator;

public class AppInfoSortByMostUsedComparator implements Comparator<AppInfo> {

    private final Comparator<AppInfo> sortByLabel = new AppInfoSortByLabelComparator();

    @Override
    public int compare(AppInfo appInfo, AppInfo appInfo1) {
        return (appInfo.getCallCount() == appInfo1.getCallCount()) ? sortByLabel.compare(appInfo, appInfo1) :
                appInfo.getCallCount() < appInfo1.getCallCount() ? 1 :
                appInfo.getCallCount() > appInfo1.getCallCount() ? -1 :
                0;
    }

    @Override
    public boolean equals(Object obj) {
        return false;
    }
}
