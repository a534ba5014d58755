/*
 * Runs submitted tasks one at a time on a single daemon thread, and keeps a separate cancellation
 * flag that callers set and read.
 */
package com.talnolio.jrebel.remoting.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;

public class CancellableExecutorService {

	private final ExecutorService executor;

	public CancellableExecutorService() {
		executor = Executors.newSingleThreadExecutor(createThreadFactory());
	}

	private static ThreadFactory createThreadFactory() {
		// Daemon threads keep this executor from blocking JVM exit.
		return new BasicThreadFactory.Builder()
                .namingPattern("rebel-CancellableExecutorService-%d")
                .daemon(true)
                .build();
	}

	/**
	 * Volatile, so a flag set on one thread is seen by the worker thread without locking.
	 */
	private volatile boolean cancelled = false;

	public void submitTask(final Runnable runnable) {
		executor.submit(runnable);
	}

	/**
	 * Only sets the flag; queued or running tasks are neither removed nor interrupted.
	 */
	public void cancel() {
		cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}

    /**
     * New submissions are rejected afterwards, but queued tasks still run.
     */
    public void shutdown() {
        executor.shutdown();
    }

}
