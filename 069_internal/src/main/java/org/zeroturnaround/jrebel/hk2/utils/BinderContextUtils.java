package org.zeroturnaround.jrebel.hk2.utils;

import org.glassfish.hk2.utilities.Binder;

/**
 * The binder whose bindings the current thread is committing to a service locator, so that the
 * reloader can run that binder again when its class changes.
 */
public class BinderContextUtils {

  private static final ThreadLocal<Binder> currentBinder = new ThreadLocal<Binder>();

  private BinderContextUtils() {
  }

  /**
   * Null when no binder is being committed on this thread.
   */
  public static Binder getCurrentBinder() {
    return currentBinder.get();
  }
}
