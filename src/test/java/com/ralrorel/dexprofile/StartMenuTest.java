/*
 * Tests the start menu activity and its launcher entry under Robolectric, building on DeskTest for
 * prefs, app, installApp, nextStarted and idle. The same four apps are installed before each test.
 * A test writes its options into the shared preferences, opens a fresh StartMenu, then checks the
 * adapter's rows, the intents that were started, or the state of the views. Launch counts live in
 * a separate "start_menu_call_counts" preferences file keyed "package/activity". The menu adds to
 * these counts on each launch, and the most_used sort reads them.
 */
package com.ralrorel.dexprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.ActivityOptions;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrorel.dexprofile.startmenu.AppInfo;
import com.ralrorel.dexprofile.startmenu.StartMenu;
import com.ralrorel.dexprofile.startmenu.StartMenuLauncher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartMenuTest extends DeskTest {

    /**
     * Runs before every test, so each one starts with the same four apps installed in this order.
     */
    @Before
    public void apps() {
        installApp("com.example.calc", "Calculator", 100);
        installApp("de.mueller.bank", "Müller Bank", 200);
        installApp("com.google.android.apps.maps", "Google Maps", 300);
        installApp("com.android.chrome", "Chrome", 400);
    }

    private StartMenu open() {
        // Each call builds a new activity, so options committed before the call are already in
        // place when the menu is created.
        return Robolectric.buildActivity(StartMenu.class).setup().get();
    }

    /** The rows of other apps than this one, or of this app alone. */
    private static List<String> labels(StartMenu menu, boolean ownApp) {
        ListView list = menu.findViewById(R.id.app_list);
        List<String> labels = new ArrayList<>();
        // Keeps a row when "is this app's package" equals ownApp: false gives only the other apps'
        // rows, true only this app's launcher entries, both in adapter order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            AppInfo row = (AppInfo) list.getAdapter().getItem(i);
            if (row.getPackageName().equals(menu.getPackageName()) == ownApp) labels.add(row.getLabel());
        }
        return labels;
    }

    private static List<String> labels(StartMenu menu) {
        return labels(menu, false);
    }

    private static List<String> search(StartMenu menu, String query) {
        ((EditText) menu.findViewById(R.id.search_field)).setText(query);
        return labels(menu);
    }

    private void noSingleLaunch() {
        // commit() writes at once, so the next menu reads it; with KEY_LAUNCHSINGLE false, a query
        // that leaves one row no longer launches it.
        prefs.edit().putBoolean("KEY_LAUNCHSINGLE", false).commit();
    }

    @Test
    public void launcherOpensTheMenuOnlyWithPremiumAndClosesItWhenOpen() {
        StartMenuLauncher launcher = Robolectric.buildActivity(StartMenuLauncher.class).setup().get();
        // Without premium the launcher finishes at once and starts nothing.
        assertTrue(launcher.isFinishing());
        assertNull(nextStarted());

        prefs.edit().putBoolean("premium", true).commit();
        Robolectric.buildActivity(StartMenuLauncher.class).setup();
        assertEquals(StartMenu.class.getName(), nextStarted().getComponent().getClassName());
        // The launch bounds come from the ActivityOptions bundle of the started intent; the bottom
        // is expected at 1080 - 70 = 1010.
        android.graphics.Rect bounds = ActivityOptions.fromBundle(
                shadowOf(app).getNextStartedActivityForResult().options).getLaunchBounds();
        assertEquals(-592, bounds.left);
        assertEquals(1080 - 70, bounds.bottom);

        StartMenu menu = open();
        assertTrue(AccessService.isStartMenuOpen);
        // A launcher start while a menu is open closes that menu, clears the static
        // isStartMenuOpen flag and starts nothing new.
        Robolectric.buildActivity(StartMenuLauncher.class).setup();
        assertTrue(menu.isFinishing());
        assertFalse(AccessService.isStartMenuOpen);
        assertNull(nextStarted());
    }

    @Test
    public void listsEveryLaunchableAppInEachSortOrder() {
        StartMenu menu = open();
        // The default sort is alphabetical by label.
        assertEquals(List.of("Calculator", "Chrome", "Google Maps", "Müller Bank"), labels(menu));
        // Each launcher activity of this app shows its own label, the main screen the app's
        assertEquals(List.of("Desktop Mode Tools", "Desktop screensaver", "Start menu"), labels(menu, true));
        prefs.edit().putString("sort", "last_installed").commit();
        // last_installed gives the install order from the setup method.
        assertEquals(List.of("Calculator", "Müller Bank", "Google Maps", "Chrome"), labels(open()));
        // The maps entry gets 3 launches and the browser 1; most_used puts 3 before 1, then the
        // two apps with no count.
        app.getSharedPreferences("start_menu_call_counts", 0).edit()
                .putInt("com.google.android.apps.maps/com.google.android.apps.maps.Main", 3)
                .putInt("com.android.chrome/com.android.chrome.Main", 1).commit();
        prefs.edit().putString("sort", "most_used").commit();
        assertEquals(List.of("Google Maps", "Chrome", "Calculator", "Müller Bank"), labels(open()));
    }

    @Test
    public void searchMatchesGapsUmlautsTyposAndTrailingSpaces() {
        noSingleLaunch();
        StartMenu menu = open();
        // Matching ignores case.
        assertEquals(List.of("Chrome"), search(menu, "CHR"));
        // Gap search lets "gm" match the initials of two words.
        assertEquals(List.of("Google Maps"), search(menu, "gm"));
        // Umlaut conversion lets "ue" stand for "ü".
        assertEquals(List.of("Müller Bank"), search(menu, "muell"));
        assertEquals(List.of("Müller Bank"), search(menu, "Müll"));
        // One missing letter still matches.
        assertEquals(List.of("Calculator"), search(menu, "calculatr"));
        assertEquals(List.of("Chrome"), search(menu, "chrome   "));
        // By default package names are not searched, so a package fragment finds nothing.
        assertEquals(List.of(), search(menu, "apps.maps"));
        // An empty query lists all four other apps.
        assertEquals(4, search(menu, "").size());
    }

    @Test
    public void searchRulesFollowTheirOptions() {
        noSingleLaunch();
        prefs.edit().putBoolean("gap_search", false).putBoolean("convert_umlauts", false)
                .putBoolean("ignore_space", false).commit();
        StartMenu menu = open();
        assertEquals(List.of(), search(menu, "gm"));
        assertEquals(List.of(), search(menu, "muell"));
        assertEquals(List.of(), search(menu, "chrome   "));
        // search_pkg is set after the menu is open and still applies to the next query, so the
        // menu reads it at search time.
        prefs.edit().putBoolean("search_pkg", true).commit();
        assertEquals(List.of("Google Maps"), search(menu, "apps.maps"));
    }

    @Test
    public void aSingleMatchLaunchesAndCountsAndFinishes() {
        StartMenu menu = open();
        // Single launch is on by default: one remaining row is started, counted once, and the menu
        // finishes.
        search(menu, "chro");
        assertEquals("com.android.chrome.Main", nextStarted().getComponent().getClassName());
        assertEquals(1, app.getSharedPreferences("start_menu_call_counts", 0)
                .getInt("com.android.chrome/com.android.chrome.Main", 0));
        assertTrue(menu.isFinishing());
    }

    @Test
    public void clickAndEnterLaunchAndWithoutFinishOnLaunchTheMenuStays() {
        noSingleLaunch();
        prefs.edit().putBoolean("finish_on_LAUNCH", false).commit();
        StartMenu menu = open();
        // "c" leaves two rows: Calculator at 0 and Chrome at 1.
        search(menu, "c");
        ListView list = menu.findViewById(R.id.app_list);
        list.performItemClick(null, 1, 1);
        list.performItemClick(null, 1, 1);
        assertEquals("com.android.chrome.Main", nextStarted().getComponent().getClassName());
        // Drops the second click's intent so the next read gets the Enter launch.
        nextStarted();
        ((EditText) menu.findViewById(R.id.search_field)).onEditorAction(0);
        assertEquals("com.example.calc.Main", nextStarted().getComponent().getClassName());
        assertFalse(menu.isFinishing());

        // The counts are kept for the next menu
        menu.finish();
        prefs.edit().putString("sort", "most_used").commit();
        // Chrome was launched twice and Calculator once, so most_used ranks them first, then the
        // two uncounted apps.
        assertEquals(List.of("Chrome", "Calculator", "Google Maps", "Müller Bank"), labels(open()));
    }

    @Test
    public void noMatchOffersTheStoreSearch() {
        StartMenu menu = open();
        View marketSearch = menu.findViewById(R.id.market_search);
        assertEquals(List.of(), search(menu, "zzzz"));
        // With no match the store-search view stays hidden, yet Enter still starts a market search
        // with the query.
        assertEquals(View.GONE, marketSearch.getVisibility());
        ((EditText) menu.findViewById(R.id.search_field)).onEditorAction(0);
        assertEquals("market://search?q=zzzz", nextStarted().getDataString());

        noSingleLaunch();
        // marketforall shows the store-search view even when apps match, and clicking it searches
        // the current query.
        prefs.edit().putBoolean("marketforall", true).commit();
        menu = open();
        search(menu, "c");
        marketSearch = menu.findViewById(R.id.market_search);
        assertEquals(View.VISIBLE, marketSearch.getVisibility());
        marketSearch.performClick();
        assertEquals("market://search?q=c", nextStarted().getDataString());
    }

    @Test
    public void rowsFollowIconTextAndThemeOptions() {
        prefs.edit().putString("iconsize", "large").putString("maxlines", "1").putString("theme", "light").commit();
        StartMenu menu = open();
        ListView list = menu.findViewById(R.id.app_list);
        View row = list.getAdapter().getView(0, null, list);
        float density = menu.getResources().getDisplayMetrics().density;
        // "large" icons are 64 dp, converted to pixels with the screen density and truncated to
        // int.
        assertEquals((int) (64 * density), row.findViewById(R.id.app_icon).getLayoutParams().width);
        assertEquals(1, ((TextView) row.findViewById(R.id.app_label)).getMaxLines());
        // The light theme gives the root a white background, and the keyboard is set to always
        // show.
        assertEquals(0xFFFFFFFF, ((ColorDrawable) menu.findViewById(R.id.start_menu_root).getBackground()).getColor());
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE,
                menu.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE);

        prefs.edit().putBoolean("textonly", true).commit();
        menu = open();
        list = menu.findViewById(R.id.app_list);
        // textonly hides each row's icon.
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.app_icon).getVisibility());
    }

    @Test
    public void powerButtonOpensThePowerDialogEachTime() {
        AccessService service = Robolectric.buildService(AccessService.class).create().get();
        service.onServiceConnected();
        StartMenu menu = open();
        menu.findViewById(R.id.power_button).performClick();
        menu.findViewById(R.id.power_button).performClick();
        // Both clicks must reach the service, one power-dialog action each; idle(0) runs posted
        // work before the recorded actions are read.
        idle(0);
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_POWER_DIALOG, AccessibilityService.GLOBAL_ACTION_POWER_DIALOG),
                shadowOf(service).getGlobalActionsPerformed());
    }
}
