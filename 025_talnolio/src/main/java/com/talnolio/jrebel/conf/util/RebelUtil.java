package com.talnolio.jrebel.conf.util;

import java.io.File;
import java.net.URISyntaxException;

/**
 * Where the wizard finds the JRebel installation and the user's JRebel folder.
 */
public final class RebelUtil {

  private RebelUtil() {
  }

  /**
   * The folder that holds the wizard's jar (the JRebel installation); the working folder when the
   * wizard does not run from a jar.
   */
  public static File getInstallDir() {
    try {
      File location = new File(RebelUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI());
      return location.isDirectory() ? location : location.getParentFile();
    } catch (URISyntaxException e) {
      return new File(".").getAbsoluteFile();
    } catch (NullPointerException e) {
      return new File(".").getAbsoluteFile();
    }
  }

  public static File getJRebelJar() {
    return new File(getInstallDir(), "jrebel.jar");
  }

  /** The agent's settings file that the wizard reads and writes. */
  public static File getConfFile() {
    return new File(new File(getInstallDir(), "conf"), "jrebel.properties");
  }

  public static File getUserHomeJRebelDir() {
    return new File(System.getProperty("user.home"), ".jrebel");
  }

  /** The user's JRebel folder as the user would write it. */
  public static String getUserHomeJRebelPathDescription() {
    boolean windows = System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    return windows ? "%USERPROFILE%\\.jrebel" : "~/.jrebel";
  }
}
