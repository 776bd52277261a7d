/*
 * Handles a ConnectionResult given to SignInCallbacks. It runs as a task that SignInCallbacks.a
 * posts, and works on that callbacks object's state. It looks up the owner's key in the map from
 * a_2.g(manager) and does nothing if no entry exists. When y0() holds, it marks the callbacks
 * signed in, then either starts the sign-in request or fetches the remote service with no account.
 * Otherwise it passes the result to the entry's q.
 */
package app.apicall;

import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.internal.a_2;
import com.google.android.gms.common.api.internal.c_2;

public final class ConnectionFailureRunnable implements Runnable {

    public final SignInCallbacks owner;
    public final ConnectionResult result;

    public ConnectionFailureRunnable(SignInCallbacks owner, ConnectionResult result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public final void run() {
        c_2 apiManagerClient = (c_2) a_2.g(owner.manager).get(SignInCallbacks.getKey(owner));
        if (apiManagerClient == null) {
            return;
        }
        if (result.y0()) {
            // The flag must be set before sendSignIn, because sendSignInRequest returns without
            // doing anything while signedIn is false.
            SignInCallbacks.markSignedIn(owner, true);
            if (SignInCallbacks.getClient(owner).requiresSignIn()) {
                SignInCallbacks.sendSignIn(owner);
            } else {
                try {
                    SignInCallbacks.getClient(owner).getRemoteService(null,
                            SignInCallbacks.getClient(owner).getServiceScopes());
                } catch (SecurityException securityException) {
                    Log.e("GoogleApiManager", "Failed to get service from broker. ",
                            securityException);
                    // After disconnecting, the SecurityException is reported as a ConnectionResult
                    // with code 10, so it reaches q like any other result.
                    SignInCallbacks.getClient(owner).disconnect("Failed to get service from broker.");
                    apiManagerClient.q(new ConnectionResult(10), null);
                }
            }
        } else {
            apiManagerClient.q(result, null);
        }
    }
}
