package app.billing;

import android.content.Context;

import java.util.regex.Pattern;

/**
 * Ad unit ids, Play product ids and the preference keys of the purchases.
 * The unit ids are Google's published sample ids (the app's own are not in the source).
 */
public class AdConfig {
    private static final AdConfig sInstance = new AdConfig();
    private static final Pattern HTML_TAG = Pattern.compile("</?[a-zA-Z][a-zA-Z0-9]*(\\s[^>]*)?/?>");

    public static AdConfig getInstance() {
        return sInstance;
    }

    public static String getAppOpenAdUnitId() {
        return "ca-app-pub-3940256099942544/9257395921";
    }

    public static String getNativeAdUnitId() {
        return "ca-app-pub-3940256099942544/2247696110";
    }

    public static String getGridAdUnit() {
        return "ca-app-pub-3940256099942544/2247696110";
    }

    public static String getListAdUnit() {
        return "ca-app-pub-3940256099942544/2247696110";
    }

    public static String getNewPageAdId() {
        return "ca-app-pub-3940256099942544/1033173712";
    }

    public static String getPageAdId() {
        return "ca-app-pub-3940256099942544/1033173712";
    }

    public static String getRewardAdUnitId() {
        return "ca-app-pub-3940256099942544/5224354917";
    }

    public static String getRewardPageAdUnitId() {
        return "ca-app-pub-3940256099942544/5354046379";
    }

    public static String getSkuForever() {
        return "wbtake_vip_forever";
    }

    public static String getSkuYear() {
        return "wbtake_vip_year";
    }

    public static String getSkuMonth() {
        return "wbtake_vip_month";
    }

    /** Preference key set when the lifetime (in-app) purchase is owned. */
    public static String getInAppKey() {
        return "vip_in_app_purchased";
    }

    /** Preference key set while a subscription is active. */
    public static String getSubsKey() {
        return "vip_subs_purchased";
    }

    public static String getString(Context context, int resId, Object... args) {
        return context.getString(resId, args);
    }

    public static String formatString(Context context, int resId, Object... args) {
        return getString(context, resId, args);
    }

    /** True when the text holds HTML markup, to be shown through Html.fromHtml. */
    public static boolean isHtml(String text) {
        return text != null && HTML_TAG.matcher(text).find();
    }
}
