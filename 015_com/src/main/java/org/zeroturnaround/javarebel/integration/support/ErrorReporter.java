/*
 * A Runnable that, when run, passes a processing failure, the version and the jar name found for
 * it to the integration factory's error reporting.
 */
package org.zeroturnaround.javarebel.integration.support;

import org.zeroturnaround.javarebel.IntegrationFactory;

final class ErrorReporter implements Runnable {
  final Throwable exception;
  final String version;
  final String fileName;
  ErrorReporter(Throwable exc, String v, String n) {
    exception = exc;
    version = v;
    fileName = n;
  }
  public void run() {
    IntegrationFactory.getInstance().reportError(exception, version, fileName);
  }
}
