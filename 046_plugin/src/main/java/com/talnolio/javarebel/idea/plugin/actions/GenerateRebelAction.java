/*
 * Flips a module between JRebel enabled and disabled, driven by whether its rebel.xml exists.
 * actionPerformed takes the module from the event context and passes it to toggleRebelXml, which
 * either tears down or generates. Generation asks the user first when the module has no source
 * roots and no xml root, then creates the facet, sets the enabled flag, writes the file and
 * refreshes the cache. update hides the action where rebel.xml is not allowed, and labels it by
 * the module's enabled flag rather than by whether the file exists.
 */
package com.talnolio.javarebel.idea.plugin.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.WindowManager;
import com.talnolio.javarebel.idea.plugin.module.IntellijIdeModule;
import com.talnolio.javarebel.idea.plugin.remoting.utils.RemotingUtils;
import com.talnolio.javarebel.idea.plugin.settings.dialog.QuestionDialog;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;
import com.talnolio.javarebel.idea.plugin.xml.RebelXML;
import com.talnolio.javarebel.idea.plugin.xml.RebelXmlUtils;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.notifications.RedeployProjectNotification;

/**
 * Action that enables or disables JRebel for a module by generating or removing its rebel.xml.
 */
public class GenerateRebelAction extends AnAction {

  /**
   * Shared by the static helpers; toggleRebelXml reports every exception here instead of
   * rethrowing it.
   */
  private static final Log log = Log.getInstance(GenerateRebelAction.class);

  /**
   * Toggles rebel.xml for the module of the current context.
   *
   * @param anActionEvent - the event the action was invoked with
   */
  public void actionPerformed(AnActionEvent anActionEvent) {
    Module module = DataKeys.MODULE.getData(anActionEvent.getDataContext());
    // A menu invocation both opens the generated file and shows the redeploy notification.
    toggleRebelXml(module, true, true);
  }

  /**
   * Other callers can use this without an event. The file's presence decides the direction, and
   * any exception from the dialog or file work is logged and swallowed, so callers get no failure
   * signal.
   */
  public static void toggleRebelXml(Module module, boolean openAfterGeneration, boolean showNotification) {
    try {
      boolean rebelXmlExists = RebelXML.getInstance(module).exists();
      if (rebelXmlExists) {
        removeRebelXml(module);
      } else {
        conditionalGenerateRebelXml(module, openAfterGeneration, showNotification);
      }
    } catch (Exception e) {
      log.error(e);
    }
  }

  /**
   * Returns false only when the confirmation dialog was shown and declined. Example: zero source
   * roots and a null xml root open the dialog, and "no" leaves the module untouched; with one
   * source root there is no dialog and the result is true.
   */
  public static boolean conditionalGenerateRebelXml(Module module, boolean openAfterGeneration, boolean showNotification) {
    ModuleRootManager moduleManager = ModuleRootManager.getInstance(module);
    VirtualFile[] sources = moduleManager.getSourceRoots();
    boolean shouldGenerate = true;
    // without sources or an xml folder rebel.xml would land in the module root, so ask first
    if (sources.length == 0 && new RebelXmlUtils(module).getXmlRoot() == null) {
      shouldGenerate = confirmGenerateRebelXmlToModuleRoot(module);
    }
    if (shouldGenerate) {
      generate(module);
      // When both flags are set, the notification is shown before the file is opened.
      if (showNotification)
        RedeployProjectNotification.show(false);
      if (openAfterGeneration) {
        RebelXML.getInstance(module).openFile();
      }
    }
    return shouldGenerate;
  }

  /**
   * Shows a modal question dialog parented to the project's frame and returns the user's answer.
   */
  private static boolean confirmGenerateRebelXmlToModuleRoot(Module module) {
    String title = "Generate rebel.xml?";
    String message = "<html>Can not locate source path for module: " + module.getName() +
      "<br/>It is likely that this module should not have JRebel enabled.<br/>" +
      "For nested modules, please configure inner modules only." +
      "<br/><br/>Do you want to generate the rebel.xml to module root?</html>";
    QuestionDialog dialog = new QuestionDialog(title, message, Messages.getWarningIcon(), RebelImage.ZT_16X16.getImage());
    dialog.showDialog(WindowManager.getInstance().getFrame(module.getProject()));
    return dialog.getResult();
  }

  /**
   * The facet is created and the module flagged enabled before rebel.xml is written;
   * existsInCacheRefresh is called last, after the write.
   */
  private static void generate(Module module) {
    JRebelFacetAction.createFacet(module);
    new IntellijIdeModule(module).setJRebelEnabled(true);
    RebelXML.getInstance(module).generate(false);
    RebelXML.getInstance(module).existsInCacheRefresh();
  }

  /**
   * Reverses generate, except that the facet is left in place; remoting is deleted first, and only
   * when remote server support is on.
   */
  private static void removeRebelXml(Module module) {
    if (new IntellijIdeModule(module).isRemoteServerSupportEnabled()) {
      // remove remoting
      RemotingUtils.getInstance(module).deleteRemoting();
    }
    new IntellijIdeModule(module).setJRebelEnabled(false);
    RebelXML.getInstance(module).delete();
    RebelXML.getInstance(module).existsInCacheRefresh();
  }

  /**
   * Makes the action visible only when the context holds a module that allows rebel.xml.
   */
  public void update(AnActionEvent e) {

    Presentation presentation = e.getPresentation();
    Module module = DataKeys.MODULE.getData(e.getDataContext());
    if (module != null && new RebelXmlUtils(module).isRebelXmlAllowed()) {
      presentation.setVisible(true);
      presentation.setText(getContextMenuText(module));
      presentation.setDescription(getContextMenuDescriptionText(module));
    } else {
      presentation.setVisible(false);
    }
  }

  private String getContextMenuDescriptionText(Module module) {
    if (!new IntellijIdeModule(module).isJRebelEnabled()) {
      return "Enable JRebel for module " + module.getName();
    }
    return "Disable JRebel for module " + module.getName();
  }

  /**
   * Keyed on the enabled flag, so the label can differ from what toggleRebelXml will do if the
   * flag and the file disagree.
   */
  private String getContextMenuText(Module module) {
    if (!new IntellijIdeModule(module).isJRebelEnabled()) {
      return "Enable JRebel";
    } else {
      return "Disable JRebel";
    }
  }

}
