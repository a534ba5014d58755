package org.zeroturnaround.common.util;

import java.io.File;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zeroturnaround.common.Version;

/**
 * Reads the version facts from the manifest of a jar.
 */
public final class JarUtil {

  /**
   * The manifest attribute that names the agent implementation.
   */
  public static final String JREBEL_IMPLEMENTATION = "JRebel-Implementation";

  private static final Pattern BUILD_TIMESTAMP = Pattern.compile("(\\d{4})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\d{2})?");

  private JarUtil() {
  }

  public static String getJarSpecificationTitle(File jar) {
    return getMainAttribute(jar, Attributes.Name.SPECIFICATION_TITLE.toString());
  }

  public static String getJarSpecificationVersionString(File jar) {
    return getMainAttribute(jar, Attributes.Name.SPECIFICATION_VERSION.toString());
  }

  /**
   * @return the specification version, or 0.0.0 if the jar holds none that parses.
   */
  public static Version getJarSpecificationVersion(File jar) {
    String version = getJarSpecificationVersionString(jar);
    return version != null && Version.isValidVersionFormat(version) ? new Version(version) : new Version(0, 0, 0);
  }

  public static String getJarImplementationTitle(File jar) {
    return getMainAttribute(jar, Attributes.Name.IMPLEMENTATION_TITLE.toString());
  }

  public static String getJarImplementationVersionString(File jar) {
    return getMainAttribute(jar, Attributes.Name.IMPLEMENTATION_VERSION.toString());
  }

  public static String getJRebelImplementation(File jar) {
    return getMainAttribute(jar, JREBEL_IMPLEMENTATION);
  }

  /**
   * @return the build timestamp (yyyyMMddHHmm[ss]) in the version written as "yyyy-MM-dd HH:mm[:ss]",
   * or the version as it is if it holds none.
   */
  public static String jrebelBuildTimestamp2HumanView(String implementationVersion) {
    if (implementationVersion == null)
      return null;
    Matcher m = BUILD_TIMESTAMP.matcher(implementationVersion);
    if (!m.find())
      return implementationVersion;
    String result = m.group(1) + "-" + m.group(2) + "-" + m.group(3) + " " + m.group(4) + ":" + m.group(5);
    return m.group(6) != null ? result + ":" + m.group(6) : result;
  }

  /**
   * @return the value of the main attribute, or <code>null</code> if the jar or its manifest can't be read.
   */
  private static String getMainAttribute(File jar, String name) {
    try {
      JarFile jarFile = new JarFile(jar);
      try {
        Manifest manifest = jarFile.getManifest();
        return manifest == null ? null : manifest.getMainAttributes().getValue(name);
      }
      finally {
        jarFile.close();
      }
    }
    catch (IOException e) {
      return null;
    }
  }
}
