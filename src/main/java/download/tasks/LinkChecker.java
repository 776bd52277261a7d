package download.tasks;

import android.text.TextUtils;

import app.billing.CachedLinkStore;
import app.billing.UrlUtils;
import app.social.SocialApp;

public class LinkChecker {

    public interface CheckCallback {
        void afterCheck();

        void beforeCheck();

        void executeNext(String str);
    }

    public boolean checkLink(String str, CheckCallback checkCallback) {
        if (TextUtils.isEmpty(str)) {
            str = CachedLinkStore.getLink();
            if (!TextUtils.isEmpty(str)) {
                CachedLinkStore.clear();
            }
        }
        if (!TextUtils.isEmpty(str)) {
            if (checkCallback != null) {
                checkCallback.beforeCheck();
            }
            String extractUrl = UrlUtils.extractUrl(str);
            if (!TextUtils.isEmpty(extractUrl)) {
                SocialApp fromUrl = SocialApp.fromUrl(extractUrl);
                if (isWeiboPlatform(fromUrl)) {
                    if (checkCallback != null) {
                        checkCallback.executeNext(extractUrl);
                    }
                    return false;
                }
            }
            if (checkCallback != null) {
                checkCallback.afterCheck();
            }
        }
        return true;
    }

    public final boolean isWeiboPlatform(SocialApp socialApp) {
        return socialApp != null && (socialApp == SocialApp.WEIBO || socialApp == SocialApp.WEICO || socialApp == SocialApp.WEILZ);
    }

    public boolean isSupportedPlatform(SocialApp socialApp) {
        return isWeiboPlatform(socialApp);
    }
}
