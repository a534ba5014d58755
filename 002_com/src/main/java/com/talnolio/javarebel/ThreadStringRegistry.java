/*
 * Static helpers over a per-thread string set: each thread adds, checks and removes its own
 * entries, and no thread sees another thread's entries.
 */
package com.talnolio.javarebel;

import java.util.Set;

/**
 * Used to register arbitrary strings per thread.
 */
public class ThreadStringRegistry {
  private static final ThreadLocal<Set<String>> threadStrings = new StringSetThreadLocal2();
  
  public static boolean containsEntry(String entryName) {
    return threadStrings.get().contains(entryName);
  }

  public static void addEntry(String entryName) {
    // Set semantics: adding an entry twice keeps one copy, so a single removeEntry clears it.
    threadStrings.get().add(entryName);
  }

  public static void removeEntry(String entryName) {
    threadStrings.get().remove(entryName);
  }
}
