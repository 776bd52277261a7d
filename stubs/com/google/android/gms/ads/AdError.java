// Stand-in for com.google.android.gms.ads.AdError (Google Mobile Ads SDK).
package com.google.android.gms.ads;

public class AdError {
    private final String message;

    public AdError(int code, String message, String domain, AdError cause) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
