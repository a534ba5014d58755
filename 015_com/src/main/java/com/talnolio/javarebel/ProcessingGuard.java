package com.talnolio.javarebel;

/**
 * Guard utility for tracking recursion cycles during classloading. Tracked class names are stored in a thread
 * local set, so they are only visible to the thread that recorded them.
 * 
 */
public class ProcessingGuard {

  private final static GuardStateLocal state = new GuardStateLocal();

  public static void enter() {
    state.enter();
  }

  public static void exit() {
    state.exit();
  }

  /**
   * Names stay marked until the outermost exit on this thread brings the depth back to zero, which
   * clears the set.
   */
  public static void markProcessed(String name) {
    state.current().processedClasses.add(name);
  }

  public static boolean isProcessed(String name) {
    return state.current().processedClasses.contains(name);
  }
}
