/*
 * Registers a ThrowingTask to run at JVM shutdown by wrapping it in a TaskShutdownHook, and
 * exposes this class's logger.
 */
package com.talnolio.javarebel;

import com.talnolio.bundled.org.slf4j.Logger;
import com.talnolio.bundled.org.slf4j.LoggerFactory;

public class ShutdownHooks {
  
  private final static Logger log = LoggerFactory.getLogger(ShutdownHooks.class);

  public static void addShutdownHook2(ThrowingTask s) {
    Runtime.getRuntime().addShutdownHook(new TaskShutdownHook(s));
  }

  static Logger getLog() {
    return log;
  }

}
