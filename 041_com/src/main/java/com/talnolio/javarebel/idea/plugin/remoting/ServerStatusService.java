/*
 * Checks whether the remote server answers on one shared background thread. The result goes both
 * to a callback and to the RemotingComponent's responding flag.
 */
package com.talnolio.javarebel.idea.plugin.remoting;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs remote server status checks on a single background thread.
 */
public class ServerStatusService {

  public static Executor executor = Executors.newSingleThreadExecutor();

  public static void getStatus(final RemotingComponent remoting, final ResultAction action) {
    new ServerStatusService(remoting, action);
  }

  private ServerStatusService(final RemotingComponent remoting, final ResultAction action) {
    // The executor is single-threaded, so queued checks run one at a time in submission order. The
    // callback fires before the flag is updated.
    executor.execute(new Runnable() {
      public void run() {
        try {
          if (remoting.isServerAvailable()) {
            action.onSuccess();
            remoting.setServerResponding(true);
          } else {
            action.onFail();
            remoting.setServerResponding(false);
          }
        } catch (NullPointerException ignored) {
          // Status could not be determined; silently skipped
        }
      }
    });
  }
}
