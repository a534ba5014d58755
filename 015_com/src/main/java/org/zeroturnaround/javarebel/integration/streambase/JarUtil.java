package org.zeroturnaround.javarebel.integration.streambase;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Helper methods for java.util.jar.JarFile and related classes.
 */
public class JarUtil {
  /**
   * File URL scheme.
   */
  public static final String URL_PROTOCOL_FILE = "file";

  /**
   * Jar URL scheme.
   */
  public static final String URL_PROTOCOL_JAR = "jar";

  /**
   * URL prefix for loading from the file system: "jar:file:".
   */
  public static final String JAR_FILE_URL_PREFIX = URL_PROTOCOL_JAR + ':' + URL_PROTOCOL_FILE + ':';

  /**
   * Separator between JAR URL and file path within the JAR.
   */
  public static final String JAR_URL_SEPARATOR = "!/";

  /**
   * Creates a jar:file:/ URL for a JarEntry of a jar file.
   *
   * @param file
   *        JarFile to use as the base of new URL
   * @param entry
   *        JarEntry to use as the final path
   * @return URL
   */
  public static URL toURL(JarFile file, JarEntry entry) {
    // Either argument null yields null, so callers must check the result.
    if (file == null || entry == null) {
      return null;
    }

    StringBuffer buf = new StringBuffer();
    buf.append(JAR_FILE_URL_PREFIX);
    // For file "/opt/a.jar" and entry "com/x/B.class" the result is
    // "jar:file:/opt/a.jar!/com/x/B.class".
    buf.append(file.getName());
    buf.append(JAR_URL_SEPARATOR);
    buf.append(entry.getName());

    String url = buf.toString();
    try {
      return new URL(url);
    } catch (MalformedURLException e) {
      LoggerFactory.getInstance().error(e);
      return null;
    }
  }
}
