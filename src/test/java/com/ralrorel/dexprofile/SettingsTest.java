/*
 * Checks that the preference screens expose the expected keys and value lists and that the app
 * code reading those keys reacts to them. It then drives the virtual display window engine through
 * start, screen-capture permission, launch of an installed app on a virtual display, window
 * dragging and stop. click taps a preference as a user would, and for a switch this stores the new
 * value in the default preferences the other code reads. In the engine test, the window exists
 * before the permission activity is checked, the capture token is granted before the app is
 * launched on the virtual display, and stopping removes both the window and that display.
 */
package com.ralrorel.dexprofile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceActivity;
import android.preference.TwoStatePreference;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.ralrorel.dexprofile.startmenu.AndroidStartSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends DeskTest {

    /**
     * performClick on a two-state preference flips and stores its value; on other types it does
     * what a tap on that preference does.
     */
    private static void click(PreferenceActivity screen, String key) {
        screen.findPreference(key).performClick(screen.getPreferenceScreen());
    }

    @Test
    public void mainSettingsShowTheDeXAndSoundOptionsAndTheCodeReadsThem() {
        installApp("com.example.notes");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String key : new String[]{"hdmiSwitch", "bluetoothStartupSwitch", "wifiStartupSwitch", "bluetoothExitSwitch",
                "wifiExitSwitch", "independentDexVolume", "usbConnectedSoundSwitch", "usbDisconnectedSoundSwitch",
                "ring_tone_pref_startup", "ring_tone_pref_shutdown", "usb_connect_sound_pref", "usb_disconnect_sound_pref"}) {
            assertNotNull(key, main.findPreference(key));
        }
        // A default sound URI that setting up the screen leaves stored.
        assertEquals("content://media/internal/audio/media/20", prefs.getString("usb_connect_sound_pref", null));
        // Its entries must include the launcher app installed above.
        MultiSelectListPreference startupApps = (MultiSelectListPreference) main.findPreference("startupPackages");
        assertTrue(Set.of(startupApps.getEntryValues()).contains("com.example.notes"));
        startupApps.setValues(Set.of("com.example.notes"));
        // setValues writes through to the shared preferences the receiver reads at startup.
        assertEquals(Set.of("com.example.notes"), prefs.getStringSet("startupPackages", null));

        // Sounds off: a USB device plays nothing
        click(main, "soundSwitch");
        // A connected AccessService reacts to the USB broadcast.
        Robolectric.buildService(AccessService.class).create().get().onServiceConnected();
        app.sendBroadcast(new Intent("android.hardware.usb.action.USB_DEVICE_ATTACHED"));
        // 1300 ms of clock passes; with sounds off no ringtone must have been created.
        idle(1300);
        assertNull(AccessService.Companion.getRingtone());
    }

    @Test
    public void enhancedSettingsShowTheirOptionsAndTheStartMenuReadsThem() {
        EnhancedActivity enhanced = Robolectric.buildActivity(EnhancedActivity.class).setup().get();
        for (String key : new String[]{"keyCombosEnabled", "explorerReplacement", "startMenuReplacement", "shiftSpaceCancel",
                "redOverlayFilter", "KEY_LAUNCHSINGLE", "search_pkg", "convert_umlauts", "marketforall", "ignore_space",
                "finish_on_LAUNCH", "show_keyboard_on_start", "textonly", "maxlines", "icon_res", "gap_search"}) {
            assertNotNull(key, enhanced.findPreference(key));
        }
        ListPreference sort = (ListPreference) enhanced.findPreference("sort");
        assertArrayEquals(new CharSequence[]{"alphabetical", "most_used", "last_installed"}, sort.getEntryValues());
        assertArrayEquals(new CharSequence[]{"dark", "light"}, ((ListPreference) enhanced.findPreference("theme")).getEntryValues());
        assertArrayEquals(new CharSequence[]{"small", "medium", "large"},
                ((ListPreference) enhanced.findPreference("iconsize")).getEntryValues());
        // Values set on screen are read back by AndroidStartSettings from the same preferences.
        sort.setValue("most_used");
        click(enhanced, "textonly");
        AndroidStartSettings settings = new AndroidStartSettings(app);
        assertEquals("most_used", settings.getSortOrder());
        assertTrue(settings.isTextOnlyActivated());
        // The icon resolution keeps its default of 144, since nothing set it.
        assertEquals(144, settings.getIconResolution());
    }

    @Test
    public void virtualDisplaySwitchStartsAndStopsTheEngine() {
        EnhancedActivity enhanced = Robolectric.buildActivity(EnhancedActivity.class).setup().get();
        // The first click turns the switch on and starts the engine with the start action; the
        // second turns it off and sends the stop action.
        click(enhanced, "virtualDisplayWindow");
        assertTrue(((TwoStatePreference) enhanced.findPreference("virtualDisplayWindow")).isChecked());
        // getNextStartedService takes the intent off the queue, so the later call sees the stop
        // request.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(VirtualDisplayWindowEngine.class.getName(), start.getComponent().getClassName());
        assertEquals(VirtualDisplayWindowEngine.ACTION_START_FOREGROUND_SERVICE, start.getAction());
        click(enhanced, "virtualDisplayWindow");
        assertEquals(VirtualDisplayWindowEngine.ACTION_STOP_FOREGROUND_SERVICE, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void engineShowsItsWindowOnTheExternalDisplayAndTheAppOnAVirtualDisplay() {
        // The package the engine is expected to launch on its virtual display.
        installApp("com.ea.games.r3_row");
        VirtualDisplayWindowEngine engine = Robolectric.buildService(VirtualDisplayWindowEngine.class,
                new Intent(VirtualDisplayWindowEngine.ACTION_START_FOREGROUND_SERVICE)).create().startCommand(0, 1).get();
        idle(100);
        // The window view is kept in a static field, read here through reflection.
        View window = ReflectionHelpers.getStaticField(VirtualDisplayWindowEngine.class, "mVirtualDisplayWindowView");
        assertEquals(externalDisplayId, window.getDisplay().getDisplayId());
        assertNotNull(shadowOf(engine).getLastForegroundNotification());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        // The expected width is 1440 minus 14 density-scaled pixels; at density 2 that is 1440 -
        // 28 = 1412.
        assertEquals(1440 - (int) (14 * window.getResources().getDisplayMetrics().density), params.width);
        // A second start while running must keep the same window.
        engine.onStartCommand(new Intent(VirtualDisplayWindowEngine.ACTION_START_FOREGROUND_SERVICE), 0, 2);
        assertSame(window, ReflectionHelpers.getStaticField(VirtualDisplayWindowEngine.class, "mVirtualDisplayWindowView"));
        // The engine asks for capture permission through its own activity.
        Intent permission = nextStarted();
        assertEquals(VirtualDisplayPermissionManager.class.getName(), permission.getComponent().getClassName());

        // The user grants screen capture; the device hands over the projection token.
        Activity prompt = Robolectric.buildActivity(VirtualDisplayPermissionManager.class, permission).setup().get();
        Intent captureRequest = shadowOf(prompt).getNextStartedActivityForResult().intent;
        // A dynamic proxy answers every IMediaProjection call: true for boolean results, -1 for
        // int results and null otherwise.
        Object projection = Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? true
                        : method.getReturnType() == int.class ? -1 : null);
        Binder token = new Binder();
        // attachInterface makes queryLocalInterface on the token return the proxy, so the binder
        // resolves to it in-process.
        token.attachInterface((IMediaProjection) projection, IMediaProjection.class.getName());
        Intent grant = new Intent();
        grant.putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        // RESULT_OK with the token finishes the prompt and leaves a MediaProjection in the
        // engine's static field.
        shadowOf(prompt).receiveResult(captureRequest, Activity.RESULT_OK, grant);
        assertTrue(prompt.isFinishing());
        assertNotNull(VirtualDisplayWindowEngine.mMediaProjection);

        // Index 1 is the second presentation display; only one remains after the engine stops, so
        // this is the one it created.
        int virtualDisplayId = app.getSystemService(DisplayManager.class)
                .getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)[1].getDisplayId();
        // peek leaves the start in the queue, so getNextStartedActivityForResult can then read its
        // launch options.
        Intent launched = shadowOf(app).peekNextStartedActivity();
        assertEquals("com.ea.games.r3_row", launched.getComponent().getPackageName());
        assertEquals(virtualDisplayId, ActivityOptions.fromBundle(
                shadowOf(app).getNextStartedActivityForResult().options).getLaunchDisplayId());

        // Dragging the title bar moves the window; dragging the right bar changes its width.
        View titleBar = window.findViewById(R.id.virtual_display_titlebar);
        // With the title bar at (0, 0), dragging from (10, 10) to (110, 60) moves the window by
        // (100, 50).
        drag(titleBar, 0, 0, 10, 10, 110, 60);
        assertEquals(100, params.x);
        assertEquals(50, params.y);
        // Lets the layout update before the next drag.
        idle(100);
        // Now at (100, 50), a drag from (110, 60) to (160, 60) moves it by (50, 0): x becomes 150
        // and y stays 50.
        drag(titleBar, 100, 50, 110, 60, 160, 60);
        assertEquals(150, params.x);
        assertEquals(50, params.y);
        idle(100);
        int width = window.getWidth();
        // Dragging the right bar from (5, 5) to (45, 5), 40 px to the right, widens the window by
        // 40.
        drag(window.findViewById(R.id.right_drag_bar), 0, 0, 5, 5, 45, 5);
        assertEquals(width + 40, params.width);

        // The stop action makes the engine stop itself; after idle its window is detached and its
        // virtual display released, leaving one presentation display.
        engine.onStartCommand(new Intent(VirtualDisplayWindowEngine.ACTION_STOP_FOREGROUND_SERVICE), 0, 3);
        assertTrue(shadowOf(engine).isStoppedBySelf());
        idle(100);
        assertFalse(window.isAttachedToWindow());
        assertEquals(1, app.getSystemService(DisplayManager.class).getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).length);
    }

    /** A drag between two screen points on a view whose top-left is at (left, top) on the screen. */
    private static void drag(View view, float left, float top, float fromX, float fromY, float toX, float toY) {
        // Both events share one down time, and the move comes 20 ms after the down.
        long now = SystemClock.uptimeMillis();
        for (MotionEvent event : new MotionEvent[]{MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0),
                MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, toX, toY, 0)}) {
            // Shifting by (-left, -top) turns screen points into view-local ones, e.g. (110, 60)
            // on a view at (100, 50) becomes (10, 10).
            event.offsetLocation(-left, -top);
            view.dispatchTouchEvent(event);
        }
    }
}
