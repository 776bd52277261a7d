/*
 * When the garbage collector finalizes this object, it calls BasePendingResult.g with
 * BasePendingResult.h(pendingResult), then goes on with normal finalization.
 */
package app.apicall;

import com.google.android.gms.common.api.internal.BasePendingResult;

public final class PendingResultCleaner {

    public final BasePendingResult pendingResult;

    public PendingResultCleaner(BasePendingResult result, ThreadLocalFlag bool) {
        pendingResult = result;
    }

    @Override
    public final void finalize() throws Throwable {
        BasePendingResult.g(BasePendingResult.h(pendingResult));
        super.finalize();
    }
}
