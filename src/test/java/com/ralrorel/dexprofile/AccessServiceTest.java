/*
 * Drives AccessService under Robolectric as the system would. Each test starts from a connected,
 * premium-enabled service and feeds it key events from a fake input device with a chosen name. It
 * then checks the intents the service started, the preferences it wrote, the views it attached,
 * and the broadcasts, gestures and global actions it produced. The key, chord and scanCode helpers
 * build the events. nextStarted is overridden so every intent the service starts is also checked
 * for FLAG_ACTIVITY_NEW_TASK. The preferences, app, idle and installApp come from DeskTest.
 */
package com.ralrorel.dexprofile;

import static android.view.KeyEvent.ACTION_DOWN;
import static android.view.KeyEvent.ACTION_UP;
import static android.view.KeyEvent.META_ALT_ON;
import static android.view.KeyEvent.META_CTRL_ON;
import static android.view.KeyEvent.META_META_ON;
import static android.view.KeyEvent.META_SHIFT_ON;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.IAccessibilityServiceConnection;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.Ringtone;
import android.net.Uri;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityInteractionClient;

import com.ralrorel.dexprofile.startmenu.StartMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowInputEvent;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;

import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccessServiceTest extends DeskTest {
    /**
     * The platform's USB attach and detach broadcast actions, for which the service registers
     * receivers while it is connected.
     */
    private static final String USB_ATTACHED = "android.hardware.usb.action.USB_DEVICE_ATTACHED";
    private static final String USB_DETACHED = "android.hardware.usb.action.USB_DEVICE_DETACHED";

    private AccessService service;
    private InputDevice keyboard;

    @Before
    public void connect() {
        // Without premium the service passes keys through and ignores window events, as the two
        // withoutPremium tests show. commit writes the value at once, before the service is built.
        prefs.edit().putBoolean("premium", true).commit();
        // A device must exist before any key is sent, because key reads the device's id.
        useDevice("USB Keyboard");
        service = Robolectric.buildService(AccessService.class).create().get();
        // The system's connection to the service holds its service info.
        AccessibilityServiceInfo[] info = {new AccessibilityServiceInfo()};
        // A dynamic proxy stands in for the system connection. getServiceInfo and setServiceInfo
        // share the one-element array, so a notificationTimeout the service sets can be read back.
        // Any other method answers false when it returns boolean, and null otherwise.
        Object connection = Proxy.newProxyInstance(IAccessibilityServiceConnection.class.getClassLoader(),
                new Class<?>[]{IAccessibilityServiceConnection.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getServiceInfo")) return info[0];
                    if (method.getName().equals("setServiceInfo")) info[0] = (AccessibilityServiceInfo) args[0];
                    return method.getReturnType() == boolean.class ? false : null;
                });
        // The same id is registered with the interaction client and written into the service's
        // mConnectionId, so the service's connection calls reach the proxy.
        AccessibilityInteractionClient.addConnection(7, (IAccessibilityServiceConnection) connection, false);
        ReflectionHelpers.setField(service, "mConnectionId", 7);
        // Connects only once the proxy is registered. idle(0) then runs whatever the connection
        // posted, before any test looks at the overlay.
        service.onServiceConnected();
        idle(0);
    }

    private void useDevice(String name) {
        // Tests swap the device name to reach handling tied to a particular device.
        keyboard = ShadowInputDevice.makeInputDeviceNamed(name);
    }

    private boolean key(int action, int code, int meta, int scanCode, long eventTime, int source) {
        // Arguments are downTime 0, the given event time, the action and code, repeat 0, the meta
        // state, the device id, the scan code, flags 0 and the source. setDevice on the shadow
        // makes getDevice return the fake device.
        KeyEvent event = new KeyEvent(0, eventTime, action, code, 0, meta, keyboard.getId(), scanCode, 0, source);
        ((ShadowInputEvent) Shadow.extract(event)).setDevice(keyboard);
        return service.onKeyEvent(event);
    }

    private boolean key(int action, int code, int meta) {
        // A plain keyboard key with no scan code and event time 0.
        return key(action, code, meta, 0, 0, InputDevice.SOURCE_KEYBOARD);
    }

    /** Presses and releases a key with the given modifiers, Meta held around it when asked. */
    private boolean chord(boolean withMeta, int meta, int code) {
        if (withMeta) key(ACTION_DOWN, KeyEvent.KEYCODE_META_LEFT, META_META_ON);
        // The Meta bit is added only when Meta is held, so a chord with withMeta false sends
        // exactly the given modifiers. The result is whether the key-up was consumed.
        int state = meta | (withMeta ? META_META_ON : 0);
        key(ACTION_DOWN, code, state);
        boolean consumed = key(ACTION_UP, code, state);
        if (withMeta) key(ACTION_UP, KeyEvent.KEYCODE_META_LEFT, 0);
        return consumed;
    }

    private boolean scanCode(int scanCode) {
        // Sent as a lone key-up with KEYCODE_UNKNOWN, so only the scan code identifies the key.
        return key(ACTION_UP, KeyEvent.KEYCODE_UNKNOWN, 0, scanCode, 0, InputDevice.SOURCE_KEYBOARD);
    }

    private static String describe(Intent intent) {
        // Packs action, data, categories and target class into one string so whole lists of
        // launches compare in one assertion. Missing parts print as "null"; a dial intent reads
        // "android.intent.action.DIAL null null null".
        return intent.getAction() + " " + intent.getDataString() + " " + intent.getCategories() + " "
                + (intent.getComponent() == null ? null : intent.getComponent().getClassName());
    }

    /** The service is no activity, so each screen it opens must ask for a task of its own. */
    @Override
    protected Intent nextStarted() {
        Intent intent = super.nextStarted();
        // A null intent means nothing was started and passes; otherwise the message names the
        // intent that lacked the flag.
        assertTrue(intent == null ? "" : describe(intent),
                intent == null || (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return intent;
    }

    private String nextStartedDescribed() {
        Intent intent = nextStarted();
        return intent == null ? "none" : describe(intent);
    }

    private Rect nextLaunchBounds() {
        // Reads the launch bounds from the options bundle of the next started activity. This takes
        // that entry off the queue, so a test that also wants the intent peeks at it first.
        return ActivityOptions.fromBundle(shadowOf(app).getNextStartedActivityForResult().options).getLaunchBounds();
    }

    private static AccessibilityEvent event(int type, String packageName, String className) {
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        event.setPackageName(packageName);
        event.setClassName(className);
        return event;
    }

    private boolean hasReceiverFor(String action) {
        // Whether any registered receiver's filter has the action, which shows whether the service
        // registered or removed that receiver.
        return shadowOf(app).getRegisteredReceivers().stream().anyMatch(w -> w.intentFilter.hasAction(action));
    }

    private boolean logged(String text) {
        // Overscan and audio routing calls fail under the test and log. Finding the log text is
        // how a test knows the call was tried.
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains(text));
    }

    private static boolean playing(Ringtone ringtone) {
        // Null-safe because the service's ringtone stays null until a sound is played.
        return ringtone != null && ringtone.isPlaying();
    }

    @Test
    public void connectAddsTransparentOverlayOnDesktopDisplayAndDestroyRemovesEverything() {
        // After connecting, the overlay is attached, fully transparent at brightness level 0, and
        // its window manager targets DeskTest's external display.
        View overlay = AccessService.Companion.getOverlayView();
        assertTrue(overlay.isAttachedToWindow());
        assertEquals(0f, overlay.getAlpha(), 0f);
        assertEquals(externalDisplayId, AccessService.Companion.getDesktopWindowManager().getDefaultDisplay().getDisplayId());
        assertEquals(0, prefs.getInt("brightnessLevel", -1));
        assertTrue(hasReceiverFor(USB_ATTACHED) && hasReceiverFor(USB_DETACHED));

        // Destroying the service detaches the overlay, clears its static reference and unregisters
        // both USB receivers; idle(0) runs posted work first.
        service.onDestroy();
        idle(0);
        assertFalse(overlay.isAttachedToWindow());
        assertNull(AccessService.Companion.getOverlayView());
        assertFalse(hasReceiverFor(USB_ATTACHED) || hasReceiverFor(USB_DETACHED));
    }

    @Test
    public void usbAttachAndDetachPlayASoundAfterTheBurstWindow() {
        // Nothing plays at 1000 ms and a sound plays by 1300 ms, so the sound waits out a window
        // in between. A later detach stops the attach ringtone and plays its own.
        app.sendBroadcast(new Intent(USB_ATTACHED));
        idle(1000);
        assertNull(AccessService.Companion.getRingtone());
        idle(300);
        Ringtone attached = AccessService.Companion.getRingtone();
        assertTrue(playing(attached));

        app.sendBroadcast(new Intent(USB_DETACHED));
        idle(1300);
        assertFalse(attached.isPlaying());
        assertTrue(playing(AccessService.Companion.getRingtone()));
    }

    @Test
    public void usbBurstOrSwitchedOffSoundsPlayNothing() {
        // Two attaches inside one window play nothing. So does a detach with its own sound switch
        // off, and any event with the main sound switch off.
        app.sendBroadcast(new Intent(USB_ATTACHED));
        app.sendBroadcast(new Intent(USB_ATTACHED));
        idle(1300);
        assertNull(AccessService.Companion.getRingtone());

        prefs.edit().putBoolean("usbDisconnectedSoundSwitch", false).commit();
        app.sendBroadcast(new Intent(USB_DETACHED));
        idle(1300);
        assertNull(AccessService.Companion.getRingtone());

        prefs.edit().putBoolean("soundSwitch", false).commit();
        app.sendBroadcast(new Intent(USB_ATTACHED));
        idle(1300);
        assertNull(AccessService.Companion.getRingtone());
    }

    @Test
    public void packageInstallerInFrontHidesTheOverlayUntilAnotherAppComes() {
        View overlay = AccessService.Companion.getOverlayView();
        // A package installer window detaches the overlay. A second installer event keeps it
        // hidden, and the next window from any other app attaches it again.
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED,
                "com.google.android.packageinstaller", "com.android.packageinstaller.InstallStart"));
        idle(0);
        assertFalse(overlay.isAttachedToWindow());
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED,
                "com.google.android.packageinstaller", "com.android.packageinstaller.InstallStart"));
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.example.notes", "x.Main"));
        idle(0);
        assertTrue(overlay.isAttachedToWindow());
    }

    @Test
    public void eventsRecordActivityAndTextFieldAndCloseTheStartMenu() {
        installApp("com.example.notes");
        // setup runs the menu's onCreate, which raises AccessService.isStartMenuOpen.
        StartMenu menu = Robolectric.buildActivity(StartMenu.class).setup().get();
        assertTrue(AccessService.isStartMenuOpen);

        // A window change records package and class, leaves the service info timeout at 30000, and
        // finishes the open start menu.
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED,
                "com.example.notes", "com.example.notes.Main"));
        assertEquals("com.example.notes", service.getCurrentWindowPackage());
        assertEquals("com.example.notes.Main", service.getCurrentWindowActivity());
        // No vendor desktop mode here: the longer timeout
        assertEquals(30000, service.getServiceInfo().notificationTimeout);
        assertTrue(menu.isFinishing());

        // A focused text field sets the current active app from that event's package, even though
        // it differs from the recorded window package.
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_FOCUSED, "com.example.mail", "android.widget.EditText"));
        assertEquals("com.example.mail", service.getCurrentActiveApp().toString());
    }

    @Test
    public void withoutPremiumEventsAreNotTracked() {
        // Premium is switched off after connecting, so this checks the value at event time, not at
        // connection.
        prefs.edit().putBoolean("premium", false).commit();
        installApp("com.example.notes");
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED,
                "com.example.notes", "com.example.notes.Main"));
        assertEquals("", service.getCurrentWindowPackage());
    }

    @Test
    public void metaAltEscTogglesTheKeyboardFunctions() {
        // Meta+Alt+Esc flips keyCombosEnabled, and with it off Meta+T starts nothing. The second
        // toggle sends no Escape key-up and still flips it back, so the toggle acts on the Escape
        // key-down.
        key(ACTION_DOWN, KeyEvent.KEYCODE_META_LEFT, META_META_ON);
        assertTrue(key(ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE, META_META_ON | META_ALT_ON));
        key(ACTION_UP, KeyEvent.KEYCODE_ESCAPE, META_META_ON | META_ALT_ON);
        key(ACTION_UP, KeyEvent.KEYCODE_META_LEFT, 0);
        assertFalse(prefs.getBoolean("keyCombosEnabled", true));
        chord(true, 0, KeyEvent.KEYCODE_T);
        assertNull(nextStarted());

        key(ACTION_DOWN, KeyEvent.KEYCODE_META_LEFT, META_META_ON);
        key(ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE, META_META_ON | META_ALT_ON);
        key(ACTION_UP, KeyEvent.KEYCODE_META_LEFT, 0);
        assertTrue(prefs.getBoolean("keyCombosEnabled", false));
        chord(true, 0, KeyEvent.KEYCODE_T);
        // Meta+T is the dial shortcut once combos are back on.
        assertEquals(Intent.ACTION_DIAL, nextStarted().getAction());
    }

    @Test
    public void withoutPremiumKeysPassThrough() {
        prefs.edit().putBoolean("premium", false).commit();
        // Ctrl+Volume Down, consumed as an audio routing key when premium is on, passes through
        // here.
        assertFalse(key(ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, META_CTRL_ON));
        chord(true, 0, KeyEvent.KEYCODE_T);
        assertNull(nextStarted());
    }

    @Test
    public void shortcutsLaunchTheirScreens() throws Exception {
        // With explorerReplacement on and three apps installed, Meta+E and scan codes 235 and 132
        // all reach the installed file manager in the expected list.
        prefs.edit().putBoolean("explorerReplacement", true).commit();
        installApp("com.sec.android.app.myfiles");
        installApp("com.samsung.knox.securefolder");
        installApp("com.example.notes");
        // Meta+Alt+D launches the current window's app, so a current package is set; the expected
        // list shows the notes app's Main.
        service.setCurrentWindowPackage("com.example.notes");
        List<String> started = new ArrayList<>();
        // Each row is {Meta held (1) or not, extra meta bits, key code}. Row i's launch is
        // compared with expected[i], and the three scan-code launches follow in the same list.
        int[][] chords = {
                {1, 0, KeyEvent.KEYCODE_A}, {1, META_ALT_ON, KeyEvent.KEYCODE_D}, {1, 0, KeyEvent.KEYCODE_E},
                {1, META_CTRL_ON, KeyEvent.KEYCODE_E}, {1, 0, KeyEvent.KEYCODE_G}, {1, 0, KeyEvent.KEYCODE_H},
                {1, 0, KeyEvent.KEYCODE_I}, {1, 0, KeyEvent.KEYCODE_K}, {1, 0, KeyEvent.KEYCODE_R},
                {1, 0, KeyEvent.KEYCODE_T}, {1, 0, KeyEvent.KEYCODE_V}, {1, 0, KeyEvent.KEYCODE_W},
                {1, 0, KeyEvent.KEYCODE_Y}, {0, 0, KeyEvent.KEYCODE_CALCULATOR}, {0, 0, KeyEvent.KEYCODE_BOOKMARK},
                {0, META_CTRL_ON | META_SHIFT_ON, KeyEvent.KEYCODE_ESCAPE},
                {0, META_CTRL_ON | META_SHIFT_ON, KeyEvent.KEYCODE_FORWARD_DEL},
                {0, META_CTRL_ON | META_SHIFT_ON, KeyEvent.KEYCODE_MOVE_END},
                {0, META_CTRL_ON | META_ALT_ON, KeyEvent.KEYCODE_FORWARD_DEL}};
        for (int[] c : chords) {
            chord(c[0] == 1, c[1], c[2]);
            // A key that starts nothing adds "none", so it shows as a mismatch instead of shifting
            // every later entry.
            started.add(nextStartedDescribed());
        }
        for (int code : new int[]{235, 442, 132}) {
            scanCode(code);
            started.add(nextStartedDescribed());
        }
        // Shortcut apps that are not installed open a store details page, as for Meta+G, H, R, W
        // and Ctrl+Alt+Forward Delete here. Installed ones start by class, and some keys open
        // settings screens or this app's MainActivity.
        String[] expected = {
                "android.settings.ACCESSIBILITY_SETTINGS null null null",
                "android.intent.action.MAIN null {android.intent.category.LAUNCHER} com.example.notes.Main",
                "android.intent.action.MAIN null {android.intent.category.LAUNCHER} com.sec.android.app.myfiles.Main",
                "android.intent.action.MAIN null {android.intent.category.LAUNCHER} com.samsung.knox.securefolder.Main",
                "android.intent.action.VIEW market://details?id=com.google.android.googlequicksearchbox null null",
                "android.intent.action.VIEW market://details?id=com.google.android.apps.fitness null null",
                "android.settings.DEVICE_INFO_SETTINGS null null null",
                "android.settings.HARD_KEYBOARD_SETTINGS null null null",
                "android.intent.action.VIEW market://details?id=yarolegovich.materialterminal null null",
                "android.intent.action.DIAL null null null",
                "android.intent.action.VOICE_COMMAND null null null",
                "android.intent.action.VIEW market://details?id=com.whatsapp null null",
                "android.intent.action.VIEW https://www.youtube.com/ null null",
                "android.intent.action.MAIN null {android.intent.category.APP_CALCULATOR} null",
                "android.intent.action.MAIN null {android.intent.category.LAUNCHER} com.sec.android.app.sbrowser.SBrowserMainActivity",
                "null null null com.ralrorel.dexprofile.MainActivity",
                "android.settings.SETTINGS null null null",
                "android.settings.APPLICATION_DEVELOPMENT_SETTINGS null null null",
                "android.intent.action.VIEW market://details?id=com.cleanmaster.mguard null null",
                "android.intent.action.MAIN null {android.intent.category.LAUNCHER} com.sec.android.app.myfiles.Main",
                "android.media.action.IMAGE_CAPTURE null null null",
                "android.intent.action.MAIN null {android.intent.category.LAUNCHER} com.sec.android.app.myfiles.Main"};
        assertEquals(List.of(expected), started);

        // With a folder viewer, the documents key opens the Documents folder in it.
        ComponentName viewer = new ComponentName("com.example.files", "com.example.files.Folder");
        // A viewer registered for ACTION_VIEW of the folder MIME type. Once it resolves, scan code
        // 235 opens the Documents folder instead of the file manager.
        IntentFilter folders = new IntentFilter(Intent.ACTION_VIEW);
        folders.addCategory(Intent.CATEGORY_DEFAULT);
        folders.addDataType("resource/folder");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, folders);
        scanCode(235);
        assertTrue(nextStarted().getDataString().endsWith("/Documents/"));
    }

    @Test
    public void launchChainsTakeThePreferredAppThenTheFallbackThenTheStoreThenTheWeb() {
        // Each chain takes the first installed app in its order. Meta+G finds its app. Meta+R
        // picks one terminal although both are installed, and Ctrl+Alt+Forward Delete picks the
        // newly installed app over the store page.
        installApp("com.google.android.googlequicksearchbox");
        installApp("com.termux");
        installApp("yarolegovich.materialterminal");
        chord(true, 0, KeyEvent.KEYCODE_G);
        assertEquals("com.google.android.googlequicksearchbox.Main", nextStarted().getComponent().getClassName());
        chord(true, 0, KeyEvent.KEYCODE_R);
        assertEquals("com.termux.Main", nextStarted().getComponent().getClassName());
        installApp("com.samsung.android.lool");
        chord(false, META_CTRL_ON | META_ALT_ON, KeyEvent.KEYCODE_FORWARD_DEL);
        assertEquals("com.samsung.android.lool.Main", nextStarted().getComponent().getClassName());

        // No store app: the web page
        shadowOf(app).checkActivities(true);
        installApp("com.example.browser");
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.whatsapp"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = app.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_MAIN).setPackage("com.example.browser"), 0).activityInfo;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        chord(true, 0, KeyEvent.KEYCODE_W);
        assertEquals(web.getData(), nextStarted().getData());
    }

    @Test
    public void metaBackslashOpensTheEnhancedSettingsInLaunchBounds() {
        chord(true, 0, KeyEvent.KEYCODE_BACKSLASH);
        Intent intent = shadowOf(app).peekNextStartedActivity();
        assertEquals(EnhancedActivity.class.getName(), intent.getComponent().getClassName());
        // On a 1920 by 1080 screen, left is 1920/3.2 = 600 and top is 1080/8 = 135; the window is
        // 760 by 790 dp.
        int left = (int) (1920 / 3.2);
        assertEquals(new Rect(left, 1080 / 8, left + AccessService.Companion.dpToPx(760),
                1080 / 8 + AccessService.Companion.dpToPx(790)), nextLaunchBounds());
    }

    @Test
    public void startMenuKeysToggleTheStartMenu() {
        // Meta+Alt opens it in launch bounds at the bottom left
        key(ACTION_DOWN, KeyEvent.KEYCODE_META_LEFT, META_META_ON);
        key(ACTION_DOWN, KeyEvent.KEYCODE_ALT_LEFT, META_META_ON | META_ALT_ON);
        // Releasing Alt while Meta is still down completes the chord, and that Alt key-up is
        // consumed.
        assertTrue(key(ACTION_UP, KeyEvent.KEYCODE_ALT_LEFT, META_META_ON));
        key(ACTION_UP, KeyEvent.KEYCODE_META_LEFT, 0);
        assertEquals(StartMenu.class.getName(), shadowOf(app).peekNextStartedActivity().getComponent().getClassName());
        Rect bounds = nextLaunchBounds();
        // Left is -592, right is 628 dp minus 592, and the bottom is 70 pixels above 1080. The top
        // is taken from the result, so the test does not fix it.
        assertEquals(new Rect(-592, bounds.top, AccessService.Companion.dpToPx(628) - 592, 1080 - 70), bounds);

        // The system starts it; the same keys close it. The chord's end lets the next Meta press pass.
        StartMenu menu = Robolectric.buildActivity(StartMenu.class).setup().get();
        assertFalse(key(ACTION_DOWN, KeyEvent.KEYCODE_META_LEFT, META_META_ON));
        key(ACTION_DOWN, KeyEvent.KEYCODE_ALT_LEFT, META_META_ON | META_ALT_ON);
        key(ACTION_UP, KeyEvent.KEYCODE_ALT_LEFT, META_META_ON);
        key(ACTION_UP, KeyEvent.KEYCODE_META_LEFT, 0);
        // Closing by keys also clears isStartMenuOpen at once, without the menu's onDestroy having
        // run.
        assertTrue(menu.isFinishing());
        assertFalse(AccessService.isStartMenuOpen);

        // The MX Master thumb chord
        useDevice("MX Master 3");
        // For that device, Ctrl+Alt+Tab is consumed on both down and up and opens the start menu.
        assertTrue(key(ACTION_DOWN, KeyEvent.KEYCODE_TAB, META_CTRL_ON | META_ALT_ON));
        assertTrue(key(ACTION_UP, KeyEvent.KEYCODE_TAB, META_CTRL_ON | META_ALT_ON));
        assertEquals(StartMenu.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void metaAloneOpensTheStartMenuWhenItReplacesTheLauncherAndALongPressOpensVoice() {
        // With startMenuReplacement on, Meta pressed and released alone opens the start menu, and
        // its key-up is consumed.
        prefs.edit().putBoolean("startMenuReplacement", true).commit();
        key(ACTION_DOWN, KeyEvent.KEYCODE_META_LEFT, META_META_ON);
        assertTrue(key(ACTION_UP, KeyEvent.KEYCODE_META_LEFT, 0));
        assertEquals(StartMenu.class.getName(), nextStarted().getComponent().getClassName());

        key(ACTION_DOWN, KeyEvent.KEYCODE_META_LEFT, META_META_ON);
        // A repeated Meta down, then an up with event time 1000 against down time 0, counts as a
        // long press and opens voice command instead.
        key(ACTION_DOWN, KeyEvent.KEYCODE_META_LEFT, META_META_ON);
        key(ACTION_UP, KeyEvent.KEYCODE_META_LEFT, 0, 0, 1000, InputDevice.SOURCE_KEYBOARD);
        assertEquals("android.intent.action.VOICE_COMMAND", nextStarted().getAction());

        // Meta chorded with another key opens nothing
        chord(true, 0, KeyEvent.KEYCODE_Z);
        assertNull(nextStarted());
    }

    @Test
    public void brightnessKeysStepTheOverlayAndCtrlShift0TurnsItRed() {
        // Ctrl+Shift+Minus darkens one step and Ctrl+Shift+Equals brightens one; each step is 0.05
        // alpha. Two darkening steps from 0 give level 2 and alpha 0.1, and one brightening step
        // brings level 1 and 0.05.
        assertTrue(chord(false, META_CTRL_ON | META_SHIFT_ON, KeyEvent.KEYCODE_MINUS));
        chord(false, META_CTRL_ON | META_SHIFT_ON, KeyEvent.KEYCODE_MINUS);
        View overlay = AccessService.Companion.getOverlayView();
        assertEquals(0.1f, overlay.getAlpha(), 0.001f);
        assertEquals(2, prefs.getInt("brightnessLevel", -1));
        assertEquals(app.getColor(R.color.overlayBackgroundBlack), ((ColorDrawable) overlay.getBackground()).getColor());

        // Ctrl+Shift+0 saves redOverlayFilter and turns the overlay red, leaving its alpha as it
        // was.
        chord(false, META_CTRL_ON | META_SHIFT_ON, KeyEvent.KEYCODE_0);
        assertTrue(prefs.getBoolean("redOverlayFilter", false));
        assertEquals(0.1f, overlay.getAlpha(), 0.001f);
        assertEquals(app.getColor(R.color.overlayBackgroundRed), ((ColorDrawable) overlay.getBackground()).getColor());

        chord(false, META_CTRL_ON | META_SHIFT_ON, KeyEvent.KEYCODE_EQUALS);
        assertEquals(0.05f, overlay.getAlpha(), 0.001f);
        assertEquals(1, prefs.getInt("brightnessLevel", -1));
    }

    @Test
    public void brighteningAtTheLowestStepRemovesTheOverlay() {
        View overlay = AccessService.Companion.getOverlayView();
        // Brightening at level 0 removes the overlay and clears its reference, and the level stays
        // at 0 instead of going below.
        chord(false, META_CTRL_ON | META_SHIFT_ON, KeyEvent.KEYCODE_EQUALS);
        idle(0);
        assertNull(AccessService.Companion.getOverlayView());
        assertFalse(overlay.isAttachedToWindow());
        assertEquals(0, prefs.getInt("brightnessLevel", -1));

        // The next darkening step makes a new overlay
        chord(false, META_CTRL_ON | META_SHIFT_ON, KeyEvent.KEYCODE_MINUS);
        // The level is 1 again and the alpha is 0.05, on a newly made overlay.
        assertEquals(0.05f, AccessService.Companion.getOverlayView().getAlpha(), 0.001f);
    }

    @Test
    public void withoutOverlayPermissionBrightnessAsksForIt() {
        // Without overlay permission, the darkening key opens the overlay permission screen and
        // saves no level.
        ShadowSettings.setCanDrawOverlays(false);
        chord(false, META_CTRL_ON | META_SHIFT_ON, KeyEvent.KEYCODE_MINUS);
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextStarted().getAction());
        assertEquals(0, prefs.getInt("brightnessLevel", -1));
    }

    @Test
    public void zoomKeysStepTheMagnificationAndPinchKeysDispatchGestures() {
        AccessibilityService.MagnificationController controller = service.getMagnificationController();
        // Ctrl+Alt+Equals zooms in by 0.1 to 1.1, centred at 128 by 72 dp. Scan code 418 zooms in
        // a step, and both 419 and Ctrl+Alt+Minus zoom out a step: 1.1, 1.2, 1.1, 1.0.
        assertTrue(chord(false, META_CTRL_ON | META_ALT_ON, KeyEvent.KEYCODE_EQUALS));
        assertEquals(1.1f, controller.getScale(), 0.001f);
        assertEquals(AccessService.Companion.dpToPx(128), controller.getCenterX(), 0.5f);
        assertEquals(AccessService.Companion.dpToPx(72), controller.getCenterY(), 0.5f);
        scanCode(418);
        assertEquals(1.2f, controller.getScale(), 0.001f);
        scanCode(419);
        chord(false, META_CTRL_ON | META_ALT_ON, KeyEvent.KEYCODE_MINUS);
        assertEquals(1.0f, controller.getScale(), 0.001f);
        // Already at 1.0: nothing changes
        controller.setCenter(5f, 5f, false);
        scanCode(419);
        assertEquals(1.0f, controller.getScale(), 0.001f);
        assertEquals(5f, controller.getCenterX(), 0f);

        // The pinch goes inside the last recorded window
        ReflectionHelpers.setField(service, "currentWindowWidth", 1000);
        ReflectionHelpers.setField(service, "currentWindowHeight", 600);
        assertTrue(chord(false, META_CTRL_ON, KeyEvent.KEYCODE_EQUALS));
        assertTrue(chord(false, META_CTRL_ON, KeyEvent.KEYCODE_MINUS));
        assertEquals(2, shadowOf(service).getGesturesDispatched().size());
        assertEquals(2, shadowOf(service).getGesturesDispatched().get(0).description().getStrokeCount());
    }

    @Test
    public void meta0TogglesTheTitleBarAndAltShiftEnterTheOverscan() {
        key(ACTION_DOWN, KeyEvent.KEYCODE_META_LEFT, META_META_ON);
        // Meta+0 attaches a black title bar, and pressing it again detaches it and clears the
        // reference; idle(0) lets each change run.
        assertTrue(key(ACTION_DOWN, KeyEvent.KEYCODE_0, META_META_ON));
        key(ACTION_UP, KeyEvent.KEYCODE_0, META_META_ON);
        key(ACTION_UP, KeyEvent.KEYCODE_META_LEFT, 0);
        View titleBar = AccessService.Companion.getBlackTitleBar();
        idle(0);
        assertTrue(titleBar.isAttachedToWindow());
        chord(true, 0, KeyEvent.KEYCODE_0);
        idle(0);
        assertNull(AccessService.Companion.getBlackTitleBar());
        assertFalse(titleBar.isAttachedToWindow());

        // Alt+Shift+Enter passes through until premium2020 is on. After that, its down and up are
        // both consumed, and the overscan call is tried, as its log line shows.
        assertFalse(key(ACTION_DOWN, KeyEvent.KEYCODE_ENTER, META_ALT_ON | META_SHIFT_ON));
        assertFalse(logged("overscan error"));
        prefs.edit().putBoolean("premium2020", true).commit();
        assertTrue(key(ACTION_DOWN, KeyEvent.KEYCODE_ENTER, META_ALT_ON | META_SHIFT_ON));
        assertTrue(key(ACTION_UP, KeyEvent.KEYCODE_ENTER, META_ALT_ON | META_SHIFT_ON));
        assertTrue(logged("overscan error"));
    }

    @Test
    public void craftPlayPauseHeldWithVolumeSkipsTracks() {
        useDevice("Logitech Craft");
        // On this device, holding Play/Pause turns Volume Up into "next" and Volume Down into
        // "previous", and every key of the sequence is consumed. The commands go out as music
        // service broadcasts, read after idle(600).
        assertTrue(key(ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0));
        assertTrue(key(ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0));
        assertTrue(key(ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP, 0));
        key(ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 0);
        key(ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN, 0);
        assertTrue(key(ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0));
        idle(600);
        List<String> commands = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.android.music.musicservicecommand".equals(i.getAction())) commands.add(i.getStringExtra("command"));
        }
        assertEquals(List.of("next", "previous"), commands);
        // Volume alone is left to the system
        assertFalse(key(ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0));
    }

    @Test
    public void gamepadButtonsOpenGameAppsWhileAStoreIsInFront() {
        int gamepad = InputDevice.SOURCE_GAMEPAD;
        // The A button starts nothing until the store package is the current window. Then A opens
        // one activity and the left thumb button another.
        key(ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 0, gamepad);
        assertNull(nextStarted());
        service.setCurrentWindowPackage("com.android.vending");
        key(ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 0, gamepad);
        assertEquals("com.dex.DexActivity", nextStarted().getComponent().getClassName());
        key(ACTION_UP, KeyEvent.KEYCODE_BUTTON_THUMBL, 0, 0, 0, gamepad);
        assertEquals("com.google.android.finsky.activities.MainActivity", nextStarted().getComponent().getClassName());
    }

    @Test
    public void ctrlVolumeRoutesAudioThroughTheVendorCall() {
        // Ctrl+Volume Up and Ctrl+Alt+Volume Down are both consumed and try the vendor audio call,
        // which logs an error here. The log is cleared in between so the second check stands on
        // its own.
        assertTrue(key(ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, META_CTRL_ON));
        assertTrue(logged("audio switch error"));
        ShadowLog.clear();
        assertTrue(key(ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, META_CTRL_ON | META_ALT_ON));
        assertTrue(logged("audio switch error"));
    }

    @Test
    public void shiftSpaceCancelBroadcastsAndCtrlShiftSpaceTogglesIt() {
        // Shift+Space passes through until Ctrl+Shift+Space turns shiftSpaceCancel on. Then it is
        // consumed and sends SHIFT_SPACE_PRESSED as the latest broadcast, and a second
        // Ctrl+Shift+Space turns the option off.
        assertFalse(key(ACTION_DOWN, KeyEvent.KEYCODE_SPACE, META_SHIFT_ON));
        chord(false, META_CTRL_ON | META_SHIFT_ON, KeyEvent.KEYCODE_SPACE);
        assertTrue(prefs.getBoolean("shiftSpaceCancel", false));
        assertTrue(key(ACTION_DOWN, KeyEvent.KEYCODE_SPACE, META_SHIFT_ON));
        assertEquals("com.ralrorel.dexprofile.SHIFT_SPACE_PRESSED",
                shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
        chord(false, META_CTRL_ON | META_SHIFT_ON, KeyEvent.KEYCODE_SPACE);
        assertFalse(prefs.getBoolean("shiftSpaceCancel", true));
    }

    @Test
    public void metaEscAndShowPowerMenuWritesOpenThePowerDialog() {
        // Meta+Esc and the write to showPowerMenu each open the power dialog. The write to another
        // key opens nothing, so exactly two actions are recorded.
        chord(true, 0, KeyEvent.KEYCODE_ESCAPE);
        prefs.edit().putInt("showPowerMenu", 1).commit();
        prefs.edit().putInt("brightness", 1).commit();
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_POWER_DIALOG, AccessibilityService.GLOBAL_ACTION_POWER_DIALOG),
                shadowOf(service).getGlobalActionsPerformed());
    }

    @Test
    public void ctrlAltEndEndsBackgroundApps() {
        installApp("com.example.notes");
        // Ctrl+Alt+End is consumed and asks the activity manager to end background processes; the
        // shadow records the installed package it was called for.
        assertTrue(chord(false, META_CTRL_ON | META_ALT_ON, KeyEvent.KEYCODE_MOVE_END));
        assertEquals("com.example.notes", shadowOf(app.getSystemService(ActivityManager.class)).getBackgroundPackage());
    }
}
