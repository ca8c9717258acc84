/*
 * Submits tasks to a wrapped executor until close is called, after which execute returns false
 * instead of submitting. Both methods are synchronized, so no task is handed over once close has
 * begun.
 */
package com.jalbelia.mobile;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

final class ActivityTaskRunner {
    private final ExecutorService executor;
    private boolean closed;

    ActivityTaskRunner(ExecutorService executor) {
        this.executor = executor;
    }

    synchronized boolean execute(Runnable task) {
        if (closed) {
            return false;
        }
        try {
            executor.execute(task);
            return true;
        } catch (RejectedExecutionException exception) {
            return false;
        }
    }

    synchronized void close() {
        closed = true;
        executor.shutdownNow();
    }
}
