/*
 * Shows the launch screen and then moves to MainActivity. For free users or on first download, it
 * starts a countdown, initializes the Mobile Ads SDK, loads a native ad into the template view and
 * plays the title and logo animations. The countdown ending, or a tap on the counter after SDK
 * init, opens MainActivity and finishes. Other users see the VIP badge and leave after one second.
 * onDestroy cancels the timer and frees the native ad.
 */
package com.mt.downloader;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.mt.downloader.ui.ParentActivity;
import com.wbtake.downloader.R;

import java.util.Map;

import app.billing.AdConfig;
import app.billing.AdLoaderFactory;
import app.billing.AdPolicy;

import display.DensityUtils;

import log.Logger;

public class SplashActivity extends ParentActivity {
    /**
     * Countdown length in seconds; createTimer multiplies it by 1000, giving a 6000 ms timer that
     * ticks every 1000 ms.
     */
    private static final long COUNTER_TIME = 6;
    private long secondsRemaining;
    /**
     * Set by the SDK initialization callback; until then a tap on the counter is ignored.
     */
    private boolean isAdInited = false;
    private ImageView mLogoIv;
    private TextView mAppTv;
    private TemplateView mTemplateView;
    private CountDownTimer countDownTimer;

    private void createTimer(long seconds) {
        final TextView counterTv = findViewById(R.id.timer);
        countDownTimer = new CountDownTimer(seconds * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds up so the label shows whole seconds left: at 5999 ms, 5999/1000 = 5, plus
                // 1 shows 6.
                secondsRemaining = ((millisUntilFinished / 1000) + 1);
                counterTv.setText("" + secondsRemaining);
            }

            @Override
            public void onFinish() {
                secondsRemaining = 0;
                // The countdown ran out, so leave for MainActivity whether or not the ad loaded.
                startNewActivity(MainActivity.class);
                finish();
            }
        };
        countDownTimer.start();
        // Cancelling the timer first keeps onFinish from opening MainActivity a second time.
        counterTv.setOnClickListener(view -> {
            if (isAdInited) {
                countDownTimer.cancel();
                startNewActivity(MainActivity.class);
                finish();
            }
        });
    }

    private void initAd() {
        if (AdPolicy.isFreeUser() || AdPolicy.isFirstDownload()) {
            // The timer starts before SDK initialization finishes, so the screen still ends after
            // the countdown if initialization never calls back.
            createTimer(COUNTER_TIME);
            // Init Ad Sdk
            MobileAds.initialize(this, initializationStatus -> {
                isAdInited = true;
                // The template is made visible only in onAdLoaded, so a failed load never reveals
                // it.
                mTemplateView = findViewById(R.id.my_template);
                AdLoaderFactory.loadNativeAd(mTemplateView, AdConfig.getNativeAdUnitId(), new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        mTemplateView.setVisibility(View.VISIBLE);
                    }
                });
                // Logs each adapter's state, latency and description; a null map is skipped.
                Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                if (statusMap != null) {
                    for (String key : statusMap.keySet()) {
                        AdapterStatus status = statusMap.get(key);
                        Logger.tag("MtDownload").d("onInitializationComplete:\n" +
                                "key:" + key + ",\n" +
                                "InitializationState:" + status.getInitializationState() + ",\n" +
                                "Latency:" + status.getLatency() + ",\n" +
                                "Description:" + status.getDescription());
                    }
                }
            });
            loadUpAnimation();
        } else {
            // Non-ad path: shows the VIP badge, hides the countdown and opens MainActivity after
            // 1000 ms.
            findViewById(R.id.iv_vip).setVisibility(View.VISIBLE);
            findViewById(R.id.timer).setVisibility(View.GONE);
            mLogoIv.setVisibility(View.VISIBLE);
            mLogoIv.postDelayed(() -> {
                startNewActivity(MainActivity.class);
                finish();
            }, 1000);
        }
    }

    private void loadUpAnimation() {
        // Animate
        ObjectAnimator enterAnimator = ObjectAnimator.ofFloat(mAppTv, "translationY",
                DensityUtils.getScreenHeight() / 2, 0);
        enterAnimator.setDuration(1250);
        enterAnimator.start();

        // The logo sequence starts 500 ms into the 1250 ms title slide, so the two overlap.
        mAppTv.postDelayed(this::loadDownAnimation, 500);
    }

    private void loadDownAnimation() {
        AnimatorSet animatorSet = new AnimatorSet();//组合动画

        ObjectAnimator slideDown = ObjectAnimator.ofFloat(mLogoIv, "translationY",
                -DensityUtils.getScreenHeight() / 2, 0);
        slideDown.setDuration(1050);
        ObjectAnimator enterAnimator = ObjectAnimator.ofFloat(mLogoIv, "alpha",
                0.2f, 1f);
        enterAnimator.setDuration(1500);
        int w_px = DensityUtils.getScreenWidth();
        // Shake offset is half the screen width minus the logo width; a 1080 px screen and a 200
        // px logo give 340 px each way.
        int w = (w_px / 2) - mLogoIv.getWidth();
        //Object animator
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mLogoIv, "translationX", 0, -w, w, 0);
        objectAnimator.setInterpolator(new OvershootInterpolator());
        objectAnimator.setDuration(500);
        objectAnimator.setRepeatCount(0);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The logo is made visible here, when the sequence begins.
                mLogoIv.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        // Runs slide (1050 ms), shake (500 ms) and fade from 0.2 to 1 alpha (1500 ms) one after
        // another, about 3050 ms in total.
        animatorSet.playSequentially(slideDown, objectAnimator, enterAnimator);
        animatorSet.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_activity);
        mLogoIv = findViewById(R.id.iv_logo);
        mAppTv = findViewById(R.id.tv_app);
        // initAd uses mLogoIv and mAppTv, so both views are looked up first.
        initAd();
    }

    @Override
    public void onDestroy() {
        // Cancelling here keeps onFinish from opening MainActivity after this activity is gone;
        // the timer is null on the non-ad path.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (mTemplateView != null) {
            // mTemplateView is null unless SDK initialization completed.
            mTemplateView.destroyNativeAd();
        }
        super.onDestroy();
    }
}
