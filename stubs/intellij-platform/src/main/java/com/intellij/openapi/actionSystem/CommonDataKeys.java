// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.actionSystem.CommonDataKeys (newer than openapi 7.0.3); the IDE provides the real one.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class CommonDataKeys {
  public static final DataKey<Project> PROJECT = DataKeys.PROJECT;
  public static final DataKey<VirtualFile> VIRTUAL_FILE = DataKeys.VIRTUAL_FILE;
}
