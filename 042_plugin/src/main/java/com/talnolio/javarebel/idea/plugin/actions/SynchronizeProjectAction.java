/*
 * Provides an IDE action that pushes each module's changes through its RemotingComponent.
 * actionPerformed resets the project's SyncResultManager and then visits every module on a
 * background executor, reporting result codes to the manager. update enables the action only while
 * some module's JRebel facet has remoting turned on and the manager does not report waiting for
 * results.
 */
package com.talnolio.javarebel.idea.plugin.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacet;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacetConfiguration;
import com.talnolio.javarebel.idea.plugin.logger.RebelLog;
import com.talnolio.javarebel.idea.plugin.remoting.RemotingComponent;
import com.talnolio.javarebel.idea.plugin.remoting.exceptions.NothingToSynchronizeException;
import com.talnolio.javarebel.idea.plugin.remoting.exceptions.RemotingIllegalStateException;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class SynchronizeProjectAction extends AnAction {

  /**
   * One shared thread runs each synchronization off the event thread, so repeated clicks queue up
   * and run one after another.
   */
  Executor executor = Executors.newSingleThreadExecutor();

  public void actionPerformed(final AnActionEvent e) {
    final Project project = DataKeys.PROJECT.getData(e.getDataContext());
    executor.execute(new Runnable(){
      public void run() {
        SyncResultManager srm = SyncResultManager.getInstance(project);
        // Results are cleared before any module is visited so codes from an earlier run are not
        // mixed in.
        srm.reInit();

        Module[] modules = ModuleManager.getInstance(project).getModules();
        for (Module module : modules) {
          try {
            JRebelFacet facet = JRebelFacet.getInstance(module);
            if (facet == null || !facet.isReadyToRemote()) {
              // A module with no facet, or one not ready for remoting, reports code 3 and is
              // skipped.
              srm.notifyResult(3);
              continue;
            }
            if (facet.isReadyToRemote()) {
              try {
                RemotingComponent remotingComponent = module.getComponent(RemotingComponent.class);
                remotingComponent.synchronize();
              } catch (NothingToSynchronizeException ignore) {
              } catch (RemotingIllegalStateException ex) {
                srm.notifyResult(1);
                RebelLog.error("Remoting enabled but configuration is incorrect.");
              }
            }
          } catch (Exception ex) {
            // Any other failure is logged for that module only, and the remaining modules are
            // still visited.
            RebelLog.error(ex);
          }
        }
      }
    });
  }

  public void update(AnActionEvent e) {
    Presentation presentation = e.getPresentation();
    presentation.setVisible(true);
    try {
      Project project = DataKeys.PROJECT.getData(e.getDataContext());

      // Without a project the action stays visible but is disabled.
      if (project == null) {
        presentation.setEnabled(false);
        return;
      }
      SyncResultManager manager = SyncResultManager.getInstance(project);

      int enabled = 0;
      Module[] modules = ModuleManager.getInstance(project).getModules();
      // The first module whose facet has remoting enabled decides the state, which then depends
      // only on whether the manager is waiting for results. With no such module the action is
      // disabled.
      for (Module module : modules) {
        JRebelFacet facet = JRebelFacet.getInstance(module);
        if (facet != null) {
          if (((JRebelFacetConfiguration) facet.getConfiguration()).isRemotingEnabled()) {
            enabled++;
            presentation.setEnabled( !manager.isWaitingForResults());
            break;
          }
        }
      }
      if (enabled == 0) {
        presentation.setEnabled(false);
      }
    } catch (Exception ex) {
      RebelLog.error(ex);
      // An exception while checking hides the action entirely.
      presentation.setVisible(false);
    }
  }

}
