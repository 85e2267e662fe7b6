/*
 * One start menu entry: the component to launch, the label shown and matched against, the
 * package's first install time, and a launch count that StartMenu raises and saves on each launch.
 */
package com.ralrorel.dexprofile.startmenu;

import android.content.ComponentName;

/**
 * One launchable activity in the start menu.
 */
public class AppInfo {
    private final ComponentName mComponentName;
    private final String mLabel;
    private final long mInstallTime;
    /**
     * Not final, so launch can bump the count on the same object that the shown list holds.
     */
    private int mCallCount;

    public AppInfo(ComponentName componentName, String label, long installTime, int callCount) {
        mComponentName = componentName;
        mLabel = label;
        mInstallTime = installTime;
        mCallCount = callCount;
    }

    public ComponentName getComponentName() {
        return mComponentName;
    }

    public String getPackageName() {
        return mComponentName.getPackageName();
    }

    public String getLabel() {
        return mLabel;
    }

    public long getInstallTime() {
        return mInstallTime;
    }

    public int getCallCount() {
        return mCallCount;
    }

    public void setCallCount(int callCount) {
        mCallCount = callCount;
    }
}
