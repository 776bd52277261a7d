/*
 * Defers the static call c_2.M(manager) until this Runnable runs, on whatever thread executes it.
 */
package app.apicall;

import com.google.android.gms.common.api.internal.c_2;

public final class ManagerRunnable implements Runnable {

    public final c_2 manager;

    public ManagerRunnable(c_2 manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        c_2.M(manager);
    }
}
