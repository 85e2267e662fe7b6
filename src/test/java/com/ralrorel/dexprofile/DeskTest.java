/*
 * Base setup for the Robolectric tests below. Before each test it puts the sandboxed app into a
 * desk-mode configuration with an extra external display, grants overlay permission, makes every
 * sound playable and clears the app's static state. Subclasses use the protected fields to reach
 * the application and its default preferences. They call idle to advance the paused main looper,
 * nextStarted to take launched activities and installApp to add launcher apps. JUnit runs this
 * @Before method ahead of any @Before in a subclass, so subclass setup can use these fields.
 */
package com.ralrorel.dexprofile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Display;

import com.ralrorel.dexprofile.startmenu.StartMenu;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

/**
 * The device in DeX: desk mode, an external display, overlay permission and playable sounds.
 */
@Config(qualifiers = "desk")
public abstract class DeskTest {
    protected Application app;
    protected SharedPreferences prefs;
    /**
     * The id the display manager gave the added external display; tests compare window displays
     * against it.
     */
    protected int externalDisplayId;

    @Before
    public void deviceInDeX() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Registers a 1920x1080 dp display of type external beside the default one.
        externalDisplayId = ShadowDisplayManager.addDisplay("w1920dp-h1080dp", Display.TYPE_EXTERNAL);
        ShadowSettings.setCanDrawOverlays(true);
        // Every media source reports a 60000 ms duration and no preparation delay, so ringtones
        // can prepare and play in the sandbox.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // A known ring volume of 5, which the receiver test expects to be saved on entering
        // desktop mode.
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // The app's static state outlives a test in the sandbox.
        AccessService.Companion.setOverlayView(null);
        AccessService.Companion.setDesktopWindowManager(null);
        AccessService.Companion.setBlackTitleBar(null);
        AccessService.Companion.setRingtone(null);
        AccessService.isStartMenuOpen = false;
        dexReceiver.ringtone = null;
        StartMenu.startMenuActivity = null;
    }

    /**
     * Moves the main looper's clock forward by millis and runs every task due by then; idle(0)
     * only runs what is already due, such as pending broadcast delivery.
     */
    protected void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Removes and returns the oldest activity start not yet taken, or null when none is left, so
     * repeated calls walk through the starts in order.
     */
    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    protected void installApp(String packageName) {
        // Installs with no label and an install time of 0.
        installApp(packageName, null, 0);
    }

    /** An installed app with a launcher activity. */
    protected void installApp(String packageName, String label, long installTime) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.firstInstallTime = installTime;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        // The launcher activity gets the class name packageName + ".Main", e.g.
        // com.example.notes.Main.
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        // The MAIN/LAUNCHER filter makes the activity answer a query for launcher activities.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }
}
