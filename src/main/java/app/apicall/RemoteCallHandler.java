/*
 * Base for a remote call. Subclasses define how to fail with a Status or an exception, how to
 * register completion, and how to run against a connection.
 */
package app.apicall;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.c_2;

public abstract class RemoteCallHandler {
    public final int mode;

    public RemoteCallHandler(int mode) {
        this.mode = mode;
    }

    /**
     * Builds a Status with code 19 from the exception's simple class name and localized message.
     * For example, it gives "RemoteException: null" when there is no message.
     */
    public static Status fromRemoteException(RemoteException ex) {
        return new Status(19,
                ex.getClass().getSimpleName() + ": " + ex.getLocalizedMessage());
    }

    public abstract void failWithStatus(Status status);
    public abstract void failWithException(Exception ex);
    public abstract void notifyCompletion(CompletionNotifier notifier, boolean canceled);
    public abstract void doExecute(c_2<?> connection) throws DeadObjectException;
}
