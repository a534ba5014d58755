/*
 * Runs a computation under a modal progress dialog and blocks the caller until it finishes,
 * returning its result or rethrowing its exception. On the Swing event thread the dialog runs
 * directly. From any other thread the work is posted to the event thread, and the caller polls a
 * shared flag.
 */
package com.talnolio.javarebel.idea.plugin.runner.args;

import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ThrowableComputable;

import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.zeroturnaround.javarebel.integration.support.AtomicBoolean;

public class ProgressUtil {
  public static <T> T runWithProgressAndBlock(final ThrowableComputable<T, Exception> task, final String name, final Project project) throws Exception {
    if (SwingUtilities.isEventDispatchThread()) {
      return ProgressManager.getInstance().runProcessWithProgressSynchronously(task, name, false, project);
    } else {
      // Hold the outcome written on the event thread, for the waiting thread to read once the flag
      // clears.
      final AtomicReference<T> tmpResult = new AtomicReference<T>();
      final AtomicReference<Exception> tmpException = new AtomicReference<Exception>();
      final AtomicBoolean inProgress = new AtomicBoolean(true);
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          try {
            tmpResult.set(ProgressManager.getInstance().runProcessWithProgressSynchronously(task, name, false, project));
          } catch (Exception e) {
            tmpException.set(e);
          } finally {
            // Cleared in finally, so the waiting loop ends whether the task returned or threw.
            inProgress.set(false);
          }
        }
      });

      // Polls every 100 ms. An interrupt ends the wait: either Thread.sleep throws
      // InterruptedException, or the loop exits and the stored result is returned, which is null
      // if the task has not finished.
      while (!Thread.currentThread().isInterrupted() && inProgress.get()) {
        Thread.sleep(100);
      }

      if (tmpException.get() != null) {
        throw tmpException.get();
      } else {
        return tmpResult.get();
      }
    }

  }
}
