/*
 * Resource for one entry of an InMemoryZipSource. Its URL uses the jrjar protocol with a stream
 * handler bound to this resource, so opening the URL reads the in-memory bytes rather than a file.
 * unwrapUrl maps such a URL back to the zip's own URL.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.SecurityController;

public class JarResource implements Resource {
  final InMemoryZipSource source;
  private final String entryName;
  private static final String protocolName = "jrjar";
  private static final String protocolPrefix = protocolName + ":";
  
  public JarResource(InMemoryZipSource source, String entryName) {
    this.source = source;
    this.entryName = entryName;
  }
  
  public byte[] getBytes() {
    // Null if the source holds no entry with this name.
    return source.getEntryBytes(entryName);
  }

  public long lastModified() {
    // Modification time is not tracked
    return -1;
  }

  public URL toURL() {
    // Source jar:file:/p.jar!/ with entry a/B.class gives jrjar:jar:file:/p.jar//a/B.class,
    // because !/ becomes / before "/" and the entry are appended.
    String urlName = protocolPrefix + source.getUrl().toExternalForm().replaceAll("!/", "/") + "/" + entryName;
    try {
      // Under a security manager, supplying a stream handler needs the specifyStreamHandler
      // permission, so the URL is created through SecurityController.
      return SecurityController.doWithoutSecurityManager(new JarResourceUrlAction(this, urlName));
    } catch (IOException e) {
      throw ClassPathUtil.logAndRethrow(e);
    }
  }

  /**
   * Returns the zip's URL only for a jrjar URL whose connection is a JarResourceConnection, and
   * null for null, other protocols, other connection types or an IOException.
   */
  public static URL unwrapUrl(URL url) {
    if (url != null && protocolName.equals(url.getProtocol())) {
      try {
        URLConnection urlConnection = url.openConnection();
        if (!(urlConnection instanceof JarResourceConnection)) {
          return null;
        }
        return ((JarResourceConnection) urlConnection).getSourceUrl();
      } catch (IOException e) {
        return null;
      }
    }
    return null;
  }
}
