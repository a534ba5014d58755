// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.roots.ModuleRootManager in its newer form (source roots by
// type) that replaces the openapi 7.0.3 one; the IDE provides the real one as a component of each module.
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;

import org.jetbrains.jps.model.module.JpsModuleSourceRootType;

public abstract class ModuleRootManager implements ModuleRootModel {

  public static ModuleRootManager getInstance(Module module) {
    return module.getComponent(ModuleRootManager.class);
  }

  public abstract VirtualFile[] getFiles(OrderRootType type);

  public abstract String[] getUrls(OrderRootType type);

  public abstract ModuleFileIndex getFileIndex();

  public abstract ModifiableRootModel getModifiableModel();

  public abstract Module[] getDependencies();

  public abstract boolean isDependsOn(Module module);

  /** The module's source roots of the given type (sources, resources, their test forms). */
  public abstract List<VirtualFile> getSourceRoots(JpsModuleSourceRootType<?> rootType);
}
