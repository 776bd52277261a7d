/*
 * Brings callback up to the level returned by zzb.zzb(fragment). Above 0 it calls c with the
 * Bundle saved under bundleKey. It then calls g, e, h and d in that order as the level reaches 2,
 * 3, 4 and 5. For example, level 3 runs c, g and e only, and level 0 runs nothing.
 */
package app.apicall;

import com.google.android.gms.common.api.internal.LifecycleCallback;
import com.google.android.gms.common.api.internal.zzb;

public final class LifecycleCallbackRunnable implements Runnable {

    public final zzb fragment;
    public final LifecycleCallback callback;
    public final String bundleKey;

    public LifecycleCallbackRunnable(zzb fragment,
                                     LifecycleCallback callback, String bundleKey) {
        this.fragment = fragment;
        this.callback = callback;
        this.bundleKey = bundleKey;
    }

    @Override
    public final void run() {
        if (zzb.zzb(fragment) > 0) {
            // When zzb.zzc(fragment) is null, c receives null instead of a Bundle.
            callback.c(zzb.zzc(fragment) != null ?
                    zzb.zzc(fragment).getBundle(bundleKey) : null);
        }
        if (zzb.zzb(fragment) >= 2) {
            callback.g();
        }
        if (zzb.zzb(fragment) >= 3) {
            callback.e();
        }
        if (zzb.zzb(fragment) >= 4) {
            callback.h();
        }
        if (zzb.zzb(fragment) >= 5) {
            callback.d();
        }
    }
}
