/*
 * When notified of completion, it removes the stored TaskSource from the collection returned by
 * CompletionNotifier.getPendingTasks(owner). The task passed to onComplete is not read.
 */
package app.apicall;

import tasks.CompletionListener;
import tasks.ResultTask;
import tasks.TaskSource;

public final class TaskRemovalListener implements CompletionListener {

    public final CompletionNotifier owner;
    public final TaskSource task;

    public TaskRemovalListener(CompletionNotifier owner, TaskSource task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void onComplete(ResultTask task) {
        CompletionNotifier.getPendingTasks(owner).remove(this.task);
    }
}
