/*
 * Presents one named entry of a UrlResourceSource as a Resource. Its bytes come from the source
 * and its modification time is unknown (-1). toURL builds a jrjar: URL inside doPrivileged,
 * through JrJarUrlAction, with a JrJarStreamHandler bound to this resource. resolveJarUrl goes the
 * other way, from such a URL back to the source's URL.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessController;
import java.security.PrivilegedActionException;

import org.zeroturnaround.javarebel.Resource;

public class JrJarResource implements Resource {

  private final UrlResourceSource contents;
  private final String entryName;

  public JrJarResource(UrlResourceSource contents, String entryName) {
    this.contents = contents;
    this.entryName = entryName;
  }

  public byte[] getBytes() {
    return contents.getBytes(entryName);
  }

  public long lastModified() {
    return -1; //we don't know
  }

  public URL toURL() {
    // Every "!/" in the source URL becomes "/". For example, jar:file:/a.jar!/ plus entry
    // x/Y.class gives jrjar:jar:file:/a.jar//x/Y.class.
    final String jarUrl = "jrjar:" + contents.getUrl()
        .toExternalForm().replaceAll("!/", "/") + "/" + entryName;
    try {
      return (URL) AccessController.doPrivileged(new JrJarUrlAction(this, jarUrl));
    } catch (PrivilegedActionException e) {
      throw RebelJarUtil.logAndRethrow(e.getException());
    }
  }

  public static URL resolveJarUrl(URL u) {
    // Null, a non-jrjar URL, a connection of another type or an IOException all give null rather
    // than an error.
    if ((u == null) || !"jrjar".equals(u.getProtocol())) {
      return null;
    }

    try {
      URLConnection uc = u.openConnection();
      if (!(uc instanceof JrJarUrlConnection)) {
        return null;
      }
      JrJarUrlConnection juc = (JrJarUrlConnection) uc;
      return juc.getJarUrl();
    } catch (IOException ie) {
      //not interested
      return null;
    }
  }

  static UrlResourceSource getContents(JrJarResource r) {
    return r.contents;
  }
}
