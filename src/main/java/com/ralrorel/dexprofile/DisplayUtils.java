package com.ralrorel.dexprofile;

import android.content.Context;
import android.util.Log;

public class DisplayUtils {

    /**
     * Sets the top overscan of a display through the hidden window manager call, found by
     * reflection; where the platform has no such call, the failure is only logged.
     */
    public static void wmOverscan(Context context, int top, int displayId) {
        try {
            // Only the top inset is set; left, right and bottom always get 0. Any failure, a
            // missing method included, ends in the "overscan error" log line.
            Object windowManager = Class.forName("android.view.WindowManagerGlobal")
                    .getMethod("getWindowManagerService").invoke(null);
            windowManager.getClass().getMethod("setOverscan", int.class, int.class, int.class, int.class, int.class)
                    .invoke(windowManager, displayId, 0, top, 0, 0);
        } catch (Exception e) {
            Log.e("DexHub", "overscan error: " + e);
        }
    }
}
