/*
 * Gathers configuration from JVM system properties and from rebel properties files into one static
 * Properties table, and answers lookups with system properties taking precedence over that table.
 * The static initializer merges sources in a fixed order: a classpath jrebel.properties, an
 * lr-agent file when LiveRebelSupport is enabled, the main rebel file, then the pushable file.
 * Each source is merged with putAll, so later sources overwrite earlier values for the same key.
 * findPropertiesFile locates each file by trying an explicit path from a system property first,
 * then the conf directory, the rebel jar directory and rebel.metadata.path. The pushable file's
 * path is remembered so saveProperties writes back to the file that was read.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LoggerFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URL;
import java.security.AccessController;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

public class SystemProps {

  /**
   * Table shared by every loader and getter; a key loaded later replaces the value from an earlier
   * source.
   */
  private static final Properties properties = new Properties();
  /**
   * Absolute path of the pushable file, set when one is found at startup or on the first save;
   * null until then.
   */
  private static String pushablePath;

  static {
    // Loaded first, so any filesystem file found below overrides its keys.
    loadSystemProperties();

    if (LiveRebelSupport.isEnabled()) {
      // The first argument is a system property that may hold an explicit path; the second is the
      // file name searched for in the default locations.
      File f = findPropertiesFile("rebel.properties", "lr-agent.properties");
      if (f != null) {
        // Goes straight to loadProperties, so unlike the files loaded through loadPropertiesFile,
        // this one skips the legacy-version check.
        loadProperties(readProperties(f), f.toString());
      }
    }

    File f = findPropertiesFile("rebel.properties", "jrebel.properties");
    if (f == null) {
      LoggerFactory.getInstance().log("No rebel properties found from file system.");
    } else {
      loadPropertiesFile(f);
    }

    f = findPropertiesFile("rebel.properties.pushable", "jrebel.properties.pushable");
    if (f == null) {
      LoggerFactory.getInstance().log("No pushable rebel properties found from file system.");      
    } else {
      // Recorded before loading, so saves target this file even if its contents are rejected as
      // legacy.
      pushablePath = f.getAbsolutePath();
      loadPropertiesFile(f);
    }

    if (LiveRebelSupport.isEnabled()) {
      // forces the class to be loaded now
      tZ.class.getName();
    }
  }

  public static String getProperty(String key) {
    // A system property wins over a file value: with -Dkey=a and key=b in a file, the result is a.
    String value = getSystemProperty(key);
    if (value == null && properties != null) {
      value = properties.getProperty(key);
    }
    return value;
  }

  @SuppressWarnings("unchecked")
  private static String getSystemProperty(String key) {
    // Runs the lookup inside AccessController.doPrivileged, so it executes with this class's own
    // permissions under a security manager.
    return (String) AccessController.doPrivileged(new SystemPropertyAction(key));
  }

  public static String getProperty(String key, String string) {
    String value = getProperty(key);
    return value == null ? string : value;
  }

  public static int getIntProperty(String key, int defaultValue) {
    String value = getProperty(key);
    if (value == null) {
      return defaultValue;
    }
    try {
      // For example, "12" gives 12, while "12a" or a number beyond int range throws
      // NumberFormatException and yields the default.
      return Integer.parseInt(value);
  
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  public static long getLongProperty(String key, long defaultValue) {
    String value = getProperty(key);
    if (value == null) {
      return defaultValue;
    }
    try {
      return Long.parseLong(value);
  
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  public static boolean getBooleanProperty(String key) {
    return isTrue(getProperty(key));
  }

  public static boolean getBooleanProperty(String key, boolean defaultValue) {
    String value = getProperty(key);
    // The default applies only when the key is absent; a present value such as "yes" gives false,
    // not the default.
    return value == null ? defaultValue : getBooleanProperty(key);
  }

  public static void loadProperties(Properties props, String location) {
    properties.putAll(props);
    logProperties("Rebel properties loaded from " + location + ":", props);
  }

  private static void loadSystemProperties() {
    URL url = ClassLoader.getSystemResource("jrebel.properties");
    if (url == null) {
      return;
    }
    loadProperties(readProperties(url), url.toString());
  }

  private static void loadPropertiesFile(File f) {
    Properties props = readProperties(f);
    // A legacy file is dropped entirely and only the warning is shown.
    if (isLegacyVersion(props)) {
      showSettingsIgnoredWarning();
    } else {
      loadProperties(props, f.toString());
    }
  }

  private static void showSettingsIgnoredWarning() {
    LoggerFactory.getInstance().echo();
    LoggerFactory.getInstance().echo("*************************************************************");
    LoggerFactory.getInstance().echo("  Your changes to Agent Settings are currently ignored.");
    LoggerFactory.getInstance().echo("  Please open Agent Settings to update the configuration ");
    LoggerFactory.getInstance().echo("  to the latest version. ");
    LoggerFactory.getInstance().echo("*************************************************************");
    LoggerFactory.getInstance().echo();
  }

  private static boolean isTrue(String value) {
    return value != null && value.equalsIgnoreCase("true");
  }

  public static Properties readProperties(File f) {
    InputStream in = null;
    try {
      in = new BufferedInputStream(new FileInputStream(f));
      return readProperties(in);
    } catch (IOException e) {
      // Rethrown unchecked, including when the file is missing; when this happens during the
      // static initializer, class initialization fails.
      throw new RuntimeException("Could not load properties from '" + f + "'", e);
    } finally {
      Streams.closeQuietly(in);
    }
  }

  private static Properties readProperties(URL url) {
    InputStream in = null;
    try {
      in = ResourceUtil.asInputStream(url);
      return readProperties(in);
    } catch (IOException e) {
      throw new RuntimeException("Could not load properties from '" + url + "'", e);
    } finally {
      Streams.closeQuietly(in);
    }
  }

  public static void saveProperties(Properties properties, String name, String legacyName) {
    // Only the pushable properties can be written back; any other name is refused and logged.
    if (!"rebel.properties.pushable".equals(name)) {
      LoggerFactory.getInstance().log("Won't overwrite not pushable properties");
      return;
    }
    if (legacyName == null && "rebel.properties.pushable".equals(name)) {
      legacyName = "jrebel.properties.pushable";
    }

    File propertiesFile = null;

    if (pushablePath == null) {
      propertiesFile = findPropertiesFile(name, legacyName);
      if (propertiesFile == null) {
        File rebelJar = ClassPathUtil.getRebelJarPath();
        // If no file exists yet, a new one is created under the legacy name, next to the rebel jar
        // or in the current directory.
        propertiesFile = new File(rebelJar == null ? new File(".") : rebelJar.getParentFile(), legacyName);
      }
      pushablePath = propertiesFile.getAbsolutePath();
    } else {
      propertiesFile = new File(pushablePath);
    }

    OutputStream out = null;
    try {
      out = new BufferedOutputStream(new FileOutputStream(propertiesFile));
      // Replaces the whole file with the given properties; the in-memory table is not updated.
      properties.store(out, null);
      LoggerFactory.getInstance().log("Properties saved to '" + propertiesFile + "'.");
    } catch (IOException e) {
      // Write failures are logged rather than thrown, so callers cannot detect them.
      LoggerFactory.getInstance().log("Could not save properties to '" + propertiesFile + "':");
      LoggerFactory.getInstance().error(e);
    } finally {
      Streams.closeQuietly(out);
    }
  }

  private static Properties readProperties(InputStream in) throws IOException {
    Properties props = new Properties();
    props.load(in);
    return props;
  }

  private static File findPropertiesFile(String propertyName, String fileName) {
    // An explicit path takes priority; if it does not exist, this is logged and the default
    // locations are searched.
    String path = getSystemProperty(propertyName);
    if (path != null) {
      File f = new File(path);
      if (f.exists()) {
        return f;
      }
      LoggerFactory.getInstance().log("The file does not exist at the specified path: " + path);
    }
    
    File rebelJar = ClassPathUtil.getRebelJarPath();    
    File rebelJarDir;
    if (rebelJar == null) {
      rebelJarDir = new File(".");
    } else {
      rebelJarDir = rebelJar.getParentFile();
    }

    File confDir;
    // With LiveRebel enabled, the conf directory comes from the daemon when a daemon URL is set;
    // otherwise it is a sibling of the jar directory rather than a child.
    if (LiveRebelSupport.isEnabled()) {
      if (getSystemProperty("liverebel.daemon.url") != null) {
        confDir = DaemonClient.getConfDir();
      } else {
        confDir = new File(rebelJarDir.getParentFile(), "conf");
      }
    } else {
      confDir = new File(rebelJarDir, "conf");
    }

    File from = new File(confDir, fileName);
    if (from.isFile()) {
      return from;
    }

    from = new File(rebelJarDir, fileName);
    if (from.isFile()) {
      return from;
    }

    // Last resort: the named file inside the directory given by rebel.metadata.path.
    String prop = getSystemProperty("rebel.metadata.path");
    if (prop != null) {
      from = new File(prop, fileName);
      if (from.isFile()) {
        return from;
      }
    }    
    return null;
  }

  private static boolean isLegacyVersion(Properties props) {
    String version = props.getProperty("rebel.properties.version");
    // A missing version or "1" counts as legacy; any other value, such as "2", is accepted.
    return version == null || "1".equals(version);
  }

  private static void logProperties(String message, Map map) {
    // Returns before building the text when logging is off.
    if (!LoggerFactory.getInstance().isEnabled()) {
      return;
    }
    try {
      StringWriter sw = new StringWriter();
      BufferedWriter out = new BufferedWriter(sw);
      out.write(message);
      out.newLine();

      Map clone = map;
      try {
        // Sorts entries by key for readable output; if the keys are not mutually comparable, the
        // error is logged and the original iteration order is kept.
        clone = new TreeMap(clone);
      } catch (Exception e) {
        LoggerFactory.getInstance().error(e);
      }

      for (Iterator iterator = clone.entrySet().iterator(); iterator.hasNext();) {
        Map.Entry entry = (Map.Entry) iterator.next();
        out.write(entry.getKey() + "=" + entry.getValue());
        out.newLine();
      }
      out.flush();
      LoggerFactory.getInstance().log(sw.getBuffer().toString());
    } catch (Throwable t) {
      LoggerFactory.getInstance().error(t);
    }
  }
}
