/*
 * Creates or regenerates a module's rebel.xml and can open it afterwards. generateIfChanged
 * compares the existing file with freshly generated contents and asks before rewriting only when
 * they differ. A missing file goes straight to conditionalGenerate, which asks first only when the
 * module has no source roots and no XML folder. The file is written in generate, inside an
 * application write action.
 */
package com.talnolio.javarebel.idea.plugin.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.talnolio.javarebel.idea.plugin.UiUtil;
import com.talnolio.javarebel.idea.plugin.logger.Log;
import com.talnolio.javarebel.idea.plugin.xml.RebelXML;
import com.talnolio.javarebel.idea.plugin.xml.RebelXmlUtils;
import com.talnolio.javarebel.idea.plugin.xml.XMLEntity;

public class GenerateRebelAction extends AnAction {

  private static final Log log = Log.getInstance("rebel.xml");

  @Override
  public void actionPerformed(AnActionEvent e) {
    // update hides this action when the data context has no module.
    Module module = DataKeys.MODULE.getData(e.getDataContext());
    generateIfChanged(module);
  }

  /**
   * Generates new file if configuration has changed.
   * Opens rebel.xml in any case.
   */
  public static void generateIfChanged(Module module) {
    generateIfChanged(module,true);
  }

  /**
   * Generates new file if configuration has changed.
   * Opens rebel.xml if requested.
   */
  public static void generateIfChanged(Module module,boolean open) {
    try {
      RebelXML rebelXML = RebelXML.getInstance(module);
      if(!rebelXML.getFile().exists()) {
        conditionalGenerate(module);
      } else {
        String fileContents = RebelXmlUtils.getRebelXmlContents(rebelXML);
        // Whitespace is stripped from both sides before comparing, so reformatting alone never
        // prompts: "<a> x </a>" and "<a>x</a>" both become "<a>x</a>".
        fileContents = fileContents.replaceAll("\\s+","");
        String newContents = RebelXmlUtils.generateRebelXmlContents(module);
        newContents = newContents.replaceAll("\\s+","");
        if(!fileContents.equals(newContents)) {
          // If the user declines, the existing file is left as it is, but it is still opened below
          // when open is true.
          if(UiUtil.msg(
            UiUtil.MsgType.QUESTION, "Generate rebel.xml?",
            "Changes detected in module configuration. Generate new rebel.xml?",
            new UiUtil.MsgButton[] {UiUtil.MsgButton.OK,UiUtil.MsgButton.CANCEL}) == UiUtil.MsgButton.OK) {
            conditionalGenerate(module);
          }
        }
      }
      if(open) {
        // Looked up again so that the instance opened reflects any generation done above.
        RebelXML rx = RebelXML.getInstance(module);
        rx.openFile();
      }
    } catch (Exception e) {
      // Any failure, from reading, generating, prompting or opening, is only logged, and the
      // caller gets no signal.
      log.error(e);
    }
  }

  /**
   * Generate rebel.xml if possible. If configuration is not right, asks user permission to do that.
   */
  public static void conditionalGenerate(Module module) {
    ModuleRootManager moduleManager = ModuleRootManager.getInstance(module);
    VirtualFile[] sources = moduleManager.getSourceRoots();

    // The prompt appears only when both checks fail; a module with source roots or an XML folder
    // is generated without asking.
    if(sources.length == 0 && XMLEntity.getXMLFolder(module) == null) {
      if(UiUtil.msg(UiUtil.MsgType.QUESTION, "Generate rebel.xml?", "Can not locate source path for module: "+module.getName()+"\n"+
          "It is likely that this module should not have JRebel enabled.\n"+
          "For nested modules, please configure inner modules only.\n"+
          "\nDo you want to generate the rebel.xml to module root?\n", 1,
          new UiUtil.MsgButton[] {UiUtil.MsgButton.OK,UiUtil.MsgButton.CANCEL}) == UiUtil.MsgButton.OK) {
        generate(module);
      }
    } else {
      generate(module);
    }
  }

  private static void generate(final Module module) {
    // Generating the file and refreshing the existence cache both change state, so they run
    // together inside one write action.
    ApplicationManager.getApplication().runWriteAction(new Runnable() {
      public void run() {
        RebelXML.getInstance(module).generate();
        RebelXML.getInstance(module).existsInCacheRefresh();
      }
    });
  }

  @Override
  public void update(AnActionEvent e) {
    Presentation presentation = e.getPresentation();
    Module module = DataKeys.MODULE.getData(e.getDataContext());
    presentation.setVisible(module != null && RebelXmlUtils.isRebelXmlAllowed(module));
  }
}
