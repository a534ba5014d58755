// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.roots.FileIndexFacade (newer than openapi 7.0.3);
// the IDE provides the real one.
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

/** Which module of a project a file belongs to. */
public abstract class FileIndexFacade {

  public static FileIndexFacade getInstance(Project project) {
    return project.getService(FileIndexFacade.class);
  }

  public abstract Module getModuleForFile(VirtualFile file);
}
