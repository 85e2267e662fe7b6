/*
 * Runs as an accessibility service that, in desktop mode, tracks the front window and text fields
 * from accessibility events, turns hardware key chords into shortcuts, dims the desktop with an
 * overlay window, and plays sounds on USB attach and detach. onServiceConnected fills the
 * companion's shared state (context, preferences, editor, overlay, desktop window manager).
 * onKeyEvent, onAccessibilityEvent and the static helpers all read that state, so it must run
 * first, and onDestroy clears it. onAccessibilityEvent records the window size, position and
 * package into fields that handleZoom, pinchZoom, the start menu and the key shortcuts read later.
 * onKeyEvent latches modifier state across events, swallows the key downs of chords whose actions
 * run on key up, and returns true for any key it consumes. brightnessController steps the
 * overlay's alpha, keeps a matching level in preferences, and removes the overlay when that level
 * reaches 0.
 */
package com.ralrorel.dexprofile

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.Rect
import android.graphics.Region
import android.hardware.display.DisplayManager
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import android.widget.Toast

import androidx.core.app.ActivityOptionsCompat

import com.ralrorel.dexprofile.startmenu.StartMenu

import java.util.Objects

@Suppress("INLINE_FROM_HIGHER_PLATFORM", "UNREACHABLE_CODE", "NAME_SHADOWING", "UNUSED_ANONYMOUS_PARAMETER",
    "UNUSED_VARIABLE", "UNUSED_CHANGED_VALUE", "UNUSED_EXPRESSION", "FunctionName", "DEPRECATION")

/**
 * The companion state (context, preferences, overlay, window manager) is filled by
 * onServiceConnected and read by the static helpers, so those helpers assume the service has
 * connected. Implementing the preference listener means any write to the default preferences under
 * a key containing "showPowerMenu" opens the power dialog.
 */
class AccessService : AccessibilityService(), SharedPreferences.OnSharedPreferenceChangeListener {


    /**
     * Set on each window state or content change to the result of tryGetActivity. Null means the
     * event's class is not a declared activity, which sends the event down the non-activity
     * branch.
     */
    internal var activityInfo: ActivityInfo? = null
    /**
     * Assigned only inside handleZoom from getMagnificationController, so reading it before the
     * first zoom throws UninitializedPropertyAccessException.
     */
    lateinit var controller: MagnificationController
    /**
     * Last source window seen by onAccessibilityEvent whose bounds were not the 1920x56 bar;
     * isCurrentAppInFullscreen reads its bounds.
     */
    internal var currentWindow: AccessibilityWindowInfo? = null
    internal var currentWindowBounds: Rect? = null
    /**
     * Node of the last text field that produced a click, focus or selection event, or of a text
     * view in the browser package. It is kept together with currentActiveApp and
     * viewIdResourceName.
     */
    internal var sourceView: AccessibilityNodeInfo? = null
    internal var clipboardManager: ClipboardManager? = null

    private var mNext: EventStreamTransformation? = null

    var mAudioSystem: AudioSystem? = null

    /**
     * Debounce flags for the USB sounds. A flag is set when more than one attach or detach
     * broadcast arrives before the delayed sound runs, so a burst of broadcasts plays no sound.
     */
    public var cancelUsbConnectionSounds = false
    public var cancelUsbDisconnectionSounds = false
    /**
     * Count the broadcasts since the last delayed sound task ran; each task resets its counter to
     * 0 after the 1200 ms delay.
     */
    public var UsbConnectionEvents = 0
    public var UsbDisconnectionEvents = 0

    /**
     * Kept as fields so onDestroy can unregister the same instances that onServiceConnected
     * registered.
     */
    private var mUsbConnectedReceiver: BroadcastReceiver? = null
    private var mUsbEjectReceiver: BroadcastReceiver? = null

    override fun onServiceConnected() {

        Log.v(TAG, "AccessService connected")

        // Companion helpers such as createOverlay and brightnessController use this static
        // context, so it must be set before the overlay is created below.
        mContext = applicationContext

        prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)

        // Paired with the unregister call in onDestroy; the listener is this service's
        // onSharedPreferenceChanged.
        prefs!!.registerOnSharedPreferenceChangeListener(this)

        // One editor is shared by every method that writes preferences. apply updates the
        // in-memory values at once and persists them in the background.
        prefsEditor = prefs!!.edit()

        mAudioSystem = AudioSystem()

        // Level 0 matches a fresh overlay, which createOverlay adds with alpha 0.
        prefsEditor!!.putInt("brightnessLevel", 0)
        prefsEditor!!.apply()

        clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

        // overlayView lives in the companion, so a view that still exists is reused rather than
        // adding a second window.
        if (overlayView ==  null) {
            createOverlay()
        }


        // Each attach broadcast bumps the counter and posts a sound 1200 ms later. A second
        // broadcast inside that window sets the cancel flag, and the flag stays set until the next
        // broadcast clears it. Example: two broadcasts 300 ms apart make the counter 2 and the
        // flag true. The first task plays nothing and resets the counter to 0. The second task,
        // 300 ms later, still sees the flag and also plays nothing.
        mUsbConnectedReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {

                Log.v(TAG, "usb connected")

                UsbConnectionEvents += 1

                if (UsbConnectionEvents > 1) {

                    cancelUsbConnectionSounds = true

                } else {

                    cancelUsbConnectionSounds = false
                }


                // The master switch and the per-event switch both default to true, so sounds play
                // until either one is turned off.
                if (prefs!!.getBoolean("soundSwitch", true)
                    && prefs!!.getBoolean("usbConnectedSoundSwitch", true)) {

                    // The no-argument Handler binds to the calling thread's looper. Receivers
                    // registered without a handler run on the main thread, so the sound task is
                    // posted there.
                    Handler().postDelayed(object  : Runnable {
                        override fun run() {
                            if (!cancelUsbConnectionSounds) {

                                // Default content URI used when no sound has been chosen in
                                // preferences.
                                val soundPreference = prefs!!.getString("usb_connect_sound_pref", "content://media/internal/audio/media/20")
                                val soundUri = Uri.parse(soundPreference)
                                // Stops any sound still playing from an earlier event. While
                                // ringtone is still null the !! throws, and the catch lets the
                                // next step run.
                                try {
                                    ringtone!!.stop()
                                } catch (e: Exception) {
                                    // Do nothing
                                }
                                try {
                                    // getRingtone can return null for a URI it cannot open; the !!
                                    // then throws and the catch skips playback.
                                    ringtone = RingtoneManager.getRingtone(mContext, soundUri)
                                    ringtone!!.play()
                                } catch (e: Exception) {
                                    // Do nothing
                                }

                            }
                            // The reset runs whether or not the sound played, so the next isolated
                            // broadcast counts from 1 again.
                            UsbConnectionEvents = 0

                        }

                    }, 1200)


                }



            }
        }


        // The receiver is registered only for the USB device attach action.
        var filter = IntentFilter()
        filter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED")

        registerReceiver(mUsbConnectedReceiver, filter)


        // Same debounce as the attach receiver, with its own counter and flag, so attach and
        // detach bursts do not cancel each other's sounds.
        mUsbEjectReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {

                Log.v(TAG, "usb disconnected")

                UsbDisconnectionEvents += 1

                if (UsbDisconnectionEvents > 1) {

                    cancelUsbDisconnectionSounds = true

                } else {

                    cancelUsbDisconnectionSounds = false
                }


                if (prefs!!.getBoolean("soundSwitch", true)
                    && prefs!!.getBoolean("usbDisconnectedSoundSwitch", true)) {

                    Handler().postDelayed(object : Runnable {
                        override fun run() {

                            if (!cancelUsbDisconnectionSounds) {
                                val soundPreference =
                                    prefs!!.getString("usb_disconnect_sound_pref", "content://media/internal/audio/media/19")
                                val soundUri = Uri.parse(soundPreference)
                                try {
                                    ringtone!!.stop()

                                } catch (e: Exception) {
                                    // Do nothing
                                }
                                try {
                                    ringtone = RingtoneManager.getRingtone(mContext, soundUri)
                                    ringtone!!.play()
                                } catch (e: Exception) {
                                    // Do nothing
                                }

                            }
                            UsbDisconnectionEvents = 0

                        }

                    }, 1200)

                }

            }
        }

        var filter2 = IntentFilter()
        filter2.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED")

        registerReceiver(mUsbEjectReceiver, filter2)
    }

    /**
     * The preference listener is removed before prefs is nulled, because unregistering needs the
     * instance. After this, companion helpers that dereference prefs, prefsEditor or
     * desktopWindowManager throw until onServiceConnected runs again.
     */
    override fun onDestroy() {
        Log.v(TAG, "AccessService destroyed")
        try {
            // The stored level goes back to 0 because the overlay that carried the dimming is
            // removed below.
            prefsEditor!!.putInt("brightnessLevel", 0)
            prefsEditor!!.apply()
        } catch (e: Exception) {
            // Do nothing
        }

        try {
            prefs!!.unregisterOnSharedPreferenceChangeListener(this)
        } catch (e: Exception) {
            // Do nothing
        }

        prefs = null
        prefsEditor = null
        nextIntent = null

        try {
            // Removes the title bar only if it is attached. With no bar the call throws and is
            // ignored, leaving blackTitleBar unchanged.
            desktopWindowManager!!.removeView(blackTitleBar)
            blackTitleBar = null
        } catch (e: Exception) {
            // Do nothing
        }

        // destroyOverlay also clears desktopWindowManager when the removal succeeds.
        destroyOverlay()


        unregisterReceiver(mUsbConnectedReceiver)
        unregisterReceiver(mUsbEjectReceiver)

    }

    /**
     * Returns the ActivityInfo only when the component is a declared activity. Any other class
     * name, such as a view, dialog or system window, raises NameNotFoundException and gives null.
     */
    private fun tryGetActivity(componentName: ComponentName): ActivityInfo? {
        return try {
            packageManager.getActivityInfo(componentName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }

    }

    /**
     * Runs for every event delivered to the service. It first resets the notification timeout.
     * Then, in desktop mode with the premium flag, it records the front window's size and
     * position, the current package and activity, and the last editable node. Each of the two
     * stages catches its own exceptions, so a failure in the first still lets the second run.
     */
    override fun onAccessibilityEvent(event: AccessibilityEvent) {


        // The timeout is rewritten on every event: 10000 ms when desktop mode is available, 30000
        // ms otherwise. getServiceInfo returns a copy, and the change takes effect only through
        // setServiceInfo.
        if (DeXUtils.isDeXAvailable(mContext)) {

            Log.v(TAG, "DeX available true")

            val info = this.getServiceInfo()
            info.notificationTimeout = 10000
            this.setServiceInfo(info)
        } else {

            Log.v(TAG, "DeX available false")

            val info = this.getServiceInfo()
            info.notificationTimeout = 30000
            this.setServiceInfo(info)
        }


        // Outside desktop mode, or without the "premium" preference, no window or field tracking
        // happens, so the fields below keep their last values.
        if (!DeXUtils.isAppCurrentlyRunningInDeX(mContext)) {

            return
        }

        if (!prefs!!.getBoolean("premium", false)) return

        try {
            val activityName = ComponentName(
                event.packageName.toString(), event.className
                    .toString()
            )

            try {
                // While the package installer sends events, the dim overlay is detached. The first
                // event from any other package reattaches it with its saved layout params.
                // tempDisableOverlay stops the remove or the add from running twice in a row. If
                // overlayView is null the add throws and is logged.
                if (event.packageName.toString().contains("com.google.android.packageinstaller")) {
                    if (tempDisableOverlay == false) {

                        Log.v(TAG, "tempDisableOverlay")
                        tempDisableOverlay = true
                        desktopWindowManager!!.removeView(overlayView)

                    }


                } else {

                    if (tempDisableOverlay == true) {

                        Log.v(TAG, "tempDisableOverlay restored")
                        tempDisableOverlay = false

                        desktopWindowManager!!.addView(overlayView, overlayView!!.layoutParams)


                    }

                }


            } catch (e: Exception) {

                Log.e(TAG, "Overlay clear error: " + e)

            }


            if (isStartMenuOpen == false &&
                event.className.toString().contains("android.widget.FrameLayout")
                && activityName.toString().contains("com.android.systemui")
            ) {
                event.text.contains("Search for apps")
            }

            if (isStartMenuOpen == true
                && event.eventType != AccessibilityEvent.TYPE_VIEW_HOVER_EXIT
                && event.eventType != AccessibilityEvent.TYPE_VIEW_HOVER_ENTER
            ) {
                activityName.toString().contains("com.sec.android.app.desktoplauncher")
            }


            val rect = Rect()
            event.source.window.getBoundsInScreen(rect)
            // Ignore the full-width 56px bar window
            if (rect.width() != 1920 || rect.height() != 56) {
                // The size comes from the window, but the position comes from the source node's
                // screen bounds, which differ from the window origin when the source is a child
                // view.
                currentWindow = event.source.window
                currentWindowWidth = rect.width()
                currentWindowHeight = rect.height()
                // With both limits at 0 the clip rectangle is empty, so getVisibleBoundsInScreen
                // returns the node's full screen bounds.
                val bounds = getVisibleBoundsInScreen(event.source, 0, 0)
                currentWindowPosX = bounds!!.left
                currentWindowPosY = bounds!!.top
            }
        } catch (e: Exception) {

            Log.e(TAG, "View width error: " + e)
        }


        val eventType = event.eventType

        try {
            if (mNext != null) {

                mNext!!.onAccessibilityEvent(event)
            }

            // Only window state and content changes update the package and activity. Events with a
            // null package or class are skipped here.
            if ((eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED || eventType == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
                && event.packageName != null && event.className != null
            ) {
                val componentName = ComponentName(
                    event.packageName.toString(),
                    event.className.toString()
                )

                activityInfo = tryGetActivity(componentName)
                if (activityInfo != null) {

                    // ComponentName.toString() has the form ComponentInfo{package/class}. Example:
                    // ComponentInfo{com.example.app/com.example.app.MainActivity} gives package
                    // com.example.app and activity com.example.app.MainActivity.
                    currentWindowPackage = componentName.toString().substring(componentName.toString().indexOf("{") + 1, componentName.toString().indexOf("/"))
                    currentWindowActivity = componentName.toString().substring(componentName.toString().indexOf("/") + 1, componentName.toString().indexOf("}"))

                    Log.v(
                        TAG,
                        "currentWindowPackage: $currentWindowPackage, Activity: $currentWindowActivity"
                    )


                    // Any other activity coming to the front while the start menu is open finishes
                    // the stored StartMenu activity.
                    if (currentWindowActivity.contains("com.ralrorel.dexprofile.startmenu.StartMenu") == false
                        && isStartMenuOpen == true) {

                        StartMenu.startMenuActivity.finish()

                    }
                    try {
                        // The desktop launcher's own activity is skipped, so the pointer position
                        // keeps the last app window rather than the desktop.
                        if (componentName.toString()
                                .contains("com.sec.android.app.desktoplauncher/com.android.launcher3.Launcher")
                        ) {

                        } else {

                            // The pointer position is the top-left of the source node. A null
                            // source gives a null rect and the !! throws, which the catch logs.
                            val bounds = getVisibleBoundsInScreen(event.source, 0, 0)
                            Log.v("DexHub", "rect.left: ${bounds!!.left}")

                            currentPointerPosX = bounds!!.left
                            currentPointerPosY = bounds!!.top
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Error: $e")
                    }


                } else {

                    // Sources that are not declared activities, outside system UI and this app,
                    // also move the pointer position; failures here are silent.
                    if (componentName.toString()
                            .contains("com.android.systemui") == false &&
                        componentName.toString().contains("com.ralrorel.dexprofile") == false
                    ) {

                        Log.v("DexHub", "non-Activity: ${componentName}")

                        try {
                            val bounds = getVisibleBoundsInScreen(event.source, 0, 0)
                            Log.v("DexHub", "rect.left: ${bounds!!.left}")

                            currentPointerPosX = bounds!!.left
                            currentPointerPosY = bounds!!.top
                        } catch (e: Exception) {

                        }
                    }

                    // A text widget class in the browser package is treated like the EditText
                    // events below and becomes the tracked edit target.
                    if (componentName.toString().contains("Text") && componentName.toString()
                            .contains("com.sec.android.app.sbrowser")
                    ) {

                        Log.v("DexHub", "non-Activity: ${componentName}")

                        currentActiveApp = event.packageName
                        viewIdResourceName = event.source.viewIdResourceName
                        sourceView = event.source
                    }
                }

            }




            // Click, select, long-click, context-click and focus events on a class name containing
            // EditText record the app, view id and node. An empty package name skips the update.
            if ((eventType == AccessibilityEvent.TYPE_VIEW_SELECTED || eventType == AccessibilityEvent.TYPE_VIEW_CLICKED
                        || eventType == AccessibilityEvent.TYPE_VIEW_CONTEXT_CLICKED
                        || eventType == AccessibilityEvent.TYPE_VIEW_LONG_CLICKED
                        || eventType == AccessibilityEvent.TYPE_VIEW_FOCUSED)
                && event.className.toString().contains("EditText")
                && event.packageName.length > 0
            ) {

                currentActiveApp = event.packageName
                viewIdResourceName = event.source.viewIdResourceName
                sourceView = event.source

            }

        } catch (e: Exception) {

        }

    }

    override fun onInterrupt() {

    }

    fun onMagnificationChanged(region: Region, scale: Float, centerX: Float, centerY: Float) {

        Log.v("DexHub", "onMagnificationChanged")
    }

    fun onSoftKeyboardShowModeChanged(showMode: Int) {

        Log.v("DexHub", "onSoftKeyboardShowModeChanged")
    }

    fun onPerformGestureResult(gestureId: Int, completedSuccessfully: Boolean) {
        Log.v("DexHub", "onPerformGestureResult")
    }

    /**
     * Routes audio by calling a vendor method named semSetDeviceForced(int, String) on the
     * AudioManager through reflection. Where that method does not exist, getMethod throws
     * NoSuchMethodException, which is logged. The two flags pick one of four device values. HDMI
     * with no jack passes HDMI_AUDIO_OUTPUT and shows a toast. Neither flag passes
     * PHONE_AUDIO_OUTPUT and shows a toast. With the jack flag set, the value 1 (HDMI) or 0 (no
     * HDMI) is passed without a toast. onKeyEvent takes HDMI from the volume key and the jack flag
     * from Alt.
     */
    private fun toggleAudioOutput(hdmi: Boolean, outputAudioJack: Boolean) {
        val audioManager = mContext!!.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        if (hdmi && !outputAudioJack) {
            try {
                var m = audioManager.javaClass.getMethod(
                    "semSetDeviceForced",
                    Integer.TYPE,
                    String::class.java
                )
                m.invoke(audioManager, HDMI_AUDIO_OUTPUT, "")

                Toast.makeText(mContext, "HDMI audio out", Toast.LENGTH_LONG).show()

            } catch (e: Exception) {
                Log.e("DexHub", "audio switch error: ${e}")
            }

        } else if (!hdmi && !outputAudioJack) {
            try {
                var m = audioManager.javaClass.getMethod(
                    "semSetDeviceForced",
                    Integer.TYPE,
                    String::class.java
                )
                m.invoke(audioManager, PHONE_AUDIO_OUTPUT, "")

                Toast.makeText(mContext, "Phone audio out", Toast.LENGTH_LONG).show()

            } catch (e: Exception) {
                Log.e("DexHub", "audio switch error: ${e}")
            }
        } else if (hdmi && outputAudioJack) {
            try {
                var m = audioManager.javaClass.getMethod(
                    "semSetDeviceForced",
                    Integer.TYPE,
                    String::class.java
                )
                m.invoke(audioManager, 1, "")


            } catch (e: Exception) {
                Log.e("DexHub", "audio switch error: ${e}")
            }



        } else if (!hdmi && outputAudioJack) {
            try {
                var m = audioManager.javaClass.getMethod(
                    "semSetDeviceForced",
                    Integer.TYPE,
                    String::class.java
                )
                m.invoke(audioManager, 0, "")


            } catch (e: Exception) {
                Log.e("DexHub", "audio switch error: ${e}")
            }
        }
    }

    /**
     * Latest unshifted space down and up events and the latest non-down shift event; onKeyEvent
     * overwrites each when it sees a newer one.
     */
    var spaceEventDown: KeyEvent? = null
    var spaceEventUp: KeyEvent? = null
    var shiftEvent: KeyEvent? = null

    /**
     * Package of the last declared activity brought to the front. It is set in
     * onAccessibilityEvent and checked by the title bar, gamepad and Meta+Alt+D logic.
     */
    var currentWindowPackage = ""

    /**
     * Treats a window as full screen when its top-left corner is at 0,0; its size is not checked.
     * With no tracked window the !! throws and the result is false.
     */
    fun isCurrentAppInFullscreen(): Boolean {
        try {
            val rect = Rect()
            currentWindow!!.getBoundsInScreen(rect)
            if (rect.left == 0 && rect.top == 0) {

                return true
            }
        } catch (e: Exception) {
            // Do nothing
        }
        return false
    }

    /**
     * Flipped by Alt+Shift+Enter; false means the next toggle applies the negative offset.
     */
    private var isTaskbarHidden = false


    /**
     * Adds a full-width strip at the top of the desktop display. Without overlay permission it
     * opens the permission screen and returns without adding anything. On the desktop launcher it
     * only shows a toast. It does not check blackTitleBar itself; Meta+0 uses that field to choose
     * between adding and removing the bar.
     */
    fun createBlackTitleBar() {

        if (!Settings.canDrawOverlays(mContext)) {
            try {
                val permissionIntent = Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + mContext!!.packageName)
                ).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                mContext!!.startActivity(permissionIntent)
            } catch (e: Exception) {
                // Do nothing
            }

            return

        }


        if (currentWindowPackage.contains("com.sec.android.app.desktoplauncher")) {

            Toast.makeText(this, "Not available on the desktop", Toast.LENGTH_LONG).show()
        } else {
            try {
                setDesktopWindowManager()
                inflater = mContext!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                var params: WindowManager.LayoutParams? = null
                val LAYOUT_FLAG: Int

                // From Android O onward, apps must use TYPE_APPLICATION_OVERLAY for their own
                // overlay windows. The flags keep the window from taking focus or touches, so
                // input passes to the apps beneath it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY

                    params = WindowManager.LayoutParams(
                        LAYOUT_FLAG,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                        PixelFormat.TRANSLUCENT
                    )
                } else {
                    LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY

                    params = WindowManager.LayoutParams(
                        LAYOUT_FLAG,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                        PixelFormat.TRANSLUCENT
                    )
                }

                params!!.gravity = Gravity.TOP or Gravity.LEFT
                // Stores the display in the companion; createOverlay overwrites the same field
                // with the same window manager's default display.
                Companion.display = desktopWindowManager!!.defaultDisplay


                val size = Point()
                Companion.display!!.getRealSize(size)

                params!!.width = size.x
                // The window is 30 dp tall but shifted up 21 dp, and FLAG_LAYOUT_NO_LIMITS lets it
                // extend past the top edge, leaving 9 dp on screen. At density 2.0 that is a 60 px
                // window at y = -42, showing 18 px.
                params!!.height = dpToPx(30)
                params!!.y = -dpToPx(21)
                params!!.title = "Desktop Hub Black titlebat"

                blackTitleBar = inflater!!.inflate(R.layout.black_titlebar, null)

                params!!.verticalMargin = 0f

                desktopWindowManager!!.addView(blackTitleBar, params)

                blackTitleBar!!.alpha = 1f

            } catch (e: Exception) {
                //
            }
        }
    }


    /**
     * Returning true consumes the key so apps never see it; returning super.onKeyEvent passes it
     * on. The premium gate, the Ctrl+Volume routing, modifier tracking, the two device-specific
     * mappings and the Meta+Alt+Esc toggle all run before the keyCombosEnabled gate, so they work
     * even when shortcuts are off. Most shortcuts fire on key up, and the matching key down is
     * swallowed in the down branch.
     */
    override fun onKeyEvent(event: KeyEvent): Boolean {

        if (prefs!!.getBoolean("premium", false) == false) {
            return super.onKeyEvent(event)
        }

        // Ctrl+Volume Up or Down reroutes audio to HDMI or the phone, and holding Alt as well
        // selects the jack variant. Without Ctrl the volume keys fall through.
        if (event.action == KeyEvent.ACTION_DOWN) {

            when (event.keyCode) {

                KeyEvent.KEYCODE_VOLUME_DOWN ->
                    if (event.isCtrlPressed) {
                        toggleAudioOutput(false, event.isAltPressed)
                        return true
                    }

                KeyEvent.KEYCODE_VOLUME_UP ->
                    if (event.isCtrlPressed) {
                        toggleAudioOutput(true, event.isAltPressed)
                        return true
                    }
            }
        }

        // Alt is read from each event's meta state. Meta, by contrast, is latched from the meta
        // key's own down and up events and stays set between them.
        isAltPressed = event.isAltPressed


        // 1006 is a vendor specific meta key code
        if (event.keyCode == 1006
            || event.keyCode == KeyEvent.KEYCODE_META_LEFT
            || event.keyCode == KeyEvent.KEYCODE_META_RIGHT
        ) {

            if (event.action == KeyEvent.ACTION_UP) {

                isMetaPressed = false
            } else if (event.action == KeyEvent.ACTION_DOWN) {

                isMetaPressed = true
            }
        }

        // Mapping for a keyboard identified by its device name. While play/pause is held, volume
        // up and down skip to the next or previous track through the music service command
        // broadcast, sent 500 ms after the volume key is released. Both phases of play/pause are
        // consumed, and so are those volume keys while play/pause is held.
        if (event.device.name.contains("Logitech Craft")) {

            if (event.keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {

                if (event.action == KeyEvent.ACTION_UP) {

                    isPlayPausePressed = false
                } else if (event.action == KeyEvent.ACTION_DOWN) {

                    isPlayPausePressed = true
                }
            }

            if (isPlayPausePressed) {

                if (event.keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

                    cancelPlayPause = true

                    if (event.action == KeyEvent.ACTION_UP) {

                        Log.v(TAG, "Skip to next track")

                        Handler().postDelayed(object : Runnable {
                            override fun run() {


                                val intent = Intent("com.android.music.musicservicecommand")
                                intent.putExtra("command", "next")
                                sendBroadcast(intent)


                            }
                        }, 500)

                    }

                    return true
                }

                if (event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {

                    cancelPlayPause = true

                    if (event.action == KeyEvent.ACTION_UP) {

                        Log.v(TAG, "Skip to previous track")

                        Handler().postDelayed(object : Runnable {
                            override fun run() {

                                val intent = Intent("com.android.music.musicservicecommand")
                                intent.putExtra("command", "previous")
                                sendBroadcast(intent)

                            }
                        }, 500)

                    }

                    return true
                }
            }

            if (event.keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {


                if (event.action == KeyEvent.ACTION_UP) {

                    cancelPlayPause = false
                    return true

                } else if (event.action == KeyEvent.ACTION_DOWN) {

                    return true
                }
            }
        } else if (event.device.name.contains("MX Master")) {

            // Mapping for a second device identified by its name. Releasing Tab while Ctrl and Alt
            // are held opens the start menu. Every other Alt, Ctrl and Tab event from that device
            // is consumed, so the chord never reaches apps.
            if (isAltPressed
                && event.isCtrlPressed
                && event.keyCode == KeyEvent.KEYCODE_TAB
                && event.action == KeyEvent.ACTION_UP
            ) {

                Log.v("DexHub", "MX Master thumb key")

                openCustomStartMenu()

                return true

            }

            if (event.keyCode == KeyEvent.KEYCODE_ALT_LEFT
                || event.keyCode == KeyEvent.KEYCODE_ALT_RIGHT
                || event.keyCode == KeyEvent.KEYCODE_CTRL_LEFT
                || event.keyCode == KeyEvent.KEYCODE_CTRL_RIGHT
                || event.keyCode == KeyEvent.KEYCODE_TAB
            ) {

                return true

            }
        }

        // Meta+Alt+Esc flips keyCombosEnabled. apply updates the in-memory value at once, so the
        // read below already sees the new state for the toast.
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_ESCAPE
            && isMetaPressed && isAltPressed) {
            prefsEditor!!.putBoolean("keyCombosEnabled", !prefs!!.getBoolean("keyCombosEnabled", true))
            prefsEditor!!.apply()

            when (prefs!!.getBoolean("keyCombosEnabled", true)) {
                true -> Toast.makeText(mContext, "Hub Keyboard functions enabled", Toast.LENGTH_SHORT).show()
                false -> Toast.makeText(mContext, "Hub Keyboard functions disabled", Toast.LENGTH_SHORT).show()
            }

            return true
        }


        // With shortcuts off, every remaining key goes to default handling. The key up of the
        // toggle chord is also passed on, since only its key down was handled above.
        if (!prefs!!.getBoolean("keyCombosEnabled", true)
            || (event.action == KeyEvent.ACTION_UP && isMetaPressed && isAltPressed
                    && event.keyCode == KeyEvent.KEYCODE_ESCAPE)) {

            return super.onKeyEvent(event)
        }

        // Reset on every event that reaches this point. Shortcuts below set cancelInput when they
        // act and store their launch intent in nextIntent.
        cancelInput = false
        nextIntent = null

        if (event.action == KeyEvent.ACTION_DOWN) {


            when (event.keyCode) {


                // Meta+Alt+C runs on key down, outside the try block below, so an exception from
                // launchCalc propagates out of onKeyEvent.
                KeyEvent.KEYCODE_C -> if (isMetaPressed && isAltPressed) {

                    launchCalc()
                    return true
                }


                // Meta+0 toggles the title bar: it is created when blackTitleBar is null,
                // otherwise removed and cleared. A failed removal leaves the field set.
                KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_NUMPAD_0 ->

                    if (isMetaPressed) {
                        if (blackTitleBar == null) {
                            createBlackTitleBar()
                        } else {

                            try {
                                desktopWindowManager!!.removeView(blackTitleBar)
                                blackTitleBar = null
                            } catch (e: Exception) {
                                // Do nothing
                            }
                        }

                        return true

                    }

            }

        }

        // Game controller buttons while a store or game app is in front
        if ((event.source == (InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_KEYBOARD) || event.source == InputDevice.SOURCE_GAMEPAD)
            && event.action == KeyEvent.ACTION_UP && (currentWindowPackage.contains("com.sec.android.app.desktoplauncher")
                    || currentWindowPackage.contains("com.ralrorel.dexprofile")
                    || currentWindowPackage.contains("com.android.vending")
                    || currentWindowPackage.contains("com.sec.android.app.samsungapps")
                    || currentWindowPackage.contains("com.samsung.android.game.gamehome")
                    || currentWindowPackage.contains("com.samsung.android.gametuner.thin")
                    || currentWindowPackage.contains("com.google.android.play.games")
                    )
        ) {

            // Only events whose source is exactly the gamepad flag, or gamepad plus keyboard,
            // match the check above; a device reporting more source bits does not. Each button
            // opens a launcher or store entry on release. The method then returns false, so the
            // event is not consumed and still reaches the app. A null launch intent or a missing
            // activity throws and is ignored.
            try {
                when (event.keyCode) {

                    KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.KEYCODE_BUTTON_X ->
                        startActivity(
                            packageManager.getLaunchIntentForPackage(
                                "com.samsung.android.gametuner.thin"
                            )
                        )

                    KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_START, KeyEvent.KEYCODE_BUTTON_MODE -> {
                        val intent = Intent(Intent.ACTION_MAIN).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.addCategory(Intent.CATEGORY_LAUNCHER)
                        intent.component = ComponentName("com.samsung.android.game.gamehome", "com.dex.DexActivity")
                        mContext!!.startActivity(intent)
                    }

                    KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BUTTON_L1 -> {
                        val intent = Intent(Intent.ACTION_MAIN).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.addCategory(Intent.CATEGORY_LAUNCHER)
                        intent.component = ComponentName("com.google.android.play.games",
                            "com.google.android.gms.games.ui.destination.ddcontroller_main.MainActivity")
                        mContext!!.startActivity(intent)
                    }

                    KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_THUMBR -> {
                        val intent = Intent(Intent.ACTION_MAIN).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.addCategory(Intent.CATEGORY_LAUNCHER)
                        intent.component = ComponentName("com.sec.android.app.samsungapps",
                            "com.sec.android.app.samsungapps.SamsungAppsMainActivity")
                        mContext!!.startActivity(intent)
                    }

                    KeyEvent.KEYCODE_BUTTON_THUMBL -> {
                        val intent = Intent(Intent.ACTION_MAIN).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.addCategory(Intent.CATEGORY_LAUNCHER)
                        intent.component = ComponentName("com.android.vending",
                            "com.google.android.finsky.activities.MainActivity")
                        mContext!!.startActivity(intent)
                    }
                }

            } catch (e: Exception) {


            }

            return false
        }




        // Any other key pressed while meta is held marks the meta release to be swallowed, so the
        // chord does not also trigger the meta key's own action. Without the start menu
        // replacement, the release passes and only clears the mark.
        if (isMetaPressed && event.keyCode != KeyEvent.KEYCODE_META_LEFT && event.keyCode != KeyEvent.KEYCODE_META_RIGHT && event.keyCode != 1006) {
            cancelMetaKeyUp = true

        }



        // Saved before the shortcut checks, so the latest plain space press and release stay
        // available after this method returns.
        if (event.isShiftPressed == false && event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_SPACE) {

            spaceEventDown = event

        } else if (event.isShiftPressed == false && event.action == KeyEvent.ACTION_UP && event.keyCode == KeyEvent.KEYCODE_SPACE) {

            spaceEventUp = event
        }


        if (event.action != KeyEvent.ACTION_DOWN) {

            if (event.keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT
                || event.keyCode == KeyEvent.KEYCODE_SHIFT_LEFT
            ) {
                shiftEvent = event
            }

        }

        try {


            // && binds tighter than ||, so this condition reads as three pairs of cancelMetaKey
            // and a meta key code. Shortcuts that already acted during a meta hold set the flag.
            // The next meta key event, whether down or up, is then swallowed once instead of
            // reaching the system.
            if (cancelMetaKey == true && event.keyCode
                == KeyEvent.KEYCODE_META_LEFT || cancelMetaKey == true && event.keyCode
                == KeyEvent.KEYCODE_META_RIGHT || cancelMetaKey == true && event.keyCode
                == 1006
            ) {
                cancelMetaKey = false
                cancelInput = true
                return true
            }

            // In the down branch, most cases consume the key down of a chord whose action runs on
            // key up, so the focused app does not react to half of the chord.
            if (event.action != KeyEvent.ACTION_UP) {

                when (event.keyCode) {

                    KeyEvent.KEYCODE_E ->

                        if (isMetaPressed && prefs!!.getBoolean("explorerReplacement", false)) {

                            cancelInput = true
                            return true
                        }

                    // With shiftSpaceCancel on, Shift+Space is consumed and announced through a
                    // broadcast instead of reaching the app. The matching key up is consumed in
                    // the up branch.
                    KeyEvent.KEYCODE_SPACE ->

                        if (event.isShiftPressed && prefs!!.getBoolean("shiftSpaceCancel", false)) {

                            cancelInput = true
                            val shiftSpace = Intent("com.ralrorel.dexprofile.SHIFT_SPACE_PRESSED")
                            sendBroadcast(shiftSpace)

                            return true
                        }

                    // Alt+Shift+Enter, with the premium2020 preference, toggles the overscan
                    // passed to DisplayUtils.wmOverscan between 0 and -20 dp. At density 2.0 the
                    // first press passes -40 and the next passes 0.
                    KeyEvent.KEYCODE_ENTER -> {

                        if (event.isAltPressed && event.isShiftPressed && prefs!!.getBoolean("premium2020", false)) {

                            val hiddenOffset = -dpToPx(20)
                            val y = if (isTaskbarHidden) 0 else hiddenOffset

                            val display = desktopWindowManager!!.defaultDisplay
                            DisplayUtils.wmOverscan(mContext, y, display.displayId)

                            isTaskbarHidden = !isTaskbarHidden

                            return true
                        }

                        // Meta+Enter key down is swallowed; its key up is returned unconsumed
                        // unless Alt and Shift are also held.
                        if (isMetaPressed) {
                            return true
                        }
                    }

                    // Delete key downs with Ctrl, Alt or Shift are swallowed. The up branch acts
                    // only for Ctrl+Alt and Ctrl+Shift; the other combinations go to default
                    // handling on release.
                    KeyEvent.KEYCODE_FORWARD_DEL ->

                        if (event.isCtrlPressed || isAltPressed || event.isShiftPressed) {
                            return true
                        }

                    KeyEvent.KEYCODE_CAPS_LOCK ->

                        if (isMetaPressed) {
                            return true
                        }

                    // A meta key down that arrives while cancelMetaKeyUp is still set is consumed
                    // once, and the mark is cleared.
                    KeyEvent.KEYCODE_META_LEFT, KeyEvent.KEYCODE_META_RIGHT, 1006 ->

                        if (cancelMetaKeyUp) {
                            cancelMetaKeyUp = false
                            return true
                        }
                }

            } else {

                when (event.keyCode) {

                    // Keys without a key code are told apart by their raw scan code. Each mapped
                    // scan code runs an action and returns false, leaving the event unconsumed.
                    // The other listed scan codes are returned unconsumed with no action.
                    KeyEvent.KEYCODE_UNKNOWN -> when (event.scanCode) {

                        235 -> {
                            documentsLaunch()
                            return false
                        }

                        442 -> {
                            try {
                                // Opens the default camera capture screen; a missing camera app is
                                // ignored.
                                nextIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                startActivity(nextIntent)
                            } catch (e: Exception) {
                                // Do nothing
                            }
                            return false
                        }

                        418 -> {
                            handleZoom(true)
                            return false
                        }

                        419 -> {
                            handleZoom(false)
                            return false
                        }

                        132 -> {
                            fileExplorerLaunch()
                            return false
                        }

                        131, 182, 206, 232, 233, 432, 234, 210 -> return false
                    }

                    // Ctrl+Shift+0 or numpad multiply toggles the red filter. commit writes
                    // synchronously, so setOverlayViewColor reads the new value. The
                    // darken-then-brighten pair leaves the level unchanged and repaints the
                    // overlay. Example: alpha 0.30 at level 6 goes to 0.35 and level 7, then back
                    // to 0.30 and level 6. With no overlay, the first call creates one at 0.05 and
                    // level 1. The second call finds 0.05 not above 0.05, sets level 0, and the
                    // overlay is removed again.
                    KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_NUMPAD_MULTIPLY ->

                        if (event.isCtrlPressed && event.isShiftPressed) {

                            prefsEditor!!.putBoolean("redOverlayFilter", !prefs!!.getBoolean("redOverlayFilter", false))
                            prefsEditor!!.commit()

                            brightnessController(false, -1)
                            brightnessController(true, -1)

                            return true
                        } else {
                            return false
                        }

                    // Meta+A opens accessibility settings without consuming the key, so the key
                    // continues to default handling at the end.
                    KeyEvent.KEYCODE_A ->

                        if (isMetaPressed) {
                            nextIntent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(nextIntent)
                        }

                    // Meta+Alt+D opens a new task of the front app, unless that app is this one. A
                    // package with no launch intent makes the !! throw, the exception is caught
                    // below, and the key then goes to default handling. Below Android O, Meta+D
                    // alone goes home.
                    KeyEvent.KEYCODE_D ->

                        if (isMetaPressed && isAltPressed) {

                            if (!currentWindowPackage.contains("com.ralrorel.dexprofile")) {

                                val launchIntent = packageManager.getLaunchIntentForPackage(currentWindowPackage)

                                launchIntent!!.action = "android.intent.action.MAIN"
                                launchIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                                startActivity(launchIntent)

                                return true
                            }

                        } else if (isMetaPressed && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            performGlobalAction(GLOBAL_ACTION_HOME)
                        }

                    // Ctrl+Meta+E opens a fixed package by its launch intent. Meta+E opens the
                    // file explorer when explorerReplacement is on. Both set cancelMetaKey, so the
                    // meta release that follows is swallowed by the check above.
                    KeyEvent.KEYCODE_E ->

                        if (event.isCtrlPressed && isMetaPressed) {

                            val launchIntent = mContext!!.packageManager
                                .getLaunchIntentForPackage("com.samsung.knox.securefolder")
                            mContext!!.startActivity(launchIntent)

                            cancelMetaKey = true
                            cancelInput = true
                            return true

                        } else if (isMetaPressed && prefs!!.getBoolean("explorerReplacement", false)) {

                            cancelMetaKey = true
                            fileExplorerLaunch()

                            cancelInput = true
                            return true
                        }

                    // Fallback chain: getLaunchIntentForPackage returns null for a missing app,
                    // and startActivity with null throws, which moves on to the next package.
                    // After the packages it tries the store listing through the market scheme,
                    // then the same listing as a web page. The key is consumed unless the last
                    // step also throws.
                    KeyEvent.KEYCODE_G ->

                        if (isMetaPressed) {
                            try {
                                startActivity(
                                    packageManager.getLaunchIntentForPackage(
                                        "com.sec.android.app.samsungapps"
                                    )
                                )
                            } catch (e: Exception) {

                                try {
                                    startActivity(
                                        packageManager.getLaunchIntentForPackage(
                                            "com.google.android.googlequicksearchbox"
                                        )
                                    )
                                } catch (e: Exception) {

                                    try {
                                        startActivity(
                                            Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse("market://details?id=com.google.android.googlequicksearchbox")
                                            ).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        )
                                    } catch (anfe: ActivityNotFoundException) {
                                        startActivity(
                                            Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.googlequicksearchbox")
                                            ).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        )
                                    }

                                }

                            }

                            cancelInput = true
                            return true
                        }

                    // Same fallback chain as Meta+G, with a different pair of packages.
                    KeyEvent.KEYCODE_H ->

                        if (isMetaPressed) {
                            try {
                                startActivity(
                                    packageManager.getLaunchIntentForPackage(
                                        "com.sec.android.app.shealth"
                                    )
                                )
                            } catch (e: Exception) {

                                try {
                                    startActivity(
                                        packageManager.getLaunchIntentForPackage(
                                            "com.google.android.apps.fitness"
                                        )
                                    )
                                } catch (e: Exception) {

                                    try {
                                        startActivity(
                                            Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse("market://details?id=com.google.android.apps.fitness")
                                            ).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        )
                                    } catch (anfe: ActivityNotFoundException) {
                                        startActivity(
                                            Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.apps.fitness")
                                            ).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        )
                                    }

                                }

                            }

                            cancelInput = true
                            return true
                        }

                    // Opens the device information settings; a missing screen is ignored, and the
                    // key is consumed either way.
                    KeyEvent.KEYCODE_I ->

                        if (isMetaPressed) {


                            try {
                                val intent = Intent("android.settings.DEVICE_INFO_SETTINGS").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                mContext!!.startActivity(intent)
                            } catch (e: Exception) {
                                //
                            }

                            cancelInput = true
                            return true
                        }

                    // Opens the physical keyboard settings without consuming the key; a missing
                    // screen throws to the outer catch.
                    KeyEvent.KEYCODE_K ->

                        if (isMetaPressed) {
                            val intent = Intent("android.settings.HARD_KEYBOARD_SETTINGS").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            mContext!!.startActivity(intent)
                        }

                    // Same chain as above: first package, then a second package, then the second
                    // package's store listing.
                    KeyEvent.KEYCODE_R ->

                        if (isMetaPressed) {
                            try {
                                startActivity(
                                    packageManager.getLaunchIntentForPackage(
                                        "com.termux"
                                    )
                                )
                            } catch (e: Exception) {

                                try {
                                    startActivity(
                                        packageManager.getLaunchIntentForPackage(
                                            "yarolegovich.materialterminal"
                                        )
                                    )
                                } catch (e: Exception) {

                                    try {
                                        startActivity(
                                            Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse("market://details?id=yarolegovich.materialterminal")
                                            ).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        )
                                    } catch (anfe: ActivityNotFoundException) {
                                        startActivity(
                                            Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse("http://play.google.com/store/apps/details?id=yarolegovich.materialterminal")
                                            ).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        )
                                    }

                                }

                            }

                            cancelInput = true
                            return true

                        }

                    KeyEvent.KEYCODE_T ->

                        if (isMetaPressed) {
                            try {
                                startActivity(Intent(Intent.ACTION_DIAL).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                            } catch (e: Exception) {
                                //
                            }

                            cancelInput = true
                            return true

                        }

                    // cancelInput is set only when the voice command starts, but the key is
                    // consumed either way.
                    KeyEvent.KEYCODE_V ->

                        if (isMetaPressed) {
                            try {
                                startActivity(Intent("android.intent.action.VOICE_COMMAND").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                                cancelInput = true
                            } catch (e: Exception) {
                                //
                            }
                            return true
                        }

                    // Tries one package, then its store listing through the market scheme, then
                    // the web page.
                    KeyEvent.KEYCODE_W ->

                        if (isMetaPressed) {
                            try {
                                startActivity(
                                    packageManager.getLaunchIntentForPackage(
                                        "com.whatsapp"
                                    )
                                )
                            } catch (e: Exception) {

                                try {
                                    startActivity(
                                        Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=com.whatsapp")
                                        ).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    )
                                } catch (anfe: ActivityNotFoundException) {
                                    startActivity(
                                        Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("http://play.google.com/store/apps/details?id=com.whatsapp")
                                        ).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    )
                                }

                            }

                            cancelInput = true
                            return true
                        }

                    // Opens a web page in the default handler without consuming the key.
                    KeyEvent.KEYCODE_Y ->

                        if (isMetaPressed) {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/")).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }

                    // With startMenuReplacement off, releasing Alt while Meta is held opens the
                    // start menu.
                    KeyEvent.KEYCODE_ALT_LEFT, KeyEvent.KEYCODE_ALT_RIGHT ->

                        if (isMetaPressed && !prefs!!.getBoolean("startMenuReplacement", false)) {
                            openCustomStartMenu()
                            return true
                        }

                    // Ctrl+Shift+Space flips shiftSpaceCancel. The toast reads Enabled when the
                    // preference is false, which means Shift+Space reaches apps normally. This key
                    // is not consumed. While the preference is on, Shift+Space alone is consumed
                    // on release, matching its key down.
                    KeyEvent.KEYCODE_SPACE -> if (event.isShiftPressed && event.isCtrlPressed) {

                        if (prefs!!.getBoolean("shiftSpaceCancel", false)) {
                            prefsEditor!!.putBoolean("shiftSpaceCancel", false)
                        } else {
                            prefsEditor!!.putBoolean("shiftSpaceCancel", true)
                        }

                        prefsEditor!!.apply()

                        var shiftSpace = "Disabled"

                        if (prefs!!.getBoolean("shiftSpaceCancel", false) == false) {
                            shiftSpace = "Enabled"
                        } else {
                            shiftSpace = "Disabled"
                        }

                        Toast.makeText(mContext, "Shift+Space: $shiftSpace", Toast.LENGTH_SHORT).show()

                    } else if (event.isShiftPressed && prefs!!.getBoolean("shiftSpaceCancel", false)) {

                        cancelInput = true
                        return true
                    }

                    // The Enter release is consumed only with Alt and Shift, matching the overscan
                    // toggle on key down.
                    KeyEvent.KEYCODE_ENTER -> return event.isAltPressed && event.isShiftPressed

                    // Ctrl+Shift darkens one step, Ctrl+Alt zooms the magnifier out, and Ctrl
                    // alone sends a pinch gesture to the front window. Without Ctrl the key is
                    // returned unconsumed.
                    KeyEvent.KEYCODE_MINUS, KeyEvent.KEYCODE_NUMPAD_SUBTRACT -> if (event.isCtrlPressed && event.isShiftPressed) {

                        brightnessController(false, -1)
                        return true
                    } else if (event.isCtrlPressed && isAltPressed) {

                        handleZoom(false)
                        cancelInput = true
                        return true
                    } else if (event.isCtrlPressed) {
                        pinchZoom(false)
                        return true
                    } else {
                        return false
                    }

                    // Mirror of the minus key: Ctrl+Shift brightens, Ctrl+Alt magnifies in, and
                    // Ctrl alone sends the zoom-in pinch.
                    KeyEvent.KEYCODE_EQUALS, KeyEvent.KEYCODE_NUMPAD_ADD -> if (event.isCtrlPressed && event.isShiftPressed) {

                        brightnessController(true, -1)
                        return true
                    } else if (event.isCtrlPressed && isAltPressed) {

                        handleZoom(true)
                        cancelInput = true
                        return true
                    } else if (event.isCtrlPressed) {
                        pinchZoom(true)
                        return true
                    } else {
                        return false
                    }

                    // Meta+\ opens EnhancedActivity. In desktop mode it opens as an adjacent
                    // window with fixed launch bounds. Any failure is ignored, and the key is
                    // consumed.
                    KeyEvent.KEYCODE_BACKSLASH -> if (isMetaPressed) {

                        var intent: Intent? = null
                        try {
                            intent = Intent(this, EnhancedActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                            if (DeXUtils.isAppCurrentlyRunningInDeX(this)) {

                                intent.addFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                                            or Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT
                                )


                                val metrics = DisplayMetrics()
                                val display = desktopWindowManager!!.defaultDisplay
                                display.getRealMetrics(metrics)

                                val widthPixels = metrics.widthPixels
                                val realHeight = metrics.heightPixels

                                // Launch bounds for the window: the left edge is at width / 3.2,
                                // and the window is 760x790 dp with its top at one eighth of the
                                // height. For 1920x1080, left = 600 and top = 135.
                                val left = (widthPixels / 3.2).toInt()
                                val top = realHeight / 8
                                val right = dpToPx(760) + left
                                val bottom = top + dpToPx(790)



                                val bounds = Rect(left, top, right, bottom)
                                val options = ActivityOptionsCompat.makeBasic()
                                    .setLaunchBounds(bounds)

                                startActivity(intent, options.toBundle())

                            } else {


                                startActivity(intent)
                            }
                        } catch (e: Exception) {
                            // Do nothing
                        }

                        cancelInput = true
                        return true
                    }

                    // Meta+Esc opens the power dialog but returns the key unconsumed.
                    // Ctrl+Shift+Esc opens this app's main activity and consumes the key.
                    KeyEvent.KEYCODE_ESCAPE -> if (isMetaPressed) {
                        try {
                            performGlobalAction(GLOBAL_ACTION_POWER_DIALOG)
                        } catch (e: Exception) {
                            // Do nothing
                        }
                        return false
                    } else if (event.isCtrlPressed && event.isShiftPressed) {

                        nextIntent = Intent(this, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        try {
                            startActivity(nextIntent)
                        } catch (e: Exception) {
                            // Do nothing
                        }

                        cancelInput = true
                        return true
                    } else {
                        return false
                    }

                    // Ctrl+Alt+Delete tries a maintenance package, then a second package, then its
                    // store listing, ignoring every failure. Ctrl+Shift+Delete opens system
                    // settings. Neither consumes the key.
                    KeyEvent.KEYCODE_FORWARD_DEL -> if (event.isCtrlPressed && isAltPressed) {

                        try {
                            startActivity(
                                packageManager.getLaunchIntentForPackage(
                                    "com.samsung.android.lool"
                                )
                            )
                        } catch (e: Exception) {

                            try {
                                startActivity(
                                    packageManager.getLaunchIntentForPackage(
                                        "com.cleanmaster.mguard"
                                    )
                                )
                            } catch (e: Exception) {

                                try {
                                    try {
                                        startActivity(
                                            Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse("market://details?id=com.cleanmaster.mguard")
                                            ).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        )
                                    } catch (anfe: ActivityNotFoundException) {
                                        startActivity(
                                            Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse("http://play.google.com/store/apps/details?id=com.cleanmaster.mguard")
                                            ).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        )
                                    }
                                } catch (e: Exception) {
                                    // Do nothing
                                }

                            }

                        }

                    } else if (event.isCtrlPressed && event.isShiftPressed) {
                        nextIntent = Intent("android.settings.SETTINGS").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(nextIntent)
                    }

                    KeyEvent.KEYCODE_META_LEFT, KeyEvent.KEYCODE_META_RIGHT, 1006 ->

                        if (prefs!!.getBoolean("startMenuReplacement", false)) {

                            // Example: a meta press held from downTime 1000 to eventTime 1800
                            // gives 1000 < 1050, a long press. Released at 1700, 1000 < 950 is
                            // false, so the start menu opens. A chord pressed during the hold
                            // leaves cancelMetaKeyUp set, and then neither action runs. Either way
                            // the release is consumed.
                            if (!cancelMetaKeyUp) {
                                cancelMetaKey = true

                                // A long press opens voice commands instead of the start menu
                                if (event.downTime < event.eventTime - 750L) {
                                    try {
                                        startActivity(Intent("android.intent.action.VOICE_COMMAND").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                                    } catch (e: Exception) {
                                        //
                                    }
                                } else {
                                    openCustomStartMenu()
                                }

                                cancelInput = true
                            }

                            return true
                        } else {
                            cancelMetaKeyUp = false
                        }

                    // Ctrl+Shift+End opens developer options, or shows a toast if that screen is
                    // missing. Ctrl+Alt+End asks the activity manager to kill the background
                    // processes of every installed non-system package except this one. It logs
                    // failures per package and consumes the key.
                    KeyEvent.KEYCODE_MOVE_END -> if (event.isCtrlPressed && event.isShiftPressed) {

                        try {
                            nextIntent = Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(nextIntent)
                        } catch (e: Exception) {
                            Toast.makeText(mContext, "Developer mode is not available...", Toast.LENGTH_LONG).show()
                        }

                        cancelInput = true
                        return true
                    } else if (event.isCtrlPressed && isAltPressed) {

                        try {
                            val installedApplications = packageManager.getInstalledApplications(0)
                            val activityManager = mContext!!.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                            val ownPackageName = applicationContext.packageName

                            for (info in installedApplications) {
                                try {
                                    // Skip system apps and this app
                                    if (!((info.flags and ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM || info.packageName == ownPackageName)) {
                                        activityManager.killBackgroundProcesses(info.packageName)
                                    }
                                } catch (e: Exception) {
                                    Log.e(TAG, "Error killing app: " + installedApplications + ", " + e)
                                }
                            }

                            System.gc()
                            cancelInput = true
                            return true
                        } catch (e: Exception) {
                            Log.e(TAG, "Error killing apps: " + e)
                            return false
                        }
                    } else {
                        return false
                    }

                    // The bookmark key removes the dimming overlay, clearing overlayView, and
                    // opens the browser activity sized to the full desktop display. The key is not
                    // consumed. Dimming returns only when brightnessController or createOverlay
                    // adds a new overlay.
                    KeyEvent.KEYCODE_BOOKMARK -> {

                        val intent = Intent(Intent.ACTION_MAIN)
                        intent.addCategory(Intent.CATEGORY_LAUNCHER)
                        intent.component = ComponentName("com.sec.android.app.sbrowser",
                            "com.sec.android.app.sbrowser.SBrowserMainActivity")
                        intent.addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                                    or Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT
                        )

                        try {
                            desktopWindowManager!!.removeView(overlayView)
                            overlayView = null
                        } catch (e: Exception) {
                            // Do nothing
                        }

                        setDesktopWindowManager()

                        val metrics = DisplayMetrics()
                        val display = desktopWindowManager!!.defaultDisplay
                        display.getRealMetrics(metrics)

                        val rect = Rect(0, 0, metrics.widthPixels, metrics.heightPixels)
                        val options = ActivityOptionsCompat.makeBasic().setLaunchBounds(rect)

                        startActivity(intent, options.toBundle())
                    }

                    // The calculator key starts the calculator category and falls back to
                    // launchCalc if nothing resolves.
                    KeyEvent.KEYCODE_CALCULATOR -> {

                        nextIntent = Intent()
                        nextIntent!!.action = Intent.ACTION_MAIN
                        nextIntent!!.addCategory(Intent.CATEGORY_APP_CALCULATOR)
                        nextIntent!!.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)

                        try {
                            startActivity(nextIntent)
                        } catch (e: Exception) {
                            launchCalc()
                        }
                    }
                }
            }

        } catch (e: Exception) {
            //
        }

        // Shared exit for the cases that did not return. nextIntent is cleared, and the key goes
        // to default handling unless cancelInput was set.
        if (cancelInput) {
            nextIntent = null
            System.gc()
            return false
        } else {
            nextIntent = null
            System.gc()
            return super.onKeyEvent(event)
        }


    }


    /**
     * Set when another key is pressed during a meta hold; the meta down and meta release cases
     * check and clear it.
     */
    internal var cancelMetaKeyUp = false

    private var BLUETOOTH_AUDIO_OUTPUT = 80
    /**
     * Device values handed to the reflective audio routing call in toggleAudioOutput.
     */
    private var HDMI_AUDIO_OUTPUT = 1024
    private var PHONE_AUDIO_OUTPUT = 2
    /**
     * Intent started by the current shortcut; it is cleared at the start and end of every
     * onKeyEvent pass.
     */
    internal var nextIntent: Intent? = null


    /**
     * Toggles the start menu. When closed, it launches StartMenu with bounds anchored to the
     * bottom of the desktop display; this path does not set isStartMenuOpen itself. When open, it
     * finishes the stored activity and clears the flag. Example at density 2.0 with a 1080 px
     * display and a 0 px nav bar: width 1256, top = 1080 - (1536 / 3 + 0) + 24 = 592, bottom 1010,
     * left -592, right 664.
     */
    fun openCustomStartMenu() {
        if (isStartMenuOpen == false) {

            try {
                val intent = Intent(this, StartMenu::class.java)

                intent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT
                )

                setDesktopWindowManager()

                val metrics = DisplayMetrics()
                val display = desktopWindowManager!!.defaultDisplay
                display.getRealMetrics(metrics)

                val realHeight = metrics.heightPixels

                val width = dpToPx(628)
                val top = (realHeight - (dpToPx(768) / 3 + getNavBarHeight())) + dpToPx(12)
                val bottom = realHeight - 70

                Log.v(TAG, "realHeight: $realHeight top: $top")

                val bounds = Rect(-592, top, width - 592, bottom)
                val options = ActivityOptionsCompat.makeBasic()
                    .setLaunchBounds(bounds)



                if (DeXUtils.isAppCurrentlyRunningInDeX(mContext)) {

                    startActivity(intent, options.toBundle())

                } else {

                    startActivity(intent, options.toBundle())
                }

            } catch (e: Exception) {
                //
            }

        } else {

            try {
                // The flag is cleared even if finishing fails, so the next call tries to open the
                // menu again.
                StartMenu.startMenuActivity.finish()
            } catch (e: Exception) {
                // Do nothing
            }

            isStartMenuOpen = false
        }
    }

    /**
     * Reads the platform navigation bar dimension in pixels; returns 0 when that resource is not
     * defined.
     */
    private fun getNavBarHeight(): Int {
        val resources = mContext!!.resources
        val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (resourceId > 0) {
            resources.getDimensionPixelSize(resourceId)
        } else 0
    }


    /**
     * Set by a shortcut that handled the key; read at the end of onKeyEvent to skip default
     * handling.
     */
    public var cancelInput = false
    /**
     * Set when a shortcut has run during a meta hold, so the next meta key event is swallowed
     * once.
     */
    internal var cancelMetaKey = false
    /**
     * Latched by the meta key's own down and up events; isAltPressed is refreshed from each
     * event's meta state.
     */
    var isMetaPressed = false
    var isAltPressed = false
    /**
     * True while play/pause is held on the keyboard matched by name; while it is true, that
     * keyboard's volume keys become track skips.
     */
    private var isPlayPausePressed = false
    var cancelPlayPause = false

    /**
     * Size and position of the last tracked window, set by onAccessibilityEvent; handleZoom and
     * pinchZoom aim at this window.
     */
    internal var currentWindowWidth = 0
    internal var currentWindowHeight = 0

    internal var currentWindowPosX = 0
    internal var currentWindowPosY = 0


    /**
     * Top-left of the last tracked source node, in screen pixels.
     */
    internal var currentPointerPosX = 0
    internal var currentPointerPosY = 0

    /**
     * Last scale read from the magnification controller.
     */
    private var currScale = 1.0f

    /**
     * Package and view id of the last editable field seen.
     */
    var currentActiveApp: CharSequence = ""
    var viewIdResourceName: String? = ""

    /**
     * True while the overlay is detached because the package installer is in front.
     */
    private var tempDisableOverlay = false

    /**
     * Class name of the last declared activity brought to the front.
     */
    var currentWindowActivity: String = ""

    /**
     * Flips on each pressLocation call, alternating the gesture between pinching in and spreading
     * out.
     */
    internal var zoomOut = false


    /**
     * Steps the magnification by 0.1 within 1.0 to 5.0 and centers it on the tracked window,
     * offset by 128 dp and 72 dp. It returns false without moving when the clamp leaves the scale
     * unchanged: at 1.0, zooming out computes max(1.0, 0.9) = 1.0. Example center at density 2.0
     * for a window at 100,50 sized 800x600: x = 100 + 256 + 400 = 756, y = 50 + 144 + 300 = 494.
     */
    private fun handleZoom(zoomIn: Boolean): Boolean {

        controller = this.getMagnificationController()
        currScale = controller.scale
        val newScale = Math.max(1.0f, Math.min(5.0f, currScale + if (zoomIn) 0.1f else -0.1f))
        if (newScale == currScale) {
            return false
        }
        controller.setScale(newScale, true)

        val centerX = currentWindowPosX + dpToPx(128) + currentWindowWidth / 2
        val centerY = currentWindowPosY + dpToPx(72) + currentWindowHeight / 2
        controller.setCenter(centerX.toFloat(), centerY.toFloat(), true)
        return true
    }


    /**
     * Asks the system to view the Documents folder as a "resource/folder" item. When no activity
     * handles that, it opens the first installed and enabled file manager from a fixed pair. If
     * neither is present it shows a toast. Any exception is ignored.
     */
    fun documentsLaunch() {
        try {
            val uri = Uri.parse(Environment.getExternalStorageDirectory().toString() + "/Documents/")
            val intent = Intent(Intent.ACTION_VIEW).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.setDataAndType(uri, "resource/folder")

            if (intent.resolveActivityInfo(packageManager, 0) != null) {
                startActivity(intent)
            } else {
                if (isPackageInstalled("org.aospstudio.files", packageManager)) {
                    val launchIntent = packageManager.getLaunchIntentForPackage("org.aospstudio.files")
                    launchIntent!!.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                    startActivity(launchIntent)
                } else if (isPackageInstalled("com.sec.android.app.myfiles", packageManager)) {
                    val launchIntent = packageManager.getLaunchIntentForPackage("com.sec.android.app.myfiles")
                    launchIntent!!.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                    startActivity(launchIntent)
                } else {
                    Toast.makeText(this, "No valid file explorer installed", Toast.LENGTH_LONG).show()
                }
            }
        } catch (e: Exception) {
            // Do nothing
        }
    }

    /**
     * Same fallback order as documentsLaunch, but for the storage root, and the folder intent
     * may open another task of a file manager that is already running.
     */
    fun fileExplorerLaunch() {
        try {
            val uri = Uri.parse(Environment.getExternalStorageDirectory().toString() + "/")
            val intent = Intent(Intent.ACTION_VIEW)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
            intent.setDataAndType(uri, "resource/folder")

            if (intent.resolveActivityInfo(packageManager, 0) != null) {
                startActivity(intent)
            } else {
                if (isPackageInstalled("org.aospstudio.files", packageManager)) {
                    val launchIntent = packageManager.getLaunchIntentForPackage("org.aospstudio.files")
                    launchIntent!!.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                    startActivity(launchIntent)
                } else if (isPackageInstalled("com.sec.android.app.myfiles", packageManager)) {
                    val launchIntent = packageManager.getLaunchIntentForPackage("com.sec.android.app.myfiles")
                    launchIntent!!.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                    startActivity(launchIntent)
                } else {
                    Toast.makeText(this, "No valid file explorer installed", Toast.LENGTH_LONG).show()
                }
            }
        } catch (e: Exception) {
            // Do nothing
        }
    }

    /**
     * Opens the external images collection; a missing handler is ignored.
     */
    fun picturesLaunch() {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), null)
        } catch (e: Exception) {
            // Do nothing
        }
    }

    /**
     * Prefers the fixed calculator package when it is installed and enabled, otherwise uses the
     * calculator category. There is no catch, so an unresolved intent throws to the caller.
     */
    fun launchCalc() {
        if (isPackageInstalled("com.sec.android.app.popupcalculator", packageManager)) {
            val launchIntent = packageManager.getLaunchIntentForPackage("com.sec.android.app.popupcalculator")
            launchIntent!!.action = Intent.ACTION_MAIN
            launchIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
            startActivity(launchIntent)
        } else {
            val intent = Intent()
            intent.action = Intent.ACTION_MAIN
            intent.addCategory(Intent.CATEGORY_APP_CALCULATOR)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
            startActivity(intent)
        }
    }


    /**
     * Plays the default notification sound. The shared ringtone is stopped first, so a sound
     * started earlier through that field is cut off.
     */
    fun playStartUpSound() {
        try {
            val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            try {
                ringtone!!.stop()

            } catch (e: Exception) {
                // Do nothing
            }
            ringtone = RingtoneManager.getRingtone(mContext, soundUri)
            ringtone!!.play()


        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same steps as playStartUpSound.
     */
    fun playShutdownSound() {
        try {
            val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            try {
                ringtone!!.stop()

            } catch (e: Exception) {
                // Do nothing
            }

            ringtone = RingtoneManager.getRingtone(mContext, soundUri)
            ringtone!!.play()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Sends a two-finger pinch to the tracked window; both strokes start after 10 ms and last 300
     * ms. Zooming in spreads both fingers from one point 64 dp right of the center to points 128
     * dp inside each side. Zooming out brings them together at 160 dp right of the center. Example
     * at density 2.0 for a window at 0,0 sized 1000x800: the center is x 656, y 464, and zoom in
     * starts both fingers at 784 and ends them at 256 and 744.
     */
    private fun pinchZoom(zoomIn: Boolean) {

        val topLeftX = currentWindowPosX + dpToPx(128)
        val topRightX = currentWindowPosX + currentWindowWidth - dpToPx(128)
        val topLeftY = currentWindowPosY + dpToPx(72)


        val centerX = topLeftX + (currentWindowWidth / 2.5f).toInt()
        val centerY = topLeftY + (currentWindowHeight / 2.5f).toInt()

        val gesture = GestureDescription.Builder()
        val path = Path()
        val path2 = Path()

        val pinchFactor = dpToPx(64)

        if (zoomIn) { // Zoom into window
            path.moveTo((centerX + pinchFactor).toFloat(), centerY.toFloat())
            path.lineTo(topLeftX.toFloat(), centerY.toFloat())
            path2.moveTo((centerX + pinchFactor).toFloat(), centerY.toFloat())
            path2.lineTo(topRightX.toFloat(), centerY.toFloat())

        } else { // Zoom out window

            val pinchEnd = centerX + pinchFactor * 2.5f

            path.moveTo((topLeftX + dpToPx(196)).toFloat(), centerY.toFloat())
            path.lineTo(pinchEnd, centerY.toFloat())
            path2.moveTo(topRightX.toFloat(), centerY.toFloat())
            path2.lineTo(pinchEnd, centerY.toFloat())

        }

        gesture.addStroke(GestureDescription.StrokeDescription(path, 10L, 300L))
        gesture.addStroke(GestureDescription.StrokeDescription(path2, 10L, 300L))

        val gestureMade = gesture.build()

        Log.v("DexHub", "gesturegetStrokeCount(): " + gestureMade.strokeCount)

        // The callbacks only call the base methods, so the gesture's outcome is not reported.
        this@AccessService.dispatchGesture(gestureMade, object : GestureResultCallback() {
            override fun onCompleted(gestureDescription: GestureDescription) {
                super.onCompleted(gestureDescription)
            }

            override fun onCancelled(gestureDescription: GestureDescription) {
                super.onCancelled(gestureDescription)
            }
        }, null)
    }


    /**
     * Sends a two-finger gesture along the display's middle line, alternating direction on each
     * call through zoomOut. The fingers either move from the quarter points in to the center or
     * from the center out to the quarter points. On a 1920 px wide display the quarter points are
     * 480 and 1440, and the center is 960.
     */
    private fun pressLocation(pressLocation1: Point, pressLocation2: Point) {

        val displayMetrics = resources.displayMetrics
        // Half the display height, so both fingers travel along the horizontal middle line. On a
        // 1920x1080 display it gives y = 540.
        val displayCenterY = displayMetrics.heightPixels / 2
        val displayLeftEdge = displayMetrics.widthPixels / 4
        val displayCenterX = displayMetrics.widthPixels / 2
        val displayRightEdge = displayLeftEdge * 3

        val gesture = GestureDescription.Builder()

        val path = Path()
        val path2 = Path()

        if (zoomOut) {
            zoomOut = false
            path.moveTo(
                displayLeftEdge.toFloat(),
                displayCenterY.toFloat()
            )
            path.lineTo(
                displayCenterX.toFloat(),
                displayCenterY.toFloat()
            )

            path2.moveTo(
                displayRightEdge.toFloat(),
                displayCenterY.toFloat()
            )
            path2.lineTo(
                displayCenterX.toFloat(),
                displayCenterY.toFloat()
            )
        } else {
            zoomOut = true
            path.moveTo(
                displayCenterX.toFloat(),
                displayCenterY.toFloat()
            )
            path.lineTo(
                displayLeftEdge.toFloat(),
                displayCenterY.toFloat()
            )

            path2.moveTo(
                displayCenterX.toFloat(),
                displayCenterY.toFloat()
            )
            path2.lineTo(
                displayRightEdge.toFloat(),
                displayCenterY.toFloat()
            )

        }
        gesture.addStroke(GestureDescription.StrokeDescription(path, 10L, 500L))
        gesture.addStroke(GestureDescription.StrokeDescription(path2, 10L, 500L))


        val gestureMade = gesture.build()
        Log.v("DexHub", "gesture.getStrokeCount(): " + gestureMade.strokeCount)

        this@AccessService.dispatchGesture(gestureMade, object : GestureResultCallback() {
            override fun onCompleted(gestureDescription: GestureDescription) {
                super.onCompleted(gestureDescription)
                // A toast reports whether the system completed or cancelled the gesture.
                Toast.makeText(mContext, "Completed", Toast.LENGTH_SHORT).show()
            }

            override fun onCancelled(gestureDescription: GestureDescription) {
                super.onCancelled(gestureDescription)
                Toast.makeText(mContext, "Cancelled", Toast.LENGTH_SHORT).show()

            }
        }, null)
    }


    /**
     * Any change to a key containing "showPowerMenu" opens the power dialog, whatever the new
     * value is.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {

        if (key!!.contains("showPowerMenu")) {

            performGlobalAction(GLOBAL_ACTION_POWER_DIALOG)

        }
    }




    /**
     * Shared state reachable without a service instance. onServiceConnected sets it up, and it
     * persists between events.
     */
    companion object {



        /**
         * Non-null while the title bar added by createBlackTitleBar is attached.
         */
        var blackTitleBar: View? = null

        /**
         * Application context saved on connect; every static helper here dereferences it.
         */
        var mContext: Context? = null
        private val TAG = "DexHub"

        /**
         * Non-null while the dimming overlay is attached; its alpha is the amount of darkening.
         */
        var overlayView: View? = null
        /**
         * Window manager for the desktop display, set by setDesktopWindowManager and cleared by
         * destroyOverlay.
         */
        var desktopWindowManager: WindowManager? = null

        var prefs: SharedPreferences? = null
        var prefsEditor: SharedPreferences.Editor? = null
        var display: Display? = null
        /**
         * Number of 0.05 alpha steps currently applied; reaching 0 removes the overlay.
         */
        var brightnessLevel = 0

        /**
         * Shared so that each new sound stops the previous one first.
         */
        var ringtone: Ringtone? = null

        @JvmField
        var isStartMenuOpen = false

        internal var inflater: LayoutInflater? = null

        val clipSpace = ClipData.newPlainText("Space", " ")


        /**
         * Finds the desktop display: first the displays in the desktop category, then presentation
         * displays, taking the first one found. The window manager of a display context for that
         * display becomes desktopWindowManager, which the overlay, the title bar and the
         * launch-bound code use. With no matching display, display!! throws and the caller's catch
         * handles it. Both dual-mode branches run the same steps.
         */
        fun setDesktopWindowManager() {



            if (DeXUtils.isDualDeXMode(mContext)) {

                var displayManager =
                    mContext!!.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
                var displays = Objects.requireNonNull(displayManager).getDisplays("com.samsung.android.hardware.display.category.DESKTOP")

                if (displays.size == 0) {
                    displays = displayManager.getDisplays("android.hardware.display.category.PRESENTATION")
                }

                val count = displays.size
                Log.d(TAG, "count " + count)
                for (i in 0 until count) {
                    val display = displays[i]
                    Log.d(TAG, "Display $i $display")
                }

                val display: Display?

                if (displays.size > 0) {
                    display = displays[0]

                } else {
                    display = null
                }

                val context = mContext!!.createDisplayContext(display!!)
                desktopWindowManager =
                    context.getSystemService(Context.WINDOW_SERVICE) as WindowManager


            } else {
                var displayManager =
                    mContext!!.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
                var displays = Objects.requireNonNull(displayManager).getDisplays("com.samsung.android.hardware.display.category.DESKTOP")

                if (displays.size == 0) {
                    displays = displayManager.getDisplays("android.hardware.display.category.PRESENTATION")
                }

                val count = displays.size
                Log.d(TAG, "count " + count)
                for (i in 0 until count) {
                    val display = displays[i]
                    Log.d(TAG, "Display $i $display")
                }

                val display: Display?

                if (displays.size > 0) {
                    display = displays[0]

                } else {
                    display = null
                }

                val context = mContext!!.createDisplayContext(display!!)
                desktopWindowManager =
                    context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            }


        }


        /**
         * Replaces any existing overlay with a new full-screen translucent window at alpha 0 and
         * resets the stored level to 0. Gravity is bottom-left and y = -100 dp, so the window
         * hangs 100 dp below the screen, and its height of screen plus 100 dp brings its top to
         * the screen top. At density 2.0 on a 1080 px display: height 1280 px, bottom 200 px below
         * the screen, top at 0. It needs mContext and prefsEditor; any failure is ignored and can
         * leave overlayView null.
         */
        fun createOverlay() {


            try {

                desktopWindowManager!!.removeView(overlayView)

                overlayView = null

            } catch (e: Exception) {
                // Do nothing
            }



            try {
                setDesktopWindowManager()
                inflater = mContext!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                var params: WindowManager.LayoutParams? = null
                val LAYOUT_FLAG: Int

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY

                    params = WindowManager.LayoutParams(
                        LAYOUT_FLAG,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                        PixelFormat.TRANSLUCENT
                    )
                } else {
                    LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY

                    params = WindowManager.LayoutParams(
                        LAYOUT_FLAG,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                        PixelFormat.TRANSLUCENT
                    )
                }

                params!!.gravity = Gravity.BOTTOM or Gravity.LEFT
                display = desktopWindowManager!!.defaultDisplay


                val size = Point()
                display!!.getRealSize(size)

                params!!.width = size.x
                params!!.height = size.y + dpToPx(100)
                params!!.title = "Desktop Hub Overlay"

                overlayView = inflater!!.inflate(R.layout.overlay_view, null)

                params!!.verticalMargin = 0f
                params!!.y = -dpToPx(100)

                desktopWindowManager!!.addView(overlayView, params)

                brightnessLevel = 0

                prefsEditor!!.putInt("brightnessLevel", 0)
                prefsEditor!!.apply()


                overlayView!!.alpha = 0f

            } catch (e: Exception) {
                // Do nothing
            }

        }


        /**
         * Returns the node's screen bounds clipped to 0,0,maxWidth,maxHeight. Rect.intersect
         * leaves the rect unchanged when there is no overlap, and a 0x0 limit never overlaps, so
         * callers passing 0,0 get the full unclipped bounds. A null node gives null.
         */
        fun getVisibleBoundsInScreen(
            node: AccessibilityNodeInfo?,
            maxWidth: Int,
            maxHeight: Int
        ): Rect? {
            if (node == null) {
                return null
            }
            val nodeBounds = Rect()
            node.getBoundsInScreen(nodeBounds)
            val displayBounds = Rect()
            displayBounds.top = 0
            displayBounds.left = 0
            displayBounds.right = maxWidth
            displayBounds.bottom = maxHeight
            nodeBounds.intersect(displayBounds)
            return nodeBounds
        }


        /**
         * Converts using the system display density and truncates. Example: at density 2.625, 30
         * dp gives 78.75 and returns 78.
         */
        fun dpToPx(dp: Int): Int {
            Log.v("Robin", "dp to px: " + Resources.getSystem().displayMetrics.density * dp)

            return (dp * Resources.getSystem().displayMetrics.density).toInt()
        }


        /**
         * Dims the desktop through the overlay's alpha. In step mode, darkening adds 0.05 while
         * alpha is below 0.95, and brightening subtracts 0.05 while it is above 0.05, keeping
         * brightnessLevel equal to the step count. A direct value sets alpha to 0.95 - value / 20
         * and the level to 15 - value: 5 gives 0.70 and level 10, and 15 gives 0.20 and level 0.
         * Whenever the level ends at 0 the overlay is removed. Without overlay permission it only
         * opens the permission screen.
         */
        fun brightnessController(brighten: Boolean, directValue: Int) {


            if (!Settings.canDrawOverlays(mContext)) {
                try {
                    val permissionIntent = Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + mContext!!.packageName)
                    ).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    mContext!!.startActivity(permissionIntent)
                } catch (e: Exception) {
                    // Do nothing
                }


            } else {


                // A missing overlay forces step mode even when a direct value was passed, because
                // the direct path needs an existing view.
                if (directValue == -1 || overlayView == null) {


                    if (overlayView == null) {
                        createOverlay()
                        setOverlayViewColor()
                        if (brighten == false) {
                            if (overlayView!!.alpha < 0.95f) {
                                overlayView!!.alpha = overlayView!!.alpha + 0.05f

                                brightnessLevel += 1
                                prefsEditor!!.putInt("brightnessLevel", brightnessLevel)
                                prefsEditor!!.apply()

                            }
                        } else {
                            if (overlayView!!.alpha > 0.05f) {
                                overlayView!!.alpha = overlayView!!.alpha - 0.05f


                                brightnessLevel -= 1

                                prefsEditor!!.putInt("brightnessLevel", brightnessLevel)
                                prefsEditor!!.apply()

                            }
                        }

                    } else {
                        if (brighten == false) {
                            if (overlayView!!.alpha < 0.95f) {
                                overlayView!!.alpha = overlayView!!.alpha + 0.05f


                                brightnessLevel += 1

                                prefsEditor!!.putInt("brightnessLevel", brightnessLevel)
                                prefsEditor!!.apply()

                            }
                        } else {
                            if (overlayView!!.alpha > 0.05f) {
                                overlayView!!.alpha = overlayView!!.alpha - 0.05f


                                brightnessLevel -= 1

                                prefsEditor!!.putInt("brightnessLevel", brightnessLevel)
                                prefsEditor!!.apply()

                            } else {
                                // At the lightest step the level is forced to 0, which removes the
                                // overlay at the end of this method.
                                brightnessLevel = 0

                                prefsEditor!!.putInt("brightnessLevel", brightnessLevel)
                                prefsEditor!!.apply()

                            }
                        }

                        setOverlayViewColor()
                    }


                } else {

                    val dirValue: Float = .95f - directValue / 20f

                    Log.v(TAG, "brightness directValue: $dirValue")

                    // A value below 0 would push alpha past 0.95; alpha is then left unchanged,
                    // but the level is still written.
                    if (dirValue <= .95) {
                        overlayView!!.alpha = dirValue
                    }

                    brightnessLevel = 15 - directValue

                    prefsEditor!!.putInt("brightnessLevel", brightnessLevel)
                    prefsEditor!!.apply()

                    setOverlayViewColor()

                    try {
                        if (brightnessLevel == 0) {

                            desktopWindowManager!!.removeView(overlayView)

                            overlayView = null
                        }
                    } catch (e: Exception) {
                        // Do nothing
                    }
                }

            }



            try {
                if (brightnessLevel == 0) {

                    desktopWindowManager!!.removeView(overlayView)

                    overlayView = null
                }
            } catch (e: Exception) {
                // Do nothing
            }

        }

        @JvmStatic
        public fun destroyOverlay() {

            try {

                desktopWindowManager!!.removeView(overlayView)

                overlayView = null
                desktopWindowManager = null
            } catch (e: Exception) {
                // Do nothing
            }

        }


        /**
         * Colors the overlay red or black according to the redOverlayFilter preference; the alpha
         * set elsewhere controls the strength.
         */
        fun setOverlayViewColor() {
            try {
                if (prefs!!.getBoolean("redOverlayFilter", false) == true) {

                    overlayView!!.setBackgroundColor(mContext!!.getColor(R.color.overlayBackgroundRed))
                } else {
                    overlayView!!.setBackgroundColor(mContext!!.getColor(R.color.overlayBackgroundBlack))
                }
            } catch (e: Exception) {
                // Do nothing
            }

        }


        /**
         * True only for a package that is installed and enabled; a missing package raises
         * NameNotFoundException and gives false.
         */
        fun isPackageInstalled(packagename: String, packageManager: PackageManager): Boolean {
            return try {
                val applicationInfo = packageManager.getApplicationInfo(packagename, 0)
                if (applicationInfo != null) {
                    applicationInfo.enabled
                } else false
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }

        }

        @Throws(Exception::class)
        private fun wmDensityNew(densityDpi: String) {
            val displayId = 0
            val userId = -3

            if (densityDpi == "reset") {
                val wmClass = Class.forName("android.view.IWindowManager")
                val m = wmClass.getMethod(
                    "clearForcedDisplayDensityForUser",
                    Integer.TYPE, Integer.TYPE
                )
                m.invoke(desktopWindowManager, displayId, userId)
            } else {
                val density = Integer.parseInt(densityDpi)
                val wmClass = Class.forName("android.view.IWindowManager")
                val m = wmClass.getMethod(
                    "setForcedDisplayDensityForUser",
                    Integer.TYPE, Integer.TYPE, Integer.TYPE
                )
                m.invoke(desktopWindowManager, displayId, density, userId)
            }
        }
    }


}
