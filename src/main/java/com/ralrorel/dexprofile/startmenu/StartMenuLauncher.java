/*
 * This activity toggles a StartMenu activity when the stored "premium" preference is true, and
 * otherwise just finishes. If AccessService says the menu is closed, it picks a window manager for
 * the desktop display, sizes a launch rectangle from that display's real metrics, and starts
 * StartMenu in a new task. If the menu is open, it finishes the recorded StartMenu instance and
 * clears the flag. The prefs, activity reference and window manager are static, so they are shared
 * with any other code that reads them.
 */
package com.ralrorel.dexprofile.startmenu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.app.ActivityOptionsCompat;

import com.ralrorel.dexprofile.AccessService;
import com.ralrorel.dexprofile.DeXUtils;

import java.util.Objects;

public class StartMenuLauncher extends Activity {
    Context mContext;
    static String TAG = "DexHub";
    static SharedPreferences prefs;
    static Activity startMenuLauncherActivity;
    static WindowManager desktopWindowManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        startMenuLauncherActivity = this;
        mContext =this;
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (prefs.getBoolean("premium", false)) {
            openCustomStartMenu();
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Uses the system density and truncates the result, so at density 1.5, 7 dp gives 10.5, which
     * becomes 10 px.
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (dp * displayMetrics.density);
    }

    public void openCustomStartMenu() {
        if(!AccessService.isStartMenuOpen) {
            try {

                Intent i = new Intent(StartMenuLauncher.this, StartMenu.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);

                // This must run before the next line, because it is what assigns the static
                // desktopWindowManager that the next line reads.
                setDesktopWindowManager();
                Display display = desktopWindowManager.getDefaultDisplay();

                //Get dimensions of display
                DisplayMetrics realMetrics = new DisplayMetrics();
                display.getRealMetrics(realMetrics);
                int realWidth = realMetrics.widthPixels;
                int realHeight = realMetrics.heightPixels;

                int popupWidth = dpToPx(628);
                int popupHeight = dpToPx(768);

                // Places the top edge a third of the popup height, plus the navigation bar and 16
                // dp, above the bottom of the screen. At density 2.0 with a 1080 px screen and a
                // 96 px bar, this gives 1080 - (512 + 96) - 32 = 440.
                int top = realHeight - ( (popupHeight/3) + getNavBarHeight() ) - dpToPx(16);

                Log.v(TAG, "realHeight: " + realHeight + " top: " + top);

                // The left edge is fixed at -592 px and the right edge is popupWidth - 592, so the
                // width always equals popupWidth. The bottom edge sits 70 px above the screen's
                // bottom.
                Rect bounds = new Rect( -592, top, popupWidth-592, realHeight-70 );

                ActivityOptionsCompat options = ActivityOptionsCompat.makeBasic().setLaunchBounds(bounds);
                // The launch bounds are applied only when running in DeX; otherwise StartMenu
                // opens with the system's default placement.
                if (DeXUtils.isAppCurrentlyRunningInDeX(mContext)) {
                    startActivity(i, options.toBundle());
                } else {
                    startActivity(i);
                }

            } catch (Exception e) {
            }
        } else {
            try {
                // Any exception from finishing the recorded instance is caught, so the flag below
                // is still reset.
                StartMenu.startMenuActivity.finish();
            } catch (Exception e) {
            }
            AccessService.isStartMenuOpen = false;
        }
    }

    private int getNavBarHeight() {
        Resources resources = mContext.getResources();
        // getIdentifier returns 0 when the platform dimen is absent, and in that case the bar
        // height counts as 0.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    public void setDesktopWindowManager() {
        // In dual DeX mode this uses the first display in the desktop category, falling back to
        // the presentation category. In any other mode it uses this activity's own window manager.
        if (DeXUtils.isDualDeXMode(mContext)) {
            DisplayManager displayManager = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
            String DISPLAY_CATEGORY_DESKTOP = "com.samsung.android.hardware.display.category.DESKTOP";
            String DISPLAY_CATEGORY_PRESENTATION = "android.hardware.display.category.PRESENTATION";
            Display[] displays = Objects.requireNonNull(displayManager).getDisplays(
                    DISPLAY_CATEGORY_DESKTOP);
            if (displays.length == 0) {
                displays = displayManager.getDisplays(
                        DISPLAY_CATEGORY_PRESENTATION);
            }
            int count = displays.length;
            Log.d(TAG, "count " + count);
            for (int i = 0; i < count; ++i) {
                Log.d(TAG, "Display " + i + " " + displays[i]);
            }
            Display display = displays.length > 0 ? displays[0] : null;
            Context desktopModeDisplayContext = mContext.createDisplayContext(display);
            desktopWindowManager = (WindowManager)desktopModeDisplayContext.getSystemService(Context.WINDOW_SERVICE);
        } else {
            desktopWindowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        }
    }
}
