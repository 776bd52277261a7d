/*
 * Sets the colour of the status bar on an activity's window and whether its icons are dark.
 */
package util;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class StatusBarUtils {

    /** Colours the status bar (rgb, made opaque) and picks dark or light icons. */
    public static void setStatusBarColor(Activity activity, int rgb, boolean darkIcons) {
        Window window = activity.getWindow();
        // Translucent status must be cleared and system bar backgrounds drawn, or the colour set
        // below does not show.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // OR-ing forces full alpha, so 0x336699 becomes 0xFF336699 and any alpha the caller passed
        // is overridden.
        window.setStatusBarColor(0xFF000000 | rgb);
        // The dark-icon flag exists only from API 23. Below that, icon colour is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = window.getDecorView();
            int flags = decor.getSystemUiVisibility();
            if (darkIcons) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decor.setSystemUiVisibility(flags);
        }
    }
}
