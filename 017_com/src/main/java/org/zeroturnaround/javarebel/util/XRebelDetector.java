/*
 * Reports whether a particular agent's bootstrap class can be loaded from the system class loader
 * and, if so, which specification and implementation versions it declares. detect caches the
 * Result of doDetect in a volatile field, so later calls reuse the first answer. doDetect brackets
 * its work with MonitorUtil enter and exit under this class's name, and it treats a nested call as
 * not detected. Versions come from the main manifest attributes of the jar that holds the class,
 * then from its Package, and otherwise are null.
 */
package org.zeroturnaround.javarebel.util;

import java.io.File;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.zeroturnaround.javarebel.MiscIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

public class XRebelDetector {

  /**
   * Null until the first detect call returns; after that it holds the cached answer.
   */
  private volatile Result result;

  public static class Result {
    private final boolean detected;
    private final String specificationVersion;
    private final String implementationVersion;

    public Result(boolean detected, String specVersion, String implVersion) {
      this.detected = detected;
      this.specificationVersion = specVersion;
      this.implementationVersion = implVersion;
    }

    public boolean isDetected() {
      return detected;
    }

    public String getSpecificationVersion() {
      return specificationVersion;
    }

    public String getImplementationVersion() {
      return implementationVersion;
    }
  }

  public Result detect() {
    if (result == null) {
      result = doDetect();
    }
    return result;
  }

  private Result doDetect() {
    // A call made while detection is already running under this name answers not detected instead
    // of recursing.
    if (MonitorUtil.isActive((xRebelDetectorClass == null ? xRebelDetectorClass = (new XRebelDetector[0]).getClass().getComponentType() : xRebelDetectorClass).getName()))
      return new Result(false, null, null);
    MonitorUtil.enter((xRebelDetectorClass == null ? xRebelDetectorClass = (new XRebelDetector[0]).getClass().getComponentType() : xRebelDetectorClass).getName());
    try {
      ClassLoader classLoader = ClassLoader.getSystemClassLoader();
      // If the class is missing, the ClassNotFoundException is caught below and the result is not
      // detected.
      Class<?> agentMainClass = classLoader.loadClass("com.talnolio.xrebel.bootstrap.AgentMain");
      Attributes attrs = getManifestAttribute(MiscIntegrationFactory.getInstance().getJarFileForClass(agentMainClass));
      if (attrs != null)
        return new Result(true, attrs.getValue("Specification-Version"),
            attrs.getValue("Implementation-Version"));
      // Reached when no jar is found for the class or its manifest could not be read.
      Package pkg = agentMainClass.getPackage();
      if (pkg != null)
        return new Result(true, pkg.getSpecificationVersion(),
            pkg.getImplementationVersion());
      return new Result(true, null, null);
    } catch (ClassNotFoundException e) {
      return new Result(false, null, null);
    } finally {
      MonitorUtil.exit((xRebelDetectorClass == null ? xRebelDetectorClass = (new XRebelDetector[0]).getClass().getComponentType() : xRebelDetectorClass).getName());
    }
  }

  /**
   * Returns null for a null file or for any IOException while opening or reading the jar; the jar
   * is closed on every path, and close failures are ignored.
   */
  private static Attributes getManifestAttribute(File jarFile) {
    if (jarFile == null) {
      return null;
    }
    JarFile jarF = null;
    try {
      jarF = new JarFile(jarFile);
      Manifest manifest = jarF.getManifest();
      return manifest.getMainAttributes();
    } catch (IOException e) {
      return null;
    } finally {
      try {
        if (jarF != null) jarF.close();
      } catch (IOException e) {
      }
    }
  }
  /**
   * Filled lazily with the XRebelDetector Class object, whose name serves as the MonitorUtil key.
   */
  static Class xRebelDetectorClass;
}
