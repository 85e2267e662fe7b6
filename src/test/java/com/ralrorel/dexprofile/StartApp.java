/*
 * Runs a full startup of the app under Robolectric with the "desk" qualifiers and prints what
 * happened instead of asserting. It first fakes the host: an added external display, overlay
 * permission, and media playback that accepts any source. These are set before the activity and
 * service are built, so both find them in place. It then shows MainActivity, creates and connects
 * AccessService, sets two stream volumes, sends the desktop-mode entry broadcast and lets the main
 * looper run for 15 seconds. Last, it prints the preferences, the volume, the startup sound and
 * the activities that were started.
 */
package com.ralrorel.dexprofile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Display;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

/**
 * The start: does the host's part (DeX on, an external display, overlay permission, the launcher,
 * the accessibility service connected, the desktop-mode broadcast) and prints what the app did.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "desk")
public class StartApp {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        // The qualifier string gives the added display 1920x1080 dp, and TYPE_EXTERNAL marks it as
        // a second screen beside the default one.
        ShadowDisplayManager.addDisplay("w1920dp-h1080dp", Display.TYPE_EXTERNAL);
        ShadowSettings.setCanDrawOverlays(true);
        // The device's sounds: every media URI plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());

        // setup() takes the activity through create, start and resume, so its preference screen is
        // filled before the groups are counted.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Launcher activity shown: " + main.getTitle() + ", "
                + main.getPreferenceScreen().getPreferenceCount() + " groups of options");

        AccessService service = Robolectric.buildService(AccessService.class).create().get();
        // Building the service only runs onCreate, so the connection callback is called by hand;
        // idle() then runs what it posted, letting the overlay check below see the result.
        service.onServiceConnected();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("AccessService connected; overlay attached: " + (AccessService.Companion.getOverlayView() != null
                && AccessService.Companion.getOverlayView().isAttachedToWindow())
                + " on display " + AccessService.Companion.getDesktopWindowManager().getDefaultDisplay().getDisplayId());

        AudioManager audio = app.getSystemService(AudioManager.class);
        // Media 7 and ring 5 are a known baseline, so the later print shows whether entering
        // desktop mode changed the media volume.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        System.out.println("Media volume before DeX: " + audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        app.sendBroadcast(new Intent("com.samsung.android.desktopmode.action.ENTER_DESKTOP_MODE"));
        // The paused main looper is advanced by 15 seconds so the receiver and any work it posts
        // within that time run; anything delayed longer stays queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        System.out.println("Preferences after entering DeX: " + prefs.getAll());
        System.out.println("Media volume in DeX: " + audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // A non-null static ringtone on dexReceiver is read as the startup sound having played.
        System.out.println("Startup sound: " + (dexReceiver.ringtone != null ? "played" : "none"));
        Intent started;
        // Each call removes the intent it returns, so the loop prints every activity started so
        // far and stops at null.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("Activity started: " + started);
        }
        // A missing "premium" key reads as false, so the functions are reported off.
        System.out.println("Enhanced functions: " + (prefs.getBoolean("premium", false)
                ? "on" : "off (they need the purchase flag premium)"));
    }
}
