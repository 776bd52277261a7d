/*
 * Reads the system display metrics on each call; dp2px adds 0.5 before truncating to round, so 10
 * dp at density 2.75 gives 27.5 + 0.5 = 28 px.
 */
package display;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public class DensityUtils {

    private static DisplayMetrics metrics() {
        return Resources.getSystem().getDisplayMetrics();
    }

    public static int dp2px(float dp) {
        return (int) (dp * metrics().density + 0.5f);
    }

    public static float getPixelFactor() {
        return metrics().density;
    }

    public static int getScreenWidth() {
        return metrics().widthPixels;
    }

    public static int getScreenHeight() {
        return metrics().heightPixels;
    }
}
