/*
 * Checks the animated screensaver layout in both hosts the app offers, an activity and a dream
 * service, by running the same assertions against each through a view-lookup function. Frames are
 * tied to the sandbox clock. assertAnimates steps time in 16 ms frames and checks the views after
 * about 1.25 s and again after 4 more seconds, and assertStill checks that a ball no longer moves
 * once its host is closed. A subclass forces the desktop-mode check to pass, so the activity stays
 * open until a touch or key test closes it.
 */
package com.ralrorel.dexprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class ScreensaverTest extends DeskTest {

    /** DreamActivity on a phone whose vendor desktop-mode fields say DeX is on. */
    public static class VendorDeXDreamActivity extends DreamActivity {
        /**
         * Returning true keeps the activity open after setup, so only input closes it.
         */
        @Override
        boolean isDeXEnabled() {
            return true;
        }
    }

    /** Frames come only as the clock moves on, 16 ms apart, as on a device. */
    @Before
    public void framesFollowTheClock() {
        // While paused, the choreographer delivers frames only as idle advances the clock, so
        // animation progress follows the time the test steps.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(java.time.Duration.ofMillis(16));
    }

    private void frames(long millis) {
        // Steps ceil(millis / 16) frames: 1250 gives 79 frames, or 1264 ms; 100 gives 7 frames, or
        // 112 ms.
        for (long t = 0; t < millis; t += 16) idle(16);
    }

    /** The screen fades and scales the logos, pulses the clock and moves the balls as time passes. */
    private void assertAnimates(Function<Integer, View> views) {
        ImageView phoneLogo = (ImageView) views.apply(R.id.phone_logo);
        assertNotNull(phoneLogo.getDrawable());
        View dexLogo = views.apply(R.id.dex_logo);
        View leftBall = views.apply(R.id.left_ball_view6);
        View time = views.apply(R.id.time_widget);
        assertEquals(View.INVISIBLE, leftBall.getVisibility());
        // About 1264 ms in, the desktop logo is mid-fade and mid-scale, the phone logo is still
        // hidden and the left ball has not appeared.
        frames(1250);
        assertTrue(dexLogo.getAlpha() > 0.2f && dexLogo.getAlpha() < 0.8f);
        assertTrue(dexLogo.getScaleX() > 0.75f && dexLogo.getScaleX() < 1f);
        assertEquals(0f, phoneLogo.getAlpha(), 0f);
        assertTrue(time.getAlpha() > 0.25f);
        assertEquals(View.VISIBLE, views.apply(R.id.ball_view).getVisibility());
        assertEquals(View.INVISIBLE, leftBall.getVisibility());

        // 4000 ms more, about 5264 ms in total, brings the phone logo in and the left ball into
        // view and motion.
        frames(4000);
        assertTrue(phoneLogo.getAlpha() > 0f);
        assertEquals(View.VISIBLE, leftBall.getVisibility());
        assertNotEquals(0f, leftBall.getTranslationY(), 0f);
    }

    /** Once the screen is closed, nothing on it moves any more. */
    private void assertStill(Function<Integer, View> views) {
        View ball = views.apply(R.id.left_ball_view);
        // The position is sampled before and after 112 ms of frames; a running animation would
        // change it.
        float y = ball.getTranslationY();
        frames(100);
        assertEquals(y, ball.getTranslationY(), 0f);
    }

    @Test
    public void dreamActivityShowsTheAnimatedScreen() {
        // setup takes the activity through create, start and resume, so its animations begin on
        // the next frame.
        ActivityController<DreamActivity> controller = Robolectric.buildActivity(DreamActivity.class).setup();
        DreamActivity activity = controller.get();
        idle(16);
        assertAnimates(activity::findViewById);
        // Off the vendor's phones the desktop-mode check fails and it closes at once.
        assertTrue(activity.isFinishing());
        // Stopping and destroying the finishing activity must end its animations before
        // assertStill.
        controller.pause().stop().destroy();
        assertStill(activity::findViewById);
    }

    @Test
    public void aTouchOrAKeyClosesTheDreamActivity() {
        // Gives the subclass a package-manager entry with the app's fullscreen theme, so
        // Robolectric builds it like the real activity.
        ActivityInfo info = new ActivityInfo();
        info.name = VendorDeXDreamActivity.class.getName();
        info.packageName = app.getPackageName();
        info.theme = R.style.FullscreenTheme;
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);

        DreamActivity touched = Robolectric.buildActivity(VendorDeXDreamActivity.class).setup().get();
        idle(16);
        assertFalse(touched.isFinishing());
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (10, 10) is enough to finish it.
        touched.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(touched.isFinishing());

        // A fresh activity for the key case, since the first is already finishing.
        DreamActivity keyed = Robolectric.buildActivity(VendorDeXDreamActivity.class).setup().get();
        idle(16);
        keyed.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
        assertTrue(keyed.isFinishing());
    }

    @Test
    public void screensaverDreamShowsTheSameAnimatedScreen() {
        // create alone neither attaches a window nor starts dreaming; the next lines do that.
        DeXScreensaver dream = Robolectric.buildService(DeXScreensaver.class).create().get();
        // The dream host's part: the window it hands the dream, and dreaming started once attached.
        ReflectionHelpers.setField(dream, "mDispatchAfterOnAttachedToWindow", (Runnable) dream::onDreamingStarted);
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).create();
        // Hands the dream the host activity's window, called through reflection.
        ReflectionHelpers.callInstanceMethod(dream, "onWindowCreated",
                ClassParameter.from(Window.class, host.get().getWindow()));
        // Making the host visible attaches the window, which runs the runnable set above and so
        // starts dreaming.
        host.start().resume().visible();
        idle(16);
        // The dream must accept input, be fullscreen and not keep the screen bright.
        assertTrue(dream.isInteractive() && dream.isFullscreen() && !dream.isScreenBright());
        assertAnimates(dream::findViewById);
        // Stopping the dream must halt its animations.
        dream.onDreamingStopped();
        assertStill(dream::findViewById);
    }
}
