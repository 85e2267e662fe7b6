/*
 * Watches broadcasts for the device entering or leaving its desktop mode and applies the user's
 * settings for each switch. Every broadcast except shutdown posts a check that compares
 * isDexEnabled with the stored dexModeEnabled flag, so each switch is handled once however many
 * broadcasts arrive. On entry it saves phone volumes and loads desktop ones, then optionally
 * forces audio routing and turns on Bluetooth and Wi-Fi. It also plays a startup sound and, after
 * the startup delay, launches the saved startup packages one after another. On exit it does the
 * reverse and removes the overlay, and shutdown just clears the flag. The static ringtone lets a
 * later broadcast stop a sound an earlier one started.
 */
package com.ralrorel.dexprofile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralrorel.dexprofile.startmenu.StartMenu;

import java.lang.reflect.Method;
import java.util.Set;

public class dexReceiver extends BroadcastReceiver {
    /**
     * Static, so a later receiver instance can stop a sound started by an earlier one.
     */
    static Ringtone ringtone;
    Context mContext;
    String TAG = "DexHub";
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    Set<String> startupPackages;
    @Override
    public void onReceive(Context context, Intent intent) {

        // Uses the default preferences file, not the "PocketItems" file the overlay service opens.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefsEditor = prefs.edit();
        mContext = context;

        String intentAction = intent.getAction();
        Log.v(TAG, "DexHub onReceive: " + intentAction);

        // Clearing the flag at shutdown means the first check after boot treats an active desktop
        // mode as a new entry.
        if (Intent.ACTION_SHUTDOWN.equals(intentAction)) {
            prefsEditor.putBoolean("dexModeEnabled", false);
            prefsEditor.apply();
        } else
            /*
             * posting the check to the handler to make sure that the dex mode is active or not.
             * checking instantly can return false dex mode status
             */
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The stored flag works as an edge detector: broadcasts while already in
                    // desktop mode, or already out of it, fall through both branches.
                    if (isDexEnabled(mContext) && !prefs.getBoolean("dexModeEnabled", false)) {
                        //enter dex mode

                        try { //save phone volumes
                            // Phone levels must be saved before the desktop levels overwrite the
                            // streams; in the other order the desktop levels would be stored as
                            // phone ones.
                            savePhoneVolumeSettings();
                            setDeviceVolumeSettings(true); //set device volume using dex volume settings

                        } catch (Exception e) {}

                        try {
                            // The flag is written before the optional steps, so a failure below
                            // does not make the next broadcast repeat the entry.
                            prefsEditor.putBoolean("dexModeEnabled", true);
                            prefsEditor.apply();

                            try {
                                if (prefs.getBoolean("hdmiSwitch", true)) {

                                    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                                    // Setting audio mode to HDMI by using method semSetDeviceForced of android.media.
                                    Method setDeviceForcedMethod = audioManager.getClass().getMethod("semSetDeviceForced", int.class, String.class);
                                    // The Samsung-specific method is looked up by reflection; if
                                    // it is absent, the exception is caught and logged, and the
                                    // steps after it still run.
                                    setDeviceForcedMethod.invoke(audioManager, 1024, "");
                                }
                            }

                            catch (Exception e) {
                                Log.e(TAG, "HDMI switch error: "+e);
                            }

                            try {
                                if (prefs.getBoolean("bluetoothStartupSwitch", false)) {
                                    BluetoothAdapter bluetoothAdapter = ((BluetoothManager)mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
                                    bluetoothAdapter.enable();
                                }
                            } catch (Exception e){}
                            try { //Wifi
                                if (prefs.getBoolean("wifiStartupSwitch", false)) {
                                    WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                                    wifiManager.setWifiEnabled(true);
                                }
                            }
                            catch (Exception w) {
                                Log.e(TAG, "Receiver Error w: "+w);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();

                            Log.e(TAG, "Receiver Error e0: "+e);
                        }

                        try { //Sound

                            if (prefs.getBoolean("soundSwitch", true)) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        Log.v("DexHub", "startup sound");

                                        // The stored URI string is used, or the given default when
                                        // the key is unset.
                                        String ringTonePreference = (prefs.getString("ring_tone_pref_startup", "content://media/internal/audio/media/33"));
                                        Uri ringToneUri = Uri.parse(ringTonePreference);

                                        if (ringTonePreference == null)
                                            ringToneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                                        // On the first sound ringtone is still null, and the
                                        // resulting exception is ignored.
                                        try { ringtone.stop(); } catch (Exception e) {}

                                        ringtone = RingtoneManager.getRingtone(context, ringToneUri);
                                        ringtone.play();
                                    }
                                }, 0);
                            }
                        } catch (Exception c) {
                            Log.e(TAG, "Receiver Error m1: "+c);
                        }
                        try {
                            // The delay is stored in seconds; the default of 10 gives 10000 ms
                            // before onStartup runs.
                            int startupWait  = prefs.getInt("startup_delay", 10) * 1000;

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    onStartup();
                                }
                            }, startupWait);

                        } catch (Exception d) {}

                    } else if (!isDexEnabled(mContext) && prefs.getBoolean("dexModeEnabled", false)) {
                        //exit dex mode

                        try { //save dex volumes
                            // Desktop levels are saved before the phone levels are restored,
                            // mirroring the order used on entry.
                            saveDexVolumeSettings();
                            setDeviceVolumeSettings(false); //set device volume using phone volume settings

                        } catch (Exception e) {}

                        try {
                            prefsEditor.putBoolean("dexModeEnabled", false);
                            // commit writes the flag synchronously here, whereas the entry path
                            // uses apply.
                            prefsEditor.commit();

                            try {
                                if (prefs.getBoolean("bluetoothExitSwitch", false)) {
                                    BluetoothAdapter bltAdapter = ((BluetoothManager)mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
                                    bltAdapter.disable();
                                }
                            } catch (Exception e){}
                            try { //Wifi
                                if (prefs.getBoolean("wifiExitSwitch", false)) {
                                    WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                                    wifiManager.setWifiEnabled(false);
                                }
                            }
                                catch (Exception w) {
                            }


                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, "Receiver Error e1: "+e);
                        }


                        try { //Sound
                            if (prefs.getBoolean("soundSwitch", true)) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.v("DexHub", "shutdown sound");

                                        String ringTonePreference = (prefs.getString("ring_tone_pref_shutdown", "content://media/internal/audio/media/10"));
                                        Uri ringToneUri = Uri.parse(ringTonePreference);

                                        if (ringTonePreference == null)
                                            ringToneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                                        // Closes the start menu if it is open; any failure is
                                        // ignored so the sound still plays.
                                        try { if (AccessService.isStartMenuOpen) StartMenu.startMenuActivity.finish(); } catch (Exception e) {}
                                        try { ringtone.stop(); } catch (Exception e) {}

                                        ringtone = RingtoneManager.getRingtone(context, ringToneUri);
                                        ringtone.play();
                                    }
                                }, 0);
                            }

                            // Runs on every exit whether or not sound is enabled; an exception
                            // here is logged as "m".
                            AccessService.destroyOverlay();
                        } catch (Exception c) {
                            Log.e(TAG, "Receiver Error m: "+c);
                        }
                    }
                }
            }, 0);
    }

    /**
     * Returns true when the two desktop-mode fields hold equal values or when the isDesktop
     * resource is true; missing fields or any other exception fall through to false.
     */
    public boolean isDexEnabled(Context context) {
        try {
            Configuration configuration = context.getResources().getConfiguration();
            try {
                Class<?> confCls = configuration.getClass();
                // getInt on a static field ignores the object passed, so passing the class works.
                int val1 = confCls.getField("SEM_DESKTOP_MODE_ENABLED").getInt(confCls);
                int val2 = confCls.getField("semDesktopModeEnabled").getInt(configuration);
                if (val1 == val2) return true;
            } catch (NoSuchFieldException e) {
            } catch (IllegalAccessException e) {
            } catch (IllegalArgumentException e) {
            }
            // Reads the resource through the mContext field rather than the parameter, so the
            // field must already be set, as onReceive does first.
            if (mContext.getResources().getBoolean(R.bool.isDesktop)) return true;
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Four streams are stored under phone keys; apply writes them in the background.
     */
    public void savePhoneVolumeSettings() {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        prefsEditor.putInt("phoneRingtoneVolume", audioManager.getStreamVolume(AudioManager.STREAM_RING));
        prefsEditor.putInt("phoneMediaVolume", audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        prefsEditor.putInt("phoneNotificationVolume", audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        prefsEditor.putInt("phoneSystemVolume", audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM));
        prefsEditor.apply();
    }

    public void saveDexVolumeSettings() {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        prefsEditor.putInt("dexRingtoneVolume", audioManager.getStreamVolume(AudioManager.STREAM_RING));
        prefsEditor.putInt("dexMediaVolume", audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        prefsEditor.putInt("dexNotificationVolume", audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        prefsEditor.putInt("dexSystemVolume", audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM));
        prefsEditor.apply();
    }

    /**
     * Does nothing when independentDexVolume is false, which is checked with a default of true.
     */
    public void setDeviceVolumeSettings(boolean load_dex_mode_levels) {
        if (prefs.getBoolean("independentDexVolume", true)) {
            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);


            if (load_dex_mode_levels) {
                // A stream with no saved level falls back to its current volume, so the first
                // switch leaves it unchanged; flag 0 means no volume UI or sound.
                audioManager.setStreamVolume(AudioManager.STREAM_RING,
                        prefs.getInt("dexRingtoneVolume", audioManager.getStreamVolume(AudioManager.STREAM_RING)), 0);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        prefs.getInt("dexMediaVolume", audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)), 0);
                audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION,
                        prefs.getInt("dexNotificationVolume", audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION)), 0);
                audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM,
                        prefs.getInt("dexSystemVolume", audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM)), 0);

            } else {
                audioManager.setStreamVolume(AudioManager.STREAM_RING,
                        prefs.getInt("phoneRingtoneVolume", audioManager.getStreamVolume(AudioManager.STREAM_RING)), 0);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        prefs.getInt("phoneMediaVolume", audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)), 0);
                audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION,
                        prefs.getInt("phoneNotificationVolume", audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION)), 0);
                audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM,
                        prefs.getInt("phoneSystemVolume", audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM)), 0);
            }

        }
    }

    /**
     * Launches each stored package with a 1.5 s gap in the set's iteration order; with three
     * packages they start 0, 1.5 and 3 s after this call.
     */
    public void onStartup() {

        startupPackages = prefs.getStringSet("startupPackages", null);

        int delay = 0;
        try {
            // If no set is stored, startupPackages is null and iterating throws into the outer
            // catch, so nothing is launched.
            for (String entry : startupPackages) {
                try {

                    final String currentPackage = entry;

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                if (currentPackage != null){
                                    // An uninstalled package gives a null intent, and
                                    // startActivity's exception is swallowed so the other launches
                                    // still run.
                                    Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(currentPackage);
                                    mContext.startActivity(launchIntent);
                                }

                            }

                            catch (Exception e) {

                            }
                        }
                    }, delay);

                    delay = delay + 1500;

                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
    }
}
