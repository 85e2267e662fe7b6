/*
 * Options StartMenu reads when it is created, on each filter and for each row it draws. Where a
 * string option holds an unknown value, as sort order, icon size or theme can, StartMenu falls
 * back to a default.
 */
package com.ralrorel.dexprofile.startmenu;

/**
 * The start menu's options.
 */
public interface StartSettings {
    boolean isLaunchSingleActivated();

    boolean isSearchPackageActivated();

    boolean isUmlautConvertActivated();

    boolean isMarketForAllActivated();

    boolean isIgnoreSpaceAfterQueryActivated();

    boolean isFinishOnLaunchEnabled();

    boolean isShowKeyBoardOnStartActivated();

    boolean isTextOnlyActivated();

    int getMaxLines();

    int getIconResolution();

    String getIconSize();

    String getTheme();

    String getSortOrder();

    boolean isGapSearchActivated();
}
