/*
 * Holds the main program's launch details in static volatile fields shared by every instance, and
 * a container name and version per instance. recordMainInfo fills the static fields and logs them.
 * The getters only read the fields back, so they return null until recordMainInfo has run. The
 * mainCalled flag is read by isMainCalled but is not set anywhere in this class.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.Arrays;

import org.zeroturnaround.javarebel.ContainerIntegration;

public class ContainerIntegrationImpl implements ContainerIntegration {
  public static volatile boolean mainCalled = false;
  public static volatile String mainJar = null;
  public static volatile String mainClass = null;
  public static volatile String[] mainMethodArgs = null;
  private volatile String containerName = null;
  private volatile String containerVersion = null;

  /**
   * Records the main class, its JAR and the main method arguments.
   *
   * @param mainClass main class
   * @param args args to the main
   */
  public static void recordMainInfo(Class<?> mainClass, String[] args) {
    File classJar = null;
    // Finding the class's JAR may fail in any way; the throwable is swallowed and mainJar becomes
    // null.
    try {
      classJar = RebelJarUtil.getJarFileForClass(mainClass);
    } catch (Throwable t) {
      // no worries, we'll take null
    }
    
    ContainerIntegrationImpl.mainJar = (classJar == null) ? null : classJar.getAbsolutePath();
    ContainerIntegrationImpl.mainClass = mainClass.getName();
    ContainerIntegrationImpl.mainMethodArgs = args;

    CoreLogger logger = CoreLogger.getInstance("Core");

    logger.info("Main JAR: " + ContainerIntegrationImpl.mainJar);
    logger.info("Main class: " + ContainerIntegrationImpl.mainClass);
    // Arrays.asList needs a non-null args array here, otherwise this line throws.
    logger.info("Arguments: " + Arrays.asList(ContainerIntegrationImpl.mainMethodArgs).toString());
  }

  public boolean isMainCalled() {
    return ContainerIntegrationImpl.mainCalled;
  }

  public String getMainJar() {
    return ContainerIntegrationImpl.mainJar;
  }

  public String getMainClass() {
    return ContainerIntegrationImpl.mainClass;
  }

  public String[] getMainMethodArgs() {
    return ContainerIntegrationImpl.mainMethodArgs;
  }

  @Override
  public void setContainerInfo(String name, String version) {
    // Each instance keeps its own name and version; both getters return null until this is called.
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
}
