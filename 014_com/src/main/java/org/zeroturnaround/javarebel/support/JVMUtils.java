/*
 * Builds a JVM version label from four system properties. They come either from a map or from a
 * Properties snapshot taken by copySystemPropertiesForDetailedVersion.
 */
package org.zeroturnaround.javarebel.support;

import java.util.Map;
import java.util.Properties;

public class JVMUtils {

  public static final String JAVA_FULLVERSION = "java.fullversion";
  public static final String JAVA_RUNTIME_VERSION = "java.runtime.version";
  public static final String JAVA_VERSION = "java.version";
  public static final String OS_ARCH = "os.arch";

  /**
   * Builds a detailed version string from the first available of
   * java.fullversion, java.runtime.version and java.version,
   * suffixed with the OS architecture.
   */
  public static String getDetailedJavaVersion(String fullVersion, String runtimeVersion, String javaVersion, String osArch) {
    if (fullVersion != null) {
      String javaVer = fullVersion;
      // replaceAll treats its pattern as a regex, and these words are removed wherever they occur,
      // leaving their surrounding spaces behind.
      javaVer = javaVer.replaceAll("enabled", "");
      javaVer = javaVer.replaceAll("disabled", "");
      javaVer = javaVer.replaceAll("Compressed References ", "");
      // Drops a whole line that starts with GC but keeps one newline, so "a\nGC x\nb" becomes
      // "a\nb".
      javaVer = javaVer.replaceAll("\nGC.*(\n|$)", "\n");
      // A null osArch still yields a "_null" suffix, since string concatenation prints null.
      return javaVer + "_" + osArch;
    }
    else if (runtimeVersion != null) {
      // For example, "1.8.0_292-b10" with "amd64" gives "1.8.0_292-b10_amd64".
      return runtimeVersion + "_" + osArch;
    }
    else if (javaVersion != null) {
      return javaVersion + "_" + osArch;
    }
    else {
      // Returns null only when none of the three version properties is present.
      return null;
    }
  }

  public static String getDetailedJavaVersion(Map<String, String> properties) {
    return getDetailedJavaVersion(properties.get(JAVA_FULLVERSION), properties.get(JAVA_RUNTIME_VERSION),
        properties.get(JAVA_VERSION), properties.get(OS_ARCH));
  }

  public static Properties copySystemPropertiesForDetailedVersion() {
    Properties p = new Properties();
    // Properties extends Hashtable, which throws NullPointerException on null values, so absent
    // properties are skipped instead of stored.
    putIfNonNull(p, JAVA_FULLVERSION, System.getProperty(JAVA_FULLVERSION));
    putIfNonNull(p, JAVA_RUNTIME_VERSION, System.getProperty(JAVA_RUNTIME_VERSION));
    putIfNonNull(p, JAVA_VERSION, System.getProperty(JAVA_VERSION));
    putIfNonNull(p, OS_ARCH, System.getProperty(OS_ARCH));
    return p;
  }

  private static void putIfNonNull(Map<Object, Object> props, String key, String value) {
    if (value != null) {
      props.put(key, value);
    }
  }

}
