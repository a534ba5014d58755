/*
 * Tracks the names each thread has currently entered. Because a set holds them, entering one name
 * twice and exiting once leaves it inactive.
 */
package com.talnolio.javarebel;

import java.util.Set;

public class RecursionGuard{
  private static final ThreadLocal<Set<String>> active = new GuardSetLocal();

  public static boolean isActive(String name) {
    return active.get().contains(name);
  }

  public static void enter(String name) {
    active.get().add(name);
  }

  public static void exit(String name) {
    active.get().remove(name);
  }
}
