/*
 * Holds a c_2 instance and an int, so the static call c_2.N(manager, index) runs later on whatever
 * thread executes this Runnable.
 */
package app.apicall;

import com.google.android.gms.common.api.internal.c_2;

public final class ManagerIndexRunnable implements Runnable {

    public final c_2 manager;
    public final int index;

    public ManagerIndexRunnable(c_2 manager, int index) {
        this.manager = manager;
        this.index = index;
    }

    @Override
    public final void run() {
        c_2.N(manager, index);
    }
}
