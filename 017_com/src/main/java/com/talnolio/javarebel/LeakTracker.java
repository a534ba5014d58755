package com.talnolio.javarebel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Tracks objects that are expected to be closed. An object is registered with a message and a stack trace by
 * calling register(); handleClose() stops tracking it. If a registered object is finalized or garbage collected
 * without having been closed, its message and stack trace are reported.
 */
public class LeakTracker {
  private static final RebelLogger CORE_LOG = RebelLogger.getInstance("Core");

  private static final Map map = Collections.synchronizedMap(new HashMap());

  public static void register(Object obj, String message, Throwable t) {
    // Only keys made here are enqueued, so an object collected while still registered is reported
    // by the cleaner thread.
    WeakKey key = new WeakKey(obj, true);
    map.put(key, new LeakRecord(message, t));
  }

  public static void handleClose(Object obj) {
    // Lookup keys are not enqueued. Removing an unregistered object does nothing.
    WeakKey key = new WeakKey(obj);
    map.remove(key);
  }

  public static void handleFinalize(Object obj) {
    WeakKey key = new WeakKey(obj);
    removeAndReport(key);
  }

  static void removeAndReport(WeakKey key) {
    // The removal is atomic, so each record is reported at most once, whether through close,
    // finalize or collection.
    LeakRecord record = (LeakRecord)map.remove(key);
    if (record != null) {
      CORE_LOG.infoEcho(record.message);
      CORE_LOG.errorEcho(record.error);
    }
  }
}
