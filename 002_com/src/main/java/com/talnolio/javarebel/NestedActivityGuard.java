package com.talnolio.javarebel;

/**
 * The guard that GuardFacade holds under another name (the same configuration filter run and plugin
 * jar manifest rule stand with either name), so a guarded lookup also makes the loader hooks'
 * isResourceReplaced false.
 */
public class NestedActivityGuard {

  public static void enter() {
    GuardFacade.enter();
  }

  public static void exit() {
    GuardFacade.exit();
  }

  public static boolean isActive() {
    return GuardFacade.isActive();
  }

}
