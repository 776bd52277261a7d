/*
 * Switches a window to immersive full screen by setting system UI visibility flags on its decor
 * view.
 */
package app.billing;

import android.view.View;
import android.view.Window;

public class WindowUtils {

    /** Immersive-sticky full screen: status and navigation bars hidden until swiped in. */
    public static void hideSystemUi(Window window) {
        // The LAYOUT_ flags lay content out as if the bars were hidden, so it does not jump when
        // they reappear; STICKY hides bars again after they are swiped in.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
