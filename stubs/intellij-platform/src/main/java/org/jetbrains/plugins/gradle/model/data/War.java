// Compile-only stand-in for the IntelliJ platform Gradle plug-in class org.jetbrains.plugins.gradle.model.data.War; the IDE's Gradle plug-in
// provides the real one. A war artifact of a Gradle web module.
package org.jetbrains.plugins.gradle.model.data;

import java.io.File;

public class War {

  private final File webAppDir;

  public War(File webAppDir) {
    this.webAppDir = webAppDir;
  }

  public File getWebAppDir() {
    return webAppDir;
  }
}
