/*
 * Runs one RemoteApiMethod against a connection and reports the outcome through a TaskSource.
 * doExecute passes connection.t() and the task to the method. Other RemoteExceptions become a
 * Status, which the mapper turns into an error, and runtime exceptions fail the task directly. The
 * required features and the auto-resolve choice come straight from the method. notifyCompletion
 * hands the task to the notifier along with the canceled flag.
 */
package app.apicall;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.c_2;

import api.ServiceApi;
import tasks.TaskSource;

public final class TaskApiCall<ResultT> extends FeatureRemoteCall {

    public final RemoteApiMethod<ServiceApi.ApiClient, ResultT> apiMethod;
    public final TaskSource<ResultT> taskSource;
    public final StatusExceptionMapper exceptionMapper;

    public TaskApiCall(int mode,
                       RemoteApiMethod<ServiceApi.ApiClient, ResultT> apiMethod,
                       TaskSource<ResultT> taskSource,
                       StatusExceptionMapper exceptionMapper) {
        super(mode);
        this.taskSource = taskSource;
        this.apiMethod = apiMethod;
        this.exceptionMapper = exceptionMapper;

        // Construction fails for mode 2 when the method auto-resolves missing features, so no such
        // call object is ever created.
        if (mode == 2 && apiMethod.autoResolvesMissingFeatures()) {
            throw new IllegalArgumentException("Best-effort write calls cannot pass"
                    + " methods that should auto-resolve missing features.");
        }
    }

    @Override
    public final void failWithStatus(Status status) {
        taskSource.trySetError(exceptionMapper.toException(status));
    }

    @Override
    public final void failWithException(Exception ex) {
        taskSource.trySetError(ex);
    }

    @Override
    public final void notifyCompletion(CompletionNotifier notifier, boolean canceled) {
        notifier.register(taskSource, canceled);
    }

    @Override
    public final void doExecute(c_2<?> connection) throws DeadObjectException {
        try {
            apiMethod.execute(connection.t(), taskSource);
        } catch (DeadObjectException e) {
            throw e;
        } catch (RemoteException e) {
            failWithStatus(RemoteCallHandler.fromRemoteException(e));
        } catch (RuntimeException e) {
            taskSource.trySetError(e);
        }
    }

    @Override
    public final Feature[] getRequiredFeatures(c_2<?> client) {
        return apiMethod.getFeatures();
    }

    @Override
    public final boolean shouldAutoResolve(c_2<?> client) {
        return apiMethod.autoResolvesMissingFeatures();
    }
}
