package com.talnolio.javarebel;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.IDENotifications.IDENotificationLevel;
import org.zeroturnaround.javarebel.IDENotifications.IDENotificationType;
import org.zeroturnaround.javarebel.IDENotificationsFactory;

/**
 * A parsed rebel configuration together with the hash of its contents. Parsed contents are cached by their bytes.
 */
public class RebelConfig {

  private static final BootLogs log = BootLogs.getInstance("Core");

  public static final String CONFIG_FILE_NAME = "rebel.xml";
  public static final String CLASSES_DIR = "WEB-INF/classes/";
  public static final String CONFIG_PATH = CLASSES_DIR + CONFIG_FILE_NAME;

  /**
   * Keyed by exact file bytes. The map is only touched inside the synchronized parse methods, and
   * no entry is ever removed.
   */
  private static Map<ContentKey, RebelConfig> cache = new HashMap<ContentKey, RebelConfig>();
  /**
   * Cached for bytes that gave no config, so they are not parsed again. parseCached compares
   * against this single instance by identity.
   */
  private static final RebelConfig EMPTY_MARKER = new RebelConfig(null, "dummy");

  private final AppGuid model;
  private final String hash;

  private RebelConfig(AppGuid model, String hash) {
    this.model = model;
    this.hash = hash;
  }


  /**
   * @return the model parsed from this config
   */
  public AppGuid getModel() {
    return model;
  }

  /**
   * @return the content hash, or "generated" for a config created from a model
   */
  public String getHash() {
    return hash;
  }

  //==== Object overrides =================================================================================

  @Override
  public String toString() {
    return "Configuration: [" + model + "] with hash '" + hash + "'";
  }


  //==== Utilities ========================================================================================

  public static synchronized RebelConfig parse(byte[] contents) {
    // Shares the cache and lock with parseCached, and uses "unknown" as the source name.
    return parseCached(contents, "unknown");
  }

  public static RebelConfig fromModel(AppGuid model) {
    // Not cached. The hash is always the fixed "generated".
    return new RebelConfig(model, "generated");
  }

  /**
   * Parse config contents, caching the result by contents
   * 
   * @param contents the contents of the rebel.xml file
   * @param url the URL or name of the source of the file
   * @return the parsed and interpreted rebel.xml file
   */
  public static synchronized RebelConfig parseCached(byte[] contents, String url) {
    // When rebel.xml support is disabled, this returns null before the cache is consulted, so
    // nothing is stored.
    if (contents == null || !PluginConfig.isUseRebelXml()) {
      return null;
    }

    ContentKey key = new ContentKey(contents);
    RebelConfig data = cache.get(key);
    if (data == EMPTY_MARKER) {
      return null;
    }

    if (data == null) {
      data = parseContents(contents, url);
      cache.put(key, data != null ? data : EMPTY_MARKER);
    }

    return data;
  }

  private static RebelConfig parseContents(byte[] contents, String url) {
    // The hash is computed and the contents are logged even for empty input. Empty contents give
    // null, which is then cached as the empty marker.
    String hash = HashUtil.hash(contents);
    log.info("rebel.xml contents for '{}': {}", hash, new String(contents));
    if (contents.length == 0) {
      return null;
    }

    InputStream byteStream = new ByteArrayInputStream(contents);
    return parseStream(byteStream, hash, url);
  }

  private static RebelConfig parseStream(InputStream is, String hash, String url) {
    try {
      XmlDocument doc = XmlReader.read(is);
      return parseDocument(doc, hash, url);
    } catch (Exception e) {
      log.error("Failed to read rebel.xml", e);
      if (e instanceof XmlParseException) {
        IDENotificationsFactory.getInstance().notify("Error reading rebel.xml", "Failed to read rebel.xml: " + e.getMessage(),
            IDENotificationLevel.ERROR, IDENotificationType.REBEL_XML_ERROR_PARSE);
      } else {
        IDENotificationsFactory.getInstance().notify("Error reading rebel.xml", "Failed to read rebel.xml:", IDENotificationLevel.ERROR,
            IDENotificationType.REBEL_XML_ERROR_PARSE);
      }
      return null;
    }
  }

  private static RebelConfig parseDocument(XmlDocument doc, String hash, String url) {
    AppGuid model = AppGuid.fromDocument(doc, url);
    // A null model gives a null config, which parseCached caches as the empty marker.
    if (model == null) return null;
    return new RebelConfig(model, hash);
  }
}
