package app.billing;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import app.social.HtmlEmptyListener;
import app.social.SocialApp;

/** Keeps a new supported post link found on the clipboard until the download screen takes it. */
public class CachedLinkStore {

    private static ClipboardManager sClipboard;
    private static String sLink;
    private static String sLastClip;

    public static void init(Context context) {
        sClipboard = (ClipboardManager) context.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /** The cached link, after reading the clipboard for a new one; null if none. */
    public static synchronized String getLink() {
        readClipboard();
        return sLink;
    }

    public static synchronized void clear() {
        sLink = null;
    }

    /** Once the view is attached (the clipboard is readable then), tells the listener whether no new link waits (true = none). */
    public static void bindListener(View view, HtmlEmptyListener listener) {
        view.post(() -> {
            boolean empty = TextUtils.isEmpty(getLink());
            if (listener != null) {
                listener.isEmptyWithHtml(empty);
            }
        });
    }

    private static void readClipboard() {
        if (sClipboard == null) {
            return;
        }
        try {
            ClipData clip = sClipboard.getPrimaryClip();
            if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) {
                return;
            }
            String text = clip.getItemAt(0).getText().toString();
            if (TextUtils.isEmpty(text) || text.equals(sLastClip)) {
                return;
            }
            sLastClip = text;
            String url = UrlUtils.extractUrl(text);
            if (!TextUtils.isEmpty(url) && SocialApp.fromUrl(url) != null) {
                sLink = text;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
