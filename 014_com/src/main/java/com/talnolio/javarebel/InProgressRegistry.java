/*
 * Tracks, per thread, the class names marked as in progress. A mark is seen only by its own thread
 * and stays until clearInProgress removes it.
 */
package com.talnolio.javarebel;

import java.util.Set;

public class InProgressRegistry {


  private static final ThreadLocal<Set<String>> inProgress = new StringSetThreadLocal2();

  public static boolean isInProgress(String className) {
    return inProgress.get().contains(className);
  }

  public static void markInProgress(String className) {
    inProgress.get().add(className);
  }

  public static void clearInProgress(String className) {
    inProgress.get().remove(className);
  }
}
