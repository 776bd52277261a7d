/*
 * A mode-4 ResultTaskCall that looks up key in the client's u() map. With no stored entry,
 * getRequiredFeatures asks for no features and shouldAutoResolve declines auto-resolution.
 * removeListener takes the entry out of that map and, when none was stored, completes the Boolean
 * task with false.
 */
package app.apicall;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.internal.c_2;

import tasks.TaskSource;

public final class FeatureAvailabilityCall extends ResultTaskCall<Boolean> {

    public final ListenerKey<?> key;

    public FeatureAvailabilityCall(ListenerKey<?> key, TaskSource<Boolean> taskSource) {
        super(4, taskSource);
        this.key = key;
    }

    @Override
    public final Feature[] getRequiredFeatures(c_2<?> client) {
        RegisteredListener storedTypeEntry = client.u().get(key);
        // a stored entry is not handled here and fails with a NullPointerException
        if (storedTypeEntry != null) {
            throw null;
        }
        return null;
    }

    @Override
    public final boolean shouldAutoResolve(c_2<?> client) {
        RegisteredListener storedTypeEntry = client.u().get(key);
        // a stored entry is not handled here and fails with a NullPointerException
        if (storedTypeEntry != null) {
            throw null;
        }
        return false;
    }

    @Override
    public final void removeListener(c_2<?> client) {
        RegisteredListener storedTypeEntry = client.u().remove(key);
        if (storedTypeEntry != null) {
            client.t();
            throw null;
        }
        taskSource.trySetResult(Boolean.FALSE);
    }

    @Override
    public final void notifyCompletion(CompletionNotifier notifier, boolean canceled) {
        // Do Nothing
    }
}
