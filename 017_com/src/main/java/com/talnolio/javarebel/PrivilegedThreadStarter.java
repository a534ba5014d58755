/*
 * A PrivilegedAction that, each time it is run, starts a new DaemonThread built from itself and
 * the given Runnable, and returns null.
 */
package com.talnolio.javarebel;

import java.security.PrivilegedAction;

final class PrivilegedThreadStarter implements PrivilegedAction {

  private final Runnable runnable;

  PrivilegedThreadStarter(final Runnable r) {
    this.runnable = r;
  }

  public Object run() {
    Thread thread = new DaemonThread(this, runnable);
    thread.start();
    return null;
  }

}
