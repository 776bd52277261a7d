/*
 * Keeps one shared instance that, once init has run, is the default uncaught-exception handler:
 * each uncaught error is appended to the crash log, then passed to the handler installed before
 * it. report can also be called directly for caught errors. It falls back to the framework
 * application's context when init has not run, and writes nothing when neither context exists.
 */
package config;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.mt.framework.application.FrameworkApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Writes uncaught and reported errors to a crash log in the app's shareable folder (DCIM/WbTake of its external files). */
public class CrashReporter implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashReporter";
    private static final String LOG_NAME = "crash_log.txt";
    private static final CrashReporter sInstance = new CrashReporter();
    private Context mContext;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    public static CrashReporter getInstance() {
        return sInstance;
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
        // The check stops a second init from saving this object as its own previous handler, which
        // would make uncaughtException call itself.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    /** The path of the crash log file. */
    public String getCrashLogPath(Context context) {
        // getExternalFilesDir returns null when external storage is unavailable, so the log then
        // goes under internal files.
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return new File(new File(dir, "DCIM/WbTake"), LOG_NAME).getPath();
    }

    public void report(Throwable e) {
        Log.e(TAG, "report", e);
        Context context = mContext != null ? mContext : FrameworkApplication.getApplication();
        if (context == null) {
            return;
        }
        File file = new File(getCrashLogPath(context));
        // Locking on the instance keeps reports from two threads from interleaving in the file;
        // mkdirs creates DCIM/WbTake on first use.
        synchronized (this) {
            file.getParentFile().mkdirs();
            // Append mode keeps earlier reports. Each entry is a "====" line with time, maker,
            // model and Android release, followed by the stack trace.
            try (PrintWriter writer = new PrintWriter(new FileWriter(file, true))) {
                writer.println("==== " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())
                        + " " + Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE);
                e.printStackTrace(writer);
            } catch (Exception ex) {
                Log.e(TAG, "cannot write crash log", ex);
            }
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        report(e);
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(t, e);
        }
    }
}
