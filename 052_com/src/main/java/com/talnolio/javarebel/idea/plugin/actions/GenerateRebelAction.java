/*
 * Creates or regenerates a module's rebel.xml, either from the IDE action or from other callers
 * through generateIfChanged. If no file exists it is generated, after a confirmation when the
 * module has no source roots and no XML folder. If one exists and
 * RebelXmlUtils.hasCustomizedRebelXml reports true, the user is asked, and a yes regenerates with
 * forceNew set. Generation runs inside an application write action, and update hides the action
 * unless a module is selected and rebel.xml is allowed for it.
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
import com.talnolio.javarebel.idea.plugin.JRebelIcons;
import com.talnolio.javarebel.idea.plugin.settings.dialog.QuestionDialog;
import com.talnolio.javarebel.idea.plugin.xml.RebelXML;
import com.talnolio.javarebel.idea.plugin.xml.RebelXmlUtils;
import com.talnolio.javarebel.idea.plugin.xml.XMLEntity;

import org.zeroturnaround.jrebel.client.logger.Log;

public class GenerateRebelAction extends AnAction {

  private static final Log log = Log.getInstance(GenerateRebelAction.class);

  @Override
  public void actionPerformed(AnActionEvent e) {
    Module module = (Module) DataKeys.MODULE.getData(e.getDataContext());

    generateIfChanged(module, true);
  }

  /**
   * Setting open to true opens the file in the editor afterwards, whether or not anything was
   * generated. Any exception is logged and not rethrown, and it also skips the open step.
   */
  public static void generateIfChanged(final Module module, final boolean open) {

    try {

      if (RebelXML.getInstance(module).getFile().exists() == false) {
        conditionalGenerate(module);
      } else if (RebelXmlUtils.hasCustomizedRebelXml(module)) {
        QuestionDialog dialog = new QuestionDialog("Generate rebel.xml?",
            "Changes detected in module configuration. Generate new rebel.xml?", Messages.getQuestionIcon(),
            JRebelIcons.getImage("/icons/zt.png"));
        dialog.showDialog(WindowManager.getInstance().getFrame(module.getProject()));

        // A declined dialog leaves the existing file untouched.
        if (dialog.getResult() == true) {
          conditionalGenerate(module, true);
        }
      }

      if (open == true) {
        RebelXML.getInstance(module).openFile();
      }
    } catch (Exception e) {
      log.error(e);
    }
  }

  /**
   * This public entry uses forceNew false; the forced path is reached only from generateIfChanged
   * after the user agrees.
   */
  public static void conditionalGenerate(Module module) {
    conditionalGenerate(module, false);
  }

  private static void conditionalGenerate(Module module, final boolean forceNew) {

    ModuleRootManager moduleManager = ModuleRootManager.getInstance(module);
    VirtualFile[] sources = moduleManager.getSourceRoots();

    // Both checks must fail before the user is asked; a module with source roots or an XML folder
    // goes straight to generation.
    if (sources.length == 0 && XMLEntity.getXMLFolder(module) == null) {
      if (confirmGenerateRebelXmlToModuleRoot(module) == false) {
        return;
      }
    }

    generate(module, forceNew);
  }

  private static boolean confirmGenerateRebelXmlToModuleRoot(Module module) {
    String title = "Generate rebel.xml?";
    String message = "<html>"
                     + "Can not locate source path for module: " + module.getName()
                     + "<br/>"
                     + "It is likely that this module should not have JRebel enabled.<br/>"
                     + "For nested modules, please configure inner modules only.<br/><br/>"
                     + "Do you want to generate the rebel.xml to module root?"
                     + "</html>";
    QuestionDialog dialog = new QuestionDialog(title, message, Messages.getWarningIcon(), JRebelIcons.getImage("/icons/zt.png"));
    dialog.showDialog(WindowManager.getInstance().getFrame(module.getProject()));
    return dialog.getResult();
  }

  private static void generate(final Module module, final boolean forceNew) {
    // File changes in the IDE must happen under a write action, so generation and the cache
    // refresh both run inside it, with the refresh after generate.
    ApplicationManager.getApplication().runWriteAction(new Runnable() {
      @Override
      public void run() {
        RebelXML.getInstance(module).generate(forceNew);
        RebelXML.getInstance(module).existsInCacheRefresh();
      }
    });
  }

  @Override
  public void update(AnActionEvent e) {
    Presentation presentation = e.getPresentation();
    Module module = (Module) DataKeys.MODULE.getData(e.getDataContext());

    // Hidden rather than disabled, so the entry disappears for modules where isRebelXmlAllowed is
    // false.
    presentation.setVisible(module != null && RebelXmlUtils.isRebelXmlAllowed(module));
  }

}
