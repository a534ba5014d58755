/*
 * Runs a synchronization of the remoting component on a dedicated single-thread executor so the
 * caller is not blocked. Each create call submits one task, and tasks run one after another.
 */
package com.talnolio.javarebel.idea.plugin.remoting;

import com.talnolio.javarebel.idea.plugin.notifications.JRebelPopup;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class SynchronizationService {
  public static Executor executor = Executors.newSingleThreadExecutor();

  public static void create(final RemotingComponent remoting) {
    new SynchronizationService(remoting);
  }

  private SynchronizationService(final RemotingComponent remoting) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        try {
          remoting.synchronize();
        } catch (Exception e) {
          // Any failure, checked or not, ends in a popup built with the bad colour and the
          // exception's message.
          new JRebelPopup(e.getMessage(), 10000L, JRebelPopup.BAD_COLOR);
        }
      }
    });
  }
}
