/*
 * Adapts an Android Handler to Executor. Each submitted Runnable is posted to the handler's queue
 * and runs on the handler's thread, not the caller's.
 */
package app.apicall;

import android.os.Handler;

import java.util.concurrent.Executor;

public final class HandlerExecutor implements Executor {

    public final Handler handler;

    public HandlerExecutor(Handler handler) {
        this.handler = handler;
    }

    public static Executor create(Handler handler) {
        return new HandlerExecutor(handler);
    }

    @Override
    public final void execute(Runnable command) {
        handler.post(command);
    }
}
