/*
 * Process-wide unbounded queue that hands log events from any thread to the writer thread, which
 * blocks in take.
 */
package com.talnolio.javarebel;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

class LogQueue {
  private static final int OFFER_TIMEOUT_MS = 50;

  private static final LinkedBlockingQueue<LogEvent> queue = new LinkedBlockingQueue<LogEvent>();

  public static void enqueue(LogEvent event) {
    try {
      if (queue != null) {
        queue.offer(event, OFFER_TIMEOUT_MS, TimeUnit.MILLISECONDS);
      }
    } catch (InterruptedException ie) {
      // Restores the interrupt flag so callers still see it; the event is lost.
      Thread.currentThread().interrupt();
    }
  }

  public static LogEvent take() throws InterruptedException {
    return queue.take();
  }

  public static void clear() {
    queue.clear();
  }
}
