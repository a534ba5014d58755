/*
 * Privileged action that starts the task on a daemon thread named rebel-resource-leak-manager with
 * no context class loader, so it never keeps the JVM alive.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.integration.util.SecurityController.PrivilegedAction;

class LeakManagerThreadStarter implements PrivilegedAction {

  final Runnable task;
  LeakManagerThreadStarter(Runnable r) {
    task = r;
  }

  public Void startThread() {
    Thread thread = new Thread(task, "rebel-resource-leak-manager");   
    thread.setDaemon(true);
    thread.setContextClassLoader(null);
    thread.start();
    return null;
  }

  @Override
  public Object run() {
    return startThread();
  }

}
