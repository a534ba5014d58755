/*
 * Holds the details of the application's main invocation in static volatile fields and exposes
 * them through the ContainerIntegration instance methods, alongside a per-instance container name
 * and version. recordMain fills in the jar path, class name and arguments and logs them; it does
 * not set mainCalled.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.Arrays;

import org.zeroturnaround.javarebel.ContainerIntegration;

public class MainContainerIntegration implements ContainerIntegration {

  public volatile static boolean mainCalled = false;

  public volatile static String mainJar = null;

  public volatile static String mainClass = null;

  public volatile static String[] mainMethodArgs = null;

  private volatile String containerName = null;

  private volatile String containerVersion = null;

  public static void recordMain(Class mainClass, String[] args) {
    File mainJarFile = null;
    try {
      // Any Throwable while locating the jar is swallowed, which leaves mainJar null.
      mainJarFile = RebelJarUtil.getJarFileForClass(mainClass);
    } catch (Throwable t) {
    }
    mainJar = mainJarFile == null ? null : mainJarFile.getAbsolutePath();
    MainContainerIntegration.mainClass = mainClass.getName();
    mainMethodArgs = args;
    RebelLog log = RebelLog.getInstance("Core");
    log.info("Main JAR: " + MainContainerIntegration.mainJar);
    log.info("Main class: " + MainContainerIntegration.mainClass);
    // Arrays.asList throws NullPointerException when args is null, and by then the fields have
    // already been set.
    log.info("Arguments: " + Arrays.asList(mainMethodArgs).toString());
  }

  public boolean isMainCalled() {
    return mainCalled;
  }

  public String getMainJar() {
    return mainJar;
  }

  public String getMainClass() {
    return mainClass;
  }

  public String[] getMainMethodArgs() {
    return mainMethodArgs;
  }

  public void setContainerInfo(String name, String version) {
    this.containerName = name;
    this.containerVersion = version;
  }

  public String getName() {
    return containerName;
  }

  public String getVersion() {
    return containerVersion;
  }
}
