/*
 * Pairs a rebel-remote.xml URL with the application source it describes and, for web apps, the
 * servlet context it came from. One factory builds it from a plain URL. The other looks for the
 * file under WEB-INF/classes of a servlet context. Both return null when they have nothing to
 * build from. The config is not held: getRemotingSpec parses it again on each call.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

/**
 * Stores associated rebel-remote.xml spec and underlying app sources.
 */
public class RemotingContext {

  private static final Logger LOG = LoggerFactory.getInstance().productPrefix("Remoting");

  private final URL url;
  private final AppSource source;
  private final RebelServletContext servletContext;

  public static RemotingContext forUrl(URL url) throws Exception {
    if (url == null) {
      return null;
    }
    LOG.log("Creating RemotingContext from " + url);
    return new RemotingContext(url, AppSourceUtil.fromUrl(url), null);
  }

  public static RemotingContext forServletContext(RebelServletContext sc) throws MalformedURLException {
    URL rebelXml = findConfigUrl(sc);

    if (rebelXml == null) {
      return null;
    }
    LOG.log("Creating RemotingContext from " + rebelXml + " in " + ClassPathUtils.identityToString(sc));
    return new RemotingContext(rebelXml, AppSourceUtil.fromServletContext(sc), sc);
  }

  private static URL findConfigUrl(RebelServletContext sc) throws MalformedURLException {
    // A real file path is preferred, and used only if the resource exists. Otherwise the
    // container's getResource result is returned, and if it is null, forServletContext returns
    // null.
    String realPath = sc.getRealPath("/WEB-INF/classes/rebel-remote.xml");
    if (realPath != null) {
      URL url = new URL("file:" + realPath);
      if (ClassPathUtils.urlResourceExists(url)) {
        return url;
      }
    }

    return sc.getResource("/WEB-INF/classes/rebel-remote.xml");
  }

  private RemotingContext(URL url, AppSource appSource, RebelServletContext sc) {
    // Construction requires a URL ending in rebel-remote.xml and a non-null source.
    if (!url.toString().endsWith("rebel-remote.xml")) {
      throw new IllegalArgumentException("URL " + url + " does not end with " + "rebel-remote.xml");
    }
    if (appSource == null) {
      throw new IllegalArgumentException("appSource is null: " + url);
    }
    this.url = url;
    this.source = appSource;
    this.servletContext = sc;
  }

  public AppSource getSource() {
    return source;
  }

  public RemoteConfig getRemotingSpec() {
    return RemoteConfig.loadFromUrl(url);
  }

  public RebelServletContext getServletContext() {
    return servletContext;
  }

  public URL getUrl() {
    return url;
  }

  public boolean isInCache() {
    File cacheDir = RemotingHelper.getCacheDir();
    File rrxFile = ResourceUtil.getFileFromURL(url);

    // True when the config file's absolute path starts with the cache directory's absolute path. A
    // URL that yields no File counts as not cached.
    return rrxFile != null && rrxFile.getAbsolutePath().startsWith(cacheDir.getAbsolutePath());
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (obj == null || !getClass().equals(obj.getClass())) {
      return false;
    }
    RemotingContext that = (RemotingContext) obj;
    // && binds tighter than ||. Two contexts are equal when both share the same non-null servlet
    // context instance, or when their URLs are equal.
    return servletContext != null && servletContext == that.servletContext || url.equals(that.url);
  }

  @Override
  public int hashCode() {
    // Equality matches on either the servlet context or the URL, so neither field can feed the hash.
    return getClass().hashCode();
  }
}
