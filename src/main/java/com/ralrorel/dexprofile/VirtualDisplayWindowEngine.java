/*
 * Runs a foreground service that puts a draggable, resizable overlay window on the external
 * display and can show a virtual display inside it. onStartCommand handles the start and stop
 * actions. The start path posts the notification, gets a window manager for the external display
 * and inflates the window once. A posted task then sizes the window, opens the screen-capture
 * permission screen and wires the drag and resize bars. setupDisplay is static and reads the
 * static window view and mMediaProjection, so both must be set before it runs; it then creates the
 * virtual display on the window's surface and launches an app onto it.
 */
package com.ralrorel.dexprofile;

import android.app.ActivityOptions;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

public class VirtualDisplayWindowEngine extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Matched against the intent action in onStartCommand; any other action is ignored.
     */
    public static final String ACTION_STOP_FOREGROUND_SERVICE = "ACTION_STOP_FOREGROUND_SERVICE";
    public static final String ACTION_START_FOREGROUND_SERVICE = "ACTION_START_FOREGROUND_SERVICE";
    private static final int FOREGROUND_SERVICE_ID = 168;
    static final String TAG = "VirtualDisplayOverlayEngine";
    /**
     * Set in onCreate and read by the static launchAppOnDisplay, which has no instance of its own.
     */
    static Context mContext;

    /**
     * Starting window size in pixels; the posted layout task later takes the drag bar's width off
     * mWindowWidth.
     */
    static final int mWindowWidth = 1440;
    static final int mWindowHeight = 900;

    /**
     * Must be non-null when setupDisplay runs; MediaProjectionCallback.onStop and
     * stopForegroundService both set it back to null.
     */
    static MediaProjection mMediaProjection;
    private static VirtualDisplay mVirtualDisplay;
    static MediaProjectionManager mProjectionManager;

    private WindowManager mWindowManager;
    static final int PERMISSION_CODE = 1;

    /**
     * Null means no window is shown; startForegroundService checks it so a repeated start does not
     * add a second window.
     */
    private static View mVirtualDisplayWindowView;
    private static SurfaceView mSurfaceView;
    private static Surface mSurface;

    Context mDisplayContext;
    NotificationManager notificationManager;

    private final IBinder mBinder = new LocalBinder();

    /**
     * Grab offsets shared by the title bar and right drag bar listeners; each ACTION_DOWN on
     * either one overwrites them.
     */
    float startWindowDragXPos = 0;
    float startWindowDragYPos = 0;

    /**
     * One params object is changed in place by the posted task and both touch listeners, and
     * updateViewLayout must follow each change for it to take effect.
     */
    android.view.WindowManager.LayoutParams mVirtualDisplayWindowViewParams;

    //Variables
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;

        // The listener registered below has an empty body, so preference changes currently have no
        // effect here.
        prefs = getApplicationContext().getSharedPreferences("PocketItems", MODE_PRIVATE);
        editor = prefs.edit();

        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system restart the service with a null intent, which this check
        // skips.
        if (intent != null) {
            String action = intent.getAction();
            switch (action) {
                case ACTION_START_FOREGROUND_SERVICE:
                    startForegroundService();

                    break;
                case ACTION_STOP_FOREGROUND_SERVICE:
                    stopForegroundService();

                    break;
            }
        }
        return START_STICKY;
    }
    private void startForegroundService() {
        Log.d(TAG, "Start foreground service.");

        //Create notification channel
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The app name is used as the channel id, name and description; IMPORTANCE_MIN with no
        // sound keeps the ongoing notification quiet.
        String channel = getString(R.string.app_name);
        NotificationChannel notificationChannel = new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_MIN);
        notificationChannel.setDescription(channel);
        notificationChannel.setSound(null, null);
        notificationManager.createNotificationChannel(notificationChannel);


        //Prepare notification
        Notification notification = new Notification.Builder(this, channel)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Running service in background")
                .setSmallIcon(R.drawable.ic_launch)
                .setPriority(Notification.PRIORITY_MAX)
                .setOngoing(true)
                .build();

        // Notification ID cannot be 0.
        startForeground(FOREGROUND_SERVICE_ID, notification);

        //Create virtual display window
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The first window manager is only used to find the external display; the one from the
        // display context is kept so addView places the window on that display.
        mDisplayContext = mContext.createDisplayContext(DeXUtils.getExternalDisplay(mContext, mWindowManager));
        mWindowManager = (WindowManager) mDisplayContext.getSystemService(Context.WINDOW_SERVICE);

        // Must run after startForeground, because the overlay window and the projection prompt are
        // created from inside it. A second start keeps the window that is already shown.
        if (mVirtualDisplayWindowView == null) {
            createVirtualDisplayWindow();
        }
    }
    private void stopForegroundService() {
        Log.d(TAG, "Stop foreground service.");
        // The virtual display, the screen capture and the window end with the service.
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
        if (mMediaProjection != null) {
            mMediaProjection.stop();
            mMediaProjection = null;
        }
        if (mVirtualDisplayWindowView != null) {
            // Removed through the same display-context window manager that added it in
            // createVirtualDisplayWindow.
            mWindowManager.removeView(mVirtualDisplayWindowView);
            mVirtualDisplayWindowView = null;
        }
        // Passing true also removes the ongoing notification.
        stopForeground(true);
        stopSelf();
    }
    private void createVirtualDisplayWindow() {

        //Inflate virtual display window from XML
        LayoutInflater inflater = (LayoutInflater) mDisplayContext.getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the window's size and position come only from the
        // LayoutParams built below.
        mVirtualDisplayWindowView = inflater.inflate(R.layout.virtual_display_window, null);


        //Size and location of virtual display window
        mVirtualDisplayWindowViewParams = new WindowManager.LayoutParams(
                mWindowWidth,
                mWindowHeight,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        // TOP|START makes params.x and params.y offsets from the display's top-left corner, which
        // the title-bar drag math relies on.
        mVirtualDisplayWindowViewParams.gravity = Gravity.TOP | Gravity.START;

        //Draw virtual display window over display and start screen record prompt in background
        mWindowManager.addView(mVirtualDisplayWindowView, mVirtualDisplayWindowViewParams);
        mProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);

        //Set virtual display on post listener to ensure window is drawn properly
        mVirtualDisplayWindowView.post(new Runnable() {
            @Override
            public void run() {

                int dragBarWidth = 14;
                // With a display density of 2.0, 14 dp is 28 px, so the width becomes 1440 - 28 =
                // 1412 px while the height stays 900.
                int windowWidth = mWindowWidth-dpToPx(dragBarWidth);

                mVirtualDisplayWindowViewParams.width = windowWidth;
                mVirtualDisplayWindowViewParams.height = mWindowHeight;
                mWindowManager.updateViewLayout(mVirtualDisplayWindowView, mVirtualDisplayWindowViewParams);

                //Prompt preview screen record permission
                Intent intent = new Intent(mDisplayContext, VirtualDisplayPermissionManager.class);
                // NEW_TASK is needed because the activity is started from a service, not from an
                // activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

                ConstraintLayout titleBar = mVirtualDisplayWindowView.findViewById(R.id.virtual_display_titlebar);
                // Mouse and other generic motion on the title bar is only logged; returning true
                // stops it from reaching any other handler.
                titleBar.setOnGenericMotionListener(new View.OnGenericMotionListener() {
                    @Override
                    public boolean onGenericMotion(View v, MotionEvent event) {
                        Log.v(TAG, "onGenericMotion: "+event);
                        return true;
                    }
                });

                //Configure virtual display's window movement by title bar
                titleBar.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        Log.v(TAG, "onTouch: "+event);

                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            startWindowDragXPos = event.getX();
                            startWindowDragYPos = event.getY();
                        } else if(event.getAction() == MotionEvent.ACTION_MOVE) {
                            // getX/getY on ACTION_DOWN give the grab point inside the title bar,
                            // which sits at the window's top-left, so the window goes to the
                            // finger's screen position less that grab point.
                            mVirtualDisplayWindowViewParams.x = (int)(event.getRawX() - startWindowDragXPos);
                            mVirtualDisplayWindowViewParams.y = (int)(event.getRawY() - startWindowDragYPos);
                            mWindowManager.updateViewLayout(mVirtualDisplayWindowView, mVirtualDisplayWindowViewParams);
                        }

                        return true;
                    }
                });

                TextView dragBarRight = mVirtualDisplayWindowView.findViewById(R.id.right_drag_bar);
                dragBarRight.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        // Only the X offset matters for resizing; the Y value is stored but unused
                        // here.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            startWindowDragXPos = event.getX();
                            startWindowDragYPos = event.getY();
                        } else if(event.getAction() == MotionEvent.ACTION_MOVE) {
                            // Width grows by how far the finger moved past the grab point, added
                            // to the window's width; the bar moves with the window's right edge.
                            // Nothing bounds the result, so it can shrink to any size.
                            mVirtualDisplayWindowViewParams.width = (int)(event.getX() - startWindowDragXPos) + mVirtualDisplayWindowView.getWidth();
                            mWindowManager.updateViewLayout(mVirtualDisplayWindowView, mVirtualDisplayWindowViewParams);
                        }
                        return true;
                    }
                });
            }
        });

    }
    static void setupDisplay() {
        // Reads the surface from the inflated window, so the window must already exist.
        mSurfaceView = mVirtualDisplayWindowView.findViewById(R.id.virtual_display_surface);
        mSurface = mSurfaceView.getHolder().getSurface();

        //Create virtual display at specific window size
        mVirtualDisplay = mMediaProjection.createVirtualDisplay("Virtual Multi-Screen",
                mSurfaceView.getWidth(), mSurfaceView.getHeight(),
                DisplayMetrics.DENSITY_MEDIUM,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION,
                mSurface,
                null,
                null);

        // Runs after createVirtualDisplay because the launch needs the new display's id.
        launchAppOnDisplay();
        //Configure virtual display input interface
        mSurfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });
    }
    private static void launchAppOnDisplay() {
        try {

            // The display context and the options below both target the virtual display.
            Context context = mContext.createDisplayContext(mVirtualDisplay.getDisplay());
            PackageManager pm = mContext.getPackageManager();
            // If the fixed package is not installed this returns null, and the addFlags call
            // throws into the catch, which logs it.
            Intent launchIntent = pm.getLaunchIntentForPackage("com.ea.games.r3_row");
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT | Intent.FLAG_ACTIVITY_NEW_TASK);
            ActivityOptions options = ActivityOptions.makeBasic();
            options.setLaunchDisplayId(mVirtualDisplay.getDisplay().getDisplayId());
            // An all-zero Rect is passed as the launch bounds.
            options.setLaunchBounds(new Rect(0,0,0,0));
            context.startActivity(launchIntent, options.toBundle());

            Log.e(TAG, "launch error: success");
        } catch(Exception e) {
            Log.e(TAG, "launch error: "+ e);
        }
    }
    /**
     * Lets clients bound in the same process reach the running service instance directly.
     */
    public class LocalBinder extends Binder {
        VirtualDisplayWindowEngine getService() {
            return VirtualDisplayWindowEngine.this;
        }
    }
    /**
     * Clears the shared projection when capture ends, so mMediaProjection only holds a live
     * projection.
     */
    static class MediaProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            mMediaProjection = null;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    /**
     * Uses the real metrics of the display the window is on; before the window is attached
     * getDisplay returns null.
     */
    private static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        mVirtualDisplayWindowView.getDisplay().getRealMetrics(displayMetrics);
        return (int)(dp * displayMetrics.density);
    }
}
