package org.zeroturnaround.javarebel;

import java.io.File;
import java.util.Set;

/**
 * Information about the container (or main class) that the agent runs in.
 *
 * @see ContainerIntegrationFactory#getInstance()
 */
public interface ContainerIntegration {

  boolean isMainCalled();

  String getMainJar();

  String getMainClass();

  String[] getMainMethodArgs();

  void setContainerInfo(String name, String version);

  String getName();

  String getVersion();

  Set<File> getContainerTempDirs();

  /**
   * @return true if the directory was not known before
   */
  boolean addContainerTempDir(File dir);
}
