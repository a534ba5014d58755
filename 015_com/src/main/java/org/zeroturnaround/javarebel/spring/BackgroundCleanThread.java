/*
 * Purges weak references whose referents have been collected from the bean sets inside maps passed
 * to queueCleanup. Maps wait in a static bounded queue holding at most 15 entries. A single daemon
 * worker, started lazily through CleanerThreadStarter, drains that queue and treats each map value
 * as a Set of WeakReference. The worker exits after two consecutive 5-second polls come back
 * empty, and the next queueCleanup call starts a fresh one.
 */
package org.zeroturnaround.javarebel.spring;

import java.lang.ref.WeakReference;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.integration.util.SecurityController;
import org.zeroturnaround.javarebel.retrocollection.RetroBlockingQueue;
import org.zeroturnaround.javarebel.retrocollection.RetroBlockingQueueFactory;

public class BackgroundCleanThread implements Runnable {
  private static Thread cleanerThread = null;
  
  private static RetroBlockingQueue dirtyBeanMapsQueue = RetroBlockingQueueFactory.createQueue(15);

  public static void queueCleanup(Map map) {
    // A map already waiting in the queue is not queued again. The ArrayBlockingQueue add throws
    // IllegalStateException once 15 maps are waiting.
    if (!dirtyBeanMapsQueue.contains(map)) {
      dirtyBeanMapsQueue.add(map);

      if (cleanerThread == null || !cleanerThread.isAlive()) {
        startCleanerThread();
      }
    }
  }

  private static synchronized void startCleanerThread() {
    // This is checked again under the class lock so that callers racing past the unsynchronized
    // test in queueCleanup start only one thread.
    if (cleanerThread == null || !cleanerThread.isAlive()) {
      cleanerThread = (Thread)SecurityController.doWithoutSecurityManager(new CleanerThreadStarter());
    }
  }

  public static void cleanBeanSet(Set beanSet) {
    for (Iterator i = beanSet.iterator(); i.hasNext();) {
      WeakReference ref = (WeakReference)i.next();
      if (ref.get() == null) {
        i.remove();
      }
    }
  }

  public void run() {
    try {
      int counter = 0;
      // stop after two consecutive empty polls
      while (counter < 2) {
        Map map = (Map)dirtyBeanMapsQueue.poll(5000);
        try {
          if (map != null) {
            counter = 0;
            // The keys are copied so the loop can walk them while other code changes the map. A
            // ConcurrentModificationException raised by a bean set is swallowed, and that map is
            // simply dropped from this pass.
            HashSet keyset = new HashSet(map.keySet());
            for (Iterator i = keyset.iterator(); i.hasNext();) {
              Object curKey = i.next();
              Set beanSet = (Set)map.get(curKey);
              if (beanSet != null) {
                cleanBeanSet(beanSet);
              }
            }
          } else {
            counter++;
          }
        } catch (ConcurrentModificationException ignore) {
        }
      }
    } catch (InterruptedException ignoredF) {
      // Restores the interrupt flag, and the worker then ends.
      Thread.currentThread().interrupt();
    }
  }
}
