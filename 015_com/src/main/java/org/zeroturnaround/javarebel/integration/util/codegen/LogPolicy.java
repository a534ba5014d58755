package org.zeroturnaround.javarebel.integration.util.codegen;

import org.zeroturnaround.javarebel.Logger;

/**
 * Decides whether and how a method call is logged by the logging call handlers.
 */
public interface LogPolicy {
  Logger getLogger();

  boolean shouldLog(Object target, String methodName, Object[] args);

  boolean shouldLogStackTrace(Object target, String methodName, Object[] args);
}
