package util;

import android.content.pm.PackageManager;

import com.mt.framework.application.FrameworkApplication;

public class GoogleServices {

    /** True when Google Play services are installed on the device. */
    public static boolean isAvailable() {
        try {
            FrameworkApplication.getApplication().getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
