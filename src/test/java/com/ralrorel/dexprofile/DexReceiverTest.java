/*
 * Drives the app's desktop-mode broadcast handling end to end. Each test sends enter, exit or
 * shutdown broadcasts and then checks stored preferences, stream volumes, Bluetooth and Wi-Fi
 * state, the receiver's static ringtone and activities launched later on the clock. phoneState
 * runs after the base setup and gives the phone a music volume of 7 with Wi-Fi off, so the tests
 * can tell saved phone values from applied desktop values. Settings are committed before the first
 * broadcast, and an enter broadcast comes before exit so there are saved volumes to restore.
 */
package com.ralrorel.dexprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.net.wifi.WifiManager;

import com.ralrorel.dexprofile.startmenu.StartMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DexReceiverTest extends DeskTest {
    /**
     * Action strings the tests broadcast for entering and leaving desktop mode.
     */
    private static final String ENTER = "com.samsung.android.desktopmode.action.ENTER_DESKTOP_MODE";
    private static final String EXIT = "com.samsung.android.desktopmode.action.EXIT_DESKTOP_MODE";

    private AudioManager audio;
    private BluetoothAdapter bluetooth;
    private WifiManager wifi;

    @Before
    public void phoneState() {
        audio = app.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        bluetooth = app.getSystemService(BluetoothManager.class).getAdapter();
        wifi = app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(false);
    }

    /**
     * Broadcast delivery is queued on the paused main looper, so idle(0) runs the receivers before
     * the caller asserts.
     */
    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        idle(0);
    }

    @Test
    public void enteringDeXSetsVolumesRadiosSoundAndStartsTheStartupApps() {
        installApp("com.example.notes");
        installApp("com.example.mail");
        // startup_delay 2 means the first startup app starts 2000 ms after entry.
        prefs.edit().putInt("dexMediaVolume", 3).putBoolean("bluetoothStartupSwitch", true)
                .putBoolean("wifiStartupSwitch", true).putInt("startup_delay", 2)
                .putStringSet("startupPackages", Set.of("com.example.notes", "com.example.mail")).commit();

        broadcast(ENTER);
        assertTrue(prefs.getBoolean("dexModeEnabled", false));
        assertEquals(7, prefs.getInt("phoneMediaVolume", -1));
        assertEquals(5, prefs.getInt("phoneRingtoneVolume", -1));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(bluetooth.isEnabled());
        assertTrue(wifi.isWifiEnabled());
        assertTrue(dexReceiver.ringtone.isPlaying());
        // Entering also attempts the HDMI switch, and the test expects that attempt to log an
        // error here.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("HDMI switch error")));

        // At 1999 ms nothing has started; one more millisecond reaches 2000 ms and starts the
        // first app. The second follows 1500 ms later, at 3500 ms, checked the same way.
        idle(1999);
        assertNull(nextStarted());
        idle(1);
        String first = nextStarted().getComponent().getPackageName();
        idle(1499);
        assertNull(nextStarted());
        idle(1);
        String second = nextStarted().getComponent().getPackageName();
        // Compared as sets because a Set fixes no launch order for the two packages.
        assertEquals(Set.of("com.example.notes", "com.example.mail"), Set.of(first, second));
    }

    @Test
    public void leavingDeXRestoresThePhoneAndClosesMenuAndOverlay() {
        prefs.edit().putBoolean("bluetoothExitSwitch", true).putBoolean("wifiExitSwitch", true).commit();
        bluetooth.enable();
        wifi.setWifiEnabled(true);
        // A created and connected AccessService, whose overlay view exit must clear.
        AccessService service = Robolectric.buildService(AccessService.class).create().get();
        service.onServiceConnected();
        broadcast(ENTER);
        // A volume changed while in desktop mode, which exit must save as dexMediaVolume before
        // restoring the phone's 7.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        Ringtone startup = dexReceiver.ringtone;
        StartMenu menu = Robolectric.buildActivity(StartMenu.class).setup().get();

        // Replacing the qualifiers drops the desk ui mode, so the configuration no longer reports
        // desk mode when the exit broadcast arrives.
        RuntimeEnvironment.setQualifiers("en");
        broadcast(EXIT);
        assertFalse(prefs.getBoolean("dexModeEnabled", true));
        assertEquals(2, prefs.getInt("dexMediaVolume", -1));
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(bluetooth.isEnabled());
        assertFalse(wifi.isWifiEnabled());
        assertFalse(startup.isPlaying());
        // Exit stops the startup ringtone and plays a different one in its place.
        assertNotSame(startup, dexReceiver.ringtone);
        assertTrue(dexReceiver.ringtone.isPlaying());
        assertTrue(menu.isFinishing());
        assertNull(AccessService.Companion.getOverlayView());
    }

    @Test
    public void aSecondEnterChangesNothingAndShutdownClearsTheFlag() {
        // The first enter saves the phone volume 7; the second, with the volume now 1, must not
        // overwrite it.
        broadcast(ENTER);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        broadcast(ENTER);
        assertEquals(7, prefs.getInt("phoneMediaVolume", -1));

        // Shutdown clears the desktop-mode flag, so the next enter counts as new and saves the
        // current volume 1.
        broadcast(Intent.ACTION_SHUTDOWN);
        assertFalse(prefs.getBoolean("dexModeEnabled", true));
        broadcast(ENTER);
        assertEquals(1, prefs.getInt("phoneMediaVolume", -1));
    }

    @Test
    public void withoutIndependentVolumesOrSoundsTheyAreLeftAlone() {
        // With independent volumes off, dexMediaVolume 3 is ignored, and with sounds off no
        // ringtone is created.
        prefs.edit().putBoolean("independentDexVolume", false).putBoolean("soundSwitch", false)
                .putInt("dexMediaVolume", 3).commit();
        broadcast(ENTER);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertNull(dexReceiver.ringtone);
        // No Bluetooth switch is set, so the adapter stays off.
        assertFalse(bluetooth.isEnabled());
    }
}
