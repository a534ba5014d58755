package com.talnolio.javarebel;

/**
 * Holds NestedActivityGuard on the agent's start thread from activate() to release(), so class
 * loader registration (ClassLoaderRegistry) and the guarded resource lookups stay off while the
 * agent preloads its classes and prepares its transformers. In the bootstrap-building run the
 * guard is held until the VM exits: release() then leaves it held.
 */
public final class StartupGuard {

  private final boolean holdUntilExit;
  private boolean active;

  public StartupGuard(boolean holdUntilExit) {
    this.holdUntilExit = holdUntilExit;
  }

  public void activate() {
    if (!active) {
      NestedActivityGuard.enter();
      active = true;
    }
  }

  public void release() {
    if (active && !holdUntilExit) {
      active = false;
      NestedActivityGuard.exit();
    }
  }
}
