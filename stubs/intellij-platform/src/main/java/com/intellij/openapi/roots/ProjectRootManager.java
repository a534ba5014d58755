// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.roots.ProjectRootManager in its newer form
// (getProjectSdk()) that replaces the openapi 7.0.3 one; the IDE provides the real one.
package com.intellij.openapi.roots;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.module.ModifiableModuleModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.ProjectJdk;
import com.intellij.openapi.projectRoots.ProjectRootType;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.vfs.VirtualFile;

public abstract class ProjectRootManager implements ModificationTracker {

  public static ProjectRootManager getInstance(Project project) {
    return (ProjectRootManager) project.getComponent(ProjectRootManager.class);
  }

  public abstract ProjectFileIndex getFileIndex();

  public abstract void addModuleRootListener(ModuleRootListener listener);

  public abstract void addModuleRootListener(ModuleRootListener listener, Disposable parentDisposable);

  public abstract void removeModuleRootListener(ModuleRootListener listener);

  public abstract VirtualFile[] getRootFiles(ProjectRootType type);

  public abstract VirtualFile[] getContentRoots();

  public abstract VirtualFile[] getContentSourceRoots();

  public abstract String getCompilerOutputUrl();

  public abstract VirtualFile getCompilerOutput();

  public abstract void setCompilerOutputUrl(String compilerOutputUrl);

  public abstract VirtualFile[] getFullClassPath();

  public abstract ProjectJdk getJdk();

  public abstract ProjectJdk getProjectJdk();

  public abstract Sdk getProjectSdk();

  public abstract String getProjectJdkName();

  public abstract void setProjectJdk(ProjectJdk jdk);

  public abstract void setProjectJdkName(String name);

  public abstract void multiCommit(ModifiableRootModel[] rootModels);

  public abstract void multiCommit(ModifiableModuleModel moduleModel, ModifiableRootModel[] rootModels);

  public abstract void checkCircularDependency(ModifiableRootModel[] rootModels, ModifiableModuleModel moduleModel)
      throws ModuleCircularDependencyException;
}
