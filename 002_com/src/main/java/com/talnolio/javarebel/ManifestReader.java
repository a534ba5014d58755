/*
 * Loads the main manifest attributes of the jar found by ClassPathUtil once, at class
 * initialization, and answers key lookups from them. When there is no jar path or reading fails,
 * every lookup returns null.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

/*package*/ class ManifestReader {

  private static final Attributes rebelManifest = readRebelManifest();

  private static Attributes readRebelManifest() {
    final File jarPath = ClassPathUtil.getRebelJarPath();
    if (jarPath == null) return null;
    JarFile jar = null;
    try {
      jar = new JarFile(jarPath);
      return jar.getManifest().getMainAttributes();
    }
    catch (IOException e) {
      return null;
    }
    finally {
      try {
        if (jar != null) jar.close();
      } catch (IOException ignored) {
      }
    }
  }

  static String getManifestValue(String key) {
    return rebelManifest != null ? rebelManifest.getValue(key) : null;
  }

}
