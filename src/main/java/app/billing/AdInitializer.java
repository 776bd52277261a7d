/*
 * Starts the Mobile Ads SDK on the application context, but only when AdPolicy.isFreeUser() is
 * true; other users return early, and the adapter names are logged once initialization completes.
 */
package app.billing;

import android.util.Log;

import com.google.android.gms.ads.MobileAds;
import com.mt.framework.application.FrameworkApplication;

public class AdInitializer {
    private static final String TAG = "AdInitializer";

    public static void init() {
        if (!AdPolicy.isFreeUser()) {
            return;
        }
        MobileAds.initialize(FrameworkApplication.getApplication(),
                status -> Log.d(TAG, "onInitializationComplete: " + status.getAdapterStatusMap().keySet()));
    }
}
