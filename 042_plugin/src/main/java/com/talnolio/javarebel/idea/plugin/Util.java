/*
 * Resolves JRebel configuration locations on disk and reads the rebel.stats.time value from
 * jrebel.properties. Locations come from the .jrebel folder in the user home or from the folder of
 * the JRebel path stored in the plugin settings.
 */
package com.talnolio.javarebel.idea.plugin;

import com.intellij.openapi.diagnostic.Logger;
import com.talnolio.javarebel.idea.plugin.settings.JRebelSettingsComponent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class Util {
  private final static Logger log = com.intellij.openapi.diagnostic.Logger.getInstance("#com.talnolio.javarebel.idea.plugin.Util");
  public static File findJRebelPropertiesDir() {
    String userHome = System.getProperty("user.home");
    return new File(userHome, ".jrebel");
  }

  /**
   * Returns the folder holding the configured JRebel path, or null when that path has no parent.
   */
  public static File findJRebelMetadataDir() {
    final String rebelPath = JRebelSettingsComponent.getInstance().getRebelPath();
    File jrebelPath = new File(rebelPath);
    // use parent
    return jrebelPath.getParentFile();
  }

  /**
   * Creates only the final .jrebel folder; the same File is returned whether or not creation
   * succeeded.
   */
  public static File ensureJRebelPropertiesDir() {
    File rebelUserDir = findJRebelPropertiesDir();
    if (!rebelUserDir.exists()) {
      rebelUserDir.mkdir();
    }
    return rebelUserDir;
  }

  /**
   * Prefers .jrebel/jrebel.properties in the user home, then conf/jrebel.properties beside the
   * configured JRebel path; if neither exists it creates an empty file in .jrebel and returns it
   * when writable, otherwise null.
   */
  public static File findJRebelProperties() {

    final File userJRebelDir = findJRebelPropertiesDir();
    final File userJRebelProps = new File(userJRebelDir, "jrebel.properties");
    if (userJRebelProps.exists()) {
      // this we use
      return userJRebelProps;
    }

    File jrebelFile = new File(JRebelSettingsComponent.getInstance().getRebelPath());
    File jrebelDir = jrebelFile.getParentFile();
    final File confDir = new File(jrebelDir, "conf");
    final File jrebelProps = new File(confDir, "jrebel.properties");
    if (jrebelProps.exists()) {
      return jrebelProps;
    }

    // make it in user dir
    // return it if it was created, so we can read the time from it..
    ensureJRebelPropertiesDir();
    try {
      if (userJRebelProps.createNewFile() && userJRebelProps.canWrite()) {
        return userJRebelProps;
      }
    } catch (IOException e) {
      return null;
    }
    return null;
  }

  public static int getJRebelStatsTime() {
    File f = findJRebelProperties();
    return getStatsTime(f);
  }

  /**
   * A missing key, an unreadable or null file, or a non-numeric value all end in 146, so
   * getJRebelStatsTime still returns a number when no properties file was found.
   */
  public static int getStatsTime(File f) {
    Properties p = new Properties();
    FileInputStream fis = null;
    try {
      fis = new FileInputStream(f);
      p.load(fis);
      return Integer.parseInt(p.getProperty("rebel.stats.time", String.valueOf(146)));
    } catch (Exception e) {
      log.info("JRebel: Failed to read rebel.stats.time parameter from file: " + f);
      return 146;
    } finally {
      if (fis != null) {
        try {
          fis.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }
}
