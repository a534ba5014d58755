/*
 * Context action that asks for a folder and writes a generated rebel.xml there for the selected
 * module. update hides it without a module; actionPerformed reads the clicked file and module from
 * the event, lets browseForFile pick the folder, and passes the result to RebelXmlUtils inside an
 * application write action.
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
      final File rebelFile = browseForFile(module, file);
      if (rebelFile != null) {
        // Generation writes to the virtual file system, which needs a write action; the anonymous
        // Runnable itself is passed as the requestor.
        ApplicationManager.getApplication().runWriteAction(new Runnable() {
          @Override
          public void run() {
            RebelXmlUtils.generate(this, module, rebelFile);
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

  @Nullable
  private File browseForFile(@NotNull Module module, @Nullable VirtualFile file) {
    VirtualFile target = file;
    VirtualFile moduleFile = module.getModuleFile();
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

    VirtualFile path = FileChooser.chooseFile(module.getProject(), new FileChooserDescriptor(false, true, false, false, false, false), target);
    if (path == null) {
      return null;
    }
    return new File(path.getCanonicalPath() + File.separator + "rebel.xml");
  }
}
