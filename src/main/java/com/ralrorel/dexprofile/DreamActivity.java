/*
 * Full-screen screensaver activity that, once attached to a window, loads its layout, hides the
 * system bars, picks a logo from the device product string and runs endlessly repeating animators
 * on two clock widgets, two logos and two groups of six ball images. Any touch or key event ends
 * it, while generic motion and trackball events pass through. Every animator is added to the
 * shared animators list so onDetachedFromWindow can cancel them all. Positions come from pxToDp,
 * which needs mContext and so works only after onAttachedToWindow has set it. A reflective
 * configuration check decides whether the activity finishes at once.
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
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * View fields stay null until onAttachedToWindow looks them up, so each start*Animation method
 * must run only after that lookup.
 */
@SuppressWarnings("ConstantConditions")
public class DreamActivity extends AppCompatActivity {

    /**
     * Both dispatchTouchEvent and dispatchKeyEvent call this just before finish; its body is
     * empty, so the call adds no effect of its own.
     */
    public void lockScreen() {

    }


    /**
     * Both logos start invisible at three-quarter scale and are pulsed in alpha and scale by
     * startLogoAnimation; phoneLogo's image is chosen from Build.PRODUCT.
     */
    private ImageView dexLogo;
    private ImageView phoneLogo;

    /**
     * Right-hand group, driven by startRightBallsAnimation with start delays of 0, 250, 400, 750,
     * 1000 and 1250 ms.
     */
    private ImageView ballView;
    private ImageView ballView2;
    private ImageView ballView3;
    private ImageView ballView4;
    private ImageView ballView5;
    private ImageView ballView6;

    /**
     * Left-hand group, driven by startLeftBallsAnimation with start delays of 3500, 3750, 3950,
     * 4250, 4500 and 4750 ms.
     */
    private ImageView leftBallView;
    private ImageView leftBallView2;
    private ImageView leftBallView3;
    private ImageView leftBallView4;
    private ImageView leftBallView5;
    private ImageView leftBallView6;

    /**
     * Pulsed in alpha and drifted by a fraction of a unit in startClockAnimation; dateWidget is
     * kept 196/density below timeWidget.
     */
    private CustomTextClock timeWidget;
    private CustomTextClock dateWidget;

    /**
     * Set to this in onAttachedToWindow; pxToDp and the logo lookup both read resources through
     * it.
     */
    private Context mContext;
    private String TAG = "DeX Screensaver Activity";

    // Every animator repeats for ever, so each is kept here to be cancelled on detach.
    private final List<Animator> animators = new ArrayList<>();

    /**
     * Generic motion, such as mouse hover or scroll, is passed on unchanged and does not end the
     * screensaver.
     */
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent motionEvent) {
        return super.dispatchGenericMotionEvent(motionEvent);
    }

    /**
     * Every touch event, starting with the first down, closes the activity; the event is still
     * passed to super so views receive it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        lockScreen();
        finish();

        return super.dispatchTouchEvent(motionEvent);
    }

    /**
     * Each key event, down or up, closes the activity, and the event is still dispatched to super
     * afterwards.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        lockScreen();
        finish();

        return super.dispatchKeyEvent(keyEvent);
    }

    /**
     * Trackball events pass through and, unlike touch and key events, do not close the activity.
     */
    @Override
    public boolean dispatchTrackballEvent(MotionEvent motionEvent) {
        return super.dispatchTrackballEvent(motionEvent);
    }

    /**
     * Nothing but the superclass call happens here; all view setup waits for onAttachedToWindow.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Must come first, because pxToDp and getIdentifier below read resources through mContext.
        this.mContext = this;

        // finish only asks for the activity to close and does not return, so the rest of the
        // setup, animators included, still runs; they are cancelled when the window detaches.
        if (!isDeXEnabled())
            finish();

        // The layout must be set before the findViewById calls below, or they would return null.
        setContentView(R.layout.dex_screensaver);

        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        this.dexLogo = findViewById(R.id.dex_logo);
        this.phoneLogo = findViewById(R.id.phone_logo);

        this.ballView = findViewById(R.id.ball_view);
        this.ballView2 = findViewById(R.id.ball_view2);
        this.ballView3 = findViewById(R.id.ball_view3);
        this.ballView4 = findViewById(R.id.ball_view4);
        this.ballView5 = findViewById(R.id.ball_view5);
        this.ballView6 = findViewById(R.id.ball_view6);

        this.leftBallView = findViewById(R.id.left_ball_view);
        this.leftBallView2 = findViewById(R.id.left_ball_view2);
        this.leftBallView3 = findViewById(R.id.left_ball_view3);
        this.leftBallView4 = findViewById(R.id.left_ball_view4);
        this.leftBallView5 = findViewById(R.id.left_ball_view5);
        this.leftBallView6 = findViewById(R.id.left_ball_view6);

        this.timeWidget = findViewById(R.id.time_widget);
        this.dateWidget = findViewById(R.id.date_widget);

        int res_id;
        // The product name is lowercased and tested in order, and the first substring match wins;
        // a name containing both "star" and "dream" gets s9_logo because "star" is tested first,
        // and a name matching none gets galaxy_logo.
        String model = Build.PRODUCT;
        if (model.toLowerCase().contains("star"))
            res_id = mContext.getResources().getIdentifier("s9_logo", "raw", mContext.getPackageName());
        else if (model.toLowerCase().contains("crown"))
            res_id = mContext.getResources().getIdentifier("note_9_logo", "raw", mContext.getPackageName());
        else if (model.toLowerCase().contains("great"))
            res_id = mContext.getResources().getIdentifier("note_8_logo", "raw", mContext.getPackageName());
        else if (model.toLowerCase().contains("dream"))
            res_id = mContext.getResources().getIdentifier("s8_logo", "raw", mContext.getPackageName());
        else
            res_id = mContext.getResources().getIdentifier("galaxy_logo", "raw", mContext.getPackageName());

        phoneLogo.setImageResource(res_id);

        // getRootView climbs from a laid-out view to the top of the hierarchy, which receives the
        // system UI flags.
        View decorView = dexLogo.getRootView();
        // Sticky immersive mode lets a swipe bring the bars back briefly, after which they hide
        // again without the app resetting the flags.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);

        // The animators are started here and cancelled when the window is detached.
        startClockAnimation();
        startLogoAnimation();

        // Both ball groups loop every 5000 ms; the right group begins within 1250 ms, the left
        // group only after 3500 ms.
        startLeftBallsAnimation();
        startRightBallsAnimation();

        // Keeps the display awake while the screensaver shows; onDetachedFromWindow clears it,
        // while the lock-screen flag below is left set.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    /**
     * Cancelling matters because every animator repeats without end and would keep updating this
     * activity's views; clearing the list means a later attach starts with an empty one rather
     * than cancelling stale animators.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        for (Animator animator : animators) {
            animator.cancel();
        }
        animators.clear();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Gives both clocks three repeating motions: an alpha pulse, a tiny vertical drift and a tiny
     * horizontal drift, each reversing at its end.
     */
    private void startClockAnimation() {

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        // The size is converted to dp. For example, a height of 2220 at density 3 gives 740.
        int height = (int)pxToDp(size.y);

        // With a single target value an ObjectAnimator starts from the property's current value,
        // so this 0.25 is the low end of the pulse that climbs to 1.0 and back.
        this.timeWidget.setAlpha(0.25f);
        this.dateWidget.setAlpha(0.25f);

        // One holder with a 1.0 target feeds both the time and date alpha animators.
        PropertyValuesHolder animAlpha = PropertyValuesHolder.ofFloat(View.ALPHA, 1.0f);

        ObjectAnimator animObject = ObjectAnimator.ofPropertyValuesHolder(timeWidget, animAlpha);
        animObject.setRepeatCount(ValueAnimator.INFINITE);
        animObject.setRepeatMode(ObjectAnimator.REVERSE);
        // 3000 ms per direction in REVERSE mode, so one full fade in and out takes 6000 ms.
        animObject.setDuration(3000);
        animObject.start();
        animators.add(animObject);

        ObjectAnimator animObject2 = ObjectAnimator.ofPropertyValuesHolder(dateWidget, animAlpha);
        animObject2.setRepeatCount(ValueAnimator.INFINITE);
        animObject2.setRepeatMode(ObjectAnimator.REVERSE);
        animObject2.setDuration(3000);
        // The date pulse lags the time pulse by 250 ms, so the two never peak together.
        animObject2.setStartDelay(250);
        animObject2.start();
        animators.add(animObject2);

        // height / 2 is integer division, so a height of 741 gives 370; at density 3 with height
        // 740, startY is 370 − 80 = 290 and endY is about 290.33.
        float startY = (height / 2) - pxToDp(240);
        float endY = startY+ pxToDp(1);
        this.timeWidget.setY(startY);
        // At density 3 the date sits 65.33 below the time, and its Y animator below keeps that
        // same offset at the far end.
        this.dateWidget.setY(startY + pxToDp(196));

        PropertyValuesHolder propertyY = PropertyValuesHolder.ofFloat(View.Y, endY);
        ObjectAnimator animatorY = ObjectAnimator.ofPropertyValuesHolder(timeWidget, propertyY);
        animatorY.setRepeatCount(ValueAnimator.INFINITE);
        animatorY.setRepeatMode(ValueAnimator.REVERSE);
        animatorY.setDuration(3000);
        animatorY.start();
        animators.add(animatorY);

        // The target adds the same 196 offset, so the date drifts in step with the time and the
        // gap between them stays fixed.
        PropertyValuesHolder propertyY2 = PropertyValuesHolder.ofFloat(View.Y, endY + pxToDp(196));
        ObjectAnimator animatorY2 = ObjectAnimator.ofPropertyValuesHolder(dateWidget, propertyY2);
        animatorY2.setRepeatCount(ValueAnimator.INFINITE);
        animatorY2.setRepeatMode(ValueAnimator.REVERSE);
        animatorY2.setDuration(3000);
        animatorY2.setStartDelay(0);
        animatorY2.start();
        animators.add(animatorY2);

        // At density 3 startX is −1 and endX about −0.67; 6000 ms per direction makes this drift
        // twice as slow as the vertical one.
        float startX = pxToDp(-3);
        float endX = startX + pxToDp(1);
        this.timeWidget.setX(startX);
        this.dateWidget.setX(startX);

        PropertyValuesHolder animationX = PropertyValuesHolder.ofFloat(View.X,  endX);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(timeWidget, animationX);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setDuration(6000);
        animator.start();
        animators.add(animator);

        PropertyValuesHolder animationX2 = PropertyValuesHolder.ofFloat(View.X,  endX);
        ObjectAnimator animator2 = ObjectAnimator.ofPropertyValuesHolder(dateWidget, animationX2);
        animator2.setRepeatCount(ValueAnimator.INFINITE);
        animator2.setRepeatMode(ValueAnimator.REVERSE);
        animator2.setDuration(6000);
        animator2.start();
        animators.add(animator2);
    }

    /**
     * Each logo grows from 0.75 to full scale while fading in over 2500 ms, then reverses. dexLogo
     * is up during 0–2500 ms and down during 2500–5000 ms, while phoneLogo starts at 2500 ms, so
     * one logo brightens as the other fades.
     */
    private void startLogoAnimation() {
        phoneLogo.setAlpha(0.0f);
        phoneLogo.setScaleX(0.75f);
        phoneLogo.setScaleY(0.75f);

        PropertyValuesHolder animAlpha = PropertyValuesHolder.ofFloat(View.ALPHA, 1.0f);
        PropertyValuesHolder animScaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0f);
        PropertyValuesHolder animScaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f);

        ObjectAnimator animObject = ObjectAnimator.ofPropertyValuesHolder(phoneLogo, animAlpha,
                animScaleX, animScaleY);
        animObject.setRepeatCount(ValueAnimator.INFINITE);
        animObject.setRepeatMode(ObjectAnimator.REVERSE);
        animObject.setDuration(2500);
        animObject.setStartDelay(2500);
        animObject.start();
        animators.add(animObject);

        dexLogo.setAlpha(0.0f);
        dexLogo.setScaleX(0.75f);
        dexLogo.setScaleY(0.75f);

        PropertyValuesHolder animAlpha2 = PropertyValuesHolder.ofFloat(View.ALPHA, 1.0f);
        PropertyValuesHolder animScaleX2 = PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0f);
        PropertyValuesHolder animScaleY2 = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f);

        ObjectAnimator animObject2 = ObjectAnimator.ofPropertyValuesHolder(dexLogo, animAlpha2,
                animScaleX2, animScaleY2);
        animObject2.setRepeatCount(ValueAnimator.INFINITE);
        animObject2.setRepeatMode(ObjectAnimator.REVERSE);
        animObject2.setDuration(2500);
        animObject2.setStartDelay(0);
        animObject2.start();
        animators.add(animObject2);
    }

    /**
     * Each ball has its own 0→1 ValueAnimator over 5000 ms whose listener maps the value v to
     * translation and scale. Worked at density 1: v=0 gives x −96, y 600, scale 4; v=0.5 gives x
     * 724, y 180, scale 2; v=1 gives x about −96, y −240, scale 0. Each ball arcs out and back
     * while rising and shrinking to nothing.
     */
    private void startLeftBallsAnimation() {

        ValueAnimator mAnimator = ValueAnimator.ofFloat(0, 1);
        mAnimator.setDuration(5000);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float)animation.getAnimatedValue();
                // value_y runs from 1 down to 0; it drives both the vertical position and the
                // scale, so a ball is largest where it starts.
                float value_y = 1 - value;

                leftBallView.setTranslationX((float)(pxToDp(820) * Math.sin(value * Math.PI)) - pxToDp(96));
                leftBallView.setTranslationY(((pxToDp(840) * value_y) - pxToDp(240)));
                leftBallView.setScaleX(value_y * 4);
                leftBallView.setScaleY(value_y * 4);
                // Visibility is set on every frame, so the ball is shown from its first update
                // after the start delay whatever its earlier state.
                leftBallView.setVisibility(View.VISIBLE);
            }
        });
        // With the default RESTART mode, each cycle jumps back to v=0, so the ball reappears at
        // full size at its starting point.
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        // The six delays step by 200–300 ms, spreading the balls along the same path instead of
        // stacking them.
        mAnimator.setStartDelay(3500);
        mAnimator.start();
        animators.add(mAnimator);

        // CENTER draws the image at its own size without fitting it to the view, so the visible
        // size comes only from setScaleX and setScaleY.
        leftBallView.setScaleType(ImageView.ScaleType.CENTER);
        leftBallView.animate().start();

        ValueAnimator mAnimator2 = ValueAnimator.ofFloat(0, 1);
        mAnimator2.setDuration(5000);
        mAnimator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float)animation.getAnimatedValue();
                float value_y = 1 - value;

                leftBallView2.setTranslationX((float)(pxToDp(820) * Math.sin(value * Math.PI)) - pxToDp(96));
                leftBallView2.setTranslationY(((pxToDp(840) * value_y) - pxToDp(240)));
                leftBallView2.setScaleX(value_y * 4);
                leftBallView2.setScaleY(value_y * 4);
                leftBallView2.setVisibility(View.VISIBLE);
            }
        });
        mAnimator2.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator2.setStartDelay(3750);
        mAnimator2.start();
        animators.add(mAnimator2);

        leftBallView2.setScaleType(ImageView.ScaleType.CENTER);
        leftBallView2.animate().start();

        ValueAnimator mAnimator3 = ValueAnimator.ofFloat(0, 1);
        mAnimator3.setDuration(5000);
        mAnimator3.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float)animation.getAnimatedValue();
                float value_y = 1 - value;

                leftBallView3.setTranslationX((float)(pxToDp(820) * Math.sin(value * Math.PI)) - pxToDp(96));
                leftBallView3.setTranslationY(((pxToDp(840) * value_y) - pxToDp(240)));
                leftBallView3.setScaleX(value_y * 4);
                leftBallView3.setScaleY(value_y * 4);
                leftBallView3.setVisibility(View.VISIBLE);
            }
        });
        mAnimator3.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator3.setStartDelay(3950);
        mAnimator3.start();
        animators.add(mAnimator3);

        leftBallView3.setScaleType(ImageView.ScaleType.CENTER);
        leftBallView3.animate().start();

        ValueAnimator mAnimator4 = ValueAnimator.ofFloat(0, 1);
        mAnimator4.setDuration(5000);
        mAnimator4.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float)animation.getAnimatedValue();
                float value_y = 1 - value;

                leftBallView4.setTranslationX((float)(pxToDp(820) * Math.sin(value * Math.PI)) - pxToDp(96));
                leftBallView4.setTranslationY(((pxToDp(840) * value_y) - pxToDp(240)));
                leftBallView4.setScaleX(value_y * 4);
                leftBallView4.setScaleY(value_y * 4);
                leftBallView4.setVisibility(View.VISIBLE);
            }
        });
        mAnimator4.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator4.setStartDelay(4250);
        mAnimator4.start();
        animators.add(mAnimator4);

        leftBallView4.setScaleType(ImageView.ScaleType.CENTER);
        leftBallView4.animate().start();

        ValueAnimator mAnimator5 = ValueAnimator.ofFloat(0, 1);
        mAnimator5.setDuration(5000);
        mAnimator5.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float)animation.getAnimatedValue();
                float value_y = 1 - value;

                leftBallView5.setTranslationX((float)(pxToDp(820) * Math.sin(value * Math.PI)) - pxToDp(96));
                leftBallView5.setTranslationY(((pxToDp(840) * value_y) - pxToDp(240)));
                leftBallView5.setScaleX(value_y * 4);
                leftBallView5.setScaleY(value_y * 4);
                leftBallView5.setVisibility(View.VISIBLE);
            }
        });
        mAnimator5.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator5.setStartDelay(4500);
        mAnimator5.start();
        animators.add(mAnimator5);

        leftBallView5.setScaleType(ImageView.ScaleType.CENTER);
        leftBallView5.animate().start();

        ValueAnimator mAnimator6 = ValueAnimator.ofFloat(0, 1);
        mAnimator6.setDuration(5000);
        mAnimator6.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float)animation.getAnimatedValue();
                float value_y = 1 - value;

                leftBallView6.setTranslationX((float)(pxToDp(820) * Math.sin(value * Math.PI)) - pxToDp(96));
                leftBallView6.setTranslationY(((pxToDp(840) * value_y) - pxToDp(240)));
                leftBallView6.setScaleX(value_y * 4);
                leftBallView6.setScaleY(value_y * 4);
                leftBallView6.setVisibility(View.VISIBLE);
            }
        });
        mAnimator6.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator6.setStartDelay(4750);
        mAnimator6.start();
        animators.add(mAnimator6);

        leftBallView6.setScaleType(ImageView.ScaleType.CENTER);
        leftBallView6.animate().start();
    }

    /**
     * Each ball's listener sets translationX = startX / sin(πv), translationY = startY / (1.75v)
     * and scale = 4v, so balls grow as v rises. With a 2220×1080 px window at density 3, startX is
     * 740 − 253.33 = 486.67 and startY is 360 − 106.67 = 253.33; at v=0.5 that gives x 486.67, y
     * about 289.5 and scale 2. As v nears 0 or 1 the divisors shrink toward zero, so the
     * translations become very large.
     */
    private void startRightBallsAnimation() {
        // The right-hand balls are anchored relative to the window size, unlike the left-hand
        // ones. The same pxToDp division is applied to width and height.
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        int width = (int)pxToDp(size.x);
        int height = (int)pxToDp(size.y);

        // startX and startY are computed once here and captured by every listener below, so a
        // later window resize does not move the balls.
        float startX = width - pxToDp(760);
        float startY = height - pxToDp(320);

        ValueAnimator mAnimator = ValueAnimator.ofFloat(0, 1);
        mAnimator.setDuration(5000);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float)animation.getAnimatedValue();

                ballView.setVisibility(View.VISIBLE);
                ballView.setTranslationX((float) (startX / Math.sin(value * Math.PI)));
                ballView.setTranslationY(startY / (1.75f * value));
                ballView.setScaleX(value * 4);
                ballView.setScaleY(value * 4);
            }
        });
        // RESTART is the default repeat mode, so each cycle returns to v=0, where the ball's scale
        // is zero.
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        // The six right-hand delays run 0, 250, 400, 750, 1000 and 1250 ms, giving uneven spacing
        // between balls.
        mAnimator.setStartDelay(0);
        mAnimator.start();
        animators.add(mAnimator);

        ballView.setScaleType(ImageView.ScaleType.CENTER);
        ballView.animate().start();

        ValueAnimator mAnimator2 = ValueAnimator.ofFloat(0, 1);
        mAnimator2.setDuration(5000);
        mAnimator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float)animation.getAnimatedValue();

                ballView2.setVisibility(View.VISIBLE);
                ballView2.setTranslationX((float) (startX / Math.sin(value * Math.PI)));
                ballView2.setTranslationY(startY / (1.75f * value));
                ballView2.setScaleX(value * 4);
                ballView2.setScaleY(value * 4);
            }
        });
        mAnimator2.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator2.setStartDelay(250);
        mAnimator2.start();
        animators.add(mAnimator2);

        ballView2.setScaleType(ImageView.ScaleType.CENTER);
        ballView2.animate().start();

        ValueAnimator mAnimator3 = ValueAnimator.ofFloat(0, 1);
        mAnimator3.setDuration(5000);
        mAnimator3.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float)animation.getAnimatedValue();

                ballView3.setVisibility(View.VISIBLE);
                ballView3.setTranslationX((float) (startX / Math.sin(value * Math.PI)));
                ballView3.setTranslationY(startY / (1.75f * value));
                ballView3.setScaleX(value * 4);
                ballView3.setScaleY(value * 4);
            }
        });
        mAnimator3.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator3.setStartDelay(400);
        mAnimator3.start();
        animators.add(mAnimator3);

        ballView3.setScaleType(ImageView.ScaleType.CENTER);
        ballView3.animate().start();

        ValueAnimator mAnimator4 = ValueAnimator.ofFloat(0, 1);
        mAnimator4.setDuration(5000);
        mAnimator4.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float)animation.getAnimatedValue();

                ballView4.setVisibility(View.VISIBLE);
                ballView4.setTranslationX((float) (startX / Math.sin(value * Math.PI)));
                ballView4.setTranslationY(startY / (1.75f * value));
                ballView4.setScaleX(value * 4);
                ballView4.setScaleY(value * 4);
            }
        });
        mAnimator4.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator4.setStartDelay(750);
        mAnimator4.start();
        animators.add(mAnimator4);

        ballView4.setScaleType(ImageView.ScaleType.CENTER);
        ballView4.animate().start();

        ValueAnimator mAnimator5 = ValueAnimator.ofFloat(0, 1);
        mAnimator5.setDuration(5000);
        mAnimator5.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float)animation.getAnimatedValue();

                ballView5.setVisibility(View.VISIBLE);
                ballView5.setTranslationX((float) (startX / Math.sin(value * Math.PI)));
                ballView5.setTranslationY(startY / (1.75f * value));
                ballView5.setScaleX(value * 4);
                ballView5.setScaleY(value * 4);
            }
        });
        mAnimator5.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator5.setStartDelay(1000);
        mAnimator5.start();
        animators.add(mAnimator5);

        ballView5.setScaleType(ImageView.ScaleType.CENTER);
        ballView5.animate().start();

        ValueAnimator mAnimator6 = ValueAnimator.ofFloat(0, 1);
        mAnimator6.setDuration(5000);
        mAnimator6.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float)animation.getAnimatedValue();

                ballView6.setVisibility(View.VISIBLE);
                ballView6.setTranslationX((float) (startX / Math.sin(value * Math.PI)));
                ballView6.setTranslationY(startY / (1.75f * value));
                ballView6.setScaleX(value * 4);
                ballView6.setScaleY(value * 4);
            }
        });
        mAnimator6.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator6.setStartDelay(1250);
        mAnimator6.start();
        animators.add(mAnimator6);

        ballView6.setScaleType(ImageView.ScaleType.CENTER);
        ballView6.animate().start();
    }

    /**
     * Divides by the display density taken from mContext, which must already be set; for example
     * 240 at density 2.75 gives about 87.27, and a density of 1 returns the input unchanged.
     */
    private float pxToDp(float px) {
        return px / mContext.getResources().getDisplayMetrics().density;
    }

    /**
     * Returns true only when both desktop-mode configuration fields exist and the instance value
     * equals the class constant; any missing field or reflection failure leaves false, which makes
     * onAttachedToWindow finish the activity.
     */
    boolean isDeXEnabled() {
        boolean dexEnabled = false;
        Configuration config = getResources().getConfiguration();
        try {
            // Samsung-only Configuration fields, read via reflection
            Class configClass = config.getClass();
            // For a static field getInt ignores its argument, so passing configClass still reads
            // the constant, while the instance field is read from config itself.
            if (configClass.getField("SEM_DESKTOP_MODE_ENABLED").getInt(configClass)
                    == configClass.getField("semDesktopModeEnabled").getInt(config)) {
                dexEnabled = true;
            }
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        } catch (IllegalArgumentException e) {
        }
        // Each caught exception is swallowed and leaves the value at false, so the method never
        // throws for these failures.
        return dexEnabled;
    }

}
