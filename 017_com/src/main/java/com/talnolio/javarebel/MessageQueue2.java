/*
 * Runs queued Runnables one at a time in FIFO order on a single daemon thread. The task list is
 * guarded by its own lock, while the thread object is the monitor for sleeping and waking. An
 * empty list shows up as NoSuchElementException, after which the worker rechecks emptiness under
 * the thread monitor before waiting; enqueue adds under the list lock and then notifies under the
 * thread monitor.
 */
package com.talnolio.javarebel;

import java.util.LinkedList;
import java.util.NoSuchElementException;

class MessageQueue2 extends Thread {

  private final LinkedList tasks = new LinkedList();

  public MessageQueue2() {
    setDaemon(true);
  }

  @Override
  public void run() {
    for (;;) {
      try {
        Runnable task;
        synchronized (tasks) {
          task = (Runnable) tasks.removeFirst();
        }
        task.run();
      } catch (NoSuchElementException e) {
        try {
          //noinspection SynchronizeOnThis
          synchronized (this) {
            boolean empty;
            synchronized (tasks) {
              empty = tasks.isEmpty();
            }
            if (empty) {
              wait();
            }
          }
        } catch (InterruptedException e1) {
          // ignore
        }
      } catch (Throwable e) {
        // Any throwable from a task is logged and the loop goes on, so one failing task does not
        // stop the worker.
        RebelMessaging.getLog().error("Failed to execute task. ", e);
      }
    }
  }

  public void enqueue(Runnable afterStartup) {
    synchronized (tasks) {
      tasks.add(afterStartup);
    }
    //noinspection SynchronizeOnThis
    synchronized (this) {
      notifyAll();
    }
  }
}
