// Stand-in for com.google.android.gms.ads.MobileAds of Google Mobile Ads SDK (play-services-ads 20-22), which no
// registry here serves: initialize() reports one ready adapter on the main looper; there is no ad network.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;
import java.util.Map;

public class MobileAds {
    public static final String ERROR_DOMAIN = "com.google.android.gms.ads";

    private MobileAds() {
    }

    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        final AdapterStatus status = new AdapterStatus() {
            @Override
            public State getInitializationState() {
                return State.READY;
            }

            @Override
            public String getDescription() {
                return "stand-in, no ad network";
            }

            @Override
            public int getLatency() {
                return 0;
            }
        };
        final Map<String, AdapterStatus> map = Collections.singletonMap(MobileAds.class.getName(), status);
        postMain(() -> listener.onInitializationComplete(() -> map));
    }

    /** Answers every ad request with "no fill" (code 3), as the SDK does when it has no ad to serve. */
    public static LoadAdError noFill() {
        return new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", ERROR_DOMAIN, null);
    }

    public static void postMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
