/*
 * Editor action that asks for a folder and writes a rebel.xml into it for the module in the
 * action's context. update hides the action when there is no module. actionPerformed starts the
 * folder chooser from the clicked file and builds the target path with browseForFile. It then
 * generates the file inside a write action, taking the all-modules option from the module's facet
 * when one exists.
 */
package com.talnolio.javarebel.idea.plugin.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataKeys;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.talnolio.javarebel.idea.plugin.RebelXmlUtils;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacet;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacetConfiguration;
import com.talnolio.javarebel.idea.plugin.logger.RebelLog;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GenerateRebelAction extends AnAction {

  @Override
  public void actionPerformed(AnActionEvent e) {
    DataContext context = e.getDataContext();
    final VirtualFile file = PlatformDataKeys.VIRTUAL_FILE.getData(context);
    final Module module = DataKeys.MODULE.getData(e.getDataContext());
    try {
      // A null result means the chooser was cancelled, and nothing is written.
      final File rebelFile = browseForFile(module, file);
      if (rebelFile != null) {
        ApplicationManager.getApplication().runWriteAction(new Runnable() {
          public void run() {
            JRebelFacet facet = JRebelFacet.getInstance(module);
            // Without a facet, only this module's output directory is listed.
            boolean includeAllPaths = false;
            if (facet != null) {
              JRebelFacetConfiguration conf = facet.getConfiguration();
              includeAllPaths = conf.isAllPaths();
            }
            RebelXmlUtils.generate(this, module, rebelFile, includeAllPaths);
          }
        });
      }
    } catch (IllegalArgumentException ex) {
      RebelLog.error(ex);
    }
  }

  @Override
  public void update(AnActionEvent e) {
    Presentation presentation = e.getPresentation();
    final Module module = DataKeys.MODULE.getData(e.getDataContext());
    presentation.setVisible(module != null);
  }

  /**
   * Returns the rebel.xml location inside a folder the user picks, or null when the dialog is
   * cancelled.
   */
  @Nullable
  private File browseForFile(@NotNull Module module, @Nullable VirtualFile file) {
    VirtualFile target = file;

    VirtualFile moduleFile = (module).getModuleFile();
    // if we clicked in the module dir, start in its first source root, otherwise in the clicked dir
    if (file != null && moduleFile != null) {
      String modulePath = moduleFile.getParent().getPath();
      String clickedDirectoryPath = file.getPath();
      if (clickedDirectoryPath.equals(modulePath)) {
        ModuleRootManager moduleManager = ModuleRootManager.getInstance(module);
        VirtualFile[] sources = moduleManager.getSourceRoots();
        if (sources.length > 0) {
          target = sources[0];
        }
      }
    }

    // The descriptor allows picking one folder only, not files or archives.
    VirtualFile path = FileChooser.chooseFile(module.getProject(), new FileChooserDescriptor(false, true, false, false, false, false), target);
    if (path == null) {
      return null;
    }

    // Joins the chosen folder and the file name; for the folder /p/src this gives
    // /p/src/rebel.xml.
    return new File(path.getCanonicalPath() + File.separator + "rebel.xml");
  }
}
