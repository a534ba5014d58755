/*
 * Runs as a privileged action that creates, marks as daemon and starts the cleaner thread with no
 * context class loader, then returns the thread.
 */
package org.zeroturnaround.javarebel.spring;

import java.security.PrivilegedAction;

final class CleanerThreadStarter implements PrivilegedAction {
  public Object run() {
    Thread ret = new Thread(new BackgroundCleanThread(), "rebel-spring-cleaner");
    ret.setDaemon(true);
    ret.setContextClassLoader(null);
    ret.start();

    return ret;
  }
}
