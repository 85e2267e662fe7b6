package com.ralrorel.dexprofile;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.WindowManager;

public class DeXUtils {

    /**
     * Display categories passed to DisplayManager.getDisplays: the first is the vendor's desktop
     * category, the second the platform's presentation category.
     */
    static final String DISPLAY_CATEGORY_DESKTOP = "com.samsung.android.hardware.display.category.DESKTOP";
    static final String DISPLAY_CATEGORY_PRESENTATION = "android.hardware.display.category.PRESENTATION";

    /**
     * True where the vendor's desktop-mode fields exist on Configuration.
     */
    public static boolean isDeXAvailable(Context context) {
        try {
            // Only whether the field exists is checked. Its value is never read, so this says
            // nothing about whether DeX is on right now.
            Configuration.class.getField("SEM_DESKTOP_MODE_ENABLED");
            return true;
        } catch (NoSuchFieldException e) {
            return false;
        }
    }

    /**
     * The same check the receiver makes when DeX is entered or left.
     */
    public static boolean isAppCurrentlyRunningInDeX(Context context) {
        // A receiver built only to reuse its check. It is not registered here, and its context is
        // set by hand.
        dexReceiver receiver = new dexReceiver();
        receiver.mContext = context;
        return receiver.isDexEnabled(context);
    }

    /**
     * In DeX with a desktop or presentation display beside the phone's own.
     */
    public static boolean isDualDeXMode(Context context) {
        if (!isAppCurrentlyRunningInDeX(context)) return false;
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        return displayManager.getDisplays(DISPLAY_CATEGORY_DESKTOP).length > 0
                || displayManager.getDisplays(DISPLAY_CATEGORY_PRESENTATION).length > 0;
    }

    /**
     * The first desktop display, else the first presentation display, else the default one.
     */
    public static Display getExternalDisplay(Context context, WindowManager windowManager) {
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        Display[] displays = displayManager.getDisplays(DISPLAY_CATEGORY_DESKTOP);
        if (displays.length == 0) {
            displays = displayManager.getDisplays(DISPLAY_CATEGORY_PRESENTATION);
        }
        // With no display in either category, the phone's own display is returned instead of null.
        return displays.length > 0 ? displays[0] : windowManager.getDefaultDisplay();
    }
}
