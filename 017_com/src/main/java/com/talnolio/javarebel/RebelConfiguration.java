/*
 * Wraps a RebelConfigData, built either directly through of or from raw rebel.xml bytes. fromBytes
 * looks the bytes up in a static cache keyed by their content. On a miss it goes through
 * parseBytes, parseStream and fromXmlDocument, where XmlUtil parses the XML and RebelConfigData
 * builds the data.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class RebelConfiguration {

  private static final RebelLogger logger = RebelLogger.getInstance("Core");

  /**
   * Maps ConfigCacheKey to RebelConfiguration; entries are only ever added, and all access goes
   * through the synchronized fromBytes.
   */
  private static Map cache = new HashMap();

  private final RebelConfigData data;

  private RebelConfiguration(RebelConfigData data) {
    this.data = data;
  }

  public RebelConfigData getData() {
    return data;
  }

  public String toString() {
    return "Configuration: [" + data + "]";
  }

  public static RebelConfiguration of(RebelConfigData data) {
    return new RebelConfiguration(data);
  }

  /**
   * Equal contents return the same instance, carrying the identity of whichever caller parsed them
   * first. A null result is not cached, so bad or empty bytes are parsed again on each call.
   */
  public static synchronized RebelConfiguration fromBytes(byte[] bytes, String identity) {
    if (bytes == null) {
      return null;
    }
    ConfigCacheKey key = new ConfigCacheKey(bytes);
    RebelConfiguration config = (RebelConfiguration) cache.get(key);
    if (config == null) {
      config = parseBytes(bytes, identity);
      if (config != null) {
        cache.put(key, config);
      }
    }
    return config;
  }

  private static RebelConfiguration parseBytes(byte[] bytes, String identity) {
    if (logger.isInfoEnabled()) {
      // The bytes are decoded with the platform default charset, and only for this log line.
      logger.info("rebel.xml contents: " + new String(bytes));
    }
    StatWriter.write("Config: " + "rebel.xml");
    if (bytes.length == 0) {
      return null;
    }
    return parseStream(new ByteArrayInputStream(bytes), identity);
  }

  private static RebelConfiguration parseStream(InputStream in, String identity) {
    try {
      Document doc = XmlUtil.parse(in);
  
      StatWriter.write("Config: " + "rebel.xml");
      return fromXmlDocument(doc, identity);
    }
    catch (Exception e) {
      // XML parse errors are logged with their message, other failures are echoed with the
      // exception, and both yield null.
      if (e instanceof XmlParseException) {
        ReloadLog.error("Error! Failed to read rebel.xml: " + e.getMessage());
        logger.error("Failed to read rebel.xml", e);
      }
      else {
        ReloadLog.error("Error! Failed to read rebel.xml:");
        logger.errorEcho("Failed to read rebel.xml", e);
      }
      return null;
    }
  }

  private static RebelConfiguration fromXmlDocument(Document doc, String identity) {
    RebelConfigData data = RebelConfigData.fromXmlDocument(doc, identity);
    if (data == null) {
      return null;
    }
    return new RebelConfiguration(data);
  }
}
