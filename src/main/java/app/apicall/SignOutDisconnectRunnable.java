/*
 * Calls d on the object from c_2.a(owner.manager) with a message that names its runtime class,
 * such as "SomeClient disconnecting because it was signed out."
 */
package app.apicall;

import com.google.android.gms.common.api.internal.c_2;

public final class SignOutDisconnectRunnable implements Runnable {

    public final SignOutCallback owner;

    public SignOutDisconnectRunnable(SignOutCallback owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        c_2.a(owner.manager).d(c_2.a(owner.manager).getClass().getName() +
                " disconnecting because it was signed out.");
    }
}
