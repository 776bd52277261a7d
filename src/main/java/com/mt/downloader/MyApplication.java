package com.mt.downloader;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.mt.downloader.utils.AppUtils;
import com.mt.framework.application.FrameworkApplication;

import java.util.Date;

import app.billing.AdConfig;
import app.billing.AdPolicy;

/**
 * Application that records the foreground activity and, whenever the process returns to the
 * foreground, hands it to AppOpenAdManager so an app open ad can be shown over it.
 */
public class MyApplication extends FrameworkApplication implements Application.ActivityLifecycleCallbacks, LifecycleObserver {

    private AppOpenAdManager appOpenAdManager;
    private Activity topActivity;
    private Activity currentActivity;
    private static MyApplication mMyApplication;
    public static MyApplication getMyApplication() {
        return mMyApplication;
    }

    public Activity getTopActivity() {
        return topActivity;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Activities that start while an ad is on screen are not recorded, so currentActivity
        // keeps the activity the ad was shown over.
        if (appOpenAdManager != null && !appOpenAdManager.isShowing) {
            currentActivity = activity;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Unlike currentActivity, topActivity follows every resumed activity, whether or not an ad
        // is showing.
        this.topActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        // Callbacks that arrive before this line see a null manager, and the null checks skip
        // them.
        appOpenAdManager = new AppOpenAdManager();
        mMyApplication = this;
    }

    /** LifecycleObserver method that shows the app open ad when the app moves to foreground. */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
        // Show the ad (if available) when the app moves to foreground.
        if (appOpenAdManager != null) {
            // currentActivity can still be null here, and the manager then returns without showing
            // anything.
            appOpenAdManager.showAdIfAvailable(currentActivity);
        }
    }


    /**
     * Entry point for callers that must know when the ad flow ends. If the manager is null, the
     * listener is never called.
     */
    public void showAdIfAvailable(
            final Activity activity,
            final OnAdCompleteListener onAdCompleteListener) {
        if (appOpenAdManager != null) {
            appOpenAdManager.showAdIfAvailable(activity, onAdCompleteListener);
        }
    }

    /** Interface definition for a callback to be invoked when an app open ad is complete. */
    public interface OnAdCompleteListener {
        void onComplete();
    }


    /**
     * Inner class that loads and shows app open ads.
     */
    public class AppOpenAdManager {
        private static final String LOG_TAG = "AppOpenAdManager";

        /**
         * These flags are changed by the load and show callbacks. isLoading blocks a second
         * request while one is pending, and isShowing blocks a second show while an ad is on
         * screen.
         */
        public AppOpenAd appOpenAd = null;
        public boolean isLoading = false;
        public boolean isShowing = false;

        /** Keep track of the time an app open ad is loaded to ensure you don't show an expired ad. */
        public long loadTime = 0;

        /** Request an ad. */
        public final void loadAdFor(final Context context) {
            // Do not load ad if there is an unused ad or one is already loading.
            if (!isLoading && !isAdAvailable() && AdPolicy.isFreeUser()) {
                // Set before the request, so a call made before the load callback cannot start a
                // duplicate load.
                isLoading = true;
                final AdRequest request = new AdRequest.Builder().build();
                AppOpenAd.load(
                        context, AdConfig.getAppOpenAdUnitId(), request, 1, new AppOpenAd.AppOpenAdLoadCallback() {
                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                super.onAdFailedToLoad(loadAdError);
                                isLoading = false;
                                Log.d(LOG_TAG, "onAdFailedToLoad: " + loadAdError.getMessage());
                             }

                            @Override
                            public void onAdLoaded(AppOpenAd ad) {
                                super.onAdLoaded(appOpenAd);
                                appOpenAd = ad;
                                isLoading = false;
                                // The load time starts the 4-hour window that isAdAvailable
                                // checks.
                                loadTime = (new Date()).getTime();
                                Log.d(LOG_TAG, "onAdLoaded.");

                            }
                        });
            }
        }

        /**
         * Overload with a no-op listener, used by the foreground trigger.
         */
        public final void showAdIfAvailable(Activity activity) {
            showAdIfAvailable(
                    activity,
                    new OnAdCompleteListener() {
                        @Override
                        public void onComplete() {
                        }
                    });
        }

        public final void showAdIfAvailable(
                final Activity activity,
                final OnAdCompleteListener onAdCompleteListener) {
            // Do not show the ad if one is already showing, the activity is not eligible or the user gets no ads.
            if (isShowing || activity == null
                    || !AppUtils.isAppActivity(activity.getClass().getSimpleName())
                    || !AdPolicy.isFreeUser()) {
                Log.d(LOG_TAG, "The app open ad is already showing.");
                return;
            }
            // If the app open ad is not available yet, invoke the callback then load the ad.
            if (!isAdAvailable()) {
                Log.d(LOG_TAG, "The app open ad is not ready yet.");
                // The listener runs before the load is requested, so the caller continues without
                // waiting. loadAdFor does nothing if a load is pending or the user is not a free
                // user.
                onAdCompleteListener.onComplete();
                loadAdFor(activity);
                return;
            }

            Log.d(LOG_TAG, "Will show ad.");
            // The callback is installed before show() so that dismissal or a show failure always
            // clears appOpenAd and isShowing. Otherwise isShowing would stay true and block every
            // later ad.
            appOpenAd.setFullScreenContentCallback(
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Called when fullscreen content is dismissed.
                            // Set the reference to null so isAdAvailable() returns false.
                            appOpenAd = null;
                            isShowing = false;
                            Log.d(LOG_TAG, "onAdDismissedFullScreenContent.");
                            onAdCompleteListener.onComplete();
                            loadAdFor(activity);
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            // Called when fullscreen content failed to show.
                            // Set the reference to null so isAdAvailable() returns false.
                            appOpenAd = null;
                            isShowing = false;
                            Log.d(LOG_TAG, "onAdFailedToShowFullScreenContent: " + adError.getMessage());
                            onAdCompleteListener.onComplete();
                            loadAdFor(activity);
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Called when fullscreen content is shown.
                            Log.d(LOG_TAG, "onAdShowedFullScreenContent.");
                        }
                    });
            // Set before show(), so activity starts caused by the ad leave currentActivity
            // unchanged.
            isShowing = true;
            appOpenAd.show(activity);
        }


        public final boolean isAdAvailable() {
            // An ad loaded more than 4 hours ago counts as unavailable, and the next show attempt
            // loads a new one.
            return appOpenAd != null && wasLoadedWithin(4);
        }

        public final boolean wasLoadedWithin(final long numHours) {
            // The window is 3,600,000 × 4 = 14,400,000 ms. An ad loaded 14,399,999 ms ago is still
            // valid; at 14,400,000 ms it is not.
            final long dateDifference = (new Date()).getTime() - loadTime;
            final long numMilliSecondsPerHour = 3600000;
            return dateDifference < (numMilliSecondsPerHour * numHours);
        }
    }
}
