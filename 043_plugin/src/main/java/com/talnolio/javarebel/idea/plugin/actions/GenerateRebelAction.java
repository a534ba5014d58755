/*
 * Creates or regenerates a module's rebel.xml, either from the IDE action or from other code
 * through generateIfChanged, and can then open the file. A missing file is generated without
 * asking, while an existing file is regenerated only after the user agrees and only when
 * RebelXmlUtils reports it as customized. conditionalGenerate asks for confirmation first when the
 * module has no source roots and no XML folder. The actual writing happens inside a write action,
 * followed by a refresh of the cached existence state.
 */
package com.talnolio.javarebel.idea.plugin.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.WindowManager;
import com.talnolio.javarebel.idea.plugin.settings.dialog.QuestionDialog;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;
import com.talnolio.javarebel.idea.plugin.xml.RebelXML;
import com.talnolio.javarebel.idea.plugin.xml.RebelXmlUtils;
import com.talnolio.javarebel.idea.plugin.xml.XMLEntity;

import org.zeroturnaround.jrebel.client.logger.Log;

public class GenerateRebelAction extends AnAction {

  private static final Log log = Log.getInstance(GenerateRebelAction.class);

  /**
   * The module comes from the action's data context. Any failure further down is caught and logged
   * by generateIfChanged.
   */
  public void actionPerformed(AnActionEvent e) {
    Module module = (Module)DataKeys.MODULE.getData(e.getDataContext());
    generateIfChanged(module, true);
  }

  /**
   * The first branch handles a missing file, which is generated with forceNew false. The second
   * handles an existing file: a customized one is regenerated with forceNew true, but only after a
   * yes. An existing file that is not customized is left alone. Opening is attempted whenever open
   * is true, even if nothing was generated or the user declined. Any exception is logged rather
   * than propagated.
   */
  public static void generateIfChanged(Module module, boolean open) {
    try {
      if (!RebelXML.getInstance(module).getFile().exists()) {
        conditionalGenerate(module);
      } else if (RebelXmlUtils.hasCustomizedRebelXml(module)) {
        QuestionDialog dialog = new QuestionDialog("Generate rebel.xml?", "Changes detected in module configuration. Generate new rebel.xml?", Messages.getQuestionIcon(),
                                                   RebelImage.ZT_16X16.getImage());
        dialog.showDialog(WindowManager.getInstance().getFrame(module.getProject()));
        if (dialog.getResult()) {
          conditionalGenerate(module, true);
        }
      }
      if (open) {
        RebelXML.getInstance(module).openFile();
      }
    } catch (Exception e) {
      log.error(e);
    }
  }

  public static void conditionalGenerate(Module module) {
    conditionalGenerate(module, false);
  }

  /**
   * With no source roots and no XML folder there is nowhere obvious to put the file, so the user
   * must agree to the module root first. Declining returns without generating.
   */
  private static void conditionalGenerate(Module module, boolean forceNew) {
    ModuleRootManager moduleManager = ModuleRootManager.getInstance(module);
    VirtualFile[] sources = moduleManager.getSourceRoots();
    if (sources.length == 0 && XMLEntity.getXMLFolder(module) == null) {
      if (!confirmGenerateRebelXmlToModuleRoot(module)) {
        return;
      }
    }
    generate(module, forceNew);
  }

  private static boolean confirmGenerateRebelXmlToModuleRoot(Module module) {
    String title = "Generate rebel.xml?";
    String message = "<html>Can not locate source path for module: " + module.getName() + "<br/>" +
            "It is likely that this module should not have JRebel enabled.<br/>" +
            "For nested modules, please configure inner modules only.<br/><br/>" +
            "Do you want to generate the rebel.xml to module root?</html>";

    QuestionDialog dialog = new QuestionDialog(title, message, Messages.getWarningIcon(), RebelImage.ZT_16X16.getImage());
    dialog.showDialog(WindowManager.getInstance().getFrame(module.getProject()));
    return dialog.getResult();
  }

  /**
   * Generation changes project files, so it runs in an application write action.
   * existsInCacheRefresh follows generate so the cached existence state reflects the new file.
   */
  private static void generate(final Module module, final boolean forceNew) {
    ApplicationManager.getApplication().runWriteAction(new Runnable() {
      public void run() {
        RebelXML.getInstance(module).generate(forceNew);
        RebelXML.getInstance(module).existsInCacheRefresh();
      }
    });
  }

  public void update(AnActionEvent e) {
    Presentation p = e.getPresentation();
    Module module = (Module)DataKeys.MODULE.getData(e.getDataContext());
    // The action is hidden, not just disabled, when there is no module in context or rebel.xml is
    // not allowed for it.
    p.setVisible(module != null && RebelXmlUtils.isRebelXmlAllowed(module));
  }
}
