/*
 * An IDE action that asks where to save a rebel.xml file for the module in the current context and
 * then generates it. update shows and enables the action only when the data context holds a
 * module. actionPerformed reads the context component, the clicked virtual file and the module.
 * browseForFile then opens a save dialog, starting in the clicked directory, or in the module's
 * first source root when the click was on the module's own directory. A confirmed file is passed
 * to RebelXmlUtils.generate inside an application write action.
 */
package com.talnolio.javarebel.idea.plugin;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataKeys;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class GenerateRebelAction extends AnAction {

    public void actionPerformed(AnActionEvent e) {
        DataContext context = e.getDataContext();
        // Used only as the parent of the save dialog, so the dialog opens over the component the
        // action came from.
        final Component comp = (Component) DataKeys.CONTEXT_COMPONENT.getData(context);
        final VirtualFile file = (VirtualFile) PlatformDataKeys.VIRTUAL_FILE.getData(context);
        final Module module = (Module) DataKeys.MODULE.getData(e.getDataContext());
        // A null result means the user cancelled, and nothing is generated.
        final File rebelFile = browseForFile(comp, file, module);
        if (rebelFile != null) {
            // Generation runs inside the platform's write action, which the platform requires for
            // changes to files and the project model.
            ApplicationManager.getApplication().runWriteAction(new Runnable() {
                public void run() {
                    // Here `this` is the anonymous Runnable, not the action.
                    RebelXmlUtils.generate(this, module, rebelFile, false);
                }
            });
        }
    }

    public void update(final AnActionEvent e) {
        Presentation presentation = e.getPresentation();
        final Module module = (Module) DataKeys.MODULE.getData(e.getDataContext());
        // Enabled and visible are tied to the same condition, so without a module the action is
        // hidden rather than greyed out.
        presentation.setEnabled(module != null);
        presentation.setVisible(module != null);
    }

    private File browseForFile(Component rootComponent, VirtualFile file, Module module) {
        JFileChooser chooser = new JFileChooser();
        chooser.setMultiSelectionEnabled(false);
        // Pre-fills the name "rebel.xml" in whichever directory the dialog opens in.
        chooser.setSelectedFile(new File("rebel.xml"));

        chooser.addChoosableFileFilter(new FileFilter() {
            public boolean accept(File f) {
                // Directories are accepted so the user can navigate. Any name ending in
                // "rebel.xml", such as "my-rebel.xml", also matches.
                return f.isDirectory() || f.getName().endsWith("rebel.xml");
            }

            public String getDescription() {
                return "rebel.xml";
            }
        });

        if (file != null) {
            // If the clicked item is a file rather than a directory, JFileChooser uses its parent
            // directory.
            chooser.setCurrentDirectory(new File(file.getPath()));
        }
        VirtualFile moduleFile = module.getModuleFile();
        // Example: module file /p/app/app.iml and clicked path /p/app are equal, so the dialog
        // starts in the first source root, such as /p/app/src, instead.
        if (file != null && moduleFile != null) {
            String modulePath = moduleFile.getParent().getPath();
            String clickedDirectoryPath = file.getPath();
            if (clickedDirectoryPath.equals(modulePath)) {
                ModuleRootManager moduleManager = ModuleRootManager.getInstance(module);
                VirtualFile[] vfs = moduleManager.getSourceRoots();
                if (vfs.length > 0) {
                    chooser.setCurrentDirectory(new File(vfs[0].getPath()));
                }
            }
        }

        // Only APPROVE_OPTION yields a file. Cancel or a dialog error returns null.
        int result = chooser.showSaveDialog(rootComponent);
        if (result == JFileChooser.APPROVE_OPTION) {
            return chooser.getSelectedFile();
        }
        return null;
    }
}
