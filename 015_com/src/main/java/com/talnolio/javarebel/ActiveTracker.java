package com.talnolio.javarebel;

import java.util.Set;

/**
 * Each thread has it's own set of string identifiers.
 */
public class ActiveTracker {
  private static final ThreadLocal<Set<String>> ACTIVE = new ThreadLocalSet();

  /**
   * The set is per thread and does not count. Entering a name twice and exiting once removes it.
   */
  public static boolean isActive(String name) {
    return ACTIVE.get().contains(name);
  }

  public static void enter(String name) {
    ACTIVE.get().add(name);
  }

  public static void exit(String name) {
    ACTIVE.get().remove(name);
  }
}
