package com.talnolio.javarebel;

/**
 * This class triggers Java "main" callbacks.
 */
public class MainHook {

  /**
   * true if the main method has been executed.
   */
  public static volatile boolean mainStarted = false;

  public static void main(Class<?> mainClass, String[] args) {
    // The flag is set before the callbacks fire, so they already see mainStarted as true.
    mainStarted = true;
    SDKContainerIntegrationImpl.init(mainClass, args);
    SDKIntegrationImpl.getInstance().fireAfterMainCallbacks();
  }

}
