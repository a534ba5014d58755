/*
 * Runs server status checks on one shared background thread. getStatus queues a task that asks the
 * remoting component whether its server is reachable. The task then calls the matching callback
 * and records the result on the component.
 */
package com.talnolio.javarebel.idea.plugin.remoting;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ServerStatusService {

  /**
   * A single thread makes checks run one at a time, in the order they were submitted.
   */
  public static Executor executor = Executors.newSingleThreadExecutor();

  public static void getStatus(final RemotingComponent remoting, final ServerStatusAction action) {
    new ServerStatusService(remoting, action);
  }

  private ServerStatusService(final RemotingComponent remoting, final ServerStatusAction action) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        // A NullPointerException from the check or a callback is swallowed, and the responding
        // flag is left unchanged.
        try {
          if (remoting.isServerAvailable()) {
            action.onServerResponse();
            remoting.setServerResponding(true);
          } else {
            action.onServerError();
            remoting.setServerResponding(false);
          }
        } catch (NullPointerException e) {
        }
      }
    });
  }
}
