/*
 * Reads a version string reflectively from the static getVersion method of a fixed class, loaded
 * through the class loader of the constructor argument.
 */
package org.zeroturnaround.javarebel.integration.smartGwt;

import java.lang.reflect.Method;

import org.zeroturnaround.javarebel.util.FrameworkVersionDetector;

public class VersionDetector implements FrameworkVersionDetector {

  private final ClassLoader targetClassLoader;

  public VersionDetector(Object target) {
    this.targetClassLoader = target.getClass().getClassLoader();
  }

  public String detectVersion() {
    // Any failure yields null, including a null loader for a bootstrap-loaded target or a
    // non-String result.
    try {
      Class<?> versionClass = targetClassLoader.loadClass("com.smartgwt.client.Version");
      Method versionGetter = versionClass.getDeclaredMethod("getVersion");
      return (String) versionGetter.invoke(null);
    } catch (Exception e) {
      return null;  // detection failed
    }
  }

}
