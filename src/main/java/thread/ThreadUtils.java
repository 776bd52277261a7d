package thread;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtils {
    private static ExecutorService sExecutor = Executors.newCachedThreadPool();

    public static synchronized void execute(Runnable runnable) {
        sExecutor.execute(runnable);
    }

    public static Executor getExecutor(int type) {
        return ThreadUtils::execute;
    }

    /** Interrupts all running work and drops queued work; later calls run on a new pool. */
    public static synchronized void cancelAll() {
        sExecutor.shutdownNow();
        sExecutor = Executors.newCachedThreadPool();
    }
}
