/*
 * Pulls links out of shared text with a regex, resolves one redirect hop and checks URL prefixes.
 */
package app.billing;

import android.text.TextUtils;

import app.social.SocialApp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlUtils {


    public static boolean hasUrl(String sharedText) {
        if (TextUtils.isEmpty(sharedText)) {
            return false;
        } else {
            // If the text contains "https" anywhere, only https links are searched for, otherwise
            // only http links. A match runs from the scheme up to the first CJK ideograph in the
            // U+4E00 to U+9FA5 range, or to the end, spaces included.
            String reg = sharedText.toLowerCase().contains("https") ? "(?i)https://[^\u4e00-\u9fa5]+" : "(?i)http://[^\u4e00-\u9fa5]+";
            Pattern pattern = Pattern.compile(reg);
            Matcher matcher = pattern.matcher(sharedText);
            return matcher.find();
        }
    }


    public static String extractUrl(String sharedText) {
        String reg = sharedText.toLowerCase().contains("https") ? "(?i)https://[^\u4e00-\u9fa5]+" : "(?i)http://[^\u4e00-\u9fa5]+";
        Pattern pattern = Pattern.compile(reg);
        Matcher matcher = pattern.matcher(sharedText);
        if (matcher.find()) {
            //提取出含有url的字段
            String url = matcher.group();

            SocialApp socialApp = SocialApp.fromUrl(url);
            if (SocialApp.WEICO == socialApp) {
                url = url.substring(url.lastIndexOf("http"));
            } else {
                // Cut off any text following the link
                if (url.contains(" ")) {
                    url = url.substring(0, url.indexOf(" "));
                }
            }


            if (url.endsWith("，")) {
                url = url.substring(0, url.length() - 1);
            }

            // Strip a trailing share prompt appended after the link
            if (url.contains("Copy this") || (url.contains("Copy")
                    && url.contains("this")
                    && url.contains("link")
                    && url.contains("and")
                    && url.contains("open"))
            ) {
                int index = url.contains("Copy this") ? url.indexOf("Copy this") : url.indexOf("Copy");
                url = url.substring(0, index);
            }

            return url;
        } else {
            return null;
        }
    }


    public static String resolveRedirect(String url) {
        String realUrl;

        // Only a single hop is resolved, within a 6-second timeout; a missing or non-http
        // Location, or any exception, returns the input unchanged.
        try {
            // HEAD request without following redirects, read the redirect target
            realUrl = org.jsoup.Jsoup.connect(url)
                    .timeout(6000)
                    .method(org.jsoup.Connection.Method.HEAD)
                    .followRedirects(false)
                    .execute()
                    .header("Location");

            if (!isHttpUrl(realUrl)) {
                realUrl = url;
            }
        } catch (Exception e) {
            realUrl = url;
        }
        return realUrl;
    }


    public static boolean isPngDataUrl(String path) {
        return !TextUtils.isEmpty(path) && path.startsWith("data:image/png;base64");
    }

    /**
     * True for any non-empty string starting with "http", which includes "https".
     */
    public static boolean isHttpUrl(String connectionUrl) {
        return !TextUtils.isEmpty(connectionUrl) && (connectionUrl.startsWith("http") || connectionUrl.startsWith(
                "https"));
    }
}
