/*
 * Copies text to the system clipboard through the application context, so no activity is needed;
 * when the clipboard service is unavailable, nothing is copied.
 */
package app.billing;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.mt.framework.application.FrameworkApplication;

public class ClipboardUtils {

    /** Puts the text on the system clipboard as plain text. */
    public static void copyText(String text) {
        ClipboardManager clipboard = (ClipboardManager) FrameworkApplication.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            // "text" is only the clip's label; the copied text itself is the second argument.
            clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
        }
    }
}
