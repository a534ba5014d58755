package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;

/**
 * The SDK logger with the extra calls that the core's implementation offers.
 */
public interface SdkLogger extends Logger {

  /**
   * Logs the error, echoing it only to the local console.
   */
  void errorEchoLocal(String message);

  /**
   * Logs the warning, echoing it only to the local console.
   */
  void warnEchoLocal(String message);

  void error(Throwable t);
}
