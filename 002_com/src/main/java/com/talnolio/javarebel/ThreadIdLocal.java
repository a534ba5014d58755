/*
 * Gives each thread a string id from a per-instance counter starting at "0", assigned on that
 * thread's first get, and logs the thread's name and daemon flag when it does so.
 */
package com.talnolio.javarebel;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread specific ID to distinguish different threads.
 */
class ThreadIdLocal extends ThreadLocal {

    private final AtomicInteger counter = new AtomicInteger();

    protected String assignThreadId() {
        String threadId = String.valueOf(counter.getAndIncrement());
        set(threadId);

        // The id is stored before logging. When this instance is the thread tag in Logger2, the
        // info call reads the tag back and finds it set, so that read assigns no second id.
        Thread thread = Thread.currentThread();
        Logger2 logger = Logger2.getLogger("Core");
        logger.info("Started logging in thread: " + thread.getName() + " daemon="  + thread.isDaemon());

        return threadId;
    }

    protected Object initialValue() {
        return assignThreadId();
    }

}
