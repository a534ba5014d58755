package com.talnolio.javarebel;

import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * Daemon worker that runs submitted tasks one at a time in FIFO order. An empty queue shows up as
 * NoSuchElementException from removeFirst. The thread then rechecks emptiness while holding its
 * own monitor and waits. submit adds under the list lock and notifies under the thread monitor, so
 * a task added just before the wait is not missed. Exceptions from a task are logged and the loop
 * goes on.
 */
class TaskQueueThread extends Thread {
  private final LinkedList<Runnable> tasks;

  public TaskQueueThread() {
    this.tasks = new LinkedList<Runnable>();
    this.setDaemon(true);
  }

  @Override
  public void run() {
    while (true) {
      try {
        Runnable runnable;
        synchronized (this.tasks) {
          runnable = this.tasks.removeFirst();
        }
        runnable.run();
      } catch (NoSuchElementException ex) {
        try {
          synchronized (this) {
            boolean empty;
            synchronized (this.tasks) {
              empty = this.tasks.isEmpty();
            }
            // The check and the wait happen under the same monitor that submit needs in order to
            // notify, so no notification can fall between them.
            if (empty) {
              this.wait();
            }
          }
        } catch (InterruptedException ex2) {
        }
      } catch (Throwable t) {
        Messaging.LOG.error("Failed to execute task. ", t);
      }
    }
  }

  public void submit(final Runnable runnable) {
    synchronized (this.tasks) {
      this.tasks.add(runnable);
    }
    synchronized (this) {
      this.notifyAll();
    }
  }
}
