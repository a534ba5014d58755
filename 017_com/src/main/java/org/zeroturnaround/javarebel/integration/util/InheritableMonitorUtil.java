/*
 * Tracks per-thread monitor activity by type in a MonitorHolder kept in an inheritable thread
 * local, so child threads share their parent's holder.
 */
package org.zeroturnaround.javarebel.integration.util;

/**
 * Monitor utility that is usable within threads and also shares monitor information with inheriting
 * threads.
 */
public class InheritableMonitorUtil {

  /**
   * Child threads receive the parent's holder object itself, because childValue is not overridden.
   */
  private static final ThreadLocal monitor = new InheritableThreadLocal() {
    @Override
    protected Object initialValue() {
      return new MonitorUtil.MonitorHolder();
    }
  };

  private static MonitorUtil.MonitorHolder getHolder() {
    return (MonitorUtil.MonitorHolder)monitor.get();
  }

  public static boolean isActive(String type) {
    return getHolder().isActive(type);
  }

  public static void enter(String type) {
    getHolder().enter(type);
  }

  public static void exit(String type) {
    MonitorUtil.MonitorHolder holder = getHolder();
    // Unmatched exits for an inactive type never reach the holder.
    if (holder.isActive(type)) {
      holder.exit(type);
    }
  }
}
