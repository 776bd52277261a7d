/*
 * Keeps a static reference to the running Application and two global flags, debug and has-filter,
 * that other code sets. It also initializes ToastManager at startup.
 */
package com.mt.framework.application;

import android.app.Application;

import androidx.multidex.MultiDexApplication;

import com.mt.framework.view.widget.ToastManager;

public class FrameworkApplication extends MultiDexApplication {

    public static boolean isDebug;
    private static Application sApplication;
    private static boolean sHasFilter = false;
    public final String TAG = this.getClass().getSimpleName();

    public static Application getApplication() {
        return sApplication;
    }

    public static boolean isHasFilter() {
        return sHasFilter;
    }

    public static void setHasFilter(boolean hasFilter) {
        FrameworkApplication.sHasFilter = hasFilter;
    }

    public static void setIsDebug(boolean isDebug) {
        FrameworkApplication.isDebug = isDebug;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // getApplication returns null until this assignment runs.
        sApplication = this;

        ToastManager.init(this);
    }
}
