/*
 * Finds the name of the current process by trying three sources in turn, moving on whenever one
 * gives nothing.
 */
package util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import java.util.List;

public class ProcessUtils {

    /** Name of the process this code runs in; the main process is named after the package. */
    public static String getProcessName(Context context) {
        // Application.getProcessName exists only from API 28, and an empty result still falls
        // through to the older lookups.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String name = Application.getProcessName();
            if (!TextUtils.isEmpty(name)) {
                return name;
            }
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes != null) {
                int pid = Process.myPid();
                // Matches this process's pid against the running app processes that
                // ActivityManager lists. A null list or no match moves on.
                for (ActivityManager.RunningAppProcessInfo info : processes) {
                    if (info.pid == pid && !TextUtils.isEmpty(info.processName)) {
                        return info.processName;
                    }
                }
            }
        }
        // As a last resort, returns the declared application process name, which names the default
        // process and not necessarily this one.
        return context.getApplicationInfo().processName;
    }
}
