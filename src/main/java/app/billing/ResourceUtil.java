/*
 * Thin wrappers for resource look-ups and for converting between dp and pixels.
 */
package app.billing;

import android.content.Context;
import android.content.res.Resources;

import androidx.core.content.ContextCompat;

import display.DensityUtils;

/** String and resource look-ups: getString(ctx, id, args) is Context.getString(id, args). */
public class ResourceUtil {

    public static String getString(Context context, int resId, Object... args) {
        // Without format arguments the plain getString is used, so the text is returned as stored
        // and never passed through formatting.
        if (args == null || args.length == 0) {
            return context.getString(resId);
        }
        return context.getString(resId, args);
    }

    public static int getColor(Context context, int resId) {
        return ContextCompat.getColor(context, resId);
    }

    public static int dp2px(Context context, float dp) {
        return DensityUtils.dp2px(dp);
    }

    public static int pxToDp(float px) {
        // Adding 0.5 before truncating rounds to the nearest dp: 75 px at density 2.625 is 28.57,
        // plus 0.5 gives 29.07, which becomes 29.
        return (int) (px / Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
