/*
 * Builds one process-wide Properties table when the class initializes. A properties file from the
 * system class path is merged first, then a file found on disk, so on-disk values override
 * class-path values for the same key. Every file read goes through loadPropertiesFromStream, which
 * renames three old plugin keys. lookup answers from system properties first and falls back to the
 * merged table, while mergeProperties also lets other code add entries later and logs what each
 * merge added.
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
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.integration.util.SecurityController;

public class RebelProperties implements PropertyLookup {

  private static final Logger LOG = LoggerFactory.getLogger("Core");
  /**
   * Static and shared by every instance; filled by the static initializer and by any later
   * mergeProperties call.
   */
  private static final Properties properties = new Properties(); 
  
  static {
    // Order matters: putAll overwrites, so the file loaded second wins on duplicate keys.
    loadClasspathProperties();
    // The first argument names the system property holding an explicit path; the second is the
    // file name searched for in the other locations.
    File propertiesFile = findPropertiesFile("rebel.properties", "jrebel.properties");
    if (propertiesFile == null) {
      LOG.info("No jrebel.properties found from file system.");
    } else {
      loadFileProperties(propertiesFile);
    }
  }

  /**
   * A system property of the same name always beats the file value; null comes back when neither
   * source has the name.
   */
  public String lookup(String propertyName) {
    String propertyValue = getSystemProperty(propertyName);
    if (propertyValue == null && properties != null) {
      propertyValue = (String) properties.getProperty(propertyName);
    }
    return propertyValue;
  }

  private static String getSystemProperty(String propertyName) {
    // The read runs as a SystemPropertyAction handed to
    // SecurityController.doWithoutSecurityManager rather than as a direct System.getProperty call.
    final Object ret = SecurityController.doWithoutSecurityManager(new SystemPropertyAction(propertyName));
    return (String)ret;
  }
  
  public static void mergeProperties(Properties propertiesToMerge, String filename) {
    // Later merges overwrite existing keys with the new values.
    properties.putAll(propertiesToMerge);
    logProperties("Rebel properties loaded from " + filename + ":", propertiesToMerge);
  }

  private static void loadClasspathProperties() {
    // The resource is looked up only through the system class loader.
    URL url = ClassLoader.getSystemResource("jrebel.properties");
    if (url == null) {
      return;
    } else {
      mergeProperties(loadPropertiesFromUrl(url), url.toString());
    }
  }

  private static void loadFileProperties(File f) {
    mergeProperties(loadPropertiesFile(f), f.toString());
  }

  /**
   * Any IOException is wrapped in a RuntimeException naming the file; thrown during static
   * initialization, it makes this class fail to initialize.
   */
  public static Properties loadPropertiesFile(File f) {
    InputStream in = null;
    try {
      in = new BufferedInputStream(new FileInputStream(f));
      return loadPropertiesFromStream(in);
    } catch (IOException e) {
      throw new RuntimeException("Could not load properties from '" + f + "'", e);
    } finally {
      // The stream is closed whether loading succeeds or fails.
      StreamUtil.close(in);
    }
  }

  private static Properties loadPropertiesFromUrl(URL url) {
    InputStream in = null;
    try {
      in = ResourceUtil.asInputStream(url);
      return loadPropertiesFromStream(in);
    } catch (IOException e) {
        throw new RuntimeException("Could not load properties from '" + url + "'", e);
    } finally {
        StreamUtil.close(in);
    }
  }

  private static Properties loadPropertiesFromStream(InputStream in) throws IOException {
    Properties properties = new Properties();
    properties.load(in);
    // Tables loaded from files come back with the renamed keys, but Properties passed straight to
    // mergeProperties are not patched.
    return patchProperties(properties);
  }

  /**
   * Copies every entry into a new table, renaming rebel.log4j-plugin, rebel.struts1-plugin and
   * rebel.struts2-plugin to underscore forms; rebel.struts2-plugin=false becomes
   * rebel.struts2_plugin=false. Other keys ending in -plugin are copied unchanged.
   */
  private static Properties patchProperties(Properties properties) {
      try {
          //patching old plugin naming
          Properties ret = new Properties();
          for (Iterator it = properties.entrySet().iterator(); it.hasNext();) {
              Map.Entry entry = (Map.Entry) it.next();
              if (!entry.getKey().toString().endsWith("-plugin")) {
                  ret.put(entry.getKey(), entry.getValue());
              } else {
                  if (entry.getKey().equals("rebel.log4j-plugin")) {
                      ret.put("rebel.log4j_plugin", entry.getValue());
                  } else if (entry.getKey().equals("rebel.struts1-plugin")) {
                      ret.put("rebel.struts1_plugin", entry.getValue());
                  } else if (entry.getKey().equals("rebel.struts2-plugin")) {
                      ret.put("rebel.struts2_plugin", entry.getValue());
                  } else {
                      ret.put(entry.getKey(), entry.getValue());
                  }
              }
          }
          return ret;
      } catch (Exception e) {
          LOG.warn("Patching properties failed with Exception: ", e);
          // If copying fails, the unpatched input is returned so loading still succeeds.
          return properties;
      }
  }

  /**
   * Returns the first file found in this order: the path named by the given system property, the
   * file name in a dot-directory under user.home, the conf subdirectory of the jar's directory,
   * the jar's directory itself, and the directory named by rebel.metadata.path. Returns null when
   * none matches.
   */
  private static File findPropertiesFile(String systemProperty, String propertiesFileName) {
    //lookups from system property:
    String pathFromsystemProperty = getSystemProperty(systemProperty);
    if (pathFromsystemProperty != null) {
      File f = new File(pathFromsystemProperty);
      // The explicit path only has to exist; if it does not, that is logged and the search
      // continues.
      if (f.exists()) {
        return f;
      } else {
        LOG.info("The file does not exist at the specified path: " + pathFromsystemProperty);
      }
    }

    //lookups from home directory:
    File rebelHomeDir = new File(System.getProperty("user.home"), ".jrebel");
    if (rebelHomeDir != null && rebelHomeDir.exists()) {
      File f = new File(rebelHomeDir, propertiesFileName);
      if (f.exists() && f.isFile()) {
        return f;
      }
    }

    //lookups from same directory as rebel.jar
    File rebelDir = RebelJarUtil.getRebelJarPath();
    // Without a known jar location, the current directory "." is searched instead.
    if (rebelDir == null) {
      rebelDir = new File(".");
    } else {
      // The parent directory of the returned path is searched, not the path itself.
      rebelDir = rebelDir.getParentFile();
    }

    File conf = new File(rebelDir, "conf");
    File f = new File(conf, propertiesFileName);
    if (f.isFile()) {
      return f;
    }

    f = new File(rebelDir, propertiesFileName);
    if (f.isFile()) {
      return f;
    }
    
    // look from metadata directory
    String metadataPath = getSystemProperty("rebel.metadata.path");
    if (metadataPath != null) {
    	f = new File(metadataPath, propertiesFileName);
    	if (f.isFile()) {
    		return f;
    	}
    }
    
    return null;
  }
  
  /**
   * Output is built only when info logging is on, as the message followed by one key=value line
   * per entry.
   */
  private static void logProperties(String msg, Map propertiesToMerge) {
    if (LOG.isInfoEnabled()) {
      try {
        StringWriter sw = new StringWriter();
        BufferedWriter writer = new BufferedWriter(sw);
        writer.write(msg);
        writer.newLine();
        Map toWrite = propertiesToMerge;
        try {
          // A TreeMap gives a sorted key order; if the keys cannot be compared, the error is
          // logged and the unsorted map is written instead.
          toWrite = new TreeMap(toWrite);
        } catch (Exception e) {
          LOG.error(e);
        }
        for (Iterator it = toWrite.entrySet().iterator(); it.hasNext();) {
          Map.Entry e = (Map.Entry) it.next();
          writer.write(e.getKey() + "=" + e.getValue());
          writer.newLine();
        }
        writer.flush();
        LOG.info(sw.getBuffer().toString());
      } catch (Throwable t) {
        // Any failure while logging is logged and swallowed, so it never stops a merge.
        LOG.error(t);
      }
    }
  }
}
