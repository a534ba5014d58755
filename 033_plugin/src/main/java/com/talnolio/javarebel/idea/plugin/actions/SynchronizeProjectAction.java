/*
 * Synchronizes each JRebel module of a project in a background task and reports through the
 * project's SyncResultManager. The task gives the progress indicator to the manager and
 * reinitialises it. It calls synchronize on the RemotingComponent of each ready module and reports
 * modules that are not ready. It then polls until the manager stops waiting for results. update
 * enables the action while some module has remoting enabled and no results are pending.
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
import com.talnolio.javarebel.idea.plugin.remoting.engine.RemotingComponent;
import com.talnolio.javarebel.idea.plugin.remoting.engine.SyncResultManager;
import com.talnolio.javarebel.idea.plugin.remoting.exceptions.NothingToSynchronizeException;
import com.talnolio.javarebel.idea.plugin.remoting.exceptions.RemotingIllegalStateException;

import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public class SynchronizeProjectAction extends AnAction {

  Log log = Log.getInstance("Remoting");

  @Override
  public void actionPerformed(AnActionEvent anActionEvent) {
    final Project project = anActionEvent.getProject();
    Task task = new Task.Backgroundable(anActionEvent.getProject(), "Project Synchronization") {
      public void run(@NotNull ProgressIndicator indicator) {
        SyncResultManager srm = SyncResultManager.getInstance(project);
        // Both calls come before any module is processed, because notifyResult and the waiting
        // check below use this manager.
        srm.setIndicator(indicator);
        srm.reInit();
        Module[] modules = ModuleManager.getInstance(project).getModules();
        for (Module module : modules){
          try{
            JRebelFacet facet = JRebelFacet.getInstance(module);
            if (facet != null && facet.isReadyToRemote()){
              if (facet.isReadyToRemote()){
                try{
                  RemotingComponent rem = (RemotingComponent)module.getComponent(RemotingComponent.class);
                  // A NothingToSynchronizeException is ignored, so that module reports nothing
                  // here.
                  rem.synchronize();
                }catch(NothingToSynchronizeException ignore){
                }catch(RemotingIllegalStateException ex){
                  // A configuration error is reported with a different code from modules that lack
                  // a facet or are not ready.
                  srm.notifyResult(1, module);
                  log.error("Remote server support enabled but configuration is incorrect.");
                }
              }
            }else{
              srm.notifyResult(3, module);
            }
          }catch(Exception ex){
            // An exception from one module is logged and the loop goes on with the next module.
            log.error(ex);
          }
        }
        // Polling every 20 ms keeps the background task, and its progress indicator, running until
        // the manager stops waiting; an interrupt only restarts the wait.
        while (srm.isWaitingForResults()){
          try{ TimeUnit.MILLISECONDS.sleep(20);
          }catch(InterruptedException ignore){}
        }
      }
    };
    ProgressManager.getInstance().run(task);
  }

  @Override
  public void update(AnActionEvent anActionEvent){
    Presentation presentation = anActionEvent.getPresentation();
    // Always visible unless an exception occurs below; only the enabled state changes.
    presentation.setVisible(true);
    try{
      Project project = DataKeys.PROJECT.getData(anActionEvent.getDataContext());
      if (project == null){
        presentation.setEnabled(false);
        return;
      }
      SyncResultManager manager = SyncResultManager.getInstance(project);
      Module[] modules = ModuleManager.getInstance(project).getModules();
      for (Module module : modules){
        JRebelFacet facet = JRebelFacet.getInstance(module);
        // The first module whose facet has remoting enabled decides the state; readiness is not
        // checked here, unlike in the task.
        if (facet != null && facet.getConfigurationProxy().isRemotingEnabled()){
          presentation.setEnabled(!manager.isWaitingForResults());
          return;
        }
      }
      presentation.setEnabled(false);
    }catch(Exception ex){
      log.error(ex);
      presentation.setVisible(false);
    }
  }
}
