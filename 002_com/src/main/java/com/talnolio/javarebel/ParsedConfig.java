/*
 * Turns the bytes of a rebel.xml file into a RebelXmlResources model paired with the SHA-1 hex of
 * those bytes, memoising results by content in a static map so identical bytes are parsed once.
 * Lookups and parses run inside synchronized static methods, which guard that shared map. A failed
 * or empty parse is remembered as the DUMMY sentinel, so later calls with the same bytes return
 * null at once without logging or notifying again. Generated configurations skip the map and carry
 * the hash 'generated'.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.IDENotifications;
import org.zeroturnaround.javarebel.IDENotifications.IDENotificationLevel;
import org.zeroturnaround.javarebel.IDENotifications.IDENotificationType;
import org.zeroturnaround.javarebel.IDENotificationsFactory;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.support.URLResource;

/**
 * Parsed <code>rebel.xml</code>.
 */
public class ParsedConfig {

  private static final Logger2 log = Logger2.getLogger("Core");
  
  public static final String CONFIG_FILE_NAME = "rebel.xml";
  public static final String WEB_INF_CLASSES_DIR = "WEB-INF/classes/";
  public static final String WEB_INF_CONFIG_PATH = WEB_INF_CLASSES_DIR + CONFIG_FILE_NAME;
 
  // contains only parsed rebel.xml content,  not for remoting
  private static Map<ContentKey, ParsedConfig> cache = new HashMap<ContentKey, ParsedConfig>();
  /**
   * Sentinel stored for content that produced no configuration; it is told apart by identity,
   * since a plain null from the map means the content has not been seen yet.
   */
  private static final ParsedConfig DUMMY = new ParsedConfig(null, "dummy");

  private final RebelXmlResources rootConfig;
  private final String hash;

  private ParsedConfig(RebelXmlResources rootConfig, String hash) {
    this.rootConfig = rootConfig;
    this.hash = hash;
  }

  public RebelXmlResources getRebelConfig() {
    return this.rootConfig;
  }
  
  /**
   * Returns the hash of input file. For remotely generated content returns
   * 'generated'.
   */
  public String getHash() {
    return hash;
  }

  @Override
  public String toString() {
    return "Configuration: [" + this.rootConfig + "] with hash '" + hash + "'";
  }

  public synchronized static ParsedConfig fromBytes(byte[] bytes) {
    return fromBytesCached(bytes, "unknown", true);
  }
  
  public static ParsedConfig fromGenerated(RebelXmlResources rebelConfig) {
    return new ParsedConfig(rebelConfig, "generated");
  }
  
  public synchronized static ParsedConfig fromResource(Resource resource, String tag) {
    if (resource == null) {
      return null;
    } else {
      // Only URLResource instances raise IDE notifications on a failed parse.
      return fromBytesCached(resource.getBytes(), tag, resource instanceof URLResource);
    }
  }

  public synchronized static ParsedConfig fromBytesCached(byte[] bytes, String urlTag, boolean notify) {
    if (bytes == null) {
      return null; // undefined
    }
    // When PluginConfig reports rebel configuration as off, null is returned before the cache is
    // touched, so nothing is parsed or remembered.
    if (!PluginConfig.isRebelConfiguration()) {
      return null; // disable
    }
    
    ContentKey key = new ContentKey(bytes);
    ParsedConfig cached = cache.get(key);
    if (cached == ParsedConfig.DUMMY) {
      return null; // parse error
    } else if (cached != null) {
      return cached;
    } else {
      // not in cache - have to parse new content
      cached = parseBytes(bytes, urlTag, notify);
      // Null results are stored as DUMMY because a null value would look like a miss on the next
      // get.
      cache.put(key, cached != null ? cached : DUMMY);
      return cached;
    }
  }

  /**
   * Parses rebel.xml.
   */
  private static ParsedConfig parseBytes(byte[] bytes, String urlTag, boolean notify) {
    // The hash and log line come before the empty check, so even empty content is logged with its
    // digest.
    String hexHash = HexDigestUtil.sha1Hex(bytes);
    log.info("rebel.xml contents for '{}': {}", hexHash, new String(bytes));
    
    if (bytes.length == 0) {
      return null;
    } else {
      return readStream(new ByteArrayInputStream(bytes), hexHash, urlTag, notify);
    }
  }

  private static ParsedConfig readStream(
      InputStream input,
      String hexHash,
      String tag,
      boolean notify)
  {
    try {
      // A null model from RebelXmlResources.parse is not an error: it yields null with no log or
      // notification.
      RebelXmlResources rebelConfig = RebelXmlResources.parse(XmlUtils.parse(input), tag, notify);
      if (rebelConfig == null) {
        return null;
      } else {
        return new ParsedConfig(rebelConfig, hexHash);
      }
    } catch (Exception e) {
      log.error("Failed to read rebel.xml", e);
      // Only XML parse errors put the exception message into the notification; any other failure
      // sends a generic text.
      if (e instanceof XmlParseException) {
        IDENotifications factory = IDENotificationsFactory.getInstance();
        factory.notify("Error reading rebel.xml",
          "Failed to read rebel.xml: " + e.getMessage(),
          IDENotificationLevel.ERROR, IDENotificationType.REBEL_XML_ERROR_PARSE);
      } else {
        IDENotifications factory = IDENotificationsFactory.getInstance();
        factory.notify("Error reading rebel.xml",
          "Failed to read rebel.xml.",
          IDENotificationLevel.ERROR, IDENotificationType.REBEL_XML_ERROR_PARSE);
      }
      
      return null;
    }
  }

}
