/*
 * Pushes pending changes for every module of the project whose JRebel facet has remote server
 * support. A static license flag, updated from outside through updateLicenseStatus, is shared by
 * all instances. update reads that flag and enables the action only when a licensed seat is
 * present.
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
import com.talnolio.javarebel.idea.plugin.remoting.IntellijFileEventProcessorManager;
import com.talnolio.javarebel.idea.plugin.remoting.utils.RemotingUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.logger.Log;

public class SynchronizeProjectAction extends AnAction {
  private static final Log log = Log.getInstance(SynchronizeProjectAction.class);
  /**
   * The flag starts false, so the action stays disabled until a valid licensing status is
   * reported.
   */
  private static final AtomicBoolean hasValidLicense = new AtomicBoolean(false);

  public static void updateLicenseStatus(LicensingStatus ls) {
    // A null status counts as unlicensed, as does one that is not valid with a seat.
    hasValidLicense.set(ls != null && ls.isValidWithSeat());
  }

  /**
   * The license flag is not checked here.
   */
  public void actionPerformed(AnActionEvent e) {
    Project project = e.getProject();
    if (project == null) {
      log.warn("Trying to sync with null project, skipping");
      return;
    }
    List<Module> modulesToSync = new ArrayList<Module>();
    for (Module module : ModuleManager.getInstance(project).getModules()) {
      // A module that throws while its facet is read is logged and skipped, so one bad module does
      // not stop the others from syncing. If no module qualifies, the sync call still runs with an
      // empty list.
      try {
        JRebelFacet facet = JRebelFacet.getInstance(module);
        if (facet != null && facet.isRemoteServerSupportEnabled()) {
          modulesToSync.add(module);
        }
      } catch (Exception ex) {
        log.error(ex);
      }
    }
    IntellijFileEventProcessorManager.getInstance().syncChanges(modulesToSync);
  }

  public void update(AnActionEvent e) {
    Presentation p = e.getPresentation();
    // The action starts out visible. It is hidden only when an exception occurs in this method.
    // For example, with a valid license and two modules where only the second has remoting
    // enabled, the loop reaches the second module, enables the action and returns.
    p.setVisible(true);
    try {
      Project project = DataKeys.PROJECT.getData(e.getDataContext());
      if (project == null) {
        p.setEnabled(false);
        return;
      }
      if (hasValidLicense.get()) {
        for (Module module : ModuleManager.getInstance(project).getModules()) {
          if (RemotingUtils.getInstance(module).isRemotingEnabled()) {
            p.setEnabled(true);
            return;
          }
        }
      }
      p.setEnabled(false);
    } catch (Exception ex) {
      log.error(ex);
      p.setVisible(false);
    }
  }
}
