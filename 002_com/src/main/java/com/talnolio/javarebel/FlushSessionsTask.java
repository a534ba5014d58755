/*
 * Flushes sessions through the parent task's notifier and session manager, passing the time of the
 * run.
 */
package com.talnolio.javarebel;

import java.util.Date;

class FlushSessionsTask implements Runnable {

  final FlushTask parent;

  FlushSessionsTask(FlushTask r) {
    this.parent = r;
  }

  @Override
  public void run() {
    parent.owner.sessionManager.flushSessions(new Date());
  }

}
