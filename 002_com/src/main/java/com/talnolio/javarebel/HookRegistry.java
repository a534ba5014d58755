/*
 * Runs an optional before hook when a thread enters from outside any section, and an optional
 * after hook when its exit leaves it outside; nested pairs run neither. The before hook runs
 * before the count rises, and either hook may be replaced or set to null at any time.
 */
package com.talnolio.javarebel;

public class HookRegistry {
  
  private final static ActivityCounter tracker = new ActivityCounter();
  
  private volatile static Runnable beforeHook = null;
  private volatile static Runnable afterHook = null;

  private static boolean isActive() {
    return tracker.isActive();
  }

  public static void enter() {
    Runnable hook = getBeforeHook(); 
    if (!isActive() && hook != null) {
      hook.run();
    }
    tracker.enter();
  }

  public static void exit() {
    tracker.exit();
    Runnable hook = getAfterHook();
    if (!isActive() && hook != null) {
      hook.run();
    }
  }

  public static void setBeforeHook(Runnable runnable) {
    beforeHook = runnable;
  }

  public static void setAfterHook(Runnable runnable) {
    afterHook = runnable;
  }
  
  private static Runnable getBeforeHook() {
    return beforeHook;
  }

  private static Runnable getAfterHook() {
    return afterHook;
  }

}
