/*
 * Reads the main manifest attributes of the jar at RebelUtil.getRebelJarPath once, when the class
 * initializes, and answers lookups from that cached copy. With no jar path, or when opening the
 * jar throws IOException, the cache stays null and every lookup returns null.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

class ManifestAttributes {

  private static final Attributes manifestAttributes = readManifestAttributes();

  private static Attributes readManifestAttributes() {
    File rebelJarPath = RebelUtil.getRebelJarPath();
    if (rebelJarPath == null) {
      return null;
    }

    JarFile jar = null;
    try {
      jar = new JarFile(rebelJarPath);
      java.util.jar.Manifest mf = jar.getManifest();
      return mf.getMainAttributes();
    } catch (IOException e) {
      return null;
    } finally {
      try { if (jar != null) jar.close(); } catch (IOException ignored) {}
    }
  }

  static String getManifestValue(String key) {
    if (manifestAttributes != null) {
      return manifestAttributes.getValue(key);
    }
    return null;
  }
}
