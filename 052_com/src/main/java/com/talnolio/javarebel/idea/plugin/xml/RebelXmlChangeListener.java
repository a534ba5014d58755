package com.talnolio.javarebel.idea.plugin.xml;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

/**
 * Notified when the rebel.xml configuration of a module changes.
 */
public interface RebelXmlChangeListener {

  /**
   * Both arguments are declared non-null: the module and its rebel.xml file.
   */
  void configChanged(@NotNull com.intellij.openapi.module.Module module, @NotNull VirtualFile rebelXmlFile);

}
