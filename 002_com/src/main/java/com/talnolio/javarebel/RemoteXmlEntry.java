/*
 * Pairs the URL of a rebel-remote.xml with the application source it came from and an optional
 * servlet context. The constructor rejects any other URL and a null source. Two entries are equal
 * when they share the same context instance or the same URL, which is why the hash below cannot
 * use either field.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.net.URL;

import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

public class RemoteXmlEntry {
  private final URL url;
  private final AppSource source;
  private final RebelServletContext context;

  public RemoteXmlEntry(URL url, AppSource source, RebelServletContext context) {
    if (!url.toString().endsWith("rebel-remote.xml")) {
      throw new IllegalArgumentException("URL " + url + " does not end with " + "rebel-remote.xml");
    }
    if (source == null) {
      throw new IllegalArgumentException("appSource is null: " + url);
    }
    this.url = url;
    this.source = source;
    this.context = context;
  }

  public AppSource getSource() {
    return source;
  }

  public RebelServletContext getContext() {
    return context;
  }

  public URL getUrl() {
    return url;
  }

  public boolean isInCacheDir() {
    File cacheRoot = RemotingHelper.getCacheDir();
    File remoteXml = ResourceUtil.getFileFromURL(url);

    // Plain prefix test on absolute paths: a file at /cache/app1/rebel-remote.xml with cache root
    // /cache gives true. A URL that maps to no local file gives false.
    return remoteXml != null && remoteXml.getAbsolutePath().startsWith(cacheRoot.getAbsolutePath());
  }

  public boolean equals(Object o) {

    if (o == this) return true;
    if (o == null) return false;
    if (!getClass().equals(o.getClass())) return false;

    RemoteXmlEntry oo = (RemoteXmlEntry)o;
    // Contexts are compared by identity, and only when non-null. Two entries without a context are
    // therefore equal only through their URLs.
    return (context != null && context == oo.context) || url.equals(oo.url);
  }

  public int hashCode() {
    // Entries can be equal through either the context or the URL alone, so neither field may feed the hash.
    return getClass().hashCode();
  }
}
