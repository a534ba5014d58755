/*
 * Keeps a per-thread set of names, so a name registered on one thread is not seen by isRegistered
 * on another.
 */
package com.talnolio.javarebel;

import java.util.Set;

public class ThreadNameRegistry {

  private static final ThreadLocal<Set<String>> registered = new StringSetThreadLocal();

  public static boolean isRegistered(String name) {
    return registered.get().contains(name);
  }

  public static void register(String name) {
    registered.get().add(name);
  }

  public static void unregister(String name) {
    registered.get().remove(name);
  }

}
