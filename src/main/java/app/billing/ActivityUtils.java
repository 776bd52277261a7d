package app.billing;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public class ActivityUtils {

    /** False for null and for a finishing or destroyed activity; a context of no activity counts as alive. */
    public static boolean isAlive(Context context) {
        if (context == null) {
            return false;
        }
        Context ctx = context;
        while (!(ctx instanceof Activity) && ctx instanceof ContextWrapper && ((ContextWrapper) ctx).getBaseContext() != ctx) {
            ctx = ((ContextWrapper) ctx).getBaseContext();
        }
        if (ctx instanceof Activity) {
            Activity activity = (Activity) ctx;
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        return true;
    }
}
