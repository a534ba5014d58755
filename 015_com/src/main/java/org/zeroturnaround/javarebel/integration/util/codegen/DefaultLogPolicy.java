/*
 * LogPolicy that approves logging for every call and reports a stack-trace flag fixed at
 * construction.
 */
package org.zeroturnaround.javarebel.integration.util.codegen;

import org.zeroturnaround.javarebel.Logger;

/**
 * Default {@link LogPolicy} impl.
 */
public class DefaultLogPolicy implements LogPolicy {
  private Logger log;
  private boolean logStackTrace;

  public DefaultLogPolicy(Logger log) {
    // Stack traces are off unless the two-argument constructor turns them on.
    this(log, false);
  }

  public DefaultLogPolicy(Logger log, boolean logStackTrace) {
    this.log = log;
    this.logStackTrace = logStackTrace;
  }

  public Logger getLogger() {
    return log;
  }

  public boolean shouldLog(Object target, String methodName, Object[] args) {
    return true;
  }

  public boolean shouldLogStackTrace(Object target, String methodName, Object[] args) {
    return logStackTrace;
  }
}
