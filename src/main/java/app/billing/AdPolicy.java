/*
 * Derives ad and quality decisions from values in the app preference store. isFreeUser is false
 * when any of three purchase flags is set, and the quality checks branch on it. The
 * show_quality_ad_time deadline, moved forward by updateQualityAdTime, bounds how long a free user
 * keeps high quality.
 */
package app.billing;

import config.AppConfig;

public class AdPolicy {


    /**
     * A stored 0 (also the default) writes 1 and returns 3, and a stored 1 writes 0 and returns 2,
     * so calls alternate 3, 2, 3, 2.
     */
    public static int nextDownloadReward() {
        int downloadCount = AppConfig.getInstance().getPrefStore().get("down_reward", 0);
        AppConfig.getInstance().getPrefStore().put("down_reward", downloadCount % 2 == 0 ? 1 : 0);
        return downloadCount % 2 == 0 ? 3 : 2;
    }


    /**
     * With show true, an expired or unset deadline becomes now plus one minute, and a future one
     * gains a minute only while under 30 minutes remain. With show false, only an expired deadline
     * is reset, to now plus four minutes.
     */
    public static void updateQualityAdTime(boolean show) {
        long adTime = AppConfig.getInstance().getPrefStore().get("show_quality_ad_time", 0L);
        if (show) {
            if (adTime > System.currentTimeMillis()) {
                if (adTime - System.currentTimeMillis() < 1800000L) {
                    AppConfig.getInstance().getPrefStore().put("show_quality_ad_time", adTime + 60 * 1000L);
                }
            } else {
                AppConfig.getInstance().getPrefStore().put("show_quality_ad_time", System.currentTimeMillis() + 60 * 1000L);
            }
        } else {
            if (System.currentTimeMillis() > adTime) {
                AppConfig.getInstance().getPrefStore().put("show_quality_ad_time", System.currentTimeMillis() + 4 * 60 * 1000L);
            }
        }
    }


    public static boolean isFirstDownload() {
        long time = AppConfig.getInstance().getPrefStore().get("first_download_time", 0L);
        return time == 0;
    }


    /**
     * Free users need the high_quality flag (default false) and an unexpired deadline; paying
     * users get the flag alone, which defaults to true.
     */
    public static boolean isHighQuality() {
        boolean isHighQuality = false;
        if (isFreeUser()) {
            long adTime = AppConfig.getInstance().getPrefStore().get("show_quality_ad_time", 0L);
            isHighQuality = AppConfig.getInstance().getPrefStore().get("high_quality", false) && adTime > System.currentTimeMillis();
        } else {
            isHighQuality = AppConfig.getInstance().getPrefStore().get("high_quality", true);
        }
        return isHighQuality;
    }


    public static boolean shouldShowQuality() {
        return isFirstDownload() || !isFreeUser() || isHighQuality();
    }

    public static boolean isFreeUser() {
        if (AppConfig.getInstance().getPrefStore().get("android.test.purchased", false)) {
            return false;
        } else if (AppConfig.getInstance().getPrefStore().get(AdConfig.getInAppKey(), false)) {
            return false;
        } else {
            return !AppConfig.getInstance().getPrefStore().get(AdConfig.getSubsKey(), false);
        }
    }


    public static boolean shouldShowQualityAd() {
        long adTime = AppConfig.getInstance().getPrefStore().get("show_quality_ad_time", 0L);
        return !isFirstDownload() && isFreeUser() && System.currentTimeMillis() > adTime;
    }
}
