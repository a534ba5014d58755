/*
 * Adds a project-wide action that finds every module with remote-server support and syncs their
 * changes in one call to the file-event processor manager. A static license flag is shared by all
 * instances and is set from outside through updateLicenseStatus. The update method reads that flag
 * and the broker service to decide whether the action is enabled. actionPerformed does not read
 * either of them.
 */
package com.talnolio.javarebel.idea.plugin.actions;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.broker.BrokerService;
import com.talnolio.javarebel.idea.plugin.module.IntellijIdeModule;
import com.talnolio.javarebel.idea.plugin.remoting.IntellijFileEventProcessorManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Icon;

import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.IdeRemoting;

/**
 * Action for synchronizing changes of all remoting-enabled project modules with JRebel remote server.
 */

public class SynchronizeProjectAction extends AnAction {

  private static final Log log = Log.getInstance(SynchronizeProjectAction.class);
  /**
   * Starts as false, so update keeps the action disabled until updateLicenseStatus reports a valid
   * status.
   */
  private static final AtomicBoolean hasValidLicense = new AtomicBoolean(false);

  BrokerService brokerService = ApplicationManager.getApplication().getService(BrokerService.class);

  public SynchronizeProjectAction() {

  }
  public SynchronizeProjectAction(@Nullable String text, @Nullable String description, @Nullable Icon icon) {
    super(text, description, icon);
  }

  public static void updateLicenseStatus(LicensingStatus status) {
    // A null status counts as invalid, the same as a status whose isValid returns false.
    hasValidLicense.set(status != null && status.isValid());
  }

  public void actionPerformed(AnActionEvent e) {
    Project project = e.getProject();
    if (project == null) {
      log.warn("Trying to sync with null project, skipping");

    } else {
      // Only modules with remote-server support are collected. If a module throws while it is
      // checked, the error is logged and the loop goes on with the next module.
      List<Module> modulesToSync = new ArrayList<Module>();
      Module[] modules = ModuleManager.getInstance(project).getModules();
      for (Module module : modules) {
        try {
          IntellijIdeModule ideModule = new IntellijIdeModule(module);
          if (ideModule.isRemoteServerSupportEnabled()) {
            modulesToSync.add(module);
          }
        }
        catch (Exception ex) {
          log.error(ex);
        }
      }

      // The list is passed on even when it is empty, for example when no module has remote support
      // enabled.
      IntellijFileEventProcessorManager.getInstance().syncChanges(IdeRemoting.getInstance(), modulesToSync);
    }
  }

  @Override
  public void update(AnActionEvent e) {
    final Presentation presentation = e.getPresentation();
    // Visible by default. It is hidden only if one of the checks below throws.
    presentation.setVisible(true);
    try {
      Project project = CommonDataKeys.PROJECT.getData(e.getDataContext());
      if (project == null) {
        presentation.setEnabled(false);
        return;
      }
      // Any registered broker disables the action, whatever the license or module state.
      if (!brokerService.getBrokers().isEmpty()) {
        presentation.setEnabled(false);
        return;
      }
      // Needs a valid license and at least one module with remote support. For example, with three
      // modules where only the second has it, the loop stops at the second and enables the action.
      if (hasValidLicense.get()) {
        Module[] modules = ModuleManager.getInstance(project).getModules();
        for (Module module : modules) {
          IntellijIdeModule ideModule = new IntellijIdeModule(module);
          if (ideModule.isRemoteServerSupportEnabled()) {
            presentation.setEnabled(true);
            return;
          }
        }
      }
      presentation.setEnabled(false);
    } catch (Exception ex) {
      log.error(ex);
      // After an exception the action is hidden, not just disabled.
      presentation.setVisible(false);
    }
  }

  @Override
  public ActionUpdateThread getActionUpdateThread() {
    return ActionUpdateThread.BGT;
  }
}
