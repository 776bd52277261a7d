/*
 * Tracks installed Android packages and offers small app-wide checks. init() creates the shared
 * instance, which keeps the application context, a cache of package version codes and a receiver
 * for package add and remove broadcasts. getVersionCode() fills the cache on demand.
 * AppInstallReceiver refreshes only packages already cached, then calls notifyListeners(), which
 * informs the global listeners and then those keyed by the package name. Listeners are held weakly
 * and dropped once collected. The static helpers look up the top activity, the storage mode and
 * installed packages (without the cache).
 */
package com.mt.downloader.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.mt.downloader.MainActivity;
import com.mt.downloader.MyApplication;
import com.mt.downloader.ui.AlbumActivity;
import com.mt.downloader.ui.DownActivity;
import com.mt.downloader.ui.SettingActivity;
import com.mt.downloader.ui.VipActivity;
import com.mt.downloader.ui.WebActivity;
import com.mt.downloader.ui.main.DetailActivity;

import base.BaseUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AppUtils extends BaseUtils {
    /**
     * Cached and returned by getVersionCode() for packages the package manager does not know.
     */
    public static final Integer NOT_INSTALLED_VERSION = new Integer(-1); // Constant for when a package is not installed.

    /**
     * Null until init() runs, and getInstance() returns it as is. Each init() call builds a new
     * instance that registers its own receiver.
     */
    public static AppUtils instance;
    public Context context;

    /**
     * Maps a package name to its version code or NOT_INSTALLED_VERSION. Entries appear only
     * through getVersionCode(); the receiver updates existing keys only.
     */
    public Map<String, Integer> versionCache;
    /**
     * Listeners for a single package, keyed by package name, held through weak references so this
     * map does not keep them alive.
     */
    public Map<String, List<WeakReference<PackageChangeListener>>> listenersByPackage = new HashMap<String, List<WeakReference<PackageChangeListener>>>();
    public ArrayList<WeakReference<PackageChangeListener>> globalListeners = new ArrayList<WeakReference<PackageChangeListener>>();

    public interface PackageChangeListener {
        void onPackageAdded(String packageName);

        void onPackageRemoved(String packageName);
    }

    public static void init(Context context) {
        instance = new AppUtils(context);
    }

    public static AppUtils getInstance() {
        return instance;
    }

    //===========================通用=====================================

    public static String getTopActivityName() {
        Activity activity = MyApplication.getMyApplication().getTopActivity();
        if (activity != null) {
            return activity.getClass().getName();
        }
        // Empty when there is no top activity, which makes isTopActivity() true only for an empty
        // query.
        return "";
    }

    public static boolean isScopedStorage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return !Environment.isExternalStorageLegacy();
        }
        return false;
    }

    public static boolean isAppActivity(String activityName) {
        if (!TextUtils.isEmpty(activityName)) {
            String[] names = new String[]{MainActivity.class.getSimpleName(),
                    DetailActivity.class.getSimpleName(),
                    SettingActivity.class.getSimpleName(),
                    WebActivity.class.getSimpleName(),
                    VipActivity.class.getSimpleName(),
                    AlbumActivity.class.getSimpleName(),
                    DownActivity.class.getSimpleName()};
            for (String name : names) {
                // The match runs both ways. A qualified name such as
                // "com.mt.downloader.ui.main.DetailActivity" matches through DetailActivity, and a
                // fragment such as "Main" matches MainActivity. Null or empty names return false.
                if (activityName.contains(name) || name.contains(activityName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isTopActivity(String activityName) {
        String topName = getTopActivityName();
        // A substring test on the full class name, so a simple name like "VipActivity" is enough
        // to match.
        return topName.contains(activityName);
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        // Scans the full installed list on every call and ignores versionCache, unlike
        // isInstalled().
        List<PackageInfo> pinfo = context.getPackageManager().getInstalledPackages(0);
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                if (pinfo.get(i).packageName.equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public AppUtils(Context context) {
        // Keeps the application context so the shared instance and its receiver do not hold on to
        // an activity.
        this.context = context.getApplicationContext();
        versionCache = new HashMap<String, Integer>();

        // Registering here means cache sync and listener callbacks start as soon as init() runs.
        registerPackageReceiver();
    }

    public final void notifyListeners(String packageName, boolean added) {
        // Notify the general listeners.
        notifyListenerList(globalListeners, packageName, added);

        // Notify the listeners registered for this specific package.
        List<WeakReference<PackageChangeListener>> listeners = listenersByPackage.get(packageName);
        if (listeners != null) {
            notifyListenerList(listeners, packageName, added);
        }
    }

    public final void notifyListenerList(List<WeakReference<PackageChangeListener>> listeners, String packageName, boolean added) {
        // An explicit iterator lets cleared references be removed during the walk. Each live
        // listener gets onPackageAdded or onPackageRemoved according to the added flag.
        Iterator<WeakReference<PackageChangeListener>> it = listeners.iterator();
        while (it.hasNext()) {
            WeakReference<PackageChangeListener> listenerRef = it.next();
            PackageChangeListener listener = listenerRef.get();
            if (listener == null) {
                it.remove();
            } else {
                if (added) {
                    listener.onPackageAdded(packageName);
                } else {
                    listener.onPackageRemoved(packageName);
                }
            }
        }
    }

    /**
     * Gets the version code of the specified packageName (which might not be installed).
     *
     * @param packageName The package name which may not be installed.
     * @return The version code or {@code NOT_INSTALLED_VERSION} if the package is not installed.
     */
    public int getVersionCode(String packageName) {
        // The first lookup queries the package manager and caches the result, including the
        // not-installed value; later calls return the cached entry. For example, querying an
        // absent package caches -1, and after it is installed the ADDED broadcast replaces that
        // with the real version code.
        Integer versionCode = versionCache.get(packageName);
        if (versionCode == null) {
            PackageInfo info = getPackageInfo(packageName);
            if (info != null) {
                versionCode = info.versionCode;
                versionCache.put(packageName, versionCode);
                return versionCode;
            } else {
                versionCache.put(packageName, NOT_INSTALLED_VERSION);
                return (NOT_INSTALLED_VERSION);
            }
        } else {
            return versionCode;
        }
    }

    public final PackageInfo getPackageInfo(String pkgName) {
        try {
            // Flags of 0 request basic info only; an unknown package throws NameNotFoundException,
            // which becomes null.
            return context.getPackageManager().getPackageInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public boolean isInstalled(String packageName) {
        // The Integer constant is unboxed, so the values compare numerically: any cached code
        // other than -1 counts as installed.
        return getVersionCode(packageName) != NOT_INSTALLED_VERSION;
    }

    /**
     * Check if has network connected
     */
    public boolean isNetworkAvailable(Context appContext) {
        // Returns false for a null context or when there is no active network; otherwise it
        // reports isAvailable() for the active network.
        if (appContext != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                return activeNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    //===========================跟app安装有关系的=====================================

    /**
     * Registers a receiver for package install / uninstall events.
     */
    public final void registerPackageReceiver() {
        // Create an intent filter for all install / uninstall events.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // The "package" data scheme is required because these broadcasts carry a package: URI, and
        // a filter without the scheme would not match them.
        intentFilter.setPriority(Integer.MAX_VALUE);
        intentFilter.addDataScheme("package");

        // Register the receiver to start listening the install / uninstall events.
        context.registerReceiver(new AppInstallReceiver(), intentFilter);
    }

    /**
     * Intercepts install / uninstall events and synchronizes the version cache.
     */
    public class AppInstallReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The data string has the form "package:com.example.app"; dropping the first 8
            // characters, the length of "package:", leaves the package name.
            String packageName = intent.getDataString().substring(8);
            if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                // Only packages already in the cache are refreshed; others stay uncached until
                // getVersionCode() asks for them.
                if (versionCache.containsKey(packageName)) {
                    PackageInfo info = getPackageInfo(packageName);
                    if (info != null) {
                        versionCache.put(packageName, info.versionCode);
                    }
                }
                // Listeners are notified whether or not the package was cached.
                notifyListeners(packageName, true);
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
                // An app update arrives as REMOVED followed by ADDED, so a cached entry drops to
                // -1 and then takes the new version code.
                if (versionCache.containsKey(packageName)) {
                    versionCache.put(packageName, NOT_INSTALLED_VERSION);
                }
                notifyListeners(packageName, false);
            }
        }
    }
}
