/*
 * Reads the id out of a rebel-remote.xml and caches the result by the SHA-1 of the file's bytes.
 * Identical contents from any location therefore share one RemotingConfig, including the urlBased
 * flag of whichever resource was parsed first.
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

  private static final Logger log = LoggerFactory.getLogger("Remoting");

  private static final Map<String, RemotingConfig> cache = Collections.synchronizedMap(new HashMap<String, RemotingConfig>());
  /**
   * Sentinel cached for contents that failed to parse, so the same broken bytes are not parsed
   * again and keep returning null.
   */
  private static final RemotingConfig EMPTY = new RemotingConfig(null, null, false);

  public static final String FILE_NAME = "rebel-remote.xml";
  public static final String PATH = "/WEB-INF/classes/rebel-remote.xml";

  private final String id;
  private final String sha;
  private final boolean urlBased;

  private RemotingConfig(String id, String sha, boolean urlBased) {
    this.id = id;
    this.sha = sha;
    this.urlBased = urlBased;
  }

  public String getId() {
    return id;
  }

  public String getSha() {
    return sha;
  }

  public boolean isUrlBased() {
    return urlBased;
  }

  static RemotingConfig parse(URL url, Resource resource) {
    byte[] bytes = resource.getBytes();
    String sha = HexDigestUtil.sha1Hex(bytes);
    log.info("Using rebel-remote.xml with shaHex {} from {}", sha, url);
    RemotingConfig config = cache.get(sha);
    // equals is not overridden, so this matches only the EMPTY instance; a cache miss gives null
    // here and falls through to parsing.
    if (EMPTY.equals(config)) {
      return null;
    }
    if (config == null) {
      // Decodes with the platform default charset, for logging only.
      log.info("rebel-remote.xml contents for {}: {}", sha, new String(bytes));
      try {
        XmlElement doc = XmlUtils.parse(new ByteArrayInputStream(bytes));
        XmlElement child = XmlUtils.findChild(doc, "id");
        if (child == null) {
          throw new IOException("required element 'id' not found");
        }
        String id = XmlUtils.getText(child);
        config = new RemotingConfig(id, sha, resource instanceof URLResource);
        cache.put(sha, config);
      } catch (Exception e) {
        log.errorEcho("Error! Failed to read " + FILE_NAME + ":", e);
        cache.put(sha, EMPTY);
        config = null;
      }
    }
    return config;
  }
}
