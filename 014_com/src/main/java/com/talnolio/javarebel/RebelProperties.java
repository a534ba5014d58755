/*
 * Builds one in-memory property table for configuration lookups. At class initialization it loads
 * the property file found as a classpath resource, then one file found on disk, and the file's
 * values overwrite any matching keys. lookup gives system properties precedence over this table,
 * reading them through SecurityController and SystemPropertyAction. addProperties and
 * removeProperties let other code merge or drop sets of keys at runtime, and each change is logged
 * with its keys sorted. As each set is loaded, three known keys ending in "-plugin" are rewritten.
 */
package com.talnolio.javarebel;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.integration.util.SecurityController;

/**
 * Loads properties for RebelConfig to use. Properties can be loaded from:
 * <ul>
 * <li>jrebel.properties on the system class path
 * <li>file referred in system property 'rebel.properties'
 * <li>'.jrebel/jrebel.properties' of the user home directory
 * <li>'conf/jrebel.properties' or 'jrebel.properties' of rebel.jar directory
 * <li>'jrebel.properties' of the directory in system property 'rebel.metadata.path'
 * </ul>
 */
public class RebelProperties implements PropertyLookup {

  private static final String DEFAULT_FILE_NAME = "jrebel.properties";

  private static final Logger log = LoggerFactory.getLogger("Core");

  /**
   * Declared before the static block so the table exists when loading starts; as a Properties, it
   * synchronizes each individual operation.
   */
  private static final Properties loadedProperties = new Properties();

  static {
    // Classpath values go in first, so a file found by findConfigFile overrides them key by key. A
    // failed read throws RuntimeException here, which aborts initialization of this class.
    loadSystemProperties();
    File file = findConfigFile("rebel.properties", DEFAULT_FILE_NAME);
    if (file == null) {
      log.info("No " + DEFAULT_FILE_NAME + " found from file system.");
    } else {
      loadFile(file);
    }
  }

  /**
   * Example: with system property rebel.stats=false and a loaded file containing rebel.stats=true,
   * lookup returns "false"; an unknown key returns null.
   */
  public String lookup(String key) {
    String property = readSystemProperty(key);

    if (property == null && loadedProperties != null) {
      property = loadedProperties.getProperty(key);
    }

    return property;
  }

  private static String readSystemProperty(String key) {
    return (String) SecurityController.doWithoutSecurityManager(new SystemPropertyAction(key));
  }

  /**
   * Removal goes by key alone, so a key is dropped even if its current value came from a different
   * source.
   */
  public static void removeProperties(Properties props, String source) {
    for (Object key : props.keySet()) {
      loadedProperties.remove(key);
    }
    logProperties("Removed Rebel properties from " + source + ":", props);
  }

  public static void addProperties(Properties props, String source) {
    loadedProperties.putAll(props);
    logProperties("Rebel properties loaded from " + source + ":", props);
  }

  private static void loadSystemProperties() {
    URL url = ClassLoader.getSystemResource(DEFAULT_FILE_NAME);
    if(url == null) return;

    Properties props = loadFromUrl(url);
    addProperties(props, url.toString());
  }

  private static void loadFile(File file) {
    Properties props = loadPropertiesFromFile(file);
    addProperties(props, file.toString());
  }

  public static Properties loadPropertiesFromFile(final File file) {
    InputStream stream = null;
    try {
      stream = new BufferedInputStream(new FileInputStream(file));
      return loadFromStream(stream);
    } catch (IOException e) {
      throw new RuntimeException("Could not load properties from '" + file + "'", e);
    } finally {
      StreamUtil.closeQuietly(stream);
    }
  }

  private static Properties loadFromUrl(URL url) {
    InputStream stream = null;
    try {
      stream = ResourceUtil.asInputStream(url);
      return loadFromStream(stream);
    } catch (IOException e) {
      throw new RuntimeException("Could not load properties from '" + url + "'", e);
    } finally {
      StreamUtil.closeQuietly(stream);
    }
  }

  private static Properties loadFromStream(InputStream stream) throws IOException {
    Properties properties = new Properties();
    properties.load(stream);
    return patchPluginKeys(properties);
  }

  /**
   * Example: rebel.struts2-plugin=false becomes rebel.struts2_plugin=false, while
   * rebel.spring-plugin is copied unchanged. If both spellings of one key are present, whichever
   * the iteration visits last wins. On any exception the unpatched set is returned.
   */
  private static Properties patchPluginKeys(Properties properties) {
    try {
      Properties patched = new Properties();
      for (Map.Entry<Object, Object> entry : properties.entrySet()) {
        if (entry.getKey().toString().endsWith("-plugin")) {
          if (entry.getKey().equals("rebel.log4j-plugin")) {
            patched.put("rebel.log4j_plugin", entry.getValue());
          } else if(entry.getKey().equals("rebel.struts1-plugin")) {
            patched.put("rebel.struts1_plugin", entry.getValue());
          } else if(entry.getKey().equals("rebel.struts2-plugin")) {
            patched.put("rebel.struts2_plugin", entry.getValue());
          } else {
            patched.put(entry.getKey(), entry.getValue());
          }
        } else {
          patched.put(entry.getKey(), entry.getValue());
        }
      }
      return patched;
    } catch (Exception e) {
      log.warn("Patching properties failed with Exception: ", e);
      return properties;
    }
  }

  private static File findConfigFile(final String configurationVariable, final String defaultConfigFileName) {

    // Lookup the system property to see if we have set
    // explicit configuration file name
    final String configFileName = readSystemProperty(configurationVariable);

    // A file named by the system property is used only if it exists; otherwise the search falls
    // through to the default locations after an info message.
    if (configFileName != null) {
      final File configFile = new File(configFileName);

      if (configFile.exists()) {
        return configFile;
      }
      log.info("The file does not exist at the specified path: " + configFileName);
    }

    final File rebelDir = new File(System.getProperty("user.home"), ".jrebel");

    if (rebelDir != null && rebelDir.exists()) {
      final File rebelJarConfigFile = new File(rebelDir, defaultConfigFileName);
      if (rebelJarConfigFile.exists() && rebelJarConfigFile.isFile()) {
        return rebelJarConfigFile;
      }
    }

    // Lookup the configuration file from the rebel.jar
    // directory
    final File jarFile = RebelUtils.getRebelJarPath();

    // With no known jar path, the current working directory serves as the base for both the conf
    // lookup and the direct lookup.
    final File rebelHome = (jarFile == null) ? new File(".") : jarFile.getParentFile();

    // Look for file relative to the rebel.jar file
    final File rebelJarConfDir = new File(rebelHome, "conf");
    final File rebelJarConfigFile = new File(rebelJarConfDir, defaultConfigFileName);

    if (rebelJarConfigFile.isFile()) {
      return rebelJarConfigFile;
    }

    final File rebelJarDirConfigFile = new File(rebelHome, defaultConfigFileName);

    if (rebelJarDirConfigFile.isFile()) {
      return rebelJarDirConfigFile;
    }

    // Look for the file in the metadata directory
    final String metaDataPath = readSystemProperty("rebel.metadata.path");

    if (metaDataPath != null) {
      final File rebelJarMetadataConfigDirFile = new File(metaDataPath, defaultConfigFileName);
      if (rebelJarMetadataConfigDirFile.isFile()) {
        return rebelJarMetadataConfigDirFile;
      }
    }

    // Null means no file was found anywhere, in which case the static block logs this and keeps
    // only classpath values.
    return null;
  }

  private static void logProperties(String message, Map<Object, Object> props) {
    if (!log.isInfoEnabled()) return;
    try {
      StringWriter writer = new StringWriter();
      BufferedWriter out = new BufferedWriter(writer);
      out.write(message);
      out.newLine();
      Map<Object, Object> map = props;
      try {
        // Copying into a TreeMap sorts the keys for readable output. If the keys are not mutually
        // comparable the copy fails, and the unsorted map is logged instead.
        map = new TreeMap<Object, Object>(map);
      } catch (Exception e) {
        log.error(e);
      }
      for (Map.Entry<Object, Object> entry : map.entrySet()) {
        out.write(entry.getKey() + "=" + entry.getValue());
        out.newLine();
      }
      out.flush();
      log.info(writer.getBuffer().toString());
    } catch (Throwable t) {
      log.error(t);
    }
  }

}
