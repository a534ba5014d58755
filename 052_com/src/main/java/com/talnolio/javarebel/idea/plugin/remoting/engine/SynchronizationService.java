/*
 * Runs a sync of one module's changes on a background thread. create submits a task to a shared
 * single-thread executor, so requests run one at a time in submission order. Any exception is
 * shown as an error popup with its message, or with the exception's simple class name when the
 * message is null, e.g. "NullPointerException".
 */
package com.talnolio.javarebel.idea.plugin.remoting.engine;

import com.talnolio.javarebel.idea.plugin.notifications.PopupManager;
import com.talnolio.javarebel.idea.plugin.remoting.IntellijFileEventProcessorManager;

import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class SynchronizationService {
  public static final Executor executor = Executors.newSingleThreadExecutor();

  public static void create(final RemotingComponent remoting) {
    new SynchronizationService(remoting);
  }

  private SynchronizationService(final RemotingComponent remoting) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        try {
          IntellijFileEventProcessorManager.getInstance().syncChanges(Collections.singletonList(remoting.getModule()));
        } catch (Exception e) {
          String text = e.getMessage();
          if (text == null) {
            text = e.getClass().getSimpleName();
          }
          PopupManager.getInstance().create(remoting.getModule().getProject())
                  .setText(text)
                  .setError()
                  .execute();
        }

      }
    });
  }
}
