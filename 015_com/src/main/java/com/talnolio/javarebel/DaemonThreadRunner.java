package com.talnolio.javarebel;

import java.security.PrivilegedAction;

/**
 * Starts the task on a new daemon thread so it never keeps the JVM running. run() always returns
 * null.
 */
final class DaemonThreadRunner implements PrivilegedAction<Object> {

  final Runnable task;

  DaemonThreadRunner(Runnable task) {
    this.task = task;
  }

  @Override
  public Object run() {
    //create daemon thread
    Thread thread = new Thread(task);
    thread.setDaemon(true);
    //prevent classloader from keeping the reference to this thread if context classloader is not null
    thread.setContextClassLoader(null);
    thread.start();
    return null;
  }

}
