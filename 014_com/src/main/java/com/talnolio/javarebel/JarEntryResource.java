/*
 * Exposes one entry of a JarResources as a Resource. Its bytes are read on demand, and toURL
 * builds a URL in the "jrjar" scheme whose handler serves those bytes. unwrapJarUrl goes the other
 * way: it opens such a URL's connection to recover the URL of the jar.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessController;
import java.security.PrivilegedActionException;

import org.zeroturnaround.javarebel.Resource;

public class JarEntryResource implements Resource {

  private static final String PROTOCOL = "jrjar";
  private static final String PROTOCOL_PREFIX = PROTOCOL + ":";

  final JarResources source;
  private final String entryPath;

  public JarEntryResource(JarResources source,
                          String entryPath) {
    this.source = source;
    this.entryPath = entryPath;
  }

  public byte[] getBytes() {
    return source.getEntryBytes(entryPath);
  }

  public long lastModified() {
    // -1 means no modification time is known.
    return -1L;
  }

  public URL toURL() {
    // "!/" in the jar URL is turned into "/" before the entry is added. For example, a source
    // ending "x.jar!/" with entry "a/B.class" becomes "jrjar:...x.jar//a/B.class".
    String urlSpec = PROTOCOL_PREFIX + source.getUrl().toExternalForm().replaceAll("!/", "/") + "/" + entryPath;
    try {
      // The URL is built inside a privileged block. The checked exception wrapped in
      // PrivilegedActionException is unwrapped and passed to logAndRethrow.
      return (URL) AccessController.doPrivileged(new JarUrlAction(this, urlSpec));
    } catch (PrivilegedActionException e) {
      throw RebelUtils.logAndRethrow(e.getException());
    }
  }

  /**
   * If given a URL in jrjar: protocol, returns the source URL this URL maps to.
   * Returns null otherwise.
   */
  public static URL unwrapJarUrl(URL url) {
    if (url == null || !PROTOCOL.equals(url.getProtocol())) return null;
    try {
      URLConnection conn = url.openConnection();
      // Only connections from JarUrlStreamHandler carry a source URL, so any other "jrjar" handler
      // gives null.
      if (!(conn instanceof JarUrlConnection)) return null;
      return ((JarUrlConnection) conn).getSourceUrl();
    } catch (IOException e) {
      return null;
    }
  }
}
