/*
 * Synchronizes every project module whose JRebel facet is ready for remoting, in a background task
 * with a progress indicator. actionPerformed gives the project's SyncResultManager the indicator,
 * re-initializes it and asks each eligible module's RemotingComponent to synchronize. Modules that
 * fail or are not eligible get result codes, and the task then polls until the manager reports no
 * pending results. update enables the action only when some module has remoting enabled and no
 * sync is still waiting for results.
 */
package com.talnolio.javarebel.idea.plugin.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacet;
import com.talnolio.javarebel.idea.plugin.logger.Log;
import com.talnolio.javarebel.idea.plugin.logger.LoggerManager;
import com.talnolio.javarebel.idea.plugin.remoting.RemotingComponent;
import com.talnolio.javarebel.idea.plugin.remoting.engine.SyncResultManager;
import com.talnolio.javarebel.idea.plugin.remoting.exceptions.NothingToSynchronizeException;
import com.talnolio.javarebel.idea.plugin.remoting.exceptions.RemotingIllegalStateException;

import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public class SynchronizeProjectAction extends AnAction {

  Log log = LoggerManager.getInstance().getLogger("Quick tour");

  public void actionPerformed(AnActionEvent anActionEvent) {
    final Project project = anActionEvent.getProject();
    Task.Backgroundable update = new Task.Backgroundable(anActionEvent.getProject(), "Project Synchronization") {
      public void run(@NotNull ProgressIndicator progressIndicator) {
        SyncResultManager srm = SyncResultManager.getInstance(project);
        // The manager gets this task's indicator and is re-initialized before any module reports
        // results to it.
        srm.setIndicator(progressIndicator);
        srm.reInit();
        Module[] modules = ModuleManager.getInstance(project).getModules();
        for (Module module : modules) {
          try {
            JRebelFacet facet = JRebelFacet.getInstance(module);
            // Eligible modules go on to the next module whether synchronize succeeds or throws;
            // only modules with no facet, or with a facet not ready, reach the code-3 report
            // below.
            if (facet != null && facet.isReadyToRemote()) {
              if (facet.isReadyToRemote()) {
                try {
                  RemotingComponent rc = module.getComponent(RemotingComponent.class);
                  rc.synchronize();
                } catch (NothingToSynchronizeException e) {
                  //Do nothing
                } catch (RemotingIllegalStateException ris) {
                  // A remoting configuration error is reported for this module with code 1 and
                  // logged, and the loop goes on.
                  srm.notifyResult(1, module);
                  log.error("Remoting enabled but configuration is incorrect.");
                }
              }
              continue;
            }
            // Reached only by modules that have no facet or whose facet is not ready for remoting.
            srm.notifyResult(3, module);
          }
          catch (Exception e) {
            // An unexpected failure in one module is logged and does not stop the other modules.
            log.error(e);
          }
        }

        // Polls every 20 ms, so the background task and its progress indicator stay open until the
        // manager has no pending results; an interrupt is ignored and polling continues.
        while (srm.isWaitingForResults()) { //Waiting for all scheduled tasks to be completed
          try {
            TimeUnit.MILLISECONDS.sleep(20);
          } catch (InterruptedException e1) {
            //Do nothing
          }
        }
      }
    };
    ProgressManager.getInstance().run(update);
  }

  public void update(AnActionEvent event) {
    Presentation presentation = event.getPresentation();
    // The action stays visible unless this check throws, in which case the error is logged and the
    // action is hidden.
    presentation.setVisible(true);
    try {
      Project project = (Project) DataKeys.PROJECT.getData(event.getDataContext());
      if (project == null) {
        presentation.setEnabled(false);
        return;
      }
      SyncResultManager manager = SyncResultManager.getInstance(project);
      for (Module module : ModuleManager.getInstance(project).getModules()) {
        JRebelFacet facet = JRebelFacet.getInstance(module);
        if (facet != null && facet.getConfigurationProxy().isRemotingEnabled()) {
          // The first module found with remoting enabled decides the result: the action is enabled
          // only while no sync is waiting for results, so it stays disabled during a running sync.
          presentation.setEnabled(!manager.isWaitingForResults());
          return;
        }
      }
      // No module with remoting enabled, so the action is disabled, as it is when there is no
      // project.
      presentation.setEnabled(false);
    }
    catch (Exception e) {
      log.error(e);
      presentation.setVisible(false);
    }
  }
}
