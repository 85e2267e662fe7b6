/*
 * The start menu screen. On creation it reads every launcher activity into mAllApps. Each change
 * of the search text then runs filter, which matches labels, falls back to a typo search when
 * nothing matches, sorts by the chosen order, and refreshes the list through mAppInfoList and the
 * adapter. Launching raises a launch count per component and saves it, so it is read back on the
 * next open. The static startMenuActivity, together with AccessService.isStartMenuOpen, lets the
 * service see and close the menu.
 */
package com.ralrorel.dexprofile.startmenu;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrorel.dexprofile.AccessService;
import com.ralrorel.dexprofile.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The start menu: lists the launchable apps, filters them as one types and launches them.
 * AccessService and StartMenuLauncher open it and close it through startMenuActivity.
 */
public class StartMenu extends Activity {

    /**
     * Holds the most recently created menu. onDestroy clears the open flag only while this field
     * still points to the instance being destroyed.
     */
    public static Activity startMenuActivity;

    /**
     * The largest edit distance the typo fallback passes to getLevenshteinDistance; this class
     * treats a result of -1 as out of range.
     */
    static final int TYPO_THRESHOLD = 2;

    private StartSettings mSettings;
    private SharedPreferences mCallCounts;
    private final List<AppInfo> mAllApps = new ArrayList<>();
    private final AppInfoList mAppInfoList = new AppInfoList();
    private BaseAdapter mAdapter;
    private EditText mSearchField;
    private TextView mMarketSearch;
    /**
     * The last normalized query; openMarketSearch sends it, so the store search uses what filter
     * last saw.
     */
    private String mQuery = "";
    /**
     * An opaque ARGB colour picked by the theme, applied to the search field, the store search
     * text and every row label.
     */
    private int mTextColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this instance and raises the shared open flag before the layout is built.
        startMenuActivity = this;
        AccessService.isStartMenuOpen = true;

        mSettings = new AndroidStartSettings(this);
        // Launch counts live in their own private preference file, keyed by the flattened
        // component name, so they last between openings.
        mCallCounts = getSharedPreferences("start_menu_call_counts", MODE_PRIVATE);
        setContentView(R.layout.start_menu);

        boolean dark = "dark".equals(mSettings.getTheme());
        // Dark theme gives white text on dark grey; any other theme value gives the same grey as
        // text on white.
        mTextColor = dark ? 0xFFFFFFFF : 0xFF202124;
        findViewById(R.id.start_menu_root).setBackgroundColor(dark ? 0xFF202124 : 0xFFFFFFFF);

        // Must come before filter runs, because filter reads mAllApps.
        loadApps();

        ListView list = findViewById(R.id.app_list);
        mAdapter = new AppAdapter();
        list.setAdapter(mAdapter);
        // The position indexes mAppInfoList, the filtered and sorted list the adapter shows, not
        // mAllApps.
        list.setOnItemClickListener((parent, view, position, id) -> launch(mAppInfoList.get(position)));

        mMarketSearch = findViewById(R.id.market_search);
        mMarketSearch.setTextColor(mTextColor);
        mMarketSearch.setOnClickListener(v -> openMarketSearch());

        mSearchField = findViewById(R.id.search_field);
        mSearchField.setTextColor(mTextColor);
        mSearchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filter(s.toString());
            }
        });
        mSearchField.setOnEditorActionListener((v, actionId, event) -> {
            // A hardware Enter sends both a down and an up event, and a soft keyboard action
            // button can send a null event. Acting only on null or ACTION_DOWN launches once, and
            // returning true consumes both events.
            if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                // With no match, Enter opens a store search for the query; otherwise it launches
                // the first entry in the current sort order.
                if (mAppInfoList.isEmpty()) {
                    openMarketSearch();
                } else {
                    launch(mAppInfoList.get(0));
                }
            }
            return true;
        });
        if (mSettings.isShowKeyBoardOnStartActivated()) {
            mSearchField.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        // Every write is a new value, so AccessService's preference listener opens the power dialog.
        findViewById(R.id.power_button).setOnClickListener(v -> {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            prefs.edit().putInt("showPowerMenu", prefs.getInt("showPowerMenu", 0) + 1).apply();
        });

        // Fills the list before any typing. Every label contains the empty string, so all apps
        // show, and launch-single stays off because the query is empty.
        filter("");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Keeps an older instance that is destroyed late from marking a newer, open menu as
        // closed.
        if (startMenuActivity == this) {
            AccessService.isStartMenuOpen = false;
        }
    }

    private void loadApps() {
        PackageManager packageManager = getPackageManager();
        AppLabelCache labelCache = new AppLabelCache(this);
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo resolveInfo : packageManager.queryIntentActivities(launcherIntent, 0)) {
            String packageName = resolveInfo.activityInfo.packageName;
            ComponentName componentName = new ComponentName(packageName, resolveInfo.activityInfo.name);
            long installTime = 0;
            try {
                // The install time belongs to the package, so all of a package's activities share
                // it. If the package vanishes between the query and this lookup, it stays 0.
                installTime = packageManager.getPackageInfo(packageName, 0).firstInstallTime;
            } catch (PackageManager.NameNotFoundException e) {
                // Left at 0
            }
            // An activity with its own label resource or literal label shows that label; otherwise
            // the app-level label comes from AppLabelCache.
            boolean ownLabel = resolveInfo.activityInfo.labelRes != 0 || resolveInfo.activityInfo.nonLocalizedLabel != null;
            String label = ownLabel ? resolveInfo.loadLabel(packageManager).toString() : labelCache.getAppLabel(packageName);
            mAllApps.add(new AppInfo(componentName, label, installTime,
                    mCallCounts.getInt(componentName.flattenToString(), 0)));
        }
    }

    /**
     * Lower-cases with the English locale so the result does not depend on the device language.
     * When the umlaut option is on, umlauts and ß become two letters, so "Müller" becomes "müller"
     * and then "mueller", and matches a typed "mueller". Labels and queries go through the same
     * steps, so they compare alike.
     */
    private String normalize(String text) {
        String normalized = text.toLowerCase(Locale.ENGLISH);
        if (mSettings.isUmlautConvertActivated()) {
            normalized = normalized.replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replace("ß", "ss");
        }
        return normalized;
    }

    void filter(String rawQuery) {
        String query = normalize(rawQuery);
        if (mSettings.isIgnoreSpaceAfterQueryActivated()) {
            // Removes only trailing whitespace, so "maps " becomes "maps" while inner spaces stay.
            query = query.replaceAll("\\s+$", "");
        }
        mQuery = query;

        List<AppInfo> matches = new ArrayList<>();
        for (AppInfo appInfo : mAllApps) {
            String label = normalize(appInfo.getLabel());
            // An app matches if its label contains the query; or, with gap search on, if
            // getMatchedIndices yields as many indices as the query has characters; or, with
            // package search on, if its lower-cased package name contains the query. An empty
            // query matches every label.
            if (label.contains(query)
                    || (mSettings.isGapSearchActivated()
                        && StringUtils.getMatchedIndices(label, query).size() == query.length())
                    || (mSettings.isSearchPackageActivated()
                        && appInfo.getPackageName().toLowerCase(Locale.ENGLISH).contains(query))) {
                matches.add(appInfo);
            }
        }
        // The typo pass runs only when nothing else matched, and compares each whole normalized
        // label to the query. For example, "nots" is one edit away from the label "notes".
        if (matches.isEmpty()) {
            for (AppInfo appInfo : mAllApps) {
                if (StringUtils.getLevenshteinDistance(normalize(appInfo.getLabel()), query, TYPO_THRESHOLD) != -1) {
                    matches.add(appInfo);
                }
            }
        }

        Comparator<AppInfo> comparator;
        // Any sort value other than the two named ones falls back to label order.
        switch (mSettings.getSortOrder()) {
            case "most_used":
                comparator = new AppInfoSortByMostUsedComparator();
                break;
            case "last_installed":
                comparator = new AppInfoSortByLastInstalled();
                break;
            default:
                comparator = new AppInfoSortByLabelComparator();
        }
        Collections.sort(matches, comparator);
        // The adapter reads mAppInfoList directly, so the list must be replaced before
        // notifyDataSetChanged.
        mAppInfoList.update(matches);
        mAdapter.notifyDataSetChanged();

        // The store search row shows only when its option is on and the query is not empty.
        mMarketSearch.setVisibility(mSettings.isMarketForAllActivated() && !query.isEmpty() ? View.VISIBLE : View.GONE);

        // Needs a non-empty query, so a single installed app does not start on open. It fires
        // while typing as soon as one match is left, including a match from the typo fallback.
        if (mSettings.isLaunchSingleActivated() && !query.isEmpty() && matches.size() == 1) {
            launch(matches.get(0));
        }
    }

    void launch(AppInfo appInfo) {
        // NEW_TASK starts the app in a task of its own rather than in the start menu's task.
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(appInfo.getComponentName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        // Raised in memory and saved under the key loadApps reads, so the next filter and the next
        // opening both see the new count.
        appInfo.setCallCount(appInfo.getCallCount() + 1);
        mCallCounts.edit().putInt(appInfo.getComponentName().flattenToString(), appInfo.getCallCount()).apply();

        // With this option off, the menu stays open after a launch.
        if (mSettings.isFinishOnLaunchEnabled()) {
            finish();
        }
    }

    private void openMarketSearch() {
        try {
            // The query is URI-encoded so spaces and symbols survive as the search parameter. If
            // no activity handles the store scheme, the exception is swallowed and nothing opens.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=" + Uri.encode(mQuery)))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            // No store installed
        }
    }

    private class AppAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mAppInfoList.size();
        }

        @Override
        public Object getItem(int position) {
            return mAppInfoList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change whenever the list is filtered again.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row keeps its old content, so the label's text, line count and colour are
            // set on every call.
            View row = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.start_menu_item, parent, false);
            AppInfo appInfo = mAppInfoList.get(position);

            TextView label = row.findViewById(R.id.app_label);
            label.setText(appInfo.getLabel());
            label.setMaxLines(mSettings.getMaxLines());
            label.setTextColor(mTextColor);

            ImageView icon = row.findViewById(R.id.app_icon);
            if (mSettings.isTextOnlyActivated()) {
                icon.setVisibility(View.GONE);
            } else {
                // The icon size in dp times screen density; for example, "medium" (48 dp) at
                // density 2.0 gives 96 pixels. The bitmap's own pixel size is set separately by
                // getIconResolution.
                int size = (int) (iconSizeDp(mSettings.getIconSize()) * getResources().getDisplayMetrics().density);
                icon.getLayoutParams().width = size;
                icon.getLayoutParams().height = size;
                icon.setImageBitmap(iconBitmap(appInfo.getComponentName()));
            }
            return row;
        }
    }

    /**
     * Returns 64 dp for "large", 48 for "medium", and 36 for any other value.
     */
    private static int iconSizeDp(String iconSize) {
        switch (iconSize) {
            case "large":
                return 64;
            case "medium":
                return 48;
            default:
                return 36;
        }
    }

    /**
     * Draws the activity icon stretched into a square bitmap of the configured resolution, so
     * icons of any shape come out the same size. A component that cannot be found leaves the new
     * bitmap transparent.
     */
    private Bitmap iconBitmap(ComponentName componentName) {
        int resolution = mSettings.getIconResolution();
        Bitmap bitmap = Bitmap.createBitmap(resolution, resolution, Bitmap.Config.ARGB_8888);
        try {
            Drawable drawable = getPackageManager().getActivityIcon(componentName);
            drawable.setBounds(0, 0, resolution, resolution);
            drawable.draw(new Canvas(bitmap));
        } catch (PackageManager.NameNotFoundException e) {
            // Left blank
        }
        return bitmap;
    }
}
