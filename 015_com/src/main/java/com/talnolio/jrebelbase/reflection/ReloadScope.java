package com.talnolio.jrebelbase.reflection;

/**
 * All state lives in the single static tracker held by ScopeState, which every caller shares.
 */
public class ReloadScope {

  /**
   * Enters the scope tracked by {@link ScopeState}.
   */
  public static void enter() {
    ScopeState.tracker.enter();
  }

  /**
   * Exits the scope tracked by {@link ScopeState}.
   */
  public static void exit() {
    ScopeState.tracker.exit();
  }

  /**
   * Tells whether the scope tracked by {@link ScopeState} is active.
   */
  public static boolean isActive() {
    return ScopeState.tracker.isActive();
  }
}
