package com.talnolio.javarebel;

import java.util.Set;

/**
 * Thread local set of string names used for tracking active plugin classes.
 */
public class ThreadLocalNameSets {
  /**
   * Each thread has its own set, so names added on one thread are never seen by another.
   */
  private static final ThreadLocal names = new HashSetThreadLocal();

  public static boolean containsName(String name) {
    return ((Set) names.get()).contains(name);
  }

  public static void addName(String name) {
    ((Set) names.get()).add(name);
  }

  public static void removeName(String name) {
    ((Set) names.get()).remove(name);
  }

}
