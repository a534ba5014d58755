// Compile-only stand-in for the IntelliJ platform interface com.intellij.openapi.fileChooser.PathChooserDialog (newer
// than openapi 7.0.3); the IDE provides the real one. A chooser that hands the chosen files to a callback.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Consumer;

import java.util.List;

public interface PathChooserDialog {
  void choose(VirtualFile toSelect, Consumer<List<VirtualFile>> callback);
}
