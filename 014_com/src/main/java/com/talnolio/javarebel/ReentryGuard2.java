package com.talnolio.javarebel;

import java.util.Set;

public class ReentryGuard2 {
  private static final ThreadLocal<Set<String>> ACTIVE = new ReentrySetLocal();

  public static boolean isActive(String name) {
    Set<String> names = ACTIVE.get();

    return names.contains(name);
  }

  public static void enter(String name) {
    Set<String> names = ACTIVE.get();

    names.add(name);
  }

  public static void exit(String name) {
    Set<String> names = ACTIVE.get();

    names.remove(name);
  }
}
