package org.zeroturnaround.javarebel.integration.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-thread reentrancy guard: code enters a named monitor before work that may call back into
 * itself, checks {@link #isActive(String)} to skip the nested call, and exits when done.
 * Entering the same monitor again on one thread nests; it stays active until every enter has
 * been matched by an exit.
 */
public class MonitorUtil {

  private static final ThreadLocal<MonitorHolder> monitor = new ThreadLocal<MonitorHolder>() {
    @Override
    protected MonitorHolder initialValue() {
      return new MonitorHolder();
    }
  };

  public static boolean isActive(String type) {
    return monitor.get().isActive(type);
  }

  public static void enter(String type) {
    monitor.get().enter(type);
  }

  public static void exit(String type) {
    monitor.get().exit(type);
  }

  /**
   * The entry counts of one thread (or, for InheritableMonitorUtil, of a thread and its children).
   */
  static class MonitorHolder {
    private final Map<String, Integer> counts = new HashMap<String, Integer>();

    synchronized boolean isActive(String type) {
      return counts.containsKey(type);
    }

    synchronized void enter(String type) {
      Integer count = counts.get(type);
      counts.put(type, count == null ? 1 : count + 1);
    }

    synchronized void exit(String type) {
      Integer count = counts.get(type);
      if (count == null || count <= 1) {
        counts.remove(type);
      }
      else {
        counts.put(type, count - 1);
      }
    }
  }
}
