/*
 * Parses rebel.xml bytes into a wrapper around Resources and shares the instances across the
 * process. fromBytesWithSource is the main entry: it checks a static content-keyed map and, only
 * on a miss, parses through parseBytes, parseStream and fromXmlDocument, caching non-null results.
 * The synchronized factory methods guard the map with the class lock. fromConfigData bypasses the
 * map and always creates a new instance.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class RebelConfig3 {

  private static final CoreLogger logger = CoreLogger.getInstance("Core");

  public final static String REBEL_XML_NAME = "rebel.xml";

  public static final String WEB_INF_CLASSES_DIR = "WEB-INF/classes/";
  public static final String WEB_INF_REBEL_XML_PATH = WEB_INF_CLASSES_DIR + REBEL_XML_NAME;

  /**
   * Entries are never removed, and parse failures are not stored, so failing bytes are parsed
   * again on each call.
   */
  private static Map<ContentKey, RebelConfig3> configCache = new HashMap<ContentKey, RebelConfig3>();

  private final Resources configData;

  private RebelConfig3(Resources configData) {
    this.configData = configData;
  }

  public Resources getConfigData() {
    return configData;
  }

  @Override
  public String toString() {
    return "Configuration: [" + configData + "]";
  }

  public static synchronized RebelConfig3 fromBytes(byte[] bytes) {
    return fromBytesWithSource(bytes, "unknown");
  }

  public static RebelConfig3 fromConfigData(Resources configData) {
    return new RebelConfig3(configData);
  }

  /**
   * Creates or gets an existing configuration according to the given configuration data.
   */
  public static synchronized RebelConfig3 fromBytesWithSource(byte[] bytes, String source) {
    if (bytes == null) {
      return null;
    }

    // Identical bytes from different sources return the first cached instance, whose Resources was
    // parsed with the first source label.
    ContentKey key = new ContentKey(bytes);
    RebelConfig3 config = configCache.get(key);
    if (config == null) {
      config = parseBytes(bytes, source);
      if (config != null) {
        configCache.put(key, config);
      }
    }
    return config;
  }

  private static RebelConfig3 parseBytes(byte[] bytes, String source) {
    if (logger.isInfoEnabled())
      logger.info("rebel.xml contents: " + new String(bytes));

    StatFileWriter.record("Config: " + REBEL_XML_NAME);

    // Empty input is still logged and counted before null is returned.
    if (bytes.length == 0) {
      return null;
    }

    return parseStream(new ByteArrayInputStream(bytes), source);
  }

  private static RebelConfig3 parseStream(InputStream isConfig, String source) {
    try {
      XmlElement2 xml = XmlUtils.parse(isConfig);
      StatFileWriter.record("Config: " + REBEL_XML_NAME);
      return fromXmlDocument(xml, source);
    } catch (Exception e) {
      // XmlException messages are shown to the user; other exceptions get a generic notice, with
      // the full error echoed to the log.
      if (e instanceof XmlException) {
        ReloadNotifier.errorReload("Error! Failed to read " + REBEL_XML_NAME + ": " + e.getMessage());
        logger.error("Failed to read " + REBEL_XML_NAME, e);
      } else {
        ReloadNotifier.errorReload("Error! Failed to read " + REBEL_XML_NAME + ":");
        logger.errorEcho("Failed to read " + REBEL_XML_NAME, e);
      }
      return null;
    }
  }

  private static RebelConfig3 fromXmlDocument(final XmlElement2 baseElement, String source) {
    Resources resources = Resources.parse(baseElement, source);
    if (resources == null) {
      return null;
    }
    return new RebelConfig3(resources);
  }
}
