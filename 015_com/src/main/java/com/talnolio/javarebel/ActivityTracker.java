package com.talnolio.javarebel;

import java.util.Set;

public class ActivityTracker {

  /**
   * Each thread sees its own set, so activity in one thread is invisible to the others.
   */
  private static final ThreadLocal<Set<String>> activeNames = new ThreadLocalSet();

  /**
   * @param name
   * @return true if the named component is active in the current thread
   */
  public static boolean isActive(String name) {
    return activeNames.get().contains(name);
  }

  /**
   * Registers named component as being active in current thread. 
   * An activity MUST be terminated by a corresponding call to {@link #exit(String)} afterwards!
   * 
   * @param name
   */
  public static void enter(String name) {
    // This is a set, not a counter: entering the same name twice and exiting once marks it
    // inactive.
    activeNames.get().add(name);
  }
  
  /**
   * Exits named component.
   * 
   * @param name
   */
  public static void exit(String name) {
    activeNames.get().remove(name);
  }
}
