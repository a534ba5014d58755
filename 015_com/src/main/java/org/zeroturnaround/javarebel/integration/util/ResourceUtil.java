package org.zeroturnaround.javarebel.integration.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceSource;
import org.zeroturnaround.javarebel.support.FileResource;
import org.zeroturnaround.javarebel.support.URLResource;

/**
 * Conversions between URLs, files and {@link Resource}s, and resource lookups in class loaders.
 * A null input gives a null result throughout.
 */
public class ResourceUtil {

  public static Resource asResource(URL url) {
    if (url == null) {
      return null;
    }
    if ("file".equals(url.getProtocol())) {
      return new FileResource(url);
    }
    return new URLResource(url);
  }

  public static Resource[] asResources(URL[] urls) {
    if (urls == null) {
      return null;
    }
    Resource[] result = new Resource[urls.length];
    for (int i = 0; i < urls.length; i++) {
      result[i] = asResource(urls[i]);
    }
    return result;
  }

  public static Resource[] asResources(Enumeration<URL> urls) {
    return asResources(toURLs(urls));
  }

  public static Resource[] asResources(Collection<URL> urls) {
    if (urls == null) {
      return null;
    }
    return asResources(urls.toArray(new URL[0]));
  }

  public static Resource[] asArray(Resource resource) {
    return resource == null ? null : new Resource[] { resource };
  }

  /**
   * The resource of the given class (dotted name) in the source, e.g. com/x/Foo.class.
   */
  public static Resource getClassResource(ResourceSource source, String className) {
    return source.getLocalResource(className.replace('.', '/') + ".class");
  }

  public static URL[] toURLs(Enumeration<URL> urls) {
    if (urls == null) {
      return null;
    }
    List<URL> result = new ArrayList<URL>();
    while (urls.hasMoreElements()) {
      result.add(urls.nextElement());
    }
    return result.toArray(new URL[0]);
  }

  public static Enumeration<URL> toEnumeration(URL[] urls) {
    if (urls == null) {
      return Collections.enumeration(Collections.<URL>emptyList());
    }
    List<URL> result = new ArrayList<URL>(urls.length);
    for (URL url : urls) {
      if (url != null) {
        result.add(url);
      }
    }
    return Collections.enumeration(result);
  }

  public static URL[] concat(URL[] a, URL[] b) {
    if (a == null) {
      return b;
    }
    if (b == null) {
      return a;
    }
    URL[] result = new URL[a.length + b.length];
    System.arraycopy(a, 0, result, 0, a.length);
    System.arraycopy(b, 0, result, a.length, b.length);
    return result;
  }

  /**
   * The URLs as a class path string: their file paths joined by the path separator.
   */
  public static String toClassPath(URL[] urls) {
    if (urls == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    for (URL url : urls) {
      if (url == null) {
        continue;
      }
      File file = getFileFromURL(url);
      if (sb.length() > 0) {
        sb.append(File.pathSeparatorChar);
      }
      sb.append(file != null ? file.getAbsolutePath() : url.toExternalForm());
    }
    return sb.toString();
  }

  public static String concatClassPath(String first, String second) {
    if (first == null || first.length() == 0) {
      return second;
    }
    if (second == null || second.length() == 0) {
      return first;
    }
    return first + File.pathSeparator + second;
  }

  /**
   * Asks the loader itself (its findResource, not getResource), so parents are not searched.
   */
  public static URL findResource(ClassLoader loader, String name) {
    if (loader == null) {
      return null;
    }
    return (URL) ReflectionUtil.invoke(loader, "findResource", name);
  }

  @SuppressWarnings("unchecked")
  public static URL[] findResources(ClassLoader loader, String name) {
    if (loader == null) {
      return null;
    }
    return toURLs((Enumeration<URL>) ReflectionUtil.invoke(loader, "findResources", name));
  }

  /**
   * Opens the URL without the URL connection cache, so a changed file is read afresh.
   */
  public static InputStream asInputStream(URL url) throws IOException {
    if (url == null) {
      return null;
    }
    URLConnection connection = url.openConnection();
    connection.setUseCaches(false);
    return connection.getInputStream();
  }

  /**
   * Reads a file URL straight from the file system, other URLs through an uncached connection.
   */
  public static InputStream asRawInputStream(URL url) throws IOException {
    if (url == null) {
      return null;
    }
    File file = getFileFromURL(url);
    if (file != null) {
      return new FileInputStream(file);
    }
    return asInputStream(url);
  }

  /**
   * The stream of the first URL, or null when there is none.
   */
  public static InputStream toInputStream(Enumeration<URL> urls) throws IOException {
    if (urls == null || !urls.hasMoreElements()) {
      return null;
    }
    return asInputStream(urls.nextElement());
  }

  public static URL makeURL(File file) throws MalformedURLException {
    return file.toURI().toURL();
  }

  /**
   * The URL of path inside base: a file URL when base is a directory, a jar: URL when it is an
   * archive.
   */
  public static URL makeURL(File base, String path) throws MalformedURLException {
    if (path.startsWith("/")) {
      path = path.substring(1);
    }
    if (base.isDirectory()) {
      return new File(base, path).toURI().toURL();
    }
    return new URL("jar:" + makeURL(base) + "!/" + path);
  }

  /**
   * The local file of a file: URL, or null when the URL names no local file.
   */
  public static File getFileFromURL(URL url) {
    if (url == null || !"file".equals(url.getProtocol())) {
      return null;
    }
    try {
      return new File(url.toURI());
    }
    catch (URISyntaxException e) {
      return new File(decode(url.getPath()));
    }
    catch (IllegalArgumentException e) {
      return new File(decode(url.getPath()));
    }
  }

  /**
   * As {@link #getFileFromURL(URL)}, for a location string such as a bundle location
   * ("reference:file:/...").
   */
  public static File getFileFromURL(String location) {
    if (location == null) {
      return null;
    }
    if (location.startsWith("reference:")) {
      location = location.substring("reference:".length());
    }
    try {
      return getFileFromURL(new URL(location));
    }
    catch (MalformedURLException e) {
      return null;
    }
  }

  private static String decode(String path) {
    try {
      return URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
    }
    catch (IOException e) {
      return path;
    }
  }
}
