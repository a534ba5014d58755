/*
 * Reads rebel-remote.xml, from a servlet context's WEB-INF/classes or from a URL, into an app id
 * and an optional hex-encoded public key. Both lookups read the whole file into bytes, log it and
 * parse it with XmlUtils. A missing file or any parse error gives null instead of an exception.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.support.URLResource;

public class RemotingConfig {
  private static final Logger log = LoggerFactory.getInstance().productPrefix("Remoting");

  public static final String REMOTE_CONFIG_FILE = "rebel-remote.xml";
  public static final String  WEB_CONFIG_PATH= "/WEB-INF/classes/" + REMOTE_CONFIG_FILE;
  private final String id;
  private final byte[] publicKey;

  /**
   * A key that is not valid hex raises HexFormatException, rethrown as RuntimeException so
   * parseConfig reports it and returns null.
   */
  private RemotingConfig(String id, String pubKey) {
    this.id = id;
    if (pubKey != null) {
      try {
        this.publicKey = HexUtil.decode(pubKey.toCharArray());
      } catch (HexFormatException ex) {
        throw new RuntimeException(ex);
      }
    } else {
      this.publicKey = null;
    }
  }

  public String getId() {
    return id;
  }

  /**
   * Hands out a clone so callers cannot alter the decoded key.
   */
  public byte[] getPublicKey() {
    if (publicKey == null) {
      return null;
    }
    return (byte[]) publicKey.clone();
  }

  static RemotingConfig fromServletContext(RebelServletContext sc) {
    if (log.isTraceEnabled()) {
      log.trace("Searching for " + WEB_CONFIG_PATH + " in Servlet Context '" + RebelUtils.identityToString(sc) + "'");
    }

    // A missing resource gives null; the real path is fetched only for the log message and left
    // out of it when null.
    InputStream is = sc.getResourceAsStream(WEB_CONFIG_PATH);
    if (is == null) {
      return null;
    } else {
      byte[] bytes = InputStreamUtil.readStreamQuietly(is);

      if (log.isEnabled()) {
        String path = sc.getRealPath(WEB_CONFIG_PATH);
        if (path != null) {
          log.log("Found " + WEB_CONFIG_PATH + " resource '" + path + "' for Servlet Context '" + RebelUtils.identityToString(sc) + "'");
        }
      }

      return fromBytes(bytes);
    }
  }

  static RemotingConfig fromUrl(URL url) {
    if (log.isTraceEnabled()) {
      log.trace("Searching for " + REMOTE_CONFIG_FILE + " in '" + url + "'");
    }

    // Gives null when the URL resource is absent or its bytes are null.
    if (RebelUtils.urlResourceExists(url)) {
      URLResource res = new URLResource(url);
      byte[] bytes = res.getBytes();
      if (bytes != null) {
        if (log.isEnabled()) {
          log.echo("Found " + REMOTE_CONFIG_FILE + " in '" + url + "'");
        }
        return fromBytes(bytes);
      }
    }

    return null;
  }

  private static RemotingConfig fromBytes(byte[] bytes) {
    if (log.isEnabled()) {
      // The logged contents, public key included, are decoded with the platform default charset;
      // parsing works on the raw bytes.
      String content = new String(bytes);
      log.log(REMOTE_CONFIG_FILE + " contents: " + content);
    }
    InputStream is = new ByteArrayInputStream(bytes);
    return parseConfig(is);
  }

  private static RemotingConfig parseConfig(InputStream is) {
    try {
      XmlElement2 xml = XmlUtils.parse(is);
      // Any exception while reading the id, such as a missing element, is caught below and gives
      // null.
      String id = XmlUtils.findChild(xml, "id").getText();
      String pubKey = null;
      XmlElement2 keyElem = XmlUtils.findChild(xml, "publicKey");
      if (keyElem != null) {
        pubKey = keyElem.getText();
      }
      return new RemotingConfig(id, pubKey);
    } catch (Exception e) {
      log.echoPrefix("Error! Failed to read " + REMOTE_CONFIG_FILE + ":");
      log.errorEcho(e);
      return null;
    } finally {
      // The stream is closed whether parsing succeeded or not.
      StreamUtil.closeQuietly(is);
    }
  }


}
