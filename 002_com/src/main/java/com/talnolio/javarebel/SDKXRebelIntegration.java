/*
 * Static entry points that hand start and stop callbacks to HookRegistry as its before and after
 * hooks.
 */
package com.talnolio.javarebel;

public class SDKXRebelIntegration {

  public static void registerStartCallback(Runnable runnable) {
    HookRegistry.setBeforeHook(runnable);
  }

  public static void registerStopCallback(Runnable runnable) {
    HookRegistry.setAfterHook(runnable);
  }

}
