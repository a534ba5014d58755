/*
 * Adapts the generic file-event processor to one IntelliJ module: it supplies the module's name,
 * root and remoting project, and maps the base class's async, sync and UI requests onto IDE calls.
 * Async work is first posted to the Swing event thread, which then starts a backgroundable
 * progress task for the module's project. scheduleSync runs inside such a task and blocks it until
 * the sync listener reports completion. Watch initialization waits until the project has finished
 * starting up.
 */
package com.talnolio.javarebel.idea.plugin.remoting;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.startup.StartupManager;
import com.talnolio.jrebel.remoting.Project;
import com.talnolio.jrebel.remoting.RemoteServers;
import com.talnolio.jrebel.remoting.SyncOperation;
import com.talnolio.jrebel.remoting.SyncOperationSettings;
import com.talnolio.jrebel.remoting.configuration.RemoteIdeStorageHelper;
import com.talnolio.jrebel.remoting.fsobserver.manager.FileEventProcessor;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;

class IntellijFileEventProcessor extends FileEventProcessor {

  private static final Log log = Log.getInstance(IntellijFileEventProcessor.class);

  private final Module module;

  IntellijFileEventProcessor(@NotNull final Module module) {
    this.module = module;
  }

  /**
   * May return null, because IntellijRemoteModule.make returns null when the remote configuration
   * cannot be built.
   */
  protected com.talnolio.jrebel.remoting.Project getRemotingProject() {
    return IntellijRemoteModule.make(module);
  }

  protected String getProjectName() {
    return module.getName();
  }

  protected File getProjectRoot() {
    return IntellijRemoteModule.getModuleRoot(module);
  }

  protected void runAsync(final String title, final Runnable runnable) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        ProgressManager.getInstance().run(new Task.Backgroundable(module.getProject(), title) {
          public void run(@NotNull ProgressIndicator progressIndicator) {
            // Exceptions from the work are logged instead of propagated, so a failing job does not
            // escape the background task.
            try {
              runnable.run();
            } catch (Exception e) {
              log.error(e);
            }
          }
        });
      }
    });
  }

  protected void scheduleSync(final String id, final Project remotingProject, final SyncOperationSettings syncSettings) {
    final Runnable runnable = new Runnable() {
      public void run() {
        // A count of one, so the single finished() callback releases the waiting background
        // thread.
        final CountDownLatch latch = new CountDownLatch(1);
        final SyncOperation.Listener listener = new SyncOperation.Listener() {
          public void finished() {
            latch.countDown();
          }
        };
        // Wait in the background task until the sync reports it has finished
        RemoteServers.getInstance().scheduleSync(remotingProject, listener, syncSettings);
        try {
          // This keeps the background task and its progress indicator open for the whole length of
          // the sync.
          latch.await();
        } catch (InterruptedException e) {
          log.error("Got exception while waiting sync to finish", e);
          // Restores the interrupt flag after logging so code further up can still see the
          // interruption.
          Thread.currentThread().interrupt();
        }
      }
    };
    runAsync(id, runnable);
  }

  protected void executeInUI(Runnable runnable) {
    SwingUtilities.invokeLater(runnable);
  }

  protected boolean isSyncOnBuild() {
    return RemoteIdeStorageHelper.isSyncOnBuild();
  }

  @Override
  public void scheduleWatchInit() {
    // Runs the base initialization at once if the project is initialized; otherwise it is
    // registered to run after project startup.
    if (module.getProject().isInitialized()) {
      super.scheduleWatchInit();
    } else {
      // Project not initialized yet, defer until after startup
      StartupManager mgr = StartupManager.getInstance(module.getProject());
      mgr.registerPostStartupActivity(new Runnable() {
        public void run() {
          // The qualified super call invokes the base implementation from inside the anonymous
          // Runnable, so this override's initialization check is not repeated.
          IntellijFileEventProcessor.super.scheduleWatchInit();
        }
      });
    }
  }
}
