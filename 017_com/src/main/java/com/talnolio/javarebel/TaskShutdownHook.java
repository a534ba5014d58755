package com.talnolio.javarebel;

/**
 * Shutdown hook that runs one task; whatever the task throws is logged, not propagated.
 */
final class TaskShutdownHook extends Thread {

  private final ThrowingTask task;

  TaskShutdownHook(ThrowingTask task) {
    this.task = task;
  }

  public void run() {
    try {
      task.run();
    } catch (Throwable t) {
      ShutdownHooks.getLog().error("Shutdown hook failed:", t);
    }
  }
}
