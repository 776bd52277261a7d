package common;

import android.content.Context;
import android.text.TextUtils;

import com.mt.framework.application.FrameworkApplication;

public class IconResources {

    /** Resource id of an icon given as its number (String.valueOf(R.mipmap.x)) or its mipmap/drawable name; 0 if none. */
    public static int getResId(String icon) {
        if (TextUtils.isEmpty(icon)) {
            return 0;
        }
        if (TextUtils.isDigitsOnly(icon)) {
            return Integer.parseInt(icon);
        }
        Context context = FrameworkApplication.getApplication();
        int id = context.getResources().getIdentifier(icon, "mipmap", context.getPackageName());
        if (id == 0) {
            id = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
        }
        return id;
    }
}
