// Compile-only stand-in for the IntelliJ platform interface com.intellij.openapi.project.Project in its newer form
// (getBasePath()) that replaces the openapi 7.0.3 one; the IDE provides the real one. Members as in 7.0.3.
package com.intellij.openapi.project;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.extensions.AreaInstance;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.PomModel;
import com.intellij.psi.search.GlobalSearchScope;

public interface Project extends ComponentManager, AreaInstance, Disposable {

  String DIRECTORY_STORE_FOLDER = ".idea";

  VirtualFile getProjectFile();

  VirtualFile getWorkspaceFile();

  String getProjectFilePath();

  VirtualFile getBaseDir();

  /** The path of the project's base directory, or null when it has none. */
  default String getBasePath() {
    VirtualFile baseDir = getBaseDir();
    return baseDir == null ? null : baseDir.getPath();
  }

  String getName();

  String getPresentableUrl();

  String getLocationHash();

  String getLocation();

  void save();

  boolean isDisposed();

  Condition getDisposed();

  boolean isOpen();

  boolean isInitialized();

  boolean isDefault();

  PomModel getModel();

  GlobalSearchScope getAllScope();

  GlobalSearchScope getProjectScope();
}
