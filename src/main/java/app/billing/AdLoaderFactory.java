package app.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;
import com.mt.downloader.InsApplication;
import com.mt.downloader.MyApplication;
import com.wbtake.downloader.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads and shows the app's ads: native ads into a TemplateView or a list row, rewarded ads with their callback,
 * the reward page (rewarded interstitial) and interstitials. Callers show ads to free users only (AdPolicy).
 */
public class AdLoaderFactory {
    private static final String TAG = "AdLoaderFactory";
    /** Lists show a native ad in every AD_ROW_INTERVAL-th row, first at row AD_ROW_OFFSET. */
    private static final int AD_ROW_INTERVAL = 6;
    private static final int AD_ROW_OFFSET = 2;

    /** Builds the native ad loader of an ad fragment's TemplateView and requests the first ad. */
    public static AdLoader createAdLoader(TemplateView templateView, AdConfig config, AdListener listener) {
        return loadNativeAd(templateView, AdConfig.getNativeAdUnitId(), listener);
    }

    /** Requests a native ad into the TemplateView; the listener hears loaded / failed. */
    public static AdLoader loadNativeAd(TemplateView templateView, String unitId, AdListener listener) {
        // Each call builds a new loader on the TemplateView's context and sends one request.
        AdLoader adLoader = new AdLoader.Builder(templateView.getContext(), unitId)
                .forNativeAd(templateView::setNativeAd)
                .withAdListener(listener)
                .build();
        adLoader.loadAd(new AdRequest.Builder().build());
        return adLoader;
    }

    /** Requests a native ad for a list row: shown heightDp high in the row's ad_small_view, the row then visible. */
    public static void showNativeAd(ViewGroup container, int heightDp, String unitId, AdListener listener) {
        Context context = container.getContext();
        TemplateView templateView = new TemplateView(context);
        // Converts dp to pixels and truncates. For example, 60 dp at density 2.625 is 157.5, which
        // becomes 157 px.
        int height = (int) (heightDp * context.getResources().getDisplayMetrics().density);
        AdLoader adLoader = new AdLoader.Builder(context, unitId)
                .forNativeAd(nativeAd -> {
                    templateView.setNativeAd(nativeAd);
                    // The ad goes into the row's ad_small_view, not into the container itself. The
                    // row must contain that id, or the lines below throw NullPointerException.
                    ViewGroup adView = container.findViewById(R.id.ad_small_view);
                    // Clears any earlier ad so a reused row holds only one.
                    adView.removeAllViews();
                    adView.addView(templateView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
                    adView.setVisibility(View.VISIBLE);
                    container.setVisibility(View.VISIBLE);
                })
                .withAdListener(listener != null ? listener : new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        Log.d(TAG, "native ad: " + adError.getMessage());
                    }
                })
                .build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /** One flag per list row, true where the row shows a native ad (never for paying users). */
    public static List<Boolean> buildAdFlags(List<?> items) {
        List<Boolean> flags = new ArrayList<>();
        // Read once per call. Paying users get a list of all false, the same length as items.
        boolean showAds = AdPolicy.isFreeUser();
        for (int i = 0; i < items.size(); i++) {
            // With interval 6 and offset 2, rows 2, 8, 14 and so on carry an ad. A list of two
            // rows or fewer gets none.
            flags.add(showAds && i % AD_ROW_INTERVAL == AD_ROW_OFFSET);
        }
        return flags;
    }

    /** Shows a rewarded ad; the callback hears true once the reward was earned and the ad closed, else false. */
    public static void showReward(Activity activity, InsApplication.AdRewardCallback callback) {
        RewardedAd.load(activity, AdConfig.getRewardAdUnitId(), new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd rewardedAd) {
                // Loading can finish after the activity has started finishing. The caller still
                // hears false and gets exactly one answer.
                if (activity.isFinishing()) {
                    callback.onResult(false);
                    return;
                }
                // An array so the reward lambda can set it. The result is sent on dismissal, not
                // when the reward is earned, so the caller hears it only after the ad has closed.
                final boolean[] earned = {false};
                rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        callback.onResult(earned[0]);
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        Log.d(TAG, "reward ad not shown: " + adError.getMessage());
                        callback.onResult(false);
                    }
                });
                // The content callback is set before show() so no dismissal or show failure is
                // missed.
                rewardedAd.show(activity, rewardItem -> earned[0] = true);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                Log.d(TAG, "reward ad: " + adError.getMessage());
                callback.onResult(false);
            }
        });
    }

    /** Shows the full-page reward ad (rewarded interstitial) over the activity when one is available. */
    public static void showRewardPage(Activity activity, OnUserEarnedRewardListener listener) {
        RewardedInterstitialAd.load(activity, AdConfig.getRewardPageAdUnitId(), new AdRequest.Builder().build(),
                new RewardedInterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(RewardedInterstitialAd ad) {
                        // Neither a load failure nor a finishing activity reaches the caller here;
                        // the ad is simply not shown.
                        if (!activity.isFinishing()) {
                            // show() needs a listener, so an empty one stands in when none is
                            // given.
                            ad.show(activity, listener != null ? listener : rewardItem -> {
                            });
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        Log.d(TAG, "reward page ad: " + adError.getMessage());
                    }
                });
    }

    /** Shows an interstitial over the app's resumed activity when one is available. */
    public static void showInterstitial(Context context, String unitId, FullScreenContentCallback callback) {
        InterstitialAd.load(context, unitId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                // The ad is shown over whichever activity is on top when loading ends, not over
                // the context it was requested with, because loading can outlast that screen. If
                // no activity is on top, the ad is dropped and the callback hears nothing.
                Activity activity = MyApplication.getMyApplication().getTopActivity();
                if (activity != null && !activity.isFinishing()) {
                    ad.setFullScreenContentCallback(callback);
                    ad.show(activity);
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                Log.d(TAG, "interstitial ad: " + adError.getMessage());
            }
        });
    }
}
