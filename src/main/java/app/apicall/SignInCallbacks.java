/*
 * Holds sign-in state for one ApiKey's client, shared with the runnables it posts. Results
 * reaching a are posted as a ConnectionFailureRunnable, which sets signedIn. onSignInSuccess
 * stores the account accessor and scopes. sendSignInRequest fetches the remote service only once
 * both signedIn is true and an accessor is stored, so it works whichever of the two comes first.
 * Failures go to the key's entry in the map from a_2.g(manager).
 */
package app.apicall;

import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.internal.a_2;
import com.google.android.gms.common.api.internal.c_2;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.util.Set;

import api.ServiceApi;

public final class SignInCallbacks
        implements com.google.android.gms.common.internal.a_2.c_2, SignInResultListener {

    public final a_2 manager;
    public final ApiKey<?> key;
    public IAccountAccessor accountAccessor;
    public Set<Scope> scopes;
    public boolean signedIn;
    public final ServiceApi.ConnectedClient client;

    public SignInCallbacks(
            a_2 manager,
            ServiceApi.ConnectedClient client,
            ApiKey key) {
        this.manager = manager;
        this.accountAccessor = null;
        this.scopes = null;
        this.signedIn = false;
        this.client = client;
        this.key = key;
    }

    @Override
    public final void a(ConnectionResult result) {
        // Handling runs as a task posted through a_2.w(manager), and that task reads and sets this
        // object's state.
        a_2.w(manager).post(new ConnectionFailureRunnable(this, result));
    }

    @Override
    public final void onSignInSuccess(IAccountAccessor accountAccessor, Set<Scope> scopes) {
        // A null accessor or null scopes is logged with a stack trace and treated as a failure
        // with ConnectionResult code 4.
        if (accountAccessor == null || scopes == null) {
            Log.wtf("GoogleApiManager", "Received null response from onSignInSuccess", new Exception());
            onSignInFailure(new ConnectionResult(4));
        } else {
            this.accountAccessor = accountAccessor;
            this.scopes = scopes;
            sendSignInRequest();
        }
    }

    @Override
    public final void onSignInFailure(ConnectionResult result) {
        // If the key has no entry in the manager's map, the failure is dropped.
        c_2 apiManagerClient = (c_2) a_2.g(manager).get(key);
        if (apiManagerClient != null) {
            apiManagerClient.p(result);
        }
    }

    public final void sendSignInRequest() {
        // Both conditions are needed: calls from onSignInSuccess before signedIn is set, and from
        // ConnectionFailureRunnable before an accessor arrives, do nothing.
        if (signedIn) {
            if (accountAccessor != null) {
                client.getRemoteService(accountAccessor, scopes);
            }
        }
    }

    /**
     * These static accessors are how ConnectionFailureRunnable reaches this object's fields.
     */
    public static ApiKey getKey(SignInCallbacks callbacks) {
        return callbacks.key;
    }

    // Always sets the flag; the argument is not read.
    public static boolean markSignedIn(SignInCallbacks callbacks, boolean signedIn) {
        callbacks.signedIn = true;
        return true;
    }

    public static ServiceApi.ConnectedClient getClient(SignInCallbacks callbacks) {
        return callbacks.client;
    }

    public static void sendSignIn(SignInCallbacks callbacks) {
        callbacks.sendSignInRequest();
    }
}
