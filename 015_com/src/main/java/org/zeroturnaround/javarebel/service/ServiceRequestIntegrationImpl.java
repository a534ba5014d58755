/*
 * Keeps a priority-sorted list of request listeners and fires their before and finally callbacks
 * in that order. Registration and removal lock the list. Each fire copies the list under the lock
 * and then iterates the copy without holding it, so listeners may add or remove listeners during a
 * fire without changing the current pass. A failing listener is logged and skipped so later ones
 * still run, and each fire is timed with a stop watch that is stopped in a finally block.
 */
package org.zeroturnaround.javarebel.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class ServiceRequestIntegrationImpl implements ServiceRequestIntegration {

  private static final Logger log = LoggerFactory.getLogger("ServiceRequestIntegration");

  private static final ListenerPriorityComparator LISTENER_COMPARATOR = new ListenerPriorityComparator();

  /**
   * Guarded by its own monitor and re-sorted on every add, so iteration order always follows
   * priority.
   */
  private final List<ServiceRequestListener> listeners = new ArrayList<ServiceRequestListener>();

  public void fireBeforeRequest() {
    StopWatch stopWatch = log.createStopWatch("ServiceRequestIntegration#fireBeforeRequest");
    try {

      List<ServiceRequestListener> copyList;
      synchronized (listeners) {
        // The snapshot is taken under the lock while the loop below runs unlocked, so slow or
        // re-entrant listeners cannot block registration or cause a concurrent modification
        // failure.
        copyList = new ArrayList<ServiceRequestListener>(listeners);
      }
      for (ServiceRequestListener listener : copyList) {
        if (log.isTraceEnabled()) {
          log.trace("ServiceRequestListener.beforeRequest for listener '" + MiscUtil.dumpToString(listener) + " with priority '"
              + listener.priority() + "'");
        }
        try {
          listener.beforeRequest();
        } catch (Throwable e) {
          log.errorEcho(
              "An error occured in a service request listener '" + MiscUtil.dumpToString(listener) + "' with priority '"
                  + listener.priority() + "' while handling before request event",
              e);
        }
      }
      if (log.isTraceEnabled()) {
        log.trace("Before service request listeners done");
      }

    } finally {
      stopWatch.stop();
    }
  }

  public void fireRequestFinally() {
    StopWatch stopWatch = log.createStopWatch("ServiceRequestIntegration#fireRequestFinally");
    try {
      List<ServiceRequestListener> copyList;
      synchronized (listeners) {
        copyList = new ArrayList<ServiceRequestListener>(listeners);
      }
      for (ServiceRequestListener listener : copyList) {
        if (log.isTraceEnabled()) {
          log.trace(
              "ServiceRequestListener.requestFinally for listener '" + MiscUtil.dumpToString(listener) + "' with priority '"
                  + listener.priority() + "'");
        }
        try {
          listener.requestFinally();
        } catch (Throwable e) {
          log.errorEcho("An error occured in a service request listener while handling finally request event", e);
        }
      }
      if (log.isTraceEnabled()) {
        log.trace("Finally service request listeners done");
      }
    } finally {
      stopWatch.stop();
    }
  }

  public void addRequestListener(ServiceRequestListener serviceRequestListener) {
    // Checked up front because the comparator calls compareTo on the priority and would fail while
    // sorting.
    if (serviceRequestListener.priority() == null) {
      throw new RuntimeException(
          "ServiceRequestListener '" + MiscUtil.dumpToString(serviceRequestListener) + "' priority value must not be null");
    }
    synchronized (listeners) {
      listeners.add(serviceRequestListener);
      // Collections.sort is stable, so listeners of equal priority keep their registration order.
      Collections.sort(listeners, LISTENER_COMPARATOR);
    }
    if (log.isInfoEnabled()) {
      log.info("Added service request listener " + MiscUtil.dumpToString(serviceRequestListener));
    }
  }

  public void removeRequestListener(ServiceRequestListener serviceRequestListener) {
    boolean removed = false;
    synchronized (listeners) {
      // Matches by equals, which the wrapper classes here do not override, so the exact registered
      // instance must be passed.
      removed = listeners.remove(serviceRequestListener);
    }
    if (log.isInfoEnabled()) {
      if (removed) {
        log.info("Removed service request listener " + MiscUtil.dumpToString(serviceRequestListener));
      } else {
        log.info("No service request listener " + MiscUtil.dumpToString(serviceRequestListener) + " found for removal");
      }
    }
  }
}
