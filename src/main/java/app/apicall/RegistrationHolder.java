/*
 * Mutable holder pairing an ApiKey with its Boolean TaskSource. Both fields start null and are
 * assigned directly.
 */
package app.apicall;

import tasks.TaskSource;

public final class RegistrationHolder {
    public ApiKey<?> key;
    public TaskSource<Boolean> task;

    public final ApiKey<?> getKey() {
        return key;
    }

    public final TaskSource<Boolean> getTask() {
        return task;
    }
}
