package org.zeroturnaround.jrebel.client.xmlgen;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Paths in a generated rebel.xml that work on any machine: a path inside the module's directory is
 * written against the module's project path variable (rebel.projectpath.&lt;module&gt;), which the
 * IDE sets to where the module lies on this machine.
 */
public class CommonRebelXmlUtils {

  private static final String PROJECT_PATH_PREFIX = "rebel.projectpath.";

  /** @param projectRoot the project's directory; a path outside the module is kept as it is */
  public static String getPortablePath(String outputPath, Path moduleRoot, Path projectRoot, String moduleName) {
    Path path = Paths.get(outputPath).toAbsolutePath().normalize();
    Path root = moduleRoot.toAbsolutePath().normalize();
    if (!path.startsWith(root)) {
      return outputPath;
    }
    String relative = root.relativize(path).toString().replace('\\', '/');
    return "${" + PROJECT_PATH_PREFIX + moduleName + "}" + (relative.isEmpty() ? "" : "/" + relative);
  }
}
