package com.talnolio.javarebel;

public class ShutdownHooks {
  
  private final static Log log = LogFactory.getLog(ShutdownHooks.class);

  /**
   * The task runs at JVM shutdown. Its exceptions are logged, not propagated.
   */
  public static void addShutdownHook2(ThrowingTask s) {
    Runtime.getRuntime().addShutdownHook(new ShutdownHookThread(s));
  }

  static Log getLog() {
    return log;
  }

}
