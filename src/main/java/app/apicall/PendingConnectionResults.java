/*
 * Collects one ConnectionResult and message per ApiKey, and completes resultTask once pendingCount
 * answers have arrived. Each onResult stores both values and decrements the counter. Any result
 * whose y0() is false marks the batch as failed. At zero, the task gets an
 * ApiAvailabilityException holding all results if any failed, and the message map otherwise.
 */
package app.apicall;

import com.google.android.gms.common.ConnectionResult;

import java.util.Map;
import java.util.Set;

import api.ApiAvailabilityException;
import collection.CompactMap;
import tasks.TaskSource;

public final class PendingConnectionResults {

    public CompactMap<ApiKey<?>, ConnectionResult>
            connectionResults;
    public CompactMap<ApiKey<?>, String>
            errorMessages;
    public TaskSource<Map<ApiKey<?>, String>> resultTask;
    /**
     * Must equal the number of expected answers before any arrive. A key reported twice still
     * decrements the counter, so the task can complete before every key has answered.
     */
    public int pendingCount;

    public boolean hasFailure;

    public final Set<ApiKey<?>> getKeys() {
        return connectionResults.keySet();
    }

    public final void onResult(
            ApiKey<?> key,
            ConnectionResult result,
            String message) {
        connectionResults.put(key, result);
        errorMessages.put(key, message);
        pendingCount--;
        if (!result.y0()) {
            hasFailure = true;
        }
        // Example: with pendingCount 2 and a failing first result, the task stays open after the
        // first call. It completes with an error on the second call, even if that result passes.
        if (pendingCount == 0) {
            if (hasFailure) {
                resultTask.setError(new ApiAvailabilityException(connectionResults));
            } else {
                resultTask.setResult(errorMessages);
            }
        }
    }
}
