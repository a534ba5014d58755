// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.fileChooser.FileChooser in its newer form
// (chooseFile()) that replaces the openapi 7.0.3 one; the IDE provides the real one. Members as in 7.0.3; each shows
// the chooser that the platform's FileChooserFactory makes.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.Component;

public class FileChooser {

  public static VirtualFile[] chooseFiles(Project project, FileChooserDescriptor descriptor) {
    return chooseFiles(project, descriptor, null);
  }

  public static VirtualFile[] chooseFiles(Component parent, FileChooserDescriptor descriptor) {
    return chooseFiles(parent, descriptor, null);
  }

  public static VirtualFile[] chooseFiles(Project project, FileChooserDescriptor descriptor, VirtualFile toSelect) {
    return FileChooserFactory.getInstance().createFileChooser(descriptor, project).choose(toSelect, project);
  }

  public static VirtualFile[] chooseFiles(Component parent, FileChooserDescriptor descriptor, VirtualFile toSelect) {
    return FileChooserFactory.getInstance().createFileChooser(descriptor, parent).choose(toSelect, null);
  }

  /** The first chosen file, or null when the choice was cancelled. */
  public static VirtualFile chooseFile(FileChooserDescriptor descriptor, Component parent, Project project, VirtualFile toSelect) {
    VirtualFile[] files = parent != null
        ? FileChooserFactory.getInstance().createFileChooser(descriptor, parent).choose(toSelect, project)
        : chooseFiles(project, descriptor, toSelect);
    return files.length == 0 ? null : files[0];
  }
}
