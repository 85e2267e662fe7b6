/*
 * Exposes the launcher's settings by reading the app's default SharedPreferences on each call, so
 * a change made elsewhere is seen by the next getter without any refresh step. Each getter names
 * its own key and default, and the string constants supply the defaults for theme, sort order,
 * icon size and icon resolution.
 */
package com.ralrorel.dexprofile.startmenu;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AndroidStartSettings implements StartSettings {

    public static final String DEFAULT_THEME = "dark";
    public static final String DEFAULT_SORT_ORDER = "alphabetical";
    public static final String DEFAULT_ICONSIZE = "small";
    public static final String DEFAULT_ICON_RESOLUTION = "144";

    /**
     * Obtained once from the context and holds no cached values, so every getter goes to the
     * preference store.
     */
    private final SharedPreferences mSharedPreferences;


    public AndroidStartSettings(final Context context){
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public boolean isLaunchSingleActivated() {
        return mSharedPreferences.getBoolean("KEY_LAUNCHSINGLE", true);
    }

    @Override
    public boolean isSearchPackageActivated() {
        return mSharedPreferences.getBoolean("search_pkg", false);
    }

    @Override
    public boolean isUmlautConvertActivated() {
        return mSharedPreferences.getBoolean("convert_umlauts", true);
    }

    @Override
    public boolean isMarketForAllActivated() {
        return mSharedPreferences.getBoolean("marketforall", false);
    }

    @Override
    public boolean isIgnoreSpaceAfterQueryActivated() {
        return mSharedPreferences.getBoolean("ignore_space", true);
    }

    @Override
    public boolean isFinishOnLaunchEnabled() {
        return mSharedPreferences.getBoolean("finish_on_LAUNCH", true);
    }

    @Override
    public boolean isShowKeyBoardOnStartActivated() {
        return mSharedPreferences.getBoolean("show_keyboard_on_start", true);
    }

    @Override
    public boolean isTextOnlyActivated() {
        return mSharedPreferences.getBoolean("textonly", false);
    }

    @Override
    public int getMaxLines() {
        // The value is kept as a string and parsed here, so an absent key yields 2, while a stored
        // non-numeric string makes parseInt throw NumberFormatException.
        return Integer.parseInt(mSharedPreferences.getString("maxlines", "2"));
    }

    @Override
    public int getIconResolution(){
        // Stored as a string like the maximum line count; with no stored value, "144" is parsed to
        // 144.
        return Integer.parseInt(mSharedPreferences.getString("icon_res", DEFAULT_ICON_RESOLUTION));
    }

    @Override
    public String getIconSize() {
        return mSharedPreferences.getString("iconsize", DEFAULT_ICONSIZE);
    }

    @Override
    public String getTheme() {
        return mSharedPreferences.getString("theme", DEFAULT_THEME);
    }

    @Override
    public String getSortOrder() {
        return mSharedPreferences.getString("sort", DEFAULT_SORT_ORDER);
    }

    @Override
    public boolean isGapSearchActivated() {
        return mSharedPreferences.getBoolean("gap_search", true);
    }
}
