// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.application.PathManager in its newer form
// (getLogPath()) that replaces the openapi 7.0.3 one; the IDE provides the real one. The directories come from the
// IDE's settings idea.home.path, idea.config.path, idea.system.path, idea.plugins.path and idea.log.path.
package com.intellij.openapi.application;

import com.intellij.openapi.util.NamedJDOMExternalizable;

import java.io.File;
import java.net.URL;

public class PathManager {

  public static final String DEFAULT_OPTIONS_FILE_NAME = "other";

  public static final String PLUGINS_DIRECTORY = "plugins";

  public static String getHomePath() {
    return System.getProperty("idea.home.path", System.getProperty("user.dir"));
  }

  public static String getLibPath() {
    return getHomePath() + File.separator + "lib";
  }

  public static String getBinPath() {
    return getHomePath() + File.separator + "bin";
  }

  public static String getConfigPath() {
    return System.getProperty("idea.config.path", getHomePath() + File.separator + "config");
  }

  public static String getConfigPath(boolean createIfNotExists) {
    ensureConfigFolderExists(createIfNotExists, false);
    return getConfigPath();
  }

  public static void ensureConfigFolderExists(boolean createIfNotExists, boolean ignored) {
    if (createIfNotExists) {
      new File(getConfigPath()).mkdirs();
    }
  }

  public static String getSystemPath() {
    return System.getProperty("idea.system.path", getHomePath() + File.separator + "system");
  }

  public static String getPluginsPath() {
    return System.getProperty("idea.plugins.path", getConfigPath() + File.separator + PLUGINS_DIRECTORY);
  }

  public static String getPreinstalledPluginsPath() {
    return getHomePath() + File.separator + PLUGINS_DIRECTORY;
  }

  public static String getLogPath() {
    return System.getProperty("idea.log.path", getSystemPath() + File.separator + "log");
  }

  public static String getOptionsPath() {
    return getConfigPath() + File.separator + "options";
  }

  public static String getOptionsPathWithoutDialog() {
    return getOptionsPath();
  }

  public static File getOptionsFile(String fileName) {
    return new File(getOptionsPath(), fileName + ".xml");
  }

  public static File getOptionsFile(NamedJDOMExternalizable externalizable) {
    return getOptionsFile(externalizable.getExternalFileName());
  }

  public static File getDefaultOptionsFile() {
    return getOptionsFile(DEFAULT_OPTIONS_FILE_NAME);
  }

  public static String getHelpURL() {
    return "jar:file:///" + getHelpJarFile().getAbsolutePath().replace('\\', '/') + "!/";
  }

  public static File getHelpJarFile() {
    return new File(getHomePath() + File.separator + "help" + File.separator + "help.jar");
  }

  /** The directory or jar that holds the class's resource. */
  public static String getResourceRoot(Class context, String path) {
    URL url = context.getResource(path);
    if (url == null) {
      return null;
    }
    String root = url.toExternalForm();
    return root.substring(0, root.length() - path.length());
  }

  public static void loadProperties() {
  }

  public static String substitueVars(String s) {
    return substituteVars(s, getHomePath());
  }

  public static String substituteVars(String s, String ideaHomePath) {
    return s == null ? null : s.replace("${idea.home}", ideaHomePath);
  }
}
