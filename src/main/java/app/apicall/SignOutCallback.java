/*
 * On a(), posts a SignOutDisconnectRunnable through a_2.w(manager.x), so the disconnect for this
 * c_2 runs as a later task and not inside the callback.
 */
package app.apicall;

import com.google.android.gms.common.api.internal.a_2;
import com.google.android.gms.common.api.internal.c_2;

public final class SignOutCallback implements com.google.android.gms.common.internal.a_2.e_2 {

    public final c_2 manager;

    public SignOutCallback(c_2 manager) {
        this.manager = manager;
    }

    @Override
    public final void a() {
        a_2.w(manager.x).post(new SignOutDisconnectRunnable(this));
    }
}
