/*
 * Holds one shared MessageQueue through which loggers hand LogTask entries to whichever consumer
 * calls take.
 */
package com.talnolio.javarebel;

class LogQueue {

  private static final MessageQueue queue = new MessageQueue();

  public static void enqueue(com.talnolio.javarebel.LogTask task) {
    try {
      if (queue != null) {
        // Waits at most 50 ms for room; the result of offer is not checked.
        queue.offer(task, 50L, TimeUnits.MILLISECONDS);
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  public static com.talnolio.javarebel.LogTask take() throws InterruptedException {
    return (com.talnolio.javarebel.LogTask)queue.take();
  }

  public static void clearQueue() {
    queue.clear();
  }
}
