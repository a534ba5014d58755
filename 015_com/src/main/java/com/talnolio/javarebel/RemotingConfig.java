/*
 * Reads the id element from rebel-remote.xml contents and caches the result per SHA hex of the
 * bytes, so identical contents are parsed once. Failed parses are cached too, as the NO_CONFIG
 * marker. Later calls with the same contents then return null without parsing again.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.support.URLResource;

public class RemotingConfig {
  private final static Logger logger = LoggerFactory.getLogger("Remoting");
  private static final Map<String, RemotingConfig> cache = Collections.synchronizedMap(new HashMap<String, RemotingConfig>());
  /**
   * Only this exact instance counts as the failure marker, because RemotingConfig does not
   * override equals.
   */
  private static final RemotingConfig NO_CONFIG = new RemotingConfig(null, null, false);

  public static final String FILE_NAME = "rebel-remote.xml";
  public static final String WEB_PATH = "/WEB-INF/classes/" + FILE_NAME;

  private final String id;
  private final String hash;
  private final boolean fromUrl;

  private RemotingConfig(String id, String hash, boolean fromUrl) {
    this.id = id;
    this.hash = hash;
    this.fromUrl = fromUrl;
  }

  public String getId() {
    return id;
  }

  public String getHash() {
    return hash;
  }

  public boolean isFromUrl() {
    return fromUrl;
  }

  /**
   * Returns null when the contents lack an id element or can't be parsed. fromUrl is true only
   * when content is a URLResource.
   */
  static RemotingConfig parse(URL url, Resource content) {
    byte[] contentBytes = content.getBytes();
    String hash = HashUtil.shaHex(contentBytes);
    logger.info("Using rebel-remote.xml with shaHex {} from {}", hash, url);
    RemotingConfig config = cache.get(hash);
    if (NO_CONFIG.equals(config)) {
      config = null;
    } else if (config == null) {
      logger.info("rebel-remote.xml contents for {}: {}", hash, new String(contentBytes));
      try {
        XmlElement element = XmlParser.findChild(XmlParser.parse(new ByteArrayInputStream(contentBytes)), "id");
        if (element == null) throw new IOException("required element 'id' not found");
        String id = element.getText();
        // A later call with the same bytes gets this same instance, so its fromUrl reflects the
        // first resource seen with these contents.
        config = new RemotingConfig(id, hash, content instanceof URLResource);
        cache.put(hash, config);
      } catch (Exception e) {
        logger.errorEcho("Error! Failed to read " + FILE_NAME + ":", e);
        cache.put(hash, NO_CONFIG);
      }
    }
    return config;
  }
}
