/*
 * Hands start and stop runnables to CallbackRegistry, replacing any set earlier; passing null
 * means nothing runs.
 */
package com.talnolio.javarebel;

public class SDKXRebelIntegration {
  public static void registerStartCallback(Runnable runnable) {
    CallbackRegistry.setStartCallback(runnable);
  }
  
  public static void registerStopCallback(Runnable runnable) {
    CallbackRegistry.setStopCallback(runnable);
  }
}
