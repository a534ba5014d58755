// Stand-in for the IDE's file editors (part of the example host PluginHost, not of the platform API): the project's
// FileEditorManager. A file that the plug-in opens is listed as open and the host prints its path; it shows no editor.
package com.intellij.standin;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.EditorDataProvider;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.swing.JComponent;

final class StandInFileEditorManager extends FileEditorManager {
  private final Project project;
  private final Set<VirtualFile> openFiles = new CopyOnWriteArraySet<>();

  StandInFileEditorManager(Project project) {
    this.project = project;
  }

  public FileEditor[] openFile(VirtualFile file, boolean focusEditor) {
    openFiles.add(file);
    System.out.println("file opened in the editor: " + file.getPath());
    return new FileEditor[0];
  }

  public void closeFile(VirtualFile file) {
    openFiles.remove(file);
  }

  public boolean isFileOpen(VirtualFile file) {
    return openFiles.contains(file);
  }

  public VirtualFile[] getOpenFiles() {
    return openFiles.toArray(VirtualFile.EMPTY_ARRAY);
  }

  public VirtualFile[] getSelectedFiles() {
    return getOpenFiles();
  }

  public Project getProject() {
    return project;
  }

  public Editor openTextEditor(OpenFileDescriptor descriptor, boolean focusEditor) {
    throw new UnsupportedOperationException("the stand-in IDE shows no editor");
  }

  public Editor getSelectedTextEditor() {
    return null;
  }

  public FileEditor[] getSelectedEditors() {
    return new FileEditor[0];
  }

  public FileEditor getSelectedEditor(VirtualFile file) {
    return null;
  }

  public FileEditor[] getEditors(VirtualFile file) {
    return new FileEditor[0];
  }

  public FileEditor[] getAllEditors() {
    return new FileEditor[0];
  }

  public void showEditorAnnotation(FileEditor editor, JComponent annotation) {
    throw new UnsupportedOperationException("the stand-in IDE shows no editor");
  }

  public void removeEditorAnnotation(FileEditor editor, JComponent annotation) {
    throw new UnsupportedOperationException("the stand-in IDE shows no editor");
  }

  public void addTopComponent(FileEditor editor, JComponent component) {
    throw new UnsupportedOperationException("the stand-in IDE shows no editor");
  }

  public void removeTopComponent(FileEditor editor, JComponent component) {
    throw new UnsupportedOperationException("the stand-in IDE shows no editor");
  }

  public void addBottomComponent(FileEditor editor, JComponent component) {
    throw new UnsupportedOperationException("the stand-in IDE shows no editor");
  }

  public void removeBottomComponent(FileEditor editor, JComponent component) {
    throw new UnsupportedOperationException("the stand-in IDE shows no editor");
  }

  public void addFileEditorManagerListener(FileEditorManagerListener listener) {
    throw new UnsupportedOperationException("the stand-in IDE shows no editor");
  }

  public void addFileEditorManagerListener(FileEditorManagerListener listener, Disposable parent) {
    throw new UnsupportedOperationException("the stand-in IDE shows no editor");
  }

  public void removeFileEditorManagerListener(FileEditorManagerListener listener) {
    throw new UnsupportedOperationException("the stand-in IDE shows no editor");
  }

  public List<FileEditor> openEditor(OpenFileDescriptor descriptor, boolean focusEditor) {
    throw new UnsupportedOperationException("the stand-in IDE shows no editor");
  }

  public void registerExtraEditorDataProvider(EditorDataProvider provider, Disposable parent) {
    throw new UnsupportedOperationException("the stand-in IDE shows no editor");
  }
}
