package org.zeroturnaround.eclipse.preferences;

import java.io.File;

import org.eclipse.core.resources.ResourcesPlugin;

public final class EnvironmentUtil {

  private EnvironmentUtil() {
  }

  public static File getWorkspaceLocationAsFile() {
    return ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile();
  }
}
