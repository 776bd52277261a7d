/*
 * Keeps a single application-wide toast: init stores the application context, and each show call
 * posts to the main thread, cancels the previous toast and shows the new one, so rapid calls
 * replace each other rather than queue.
 */
package com.mt.framework.view.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/** Shows toasts from any thread: every toast is posted to the main looper. */
public class ToastManager {
    private static final ToastManager sInstance = new ToastManager();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Context mContext;
    private Toast mToast;

    public static void init(Context context) {
        sInstance.mContext = context.getApplicationContext();
    }

    public static ToastManager getInstance() {
        return sInstance;
    }

    public void show(int resId) {
        if (mContext != null) {
            show(mContext.getString(resId));
        }
    }

    public void show(String text) {
        post(text, Toast.LENGTH_SHORT);
    }

    public void showLong(String text) {
        post(text, Toast.LENGTH_LONG);
    }

    private void post(final String text, final int duration) {
        // Before init every show call is dropped silently.
        if (mContext == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // mToast is only touched inside these main-thread runnables, so it needs no
                // locking.
                if (mToast != null) {
                    mToast.cancel();
                }
                mToast = Toast.makeText(mContext, text, duration);
                mToast.show();
            }
        });
    }
}
