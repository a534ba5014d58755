/*
 * Thread-local that gives each thread a decimal id from a counter starting at 0 on its first read,
 * and logs that thread's name and daemon flag.
 */
package com.talnolio.javarebel;

import java.util.concurrent.atomic.AtomicInteger;

class ThreadIdLocal extends ThreadLocal {

  private final AtomicInteger counter = new AtomicInteger();

  /**
   * @see ThreadLocal#get()
   */
  protected String nextThreadId() {
    String threadId = String.valueOf(counter.getAndIncrement());
    set(threadId);
    Thread thread = Thread.currentThread();
    // The id is set first, so a read of this thread-local during this log call finds it rather
    // than re-entering initialValue.
    Logger2.getLogger("Core").info("Started logging in thread: " + thread.getName() + " daemon=" + thread.isDaemon());
    return threadId;
  }

  /**
   * @see ThreadLocal#initialValue()
   */
  @Override
  protected Object initialValue() {
    return nextThreadId();
  }

}
