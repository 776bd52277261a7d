// Stand-in for com.google.android.gms.ads.nativead.NativeAd (Google Mobile Ads SDK); the stand-in loader never
// delivers one.
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public abstract void destroy();
}
