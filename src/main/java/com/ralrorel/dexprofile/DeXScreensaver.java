/*
 * Runs a dream (screensaver) that closes itself unless a desktop-mode configuration check passes.
 * It then shows a phone logo chosen from the build's product string, a clock and date, and two
 * groups of six ball images. onAttachedToWindow inflates the layout and looks up every view, and
 * onDreamingStarted starts four groups of endlessly repeating animators on them. onDreamingStopped
 * cancels those animators through the shared animators list. The view fields are filled on attach
 * and only read by the start methods, so attaching must come before dreaming starts, which is the
 * DreamService lifecycle order. pxToDp divides by the display density and is applied to screen
 * sizes and fixed offsets alike.
 */
package com.ralrorel.dexprofile;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.service.dreams.DreamService;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class DeXScreensaver extends DreamService {
    /**
     * Set to the service itself in onAttachedToWindow. pxToDp reads resources through it, so
     * calling pxToDp before attach would dereference null.
     */
    private Context mContext;

    private ImageView dexLogo;
    private ImageView phoneLogo;

    /**
     * Both clock widgets are looked up on attach, then faded and nudged by startClockAnimation.
     */
    private CustomTextClock timeWidget;
    private CustomTextClock dateWidget;

    /**
     * Right-hand group. Each ball has its own animator in startRightBallsAnimation and differs
     * only by its start delay.
     */
    private ImageView ballView;
    private ImageView ballView2;
    private ImageView ballView3;
    private ImageView ballView4;
    private ImageView ballView5;
    private ImageView ballView6;

    /**
     * Left-hand group, driven the same way by startLeftBallsAnimation on a different path.
     */
    private ImageView leftBallView;
    private ImageView leftBallView2;
    private ImageView leftBallView3;
    private ImageView leftBallView4;
    private ImageView leftBallView5;
    private ImageView leftBallView6;

    private String TAG = "DeX Screensaver";

    // Every animator repeats for ever, so each is kept here to be cancelled when dreaming stops.
    private final List<Animator> animators = new ArrayList<>();

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        mContext = DeXScreensaver.this;

        // finish() does not return from this method, so the window setup and view lookups below
        // still run after it.
        if (!isDeXEnabled()) {
            finish(); // If DeX is not detected, close the screen saver
        }

        // Interactive means the dream receives input itself rather than being dismissed by a
        // touch. Not bright lets the system dim the screen while it runs.
        setInteractive(true);
        setFullscreen(true);
        setScreenBright(false);
        // The layout must be set before the findViewById calls below, because they search this
        // content view.
        setContentView(R.layout.dex_screensaver);

        dexLogo = findViewById(R.id.dex_logo);
        phoneLogo = findViewById(R.id.phone_logo);

        ballView = findViewById(R.id.ball_view);
        ballView2 = findViewById(R.id.ball_view2);
        ballView3 = findViewById(R.id.ball_view3);
        ballView4 = findViewById(R.id.ball_view4);
        ballView5 = findViewById(R.id.ball_view5);
        ballView6 = findViewById(R.id.ball_view6);

        leftBallView = findViewById(R.id.left_ball_view);
        leftBallView2 = findViewById(R.id.left_ball_view2);
        leftBallView3 = findViewById(R.id.left_ball_view3);
        leftBallView4 = findViewById(R.id.left_ball_view4);
        leftBallView5 = findViewById(R.id.left_ball_view5);
        leftBallView6 = findViewById(R.id.left_ball_view6);

        timeWidget = findViewById(R.id.time_widget);
        dateWidget = findViewById(R.id.date_widget);

        int phoneLogoResId;

        // The lowercased product string is tested in this order, and the first substring that
        // matches picks the raw resource name. A product containing both "star" and "dream" gets
        // s9_logo. Anything that matches none falls back to galaxy_logo.
        if (Build.PRODUCT.toLowerCase().contains("star")) {
            phoneLogoResId = mContext.getResources().getIdentifier("s9_logo", "raw", mContext.getPackageName());
        }
        else if (Build.PRODUCT.toLowerCase().contains("crown")) {
            phoneLogoResId = mContext.getResources().getIdentifier("note_9_logo", "raw", mContext.getPackageName());
        }
        else if (Build.PRODUCT.toLowerCase().contains("great")) {
            phoneLogoResId = mContext.getResources().getIdentifier("note_8_logo", "raw", mContext.getPackageName());
        }
        else if (Build.PRODUCT.toLowerCase().contains("dream")) {
            phoneLogoResId = mContext.getResources().getIdentifier("s8_logo", "raw", mContext.getPackageName());
        }
        else {
            phoneLogoResId = mContext.getResources().getIdentifier("galaxy_logo", "raw", mContext.getPackageName());
        }

        // The id comes from a name lookup at run time rather than a compiled R constant, so the
        // chosen raw resource must exist in this package under that exact name.
        phoneLogo.setImageResource(phoneLogoResId);
    }

    @Override
    public void onDreamingStarted() {
        super.onDreamingStarted();

        // These flags hide the status and navigation bars and lay content out beneath them. With
        // immersive sticky, a swipe shows the bars only briefly before they hide again.
        dexLogo.getRootView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN);

        // Each start method appends every animator it creates to animators. The four have no
        // dependency on one another's order.
        startClockAnimation();
        startLogoAnimation();
        startLeftBallsAnimation();
        startRightBallsAnimation();
    }

    @Override
    public void onDreamingStopped() {
        super.onDreamingStopped();
        // Cancelling stops each infinite animator. Clearing the list afterwards means a later
        // onDreamingStarted starts from an empty list, instead of cancelling stale animators a
        // second time.
        for (Animator animator : animators) {
            animator.cancel();
        }
        animators.clear();
    }

    @Override
    public void onDetachedFromWindow() {
        // Only delegates to the superclass. Cleanup happens in onDreamingStopped.
        super.onDetachedFromWindow();
    }

    private void startClockAnimation() {
        Point size = new Point();
        // getSize gives the display size in pixels, which is then turned into dp.
        getWindowManager().getDefaultDisplay().getSize(size);

        // The display size in pixels is converted to dp; for example 1080 px at density 2 gives 540.
        int screenHeight = (int) pxToDp(size.y);

        // Integer division rounds down, so a height of 541 gives a center of 270.
        int centerScreenY = screenHeight / 2;

        // Setting the starting alpha matters because the alpha holder below gives only an end
        // value. The animator reads its start value from the view's current alpha, so each widget
        // fades between 0.25 and 1.
        timeWidget.setAlpha(0.25f);
        dateWidget.setAlpha(0.25f);

        int DURATION = 3000;
        int DELAY = 250;

        // A single holder is shared by the time and date animators. Each animator applies it to
        // its own target.
        PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat(View.ALPHA, 1f);

        ObjectAnimator alphaClockAnimator = ObjectAnimator.ofPropertyValuesHolder(timeWidget, alpha);
        alphaClockAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        // REVERSE makes each cycle run back from 1 to 0.25, so the widgets pulse instead of
        // jumping back to dim.
        alphaClockAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        alphaClockAnimator.setDuration(DURATION);
        alphaClockAnimator.start();
        animators.add(alphaClockAnimator);

        ObjectAnimator alphaDateAnimator = ObjectAnimator.ofPropertyValuesHolder(dateWidget, alpha);
        alphaDateAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        alphaDateAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        alphaDateAnimator.setDuration(DURATION);
        // Only the date fade is delayed by 250 ms, so the date lags the time by a quarter second
        // on the first pass. A start delay applies only once, before the first cycle.
        alphaDateAnimator.setStartDelay(DELAY);
        alphaDateAnimator.start();
        animators.add(alphaDateAnimator);

        // The target is one converted unit below the starting Y, which produces a small bob. At
        // density 2 with a 1080 px tall display: the center is 270, pxToDp(240) is 120, the time
        // starts at Y 150 and moves to 150.5.
        float yPosToAnimate = (centerScreenY - pxToDp(240)) + pxToDp(1);
        // The positions are set before the Y animators start because those animators take their
        // start value from the current Y. timeWidget.getY() on the next line reads the value just
        // set, so the date sits pxToDp(196) below the time (98 at density 2, giving Y 248).
        timeWidget.setY(centerScreenY - pxToDp(240));
        dateWidget.setY(timeWidget.getY() + pxToDp(196));

        PropertyValuesHolder translationY = PropertyValuesHolder.ofFloat(View.Y, yPosToAnimate);

        ObjectAnimator clockTranslationYAnimator = ObjectAnimator.ofPropertyValuesHolder(timeWidget, translationY);
        clockTranslationYAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        clockTranslationYAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        clockTranslationYAnimator.setDuration(DURATION);
        clockTranslationYAnimator.start();
        animators.add(clockTranslationYAnimator);

        // The date's target keeps the same 196 offset, so both widgets move together and keep
        // their spacing.
        PropertyValuesHolder translationY2 = PropertyValuesHolder.ofFloat(View.Y, yPosToAnimate + pxToDp(196));

        ObjectAnimator dateTranslationYAnimator = ObjectAnimator.ofPropertyValuesHolder(dateWidget, translationY2);
        dateTranslationYAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        dateTranslationYAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        dateTranslationYAnimator.setDuration(DURATION);
        // Unlike its fade, the date's vertical motion starts with no delay, so it stays in step
        // with the time's motion.
        dateTranslationYAnimator.setStartDelay(0);
        dateTranslationYAnimator.start();
        animators.add(dateTranslationYAnimator);

        int LONG_DURATION = 6000;

        // At density 2, X starts at -1.5 and moves to -1.0. The 6000 ms duration makes this
        // sideways drift twice as slow as the vertical bob.
        float xPos = pxToDp(-3);
        float xPosToAnimate = xPos + pxToDp(1);
        timeWidget.setX(xPos);
        dateWidget.setX(xPos);

        PropertyValuesHolder translationX = PropertyValuesHolder.ofFloat(View.X, xPosToAnimate);

        ObjectAnimator clockTranslationXAnimator = ObjectAnimator.ofPropertyValuesHolder(timeWidget, translationX);
        clockTranslationXAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        clockTranslationXAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        clockTranslationXAnimator.setDuration(LONG_DURATION);
        clockTranslationXAnimator.start();
        animators.add(clockTranslationXAnimator);

        PropertyValuesHolder translationX2 = PropertyValuesHolder.ofFloat(View.X, xPosToAnimate);

        ObjectAnimator dateTranslationXAnimator = ObjectAnimator.ofPropertyValuesHolder(dateWidget, translationX2);
        dateTranslationXAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        dateTranslationXAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        dateTranslationXAnimator.setDuration(LONG_DURATION);
        dateTranslationXAnimator.start();
        animators.add(dateTranslationXAnimator);
    }

    private void startLogoAnimation() {
        // The logo starts hidden at three-quarter size. The holders below give only end values, so
        // alpha 0 and scale 0.75 become the start of each cycle.
        phoneLogo.setAlpha(0f);
        phoneLogo.setScaleX(0.75f);
        phoneLogo.setScaleY(0.75f);

        int DURATION = 2500;

        PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat(View.ALPHA, 1f);
        // Despite their names, transX and transY drive SCALE_X and SCALE_Y, so the logo grows to
        // full size as it fades in.
        PropertyValuesHolder transX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1f);
        PropertyValuesHolder transY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f);

        ObjectAnimator phoneLogoAlphaAnimator = ObjectAnimator.ofPropertyValuesHolder(phoneLogo, alpha, transX, transY);
        phoneLogoAlphaAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        phoneLogoAlphaAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        phoneLogoAlphaAnimator.setDuration(DURATION);
        // The phone logo waits one full duration before starting, and the DeX logo has no delay.
        // With REVERSE repeats and equal 2500 ms durations, the phone logo begins fading in just
        // as the DeX logo starts fading out, so the two alternate.
        phoneLogoAlphaAnimator.setStartDelay(DURATION);
        phoneLogoAlphaAnimator.start();
        animators.add(phoneLogoAlphaAnimator);

        dexLogo.setAlpha(0f);
        dexLogo.setScaleX(0.75f);
        dexLogo.setScaleY(0.75f);

        PropertyValuesHolder alpha2 = PropertyValuesHolder.ofFloat(View.ALPHA, 1f);
        PropertyValuesHolder transX2 = PropertyValuesHolder.ofFloat(View.SCALE_X, 1f);
        PropertyValuesHolder transY2 = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f);

        ObjectAnimator dexLogoAlphaAnimator = ObjectAnimator.ofPropertyValuesHolder(dexLogo, alpha2, transX2, transY2);
        dexLogoAlphaAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        dexLogoAlphaAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        dexLogoAlphaAnimator.setDuration(DURATION);
        dexLogoAlphaAnimator.setStartDelay(0);
        dexLogoAlphaAnimator.start();
        animators.add(dexLogoAlphaAnimator);
    }

    private void startLeftBallsAnimation() {
        // Each left ball gets its own 0 to 1 animator over 5000 ms. With no repeat mode set, each
        // cycle restarts at 0, so the ball jumps back to its first position.
        ValueAnimator leftBallAnimator = ValueAnimator.ofFloat(0, 1);
        leftBallAnimator.setDuration(5000);

        leftBallAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // X follows a sine arc out and back, Y falls linearly from pxToDp(840) as value
                // rises, and scale shrinks from 4 to 0. At density 2 and value 0.5: X = 410 × 1 −
                // 48 = 362, Y = 420 × 0.5 − 120 = 90, scale 2. At value 0 the offsets are X −48
                // and Y 300.
                float value = (float) animation.getAnimatedValue();
                float scale = 1 - value;

                leftBallView.setTranslationX((float) (pxToDp(820) * Math.sin(Math.PI * value)) - pxToDp(96));
                leftBallView.setTranslationY(pxToDp(840) * scale - pxToDp(240));

                leftBallView.setScaleX(scale * 4f);
                leftBallView.setScaleY(scale * 4f);

                // Visibility is forced on each frame, so the ball keeps the layout's visibility
                // until its first frame after the start delay.
                leftBallView.setVisibility(View.VISIBLE);
            }
        });

        leftBallAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        // The start delays for the six left balls are 3500, 3750, 3950, 4250, 4500 and 4750 ms.
        // They stagger the balls along the same path and apply only to the first cycle, after
        // which all six share the 5000 ms period.
        leftBallAnimator.setStartDelay(3500);
        leftBallAnimator.start();
        animators.add(leftBallAnimator);

        // CENTER draws the image at its own size in the middle of the view instead of scaling it
        // to the bounds. Any size change comes from the scale set in the listener.
        leftBallView.setScaleType(ImageView.ScaleType.CENTER);
        leftBallView.animate()
                .start();

        ValueAnimator leftBallAnimator2 = ValueAnimator.ofFloat(0, 1);
        leftBallAnimator2.setDuration(5000);

        leftBallAnimator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                float scale = 1 - value;

                leftBallView2.setTranslationX((float) (pxToDp(820) * Math.sin(Math.PI * value)) - pxToDp(96));
                leftBallView2.setTranslationY(pxToDp(840) * scale - pxToDp(240));

                leftBallView2.setScaleX(scale * 4f);
                leftBallView2.setScaleY(scale * 4f);

                leftBallView2.setVisibility(View.VISIBLE);
            }
        });

        leftBallAnimator2.setRepeatCount(ObjectAnimator.INFINITE);
        // This delay is 250 ms after the first left ball.
        leftBallAnimator2.setStartDelay(3750);
        leftBallAnimator2.start();
        animators.add(leftBallAnimator2);

        leftBallView2.setScaleType(ImageView.ScaleType.CENTER);
        leftBallView2.animate()
                .start();

        ValueAnimator leftBallAnimator3 = ValueAnimator.ofFloat(0, 1);
        leftBallAnimator3.setDuration(5000);

        leftBallAnimator3.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                float scale = 1 - value;

                leftBallView3.setTranslationX((float) (pxToDp(820) * Math.sin(Math.PI * value)) - pxToDp(96));
                leftBallView3.setTranslationY(pxToDp(840) * scale - pxToDp(240));

                leftBallView3.setScaleX(scale * 4f);
                leftBallView3.setScaleY(scale * 4f);

                leftBallView3.setVisibility(View.VISIBLE);
            }
        });

        leftBallAnimator3.setRepeatCount(ObjectAnimator.INFINITE);
        // This delay is 200 ms after the second.
        leftBallAnimator3.setStartDelay(3950);
        leftBallAnimator3.start();
        animators.add(leftBallAnimator3);

        leftBallView3.setScaleType(ImageView.ScaleType.CENTER);
        leftBallView3.animate()
                .start();

        ValueAnimator leftBallAnimator4 = ValueAnimator.ofFloat(0, 1);
        leftBallAnimator4.setDuration(5000);

        leftBallAnimator4.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                float scale = 1 - value;

                leftBallView4.setTranslationX((float) (pxToDp(820) * Math.sin(Math.PI * value)) - pxToDp(96));
                leftBallView4.setTranslationY(pxToDp(840) * scale - pxToDp(240));

                leftBallView4.setScaleX(scale * 4f);
                leftBallView4.setScaleY(scale * 4f);

                leftBallView4.setVisibility(View.VISIBLE);
            }
        });

        leftBallAnimator4.setRepeatCount(ObjectAnimator.INFINITE);
        // This delay is 300 ms after the third.
        leftBallAnimator4.setStartDelay(4250);
        leftBallAnimator4.start();
        animators.add(leftBallAnimator4);

        leftBallView4.setScaleType(ImageView.ScaleType.CENTER);
        leftBallView4.animate()
                .start();

        ValueAnimator leftBallAnimator5 = ValueAnimator.ofFloat(0, 1);
        leftBallAnimator5.setDuration(5000);

        leftBallAnimator5.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                float scale = 1 - value;

                leftBallView5.setTranslationX((float) (pxToDp(820) * Math.sin(Math.PI * value)) - pxToDp(96));
                leftBallView5.setTranslationY(pxToDp(840) * scale - pxToDp(240));

                leftBallView5.setScaleX(scale * 4f);
                leftBallView5.setScaleY(scale * 4f);

                leftBallView5.setVisibility(View.VISIBLE);
            }
        });

        leftBallAnimator5.setRepeatCount(ObjectAnimator.INFINITE);
        // This delay is 250 ms after the fourth.
        leftBallAnimator5.setStartDelay(4500);
        leftBallAnimator5.start();
        animators.add(leftBallAnimator5);

        leftBallView5.setScaleType(ImageView.ScaleType.CENTER);
        leftBallView5.animate()
                .start();

        ValueAnimator leftBallAnimator6 = ValueAnimator.ofFloat(0, 1);
        leftBallAnimator6.setDuration(5000);

        leftBallAnimator6.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                float scale = 1 - value;

                leftBallView6.setTranslationX((float) (pxToDp(820) * Math.sin(Math.PI * value)) - pxToDp(96));
                leftBallView6.setTranslationY(pxToDp(840) * scale - pxToDp(240));

                leftBallView6.setScaleX(scale * 4f);
                leftBallView6.setScaleY(scale * 4f);

                leftBallView6.setVisibility(View.VISIBLE);
            }
        });

        leftBallAnimator6.setRepeatCount(ObjectAnimator.INFINITE);
        // This delay is 250 ms after the fifth, which puts the six starts within 1250 ms of each
        // other.
        leftBallAnimator6.setStartDelay(4750);
        leftBallAnimator6.start();
        animators.add(leftBallAnimator6);

        leftBallView6.setScaleType(ImageView.ScaleType.CENTER);
        leftBallView6.animate()
                .start();
    }

    private void startRightBallsAnimation() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);

        // The cast to int truncates the dp size, so fractional dp are dropped before the offsets
        // are derived.
        int screenWidth = (int) pxToDp(size.x);
        int screenHeight = (int) pxToDp(size.y);

        // The path is tied to the display size, so the balls' offsets follow the screen width and
        // height after pxToDp has been applied.
        float xPosPart1 = screenWidth - pxToDp(760);
        // Both values are captured once by the listeners below. A display size change during the
        // dream does not reach them until onDreamingStarted runs again. At density 2 on a 1920 ×
        // 1080 px display: width 960 and height 540 dp, so xPosPart1 = 960 − 380 = 580 and
        // yPosPart1 = 540 − 160 = 380.
        float yPosPart1 = screenHeight - pxToDp(320);

        ValueAnimator rightBallAnimator = ValueAnimator.ofFloat(0, 1);
        rightBallAnimator.setDuration(5000);

        rightBallAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // X divides xPosPart1 by sin(π·value), so X is smallest at value 0.5, where the
                // sine is 1. Y divides yPosPart1 by 1.75·value, so Y falls as value rises. With
                // the numbers above: value 0.5 gives X 580, Y ≈ 434.3 and scale 2. Value 0.25
                // gives X ≈ 820.2, Y ≈ 868.6 and scale 1.
                float value = (float) animation.getAnimatedValue();

                ballView.setVisibility(View.VISIBLE);

                ballView.setTranslationX((float) (xPosPart1 / Math.sin(Math.PI * value)));
                ballView.setTranslationY(yPosPart1 / (1.75f * value));

                // Scale grows from 0 to 4 here, the opposite of the left balls, which shrink.
                ballView.setScaleX(value * 4f);
                ballView.setScaleY(value * 4f);
            }
        });

        rightBallAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        // The start delays for the six right balls are 0, 250, 400, 750, 1000 and 1250 ms. Like
        // the left group, they only offset the first cycle of a shared 5000 ms period.
        rightBallAnimator.setStartDelay(0);
        rightBallAnimator.start();
        animators.add(rightBallAnimator);

        ballView.setScaleType(ImageView.ScaleType.CENTER);
        ballView.animate()
                .start();

        ValueAnimator rightBallAnimator2 = ValueAnimator.ofFloat(0, 1);
        rightBallAnimator2.setDuration(5000);

        rightBallAnimator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();

                ballView2.setVisibility(View.VISIBLE);

                ballView2.setTranslationX((float) (xPosPart1 / Math.sin(Math.PI * value)));
                ballView2.setTranslationY(yPosPart1 / (1.75f * value));

                ballView2.setScaleX(value * 4f);
                ballView2.setScaleY(value * 4f);
            }
        });

        rightBallAnimator2.setRepeatCount(ObjectAnimator.INFINITE);
        // This ball starts 250 ms after the first.
        rightBallAnimator2.setStartDelay(250);
        rightBallAnimator2.start();
        animators.add(rightBallAnimator2);

        ballView2.setScaleType(ImageView.ScaleType.CENTER);
        ballView2.animate()
                .start();

        ValueAnimator rightBallAnimator3 = ValueAnimator.ofFloat(0, 1);
        rightBallAnimator3.setDuration(5000);

        rightBallAnimator3.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();

                ballView3.setVisibility(View.VISIBLE);

                ballView3.setTranslationX((float) (xPosPart1 / Math.sin(Math.PI * value)));
                ballView3.setTranslationY(yPosPart1 / (1.75f * value));

                ballView3.setScaleX(value * 4f);
                ballView3.setScaleY(value * 4f);
            }
        });

        rightBallAnimator3.setRepeatCount(ObjectAnimator.INFINITE);
        // This delay is 150 ms after the second.
        rightBallAnimator3.setStartDelay(400);
        rightBallAnimator3.start();
        animators.add(rightBallAnimator3);

        ballView3.setScaleType(ImageView.ScaleType.CENTER);
        ballView3.animate()
                .start();

        ValueAnimator rightBallAnimator4 = ValueAnimator.ofFloat(0, 1);
        rightBallAnimator4.setDuration(5000);

        rightBallAnimator4.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();

                ballView4.setVisibility(View.VISIBLE);

                ballView4.setTranslationX((float) (xPosPart1 / Math.sin(Math.PI * value)));
                ballView4.setTranslationY(yPosPart1 / (1.75f * value));

                ballView4.setScaleX(value * 4f);
                ballView4.setScaleY(value * 4f);
            }
        });

        rightBallAnimator4.setRepeatCount(ObjectAnimator.INFINITE);
        // This delay is 350 ms after the third.
        rightBallAnimator4.setStartDelay(750);
        rightBallAnimator4.start();
        animators.add(rightBallAnimator4);

        ballView4.setScaleType(ImageView.ScaleType.CENTER);
        ballView4.animate()
                .start();

        ValueAnimator rightBallAnimator5 = ValueAnimator.ofFloat(0, 1);
        rightBallAnimator5.setDuration(5000);

        rightBallAnimator5.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();

                ballView5.setVisibility(View.VISIBLE);

                ballView5.setTranslationX((float) (xPosPart1 / Math.sin(Math.PI * value)));
                ballView5.setTranslationY(yPosPart1 / (1.75f * value));

                ballView5.setScaleX(value * 4f);
                ballView5.setScaleY(value * 4f);
            }
        });

        rightBallAnimator5.setRepeatCount(ObjectAnimator.INFINITE);
        // This delay is 250 ms after the fourth.
        rightBallAnimator5.setStartDelay(1000);
        rightBallAnimator5.start();
        animators.add(rightBallAnimator5);

        ballView5.setScaleType(ImageView.ScaleType.CENTER);
        ballView5.animate()
                .start();

        ValueAnimator rightBallAnimator6 = ValueAnimator.ofFloat(0, 1);
        rightBallAnimator6.setDuration(5000);

        rightBallAnimator6.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();

                ballView6.setVisibility(View.VISIBLE);

                ballView6.setTranslationX((float) (xPosPart1 / Math.sin(Math.PI * value)));
                ballView6.setTranslationY(yPosPart1 / (1.75f * value));

                ballView6.setScaleX(value * 4f);
                ballView6.setScaleY(value * 4f);
            }
        });

        rightBallAnimator6.setRepeatCount(ObjectAnimator.INFINITE);
        // The last right ball starts 1250 ms after the first.
        rightBallAnimator6.setStartDelay(1250);
        rightBallAnimator6.start();
        animators.add(rightBallAnimator6);

        ballView6.setScaleType(ImageView.ScaleType.CENTER);
        ballView6.animate()
                .start();
    }

    /**
     * Divides by the density factor from the resources' display metrics. For example, 240 at
     * density 3 gives 80. It is applied both to measured screen sizes and to the fixed offsets in
     * the animation code.
     */
    private float pxToDp(float px) {
        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        return px / displayMetrics.density;
    }

    boolean isDeXEnabled() {
        // Reads two int fields of the Configuration class by reflection, since they are not part
        // of the public Android API. The static field's value is compared with this
        // configuration's own field, and only equality reports enabled.
        Configuration config = getResources().getConfiguration();

        // Stays false when either field is missing or cannot be read as an int. The catch below
        // swallows those cases, so a configuration without these fields makes onAttachedToWindow
        // call finish().
        boolean isDeXEnabled = false;

        try {
            Class<?> configClass = config.getClass();

            // getField finds public fields, including inherited ones. For a static field, getInt
            // ignores the object passed to it, so passing configClass there has no effect on the
            // value read.
            if (configClass.getField("SEM_DESKTOP_MODE_ENABLED").getInt(configClass) == configClass.getField("semDesktopModeEnabled").getInt(config)) {
                isDeXEnabled = true;
            }
        }
        catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException ignored) {

        }

        return isDeXEnabled;
    }
}
