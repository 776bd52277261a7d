/*
 * Reads the installed app's version name from the package manager, giving an empty string instead
 * of null on failure.
 */
package version;

import android.content.Context;
import android.content.pm.PackageManager;

import com.mt.framework.application.FrameworkApplication;

public class AppVersion {

    /** versionName of the installed app ("" when unknown). */
    public static String getVersionName() {
        Context context = FrameworkApplication.getApplication();
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // A manifest without versionName leaves the field null, which is mapped to an empty
            // string.
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
