/*
 * Decides whether a piece of text, or a cached link when the text is empty, holds a link to one of
 * the three Weibo-family platforms, and hands that URL to the callback.
 */
package download.tasks;

import android.text.TextUtils;

import app.billing.CachedLinkStore;
import app.billing.UrlUtils;
import app.social.SocialApp;

public class LinkChecker {

    public interface CheckCallback {
        void afterCheck();

        void beforeCheck();

        void executeNext(String url);
    }

    /**
     * Returns false only when a supported URL was found and passed to executeNext, and in that
     * case afterCheck is not called. Returns true when there was nothing to check or the URL is
     * missing or unsupported. A cached link is cleared as soon as it is read, so it is offered
     * only once.
     */
    public boolean checkLink(String text, CheckCallback checkCallback) {
        if (TextUtils.isEmpty(text)) {
            text = CachedLinkStore.getLink();
            if (!TextUtils.isEmpty(text)) {
                CachedLinkStore.clear();
            }
        }
        if (!TextUtils.isEmpty(text)) {
            if (checkCallback != null) {
                checkCallback.beforeCheck();
            }
            String url = UrlUtils.extractUrl(text);
            if (!TextUtils.isEmpty(url)) {
                SocialApp socialApp = SocialApp.fromUrl(url);
                if (isWeiboPlatform(socialApp)) {
                    if (checkCallback != null) {
                        checkCallback.executeNext(url);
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
