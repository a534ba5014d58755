package com.talnolio.jrebelbase.util;

/**
 * <p>
 * Global guard backed by {@link GuardHolder#guard}.
 * </p>
 */
public class RebelGuard {

  /**
   * Enters the guard.
   * 
   * @see #exit()
   */
  public static void enter() {
    GuardHolder.guard.enter();
  }

  /**
   * Exits the guard.
   * 
   * @see #enter()
   */
  public static void exit() {
    GuardHolder.guard.exit();
  }

  /**
   * Tests whether the guard is currently active.
   */
  public static boolean isActive() {
    // Delegates to the single shared counter in GuardHolder, so every caller sees the same guard
    // state.
    return GuardHolder.guard.isActive();
  }

}
