/*
 * Queues report messages so they are sent off the caller's thread. send wraps each message in a
 * task for one daemon worker, which runs tasks one at a time in arrival order and passes each
 * message to the backend. The shared instance is built on the first getInstance call, with the
 * backend's default address; the package-private constructor takes another address. Failures in
 * the backend or in a task are logged and never reach the caller.
 */
package com.talnolio.common.reporting.messaging;

import com.talnolio.common.reporting.messaging.backend.MessageBackend;
import com.talnolio.common.reporting.messaging.backend.impl.SegmentIOBackend;
import com.talnolio.common.reporting.messaging.model.ReportMessage;

import java.util.LinkedList;
import java.util.NoSuchElementException;

import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class MessagingService {
  private static final JRebelClientAdapter log = JRebelClientAdapter.getInstance();

  /**
   * Each constructor starts this worker, so every instance has its own thread and queue.
   */
  private final Executor executor = new Executor();
  private final MessageBackend backend;

  private MessagingService() {
    backend = new SegmentIOBackend();
    executor.start();
  }



  MessagingService(String url) {
    backend = new SegmentIOBackend(url);
    executor.start();
  }

  public static MessagingService getInstance() {
    return instanceKeeper.instance;
  }

  /**
   * Returns at once. The message is marshalled on the worker thread, so its properties are built
   * there and not here.
   */
  public void send(final ReportMessage message) {
    executor.add(new Runnable() {
      @Override
      public void run() {
        try {
          backend.sendMessage(message);
        } catch (Exception e) {
          log.error(e);
        }
      }
    });
  }

  private static class Executor extends Thread {
    private final LinkedList<Runnable> queue = new LinkedList<Runnable>();

    public Executor() {
      setDaemon(true);
    }

    @Override
    public void run() {
      while (true) {
        try {
          Runnable task;
          synchronized (queue) {
            task = queue.removeFirst();
          }

          task.run();
        } catch (NoSuchElementException e) {
          // An empty queue makes removeFirst throw. The worker then checks the queue again while
          // holding its own monitor, which add also takes before it calls notifyAll, so a task
          // added after the failed removal is not missed by wait.
          try {
            synchronized (this) {
              synchronized (queue) {
                if (!queue.isEmpty()) {
                  continue;
                }
              }
              this.wait();
            }
          } catch (InterruptedException e1) {
          }
        } catch (Throwable e) {
          log.error(e);
        }
      }
    }

    public void add(Runnable runnable) {
      synchronized (queue) {
        queue.add(runnable);
      }
      synchronized (this) {
        this.notifyAll();
      }
    }
  }

  /**
   * Holder class: the JVM initializes it, and builds the single instance, only when getInstance
   * first reads it.
   */
  private static final class instanceKeeper {
    private static final MessagingService instance = new MessagingService();
  }
}
