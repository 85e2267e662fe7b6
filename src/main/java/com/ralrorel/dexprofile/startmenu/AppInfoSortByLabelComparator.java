/*
 * Orders apps by label without regard to case, lowercasing both labels with the English locale so
 * the order does not shift with the device locale.
 */
package com.ralrorel.dexprofile.startmenu;

import java.util.Comparator;
import java.util.Locale;

class AppInfoSortByLabelComparator implements Comparator<AppInfo> {
    @Override
    public int compare(AppInfo appInfo, AppInfo appInfo1) {
        return (appInfo.getLabel().toLowerCase(Locale.ENGLISH))
                .compareTo(appInfo1.getLabel().toLowerCase(Locale.ENGLISH));
    }


}
