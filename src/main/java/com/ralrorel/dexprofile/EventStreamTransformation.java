package com.ralrorel.dexprofile;

import android.view.accessibility.AccessibilityEvent;

/**
 * A stage of the accessibility event chain: AccessService hands every event it tracks on to the
 * next stage.
 */
public interface EventStreamTransformation {
    void onAccessibilityEvent(AccessibilityEvent event);
}
