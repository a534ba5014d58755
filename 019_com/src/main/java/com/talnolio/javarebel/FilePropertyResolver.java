/*
 * Resolves configuration values by checking JVM system properties first and then an internal
 * Properties set that is filled when the class initializes. Initialization loads
 * propertiesFileName from the system class path and then one file found on disk; the later file
 * overrides duplicate keys. Both sources pass through patchPluginKeys, which renames three
 * hyphenated plugin keys. Other code can change the internal set afterwards with addProperties and
 * removeProperties, and each add or remove is logged in sorted key order when info logging is on.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.profile.PropertyResolver;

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
import java.util.Set;
import java.util.TreeMap;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.integration.util.SecurityController;

public class FilePropertyResolver implements PropertyResolver {

  private static final String propertiesFileName = "jrebel.properties";

  private static final Logger log = LoggerFactory.getLogger("Core");
  
  /**
   * Shared by all instances and by the static methods; it holds only entries that were file-loaded
   * or added, never system properties.
   */
  private static final Properties loadedProperties = new Properties();
  
  public String getProperty(String propertyName) {
    // A system property wins over a loaded entry with the same key: with -Drebel.x=a and rebel.x=b
    // in the file, the result is a.
    String value = readSystemProperty(propertyName);
    if (value == null && loadedProperties != null) {
      value = loadedProperties.getProperty(propertyName);
    }
    return value;
  }
  
  /** Reads system property without the security manager.
   * 
   * @param propertyName - property name to read
   * @return property value
   */
  private static String readSystemProperty(String propertyName) {
    // The action's run method returns Object, hence the cast; the lookup goes through
    // SecurityController rather than calling System.getProperty directly.
    return (String) SecurityController.doWithoutSecurityManager(new SystemPropertyAction(propertyName));
  }
  
  /**
   * Removes set of properties
   * 
   * @param properties
   *          Properties to remove
   * @param propertiesFrom
   *          Property source description for logging
   */
  public static void removeProperties(Properties properties, String propertiesFrom) {
    // remove from the internal set of properties, not system
    for (Object key : properties.keySet()) {
      // Keys are removed whatever their current values, so a key that another source also set is
      // dropped as well.
      loadedProperties.remove(key);
    }
    
    logProperties("Removed Rebel properties from " + propertiesFrom + ":", properties);
  }
  
  /**
   * Adds set of properties to the internal set of properties
   * 
   * @param properties
   *          Properties to add
   * @param propertiesFrom
   *          Property source description for logging
   */
  public static void addProperties(Properties properties, String propertiesFrom) {
    // putAll overwrites existing keys, so when two sources load the same key, the one added last
    // wins.
    loadedProperties.putAll(properties);
    
    logProperties("Rebel properties loaded from " + propertiesFrom + ":", properties);
  }

  /**
   * Loads the properties file from the system class path, if present.
   */
  private static void loadSystemPropertiesFile() {
    URL url = ClassLoader.getSystemResource(propertiesFileName);
    if (url == null) {
      // no file found
      return;
    }
    
    addProperties(readUrlProperties(url), url.toString());
  }
  
  /**
   * Loads the given properties file.
   * @param propertiesFile
   */
  private static void loadFileProperties(File propertiesFile) {
    addProperties(readPropertiesFile(propertiesFile), propertiesFile.toString());
  }

  /**
   * 
   * Patches and reads properties from File
   */
  public static Properties readPropertiesFile(File propertiesFile) {
    BufferedInputStream in = null;
    try {
      in = new BufferedInputStream(new FileInputStream(propertiesFile));
      // A missing or unreadable file raises an IOException (FileNotFoundException included), which
      // is rethrown unchecked with the path; the finally block closes the stream in either case.
      return readStreamProperties(in);
    } catch (IOException e) {
      throw new RuntimeException("Could not load properties from '" + propertiesFile + "'", e);
    } finally {
      StreamUtil.closeQuietly(in);
    }
  }

  private static Properties readUrlProperties(URL url) {
    InputStream in = null;
    try {
      in = ResourceUtil.asInputStream(url);
      return readStreamProperties(in);
    } catch (IOException e) {
      throw new RuntimeException("Could not load properties from '" + url + "'", e);
    } finally {
      StreamUtil.closeQuietly(in);
    }
  }
  
  /**
   * Patches properties and returns them as Properties
   */
  private static Properties readStreamProperties(InputStream in) throws IOException {
    Properties props = new Properties();
    props.load(in);
    // Patching happens for every source, so callers of readPropertiesFile also get the underscore
    // key forms.
    return patchPluginKeys(props);
  }
  
  /**
   * Replaces the key names rebel.log4j-plugin, rebel.struts1-plugin and rebel.struts2-plugin
   * with their underscore forms. Returns the original properties on error.
   */
  private static Properties patchPluginKeys(Properties props) {
    try {
      Properties patchedProps = new Properties();
      for (Map.Entry e:props.entrySet()) {
        if (e.getKey().toString().endsWith("-plugin")) {
          // Example: rebel.log4j-plugin=false becomes rebel.log4j_plugin=false. If a file holds
          // both the hyphen and the underscore form, whichever entry the hash iteration visits
          // last wins.
          if (e.getKey().equals("rebel.log4j-plugin")) {
            patchedProps.put("rebel.log4j_plugin", e.getValue());
          } else if (e.getKey().equals("rebel.struts1-plugin")) {
            patchedProps.put("rebel.struts1_plugin", e.getValue());
          } else if (e.getKey().equals("rebel.struts2-plugin")) {
            patchedProps.put("rebel.struts2_plugin", e.getValue());
          } else {
            patchedProps.put(e.getKey(), e.getValue());
          }
        } else {
          patchedProps.put(e.getKey(), e.getValue());
        }
      }
      return patchedProps;
    } catch (Exception e) {
      log.warn("Patching properties failed with Exception: ", e);
      // On any failure the unpatched properties are returned, so loading still succeeds, with the
      // hyphenated keys.
      return props;
    }
  }

  /**
   * Search order: the path in the given system property, then the product config directory under
   * user.home, then conf/ beside the agent jar, then the jar's own directory (the current
   * directory if the jar is unknown), then rebel.metadata.path. The first hit is returned, or null
   * if none is found.
   */
  private static File findPropertiesFile(String systemPropertyName, String propertiesFileName) {
    File confFile = null;
    
    String confFilePath = readSystemProperty(systemPropertyName);
    if (confFilePath != null) {
      confFile = new File(confFilePath);
      // Only existence is checked here, whereas the later candidates must be regular files; a path
      // that does not exist is logged and the search continues.
      if (confFile.exists()) {
        return confFile;
      } else {
        log.info("The file does not exist at the specified path: " + confFilePath);
      }
    }

    File confhome = new File(System.getProperty("user.home"), "." + RebelEnvironment.getProductName());
    if (confhome != null && confhome.exists()) {
      File f = new File(confhome, propertiesFileName);
      if (f.exists() && f.isFile()) {
        return f;
      }
    }
    
    File jrebelJarPath = RebelJarUtil.getRebelJarPath();
    File homeDir;
    // try home/conf
    if (jrebelJarPath == null) {
      homeDir = new File(".");
    } else {
      homeDir = jrebelJarPath.getParentFile();
    }
    
    File confPath = new File(homeDir, "conf");
    File propertiesFile = new File(confPath, propertiesFileName);
    if (propertiesFile.isFile()) {
      return propertiesFile;
    }
    
    // try home/
    propertiesFile = new File(homeDir, propertiesFileName);
    if (propertiesFile.isFile()) {
      return propertiesFile;
    }
    
    // try rebel.metadata.path
    String metaDataPath = readSystemProperty("rebel.metadata.path");
    if (metaDataPath != null) {
      propertiesFile = new File(metaDataPath, propertiesFileName);
      if (propertiesFile.isFile()) {
        return propertiesFile;
      }
    }

    // not found!
    return null;
  }
  
  private static void logProperties(String logHeader, Map<Object, Object> propertiesToLog) {
    if (log.isInfoEnabled()) {
      try {
        StringWriter strWriter = new StringWriter();
        BufferedWriter writer = new BufferedWriter(strWriter);
        
        writer.write(logHeader);
        writer.newLine();
        
        Map map = propertiesToLog;
        try {
          // Sorting gives stable log output. If the keys cannot be compared, for example because
          // they are of mixed types, the error is logged and the unsorted map is used.
          map = new TreeMap(map);
        } catch (Exception e) {
          log.error(e);
        }
        
        for (Map.Entry<Object, Object> entry:((Set<Map.Entry>)map.entrySet())) {
          writer.write(entry.getKey() + "=" + entry.getValue());
          writer.newLine();
        }
        writer.flush();
        
        log.info(strWriter.getBuffer().toString());
      } catch (Throwable t) {
        log.error(t);
      }
    }
  }
  
  // load system or file properties
  static {
    // ask system first
    loadSystemPropertiesFile();
    
    // then ask filesystem
    File propertiesFile = findPropertiesFile("rebel.properties", propertiesFileName);
    
    // A missing disk file is only logged. This block depends on log and loadedProperties being
    // initialized first, which holds because static initializers run in textual order and it sits
    // below those fields.
    if (propertiesFile == null) {
      log.info("No " + propertiesFileName + " found from file system.");
    } else {
      loadFileProperties(propertiesFile);
    }
  }
}
