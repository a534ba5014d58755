/*
 * Adds an action that switches JRebel on or off for the selected module, and static helpers that
 * other code can call directly. Turning it on creates the facet, sets the module flag, recomputes
 * the rebel.xml and remote XML locations, and generates rebel.xml. It may first ask the user when
 * the module has no source roots. Turning it off removes remoting if it is active, clears the flag
 * and deletes rebel.xml. update sets the menu text from the current state, so the same entry reads
 * "Enable JRebel" or "Disable JRebel".
 */
package com.talnolio.javarebel.idea.plugin.actions;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.WindowManager;
import com.talnolio.javarebel.idea.plugin.module.IntellijIdeModule;
import com.talnolio.javarebel.idea.plugin.reactivestreams.ReactiveStreamsUtil;
import com.talnolio.javarebel.idea.plugin.remoting.utils.RemotingUtils;
import com.talnolio.javarebel.idea.plugin.settings.dialog.QuestionDialog;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;
import com.talnolio.javarebel.idea.plugin.xml.RebelXML;
import com.talnolio.javarebel.idea.plugin.xml.RebelXmlUtils;
import com.talnolio.javarebel.idea.plugin.xml.RemoteXML;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.notifications.RedeployProjectNotification;

/**
 * Action for enabling or disabling JRebel for a module.
 */

public class ToggleRebelFacetAction extends AnAction {
  private static final Log log = Log.getInstance(ToggleRebelFacetAction.class);

  public void actionPerformed(@NotNull AnActionEvent e) {
    Module module = LangDataKeys.MODULE.getData(e.getDataContext());
    // From the menu, the generated rebel.xml is always opened and a redeploy notification is
    // always shown.
    toggleRebelFacetEnabled(module, true, true);
  }

  public static void toggleRebelFacetEnabled(Module module, boolean openAfterGeneration, boolean showNotification) {
    try {
      // Chooses the direction from the module's current JRebel flag.
      if (isJRebelEnabled(module)) {
        disableJRebelFacet(module);
      } else {
        conditionalEnableJRebelFacet(module, openAfterGeneration, showNotification);
        // This runs even when the user declined in the confirmation dialog, because the result of
        // conditionalEnableJRebelFacet is not checked here.
        ReactiveStreamsUtil.checkAndDisableForProject(module.getProject());
      }
    } catch (Exception e) {
      // Exceptions from either branch are logged and not rethrown, so callers see no failure.
      log.error(e);
    }
  }


  /**
   * If user is okay with creation of rebel.xml in module root then do it.
   * Otherwise leave the method.
   *
   * @param module module instance
   * @return true if no conditions prohibit the creation of JRebel facet for the module in question
   */
  public static boolean conditionalEnableJRebelFacet(Module module, boolean openAfterGeneration, boolean showNotification) {
    ModuleRootManager moduleManager = ModuleRootManager.getInstance(module);
    VirtualFile[] sources = moduleManager.getSourceRoots();

    boolean okToEnable = true;
    // The dialog appears only when both conditions hold: the module has no source roots, and no
    // XML root can be found. A module with one source root is enabled without asking.
    if (sources.length == 0 && new RebelXmlUtils(module).getXmlRoot() == null) {
      okToEnable = confirmGenerateRebelXmlToModuleRoot(module);
    }
    if (okToEnable) {
      enableJRebelFacet(module);
      if (showNotification) {
        RedeployProjectNotification.show(false);
      }
      // Now open the resulting rebel.xml.
      if (openAfterGeneration) {
        RebelXML.getInstance(module).openFile();
      }
    }

    // Returns false only when the user answered no in the dialog.
    return okToEnable;
  }

  private static boolean confirmGenerateRebelXmlToModuleRoot(Module module) {
    String title = "Generate rebel.xml?";
    String message = "<html>Can not locate source path for module: " + module.getName() +
            "<br/>It is likely that this module should not have JRebel enabled." +
            "<br/>For nested modules, please configure inner modules only." +
            "<br/><br/>Do you want to generate the rebel.xml to module root?" +
            "</html>";
    // The dialog is shown with the project's frame as parent. Its result is the user's yes or no
    // answer.
    QuestionDialog dialog = new QuestionDialog(title, message, Messages.getWarningIcon(), RebelImage.ZT_16X16.getImage());
    dialog.showDialog(WindowManager.getInstance().getFrame(module.getProject()));
    return dialog.getResult();
  }

  public static void enableJRebelFacet(Module module) {
    log.trace("enableJRebelFacet()");
    // The facet and the enabled flag are set before the XML files are touched, so their location
    // updates see the module as enabled.
    JRebelFacetAction.createFacet(module);
    new IntellijIdeModule(module).setJRebelEnabled(true);
    RebelXML rebelXML = RebelXML.getInstance(module);
    rebelXML.updateForLocationChange();
    log.trace("now calling updateForLocationChange for RemoteXML");
    RemoteXML.getInstance(module).updateForLocationChange();
    // Generation comes last, after both location updates, so rebel.xml is written at the newly
    // computed location.
    rebelXML.generate(false);
  }

  public static void disableJRebelFacet(Module module) {
    log.trace("disableJRebelFacet()");
    // Remote support is checked while the JRebel flag is still set, before it is cleared on the
    // next line.
    if (new IntellijIdeModule(module).isRemoteServerSupportEnabled()) {
      RemotingUtils.getInstance(module).deleteRemoting();
    }
    new IntellijIdeModule(module).setJRebelEnabled(false);
    RebelXML rebelXML = RebelXML.getInstance(module);
    // update for location change unless rebel.xml exists
    if (!rebelXML.exists()) {
      rebelXML.updateForLocationChange();
    }
    rebelXML.delete();
  }

  private static boolean isJRebelEnabled(Module module) {
    final IntellijIdeModule ideModule = new IntellijIdeModule(module);
    return ideModule.isJRebelEnabled();
  }

  /** {@inheritDoc} */
  public void update(@NotNull AnActionEvent event) {
    final Presentation presentation = event.getPresentation();

    Module module = LangDataKeys.MODULE.getData(event.getDataContext());
    if (module != null && new RebelXmlUtils(module).isRebelXmlAllowed()) {
      presentation.setVisible(true);
      // Text and description are recomputed on every update, so they follow the module's current
      // JRebel flag.
      presentation.setText(getContextMenuText(module));
      presentation.setDescription(getContextMenuDescriptionText(module));
    } else {
      presentation.setVisible(false);
    }
  }

  @Override
  public ActionUpdateThread getActionUpdateThread() {
    return ActionUpdateThread.BGT;
  }

  private String getContextMenuDescriptionText(Module module) {
    return isJRebelEnabled(module) ? "Disable JRebel for module " + module.getName() : "Enable JRebel for module " + module.getName();
  }

  private String getContextMenuText(Module module) {
    return isJRebelEnabled(module) ? "Disable JRebel" : "Enable JRebel";
  }

}
