/*
 * Runs a non-manual synchronize for a RemotingComponent on one shared single-thread executor, so
 * requests run one at a time in submission order. create only constructs the service, whose
 * constructor submits the task; any exception becomes an error popup with its message, or its
 * class name when the message is null.
 */
package com.talnolio.javarebel.idea.plugin.remoting.engine;

import com.talnolio.javarebel.idea.plugin.notifications.PopupManager;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class SynchronizationService {

  public static final Executor executor = Executors.newSingleThreadExecutor();

  public static void create(RemotingComponent remoting) {
    new SynchronizationService(remoting);
  }

  private SynchronizationService(final RemotingComponent remoting) {
    executor.execute(new Runnable() {
      public void run() {
        try {
          remoting.synchronize(false);
        } catch (Exception e) {
          String message = e.getMessage();
          if (message == null) {
            message = e.getClass().getSimpleName();
          }
          PopupManager.getInstance().create(remoting.getModule().getProject()).setText(message).setError().execute();
        }
      }
    });
  }
}
