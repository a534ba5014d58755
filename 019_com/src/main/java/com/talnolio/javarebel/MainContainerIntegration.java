/*
 * Records how the application's main method was started and exposes it as container information.
 * initMain stores the main class's JAR path, name and arguments in static volatile fields shared
 * by every instance, while the name and version given to setContainerInfo belong to each instance.
 * Nothing in this class sets mainCalled, so isMainCalled reports whatever other code assigned.
 * Temp directory calls go to the shared instance from ContainerIntegrationFactory.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.Arrays;
import java.util.Set;

import org.zeroturnaround.javarebel.ContainerIntegration;
import org.zeroturnaround.javarebel.ContainerIntegrationFactory;

public class MainContainerIntegration implements ContainerIntegration {

  public static volatile boolean mainCalled = false;

  public static volatile String mainJar = null;
  public static volatile String mainClass = null;

  public static volatile String[] mainMethodArgs = null;

  private volatile String containerName = null;
  private volatile String containerVersion = null;

  public static void initMain(Class<?> mainClass, String[] args) {
    File jarFileForClass = null;
    // Any Throwable while locating the JAR leaves mainJar null instead of escaping initMain.
    try {
      jarFileForClass = RebelJarUtil.getJarFileForClass(mainClass);
    } catch (Throwable t) {
      // ignore
    } 
    MainContainerIntegration.mainJar = jarFileForClass == null ? null : jarFileForClass.getAbsolutePath();
    MainContainerIntegration.mainClass = mainClass.getName();
    MainContainerIntegration.mainMethodArgs = args;

    RebelLogger logger = RebelLogger.getInstance("Core");
    logger.info("Main JAR: " + mainJar);
    logger.info("Main class: " + MainContainerIntegration.mainClass);
    // Arrays.asList throws NullPointerException on a null array, so args must be non-null here,
    // just as mainClass must be non-null for getName above.
    logger.info("Arguments: " + Arrays.asList(MainContainerIntegration.mainMethodArgs).toString());
  }

  @Override
  public boolean isMainCalled() {
    return mainCalled;
  }

  @Override
  public String getMainJar() {
    return mainJar;
  }

  @Override
  public String getMainClass() {
    return mainClass;
  }

  @Override
  public String[] getMainMethodArgs() {
    // Returns the stored array itself, so a caller's changes to its elements show through to later
    // callers.
    return mainMethodArgs;
  }

  public void setContainerInfo(String name, String version) {
    this.containerName = name;
    this.containerVersion = version;
  }

  @Override
  public String getName() {
    return containerName;
  }

  @Override
  public String getVersion() {
    return containerVersion;
  }

  /**
   * The temp directories are kept once, by the agent's shared container integration.
   */
  @Override
  public Set<File> getContainerTempDirs() {
    return ContainerIntegrationFactory.getInstance().getContainerTempDirs();
  }

  @Override
  public boolean addContainerTempDir(File dir) {
    return ContainerIntegrationFactory.getInstance().addContainerTempDir(dir);
  }

}
