/*
 * Sends report messages asynchronously: send wraps each message in a task and hands it to one
 * daemon worker thread, which drains a FIFO queue and posts each message through the HTTP backend.
 * Callers and the worker share the queue, locked on the list itself, and use the worker thread's
 * own monitor to sleep while the queue is empty and to wake when a task arrives. Backend failures
 * are logged on the worker and never reach the caller of send.
 */
package com.talnolio.common.reporting.messaging;

import com.talnolio.common.reporting.messaging.backend.MessageBackend;
import com.talnolio.common.reporting.messaging.backend.impl.SegmentIOBackend;
import com.talnolio.common.reporting.messaging.model.ReportMessage;

import java.util.LinkedList;
import java.util.NoSuchElementException;

import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

@SuppressWarnings("ConstantConditions")
public class MessagingService {

  private static final JRebelClientAdapter log = JRebelClientAdapter.getInstance();

  /**
   * Started by each constructor, so the worker runs for the life of the instance; as a daemon
   * thread it does not keep the JVM alive.
   */
  private final Executor executor = new Executor();

  private static MessagingService service;

  private final MessageBackend backend;

  private MessagingService() {
    backend = new SegmentIOBackend();
    executor.start();
  }

  /**
   * Package-visible constructor that points the backend at a given base URL instead of the
   * default.
   */
  MessagingService(String url) {
    backend = new SegmentIOBackend(url);
    executor.start();
  }

  /**
   * Lazily creates the shared instance on the first call; later calls return that same object.
   */
  public static MessagingService getInstance() {
    if (service == null) {
      service = new MessagingService();
    }
    return service;
  }

  public void send(final ReportMessage message) {
    executor.add(new Runnable() {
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

    public Executor() {
      setDaemon(true);
    }

    private final LinkedList<Runnable> queue = new LinkedList<Runnable>();

    @Override
    public void run() {
      while (true) {
        try {
          Runnable head;
          synchronized (queue) {
            head = queue.removeFirst();
          }
          head.run();
        } catch (NoSuchElementException e) {
          try {
            synchronized (this) {
              synchronized (queue) {
                if (!queue.isEmpty()) {
                  continue;
                }
              }
              wait();
            }
          } catch (InterruptedException e1) {
          }
        } catch (Throwable t) {
          log.error(t);
        }
      }
    }

    public void add(Runnable runnable) {
      synchronized (queue) {
        queue.add(runnable);
      }
      // Notifies on the same monitor the worker waits on; the queue lock is already released, so
      // the locks are never nested in the opposite order to run.
      synchronized (this) {
        notifyAll();
      }
    }
  }
}
