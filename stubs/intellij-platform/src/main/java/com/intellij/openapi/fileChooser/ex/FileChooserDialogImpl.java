// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.fileChooser.ex.FileChooserDialogImpl
// (newer than openapi 7.0.3); the IDE provides the real one. Here it shows the chooser that the platform's
// FileChooserFactory makes, and hands a non-empty choice to the callback.
package com.intellij.openapi.fileChooser.ex;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDialog;
import com.intellij.openapi.fileChooser.FileChooserFactory;
import com.intellij.openapi.fileChooser.PathChooserDialog;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Consumer;

import java.awt.Component;
import java.util.Arrays;
import java.util.List;

public class FileChooserDialogImpl implements FileChooserDialog, PathChooserDialog {

  private final FileChooserDialog chooser;

  private final Project project;

  public FileChooserDialogImpl(FileChooserDescriptor descriptor, Project project) {
    this.chooser = FileChooserFactory.getInstance().createFileChooser(descriptor, project);
    this.project = project;
  }

  public FileChooserDialogImpl(FileChooserDescriptor descriptor, Component parent, Project project) {
    this.chooser = FileChooserFactory.getInstance().createFileChooser(descriptor, parent);
    this.project = project;
  }

  public VirtualFile[] choose(VirtualFile toSelect, Project project) {
    return chooser.choose(toSelect, project);
  }

  public void choose(VirtualFile toSelect, Consumer<List<VirtualFile>> callback) {
    VirtualFile[] files = choose(toSelect, project);
    if (files.length > 0) {
      callback.consume(Arrays.asList(files));
    }
  }
}
