package co.dalrizo.common.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks one after another on one background thread.
 */
public final class TaskExecutor {
    /**
     * One thread only, so tasks run in the order given and never two at once.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void execute(Runnable task) {
        executor.execute(task);
    }
}
