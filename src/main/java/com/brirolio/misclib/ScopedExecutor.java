/*
 * Wraps an executor so that shutdown blocks work both at submission and at run time, because each
 * task is checked again when the wrapped executor runs it.
 */
package com.brirolio.misclib;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Hands tasks to another executor until shutdown; tasks still queued then are dropped.
 */
public class ScopedExecutor implements Executor {
    private final Executor executor;
    private final AtomicBoolean shutdown = new AtomicBoolean();

    public ScopedExecutor(Executor executor) {
        this.executor = executor;
    }

    @Override
    public void execute(Runnable command) {
        if (shutdown.get()) return;
        executor.execute(() -> {
            // Second check: a task queued before shutdown but run after it is skipped. A task that
            // is already running is not interrupted.
            if (!shutdown.get()) command.run();
        });
    }

    public void shutdown() {
        shutdown.set(true);
    }
}
