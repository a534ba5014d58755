// Compile-only stand-in for the IntelliJ platform interface com.intellij.packaging.artifacts.Artifact (newer than openapi 7.0.3); the IDE provides the real one.
package com.intellij.packaging.artifacts;

import com.intellij.openapi.vfs.VirtualFile;

public interface Artifact {

  String getName();

  VirtualFile getOutputFile();
}
