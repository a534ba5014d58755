package org.zeroturnaround.javarebel.reporting.stats;

/**
 * One container (application server) recorded by UsedContainerManager: its name, version and,
 * for an unknown container, the main class and jar it was started with. Absent attributes are null.
 */
public class UsedContainer {

  public final String name;
  public final String version;
  public final String mainClass;
  public final String mainJar;

  public UsedContainer(String name, String version, String mainClass, String mainJar) {
    this.name = name;
    this.version = version;
    this.mainClass = mainClass;
    this.mainJar = mainJar;
  }
}
