package com.talnolio.jrebelbase.util;

import java.io.File;
import java.net.URL;

public class ModulePatchUtil {

  /**
   * System property that points to directory for modular JAR patch.
   */
  public static final String MODULE_PATCH_DIR_PROPERTY = "rebel.module_patch_dir";

  /**
   * Test for paths that point to JAR files in rebel.module_patch_dir
   */
  public static boolean matchCodeSourceLocation(URL classPath, URL location) {
    try {
      String jarDir = System.getProperty(MODULE_PATCH_DIR_PROPERTY);
      if(jarDir == null) {
        return false; // Module patch not active for this run
      }

      // Get JAR name for class path.
      String className = classPath.getPath().substring(1);

      // Check if this entry points into module patch dir for this class
      File jar = new File(jarDir, className + ".jar");
      // Expects <patch dir>/<URL path without its first character>.jar. For example, path "/m"
      // expects the file "m.jar" in the patch dir.
      return new File(location.toURI()).equals(jar);
    } catch (Exception e) {
      // Malformed URIs, non-file locations and an empty path all throw inside the try, and each
      // reports no match.
      return false;
    }
  }
}
