package com.ralrorel.dexprofile.startmenu;

import java.util.ArrayList;
import java.util.List;

/**
 * List of apps whose contents are replaced wholesale by update.
 */
public class AppInfoList extends ArrayList<AppInfo> {

    public void update(List<AppInfo> newAppInfos) {
        clear();
        addAll(newAppInfos);
    }

    // Positions past the end fall back to the first entry
    @Override
    public AppInfo get(int position) {
        // An empty list skips the fallback, so get still throws IndexOutOfBoundsException there.
        if (size() > 0) {
            if (position +1 > size() ) {
                return super.get(0);
            }
        }
        return super.get(position);
    }
}
