/*
 * Describes the external apps whose links and profiles can be opened. Each constant holds a
 * numeric code, a package and activity class names, host patterns that recognise its links, and a
 * base URL. fromCode and fromUrl map a stored code or a link to a constant, and resolve also
 * stores the link as that constant's query. buildUserUri builds a profile deep link. query lives
 * on the shared enum constant, so each resolve overwrites the value seen by every other holder of
 * that constant.
 */
package app.social;

import android.net.Uri;
import android.text.TextUtils;

public enum SocialApp {
  INSTAGRAM(1, "Instagram", "com.instagram.android", "com.instagram.android.activity.MainTabActivity", "com.instagram.url.UrlHandlerActivity", "com.instagram.direct.share.handler.DirectShareHandlerActivity", "instagram.com", "https://www.instagram.com", null),
  WEILZ(2, "Lvzhou", "com.sina.oasis", "com.sina.oasis.main.SplashActivity", "com.sina.oasis.main.SchemeActivity", "com.sina.oasis.main.SchemeActivity", "oasis.weibo.cn", "https://c.weibo.cn", null),
  WEIBO(3, "WeiBo", "com.sina.weibo", "com.sina.weibo.MainTabActivity", "com.sina.weibo.browser.WeiboBrowser", "com.sina.weibo.composerinde.ComposerDispatchActivity", "m.weibo.cnBreakCharweibocdn.com", "https://c.weibo.cn", null),
  /**
   * Codes are 1, 2, 3 and 12, not contiguous, so fromCode compares each code instead of indexing
   * values().
   */
  WEICO(12, "WeiboIntl", "com.weico.international", "com.weico.international.activity.LogoActivity", "com.weico.international.activity.SettingsSchemeActivity", "com.weico.international.activity.SettingsSchemeActivity", "weibo.comBreakCharapi.weibo.cn", "https://www.weibo.com", null);

  public int code;
  public String displayName;
  public String packageName;
  public String mainActivity;
  public String urlActivity;
  public String shareActivity;
  public String query;
  public String host;
  public String baseUrl;

  /**
   * Parameters run host, baseUrl, query, which is not the field order. Every constant passes null
   * for query.
   */
  SocialApp(int code, String displayName, String packageName, String mainActivity, String urlActivity, String shareActivity, String host, String baseUrl, String query) {
    this.code = code;
    this.displayName = displayName;
    this.packageName = packageName;
    this.mainActivity = mainActivity;
    this.urlActivity = urlActivity;
    this.shareActivity = shareActivity;
    this.host = host;
    this.baseUrl = baseUrl;
    this.query = query;
  }

  /**
   * Linear scan, and an unknown code returns null, which callers have to handle.
   */
  public static SocialApp fromCode(int code) {
    for (SocialApp socialApp : SocialApp.values()) {
      if (socialApp.getCode() == code) return socialApp;
    }
    return null;
  }

  public static SocialApp fromUrl(String url) {
    // A null or empty url skips the scan and returns null.
    if (!TextUtils.isEmpty(url)) {
      for (SocialApp socialApp : SocialApp.values()) {
        // Several hosts of one app are joined by "BreakChar"
        String[] hosts = socialApp.getHost().split("BreakChar");
        for (String host : hosts) {
          if (url.contains(host)) {
            if (socialApp == WEICO && url.contains("/show")) {
              return WEIBO;
            }
            return socialApp;
          }
        }
      }
    }
    return null;
  }

  public static SocialApp resolve(String url) {
    SocialApp socialApp = fromUrl(url);
    if (socialApp != null) {
      // Stores the full url on the shared constant, replacing any earlier resolve's value.
      socialApp.setQuery(url);
      return socialApp;
    }
    return null;
  }

  /**
   * Only INSTAGRAM, WEIBO and WEICO get a URI, with userId appended as given. WEILZ and null
   * return null.
   */
  public static Uri buildUserUri(SocialApp socialApp, String userId) {
    if (socialApp == SocialApp.INSTAGRAM) {
      return Uri.parse("http://instagram.com/_u/" + userId);
    } else if (socialApp == SocialApp.WEIBO) {
      return Uri.parse("sinaweibo://userinfo?uid=" + userId);
    } else if (socialApp == SocialApp.WEICO) {
      return Uri.parse("weibointernational://userprofile?userid=" + userId);
    } else {
      return null;
    }
  }

  public String getUrlActivity() {
    return urlActivity;
  }

  public String getBaseUrl() {
    return baseUrl;
  }

  public String getMainActivity() {
    return mainActivity;
  }

  public String getDisplayName() {
    return displayName;
  }

  public String getPackageName() {
    return packageName;
  }

  public String getShareActivity() {
    return shareActivity;
  }

  public String getQuery() {
    return query;
  }

  public void setQuery(String query) {
    this.query = query;
  }

  public int getCode() {
    return code;
  }

  public String getHost() {
    return host;
  }
}
