package org.zeroturnaround.javarebel.support;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.zeroturnaround.javarebel.RebelServletContext;

public abstract class ResourceUtils {

  /** URL prefix for loading from the file system: "file:" */
  private final static String FILE_URL_PREFIX = "file:";

  /** URL protocol for a file in the file system: "file" */
  private final static String URL_PROTOCOL_FILE = "file";

  /** URL protocol "vfsfile" */
  private final static String URL_PROTOCOL_VFSFILE = "vfsfile";
  private final static String URL_PROTOCOL_VFS = "vfs";

  /** URL protocol for an entry from a jar file: "jar" */
  private final static String URL_PROTOCOL_JAR = "jar";

  /** URL protocol for an entry from a zip file: "zip" */
  private final static String URL_PROTOCOL_ZIP = "zip";

  /**
   * Resolved through a servlet context in getFile(URL, RebelServletContext).
   */
  private final static String URL_PROTOCOL_JNDI = "jndi";

  private final static String URL_PROTOCOL_WSJAR = "wsjar";

  /**
   * Counts as a jar URL only when its path contains "!/".
   */
  private final static String URL_PROTOCOL_CODE_SOURCE = "code-source";

  /** Separator between JAR URL and file path within the JAR */
  private final static String JAR_URL_SEPARATOR = "!/";

  /**
   * True when the string parses as a URL with a known protocol handler; any exception means false.
   */
  public static boolean isUrl(String resourceLocation) {
    try {
      new URL(resourceLocation);
      return true;
    } catch (Exception ex) {
      return false;
    }
  }

  public static File getFile(URL resourceUrl, RebelServletContext context) {
    if (resourceUrl == null) {
      throw new IllegalArgumentException("Resource URL must not be null");
    }
    if (URL_PROTOCOL_JNDI.equals(resourceUrl.getProtocol())) {
      try {
        // The context root path is swapped for "/" and the result is mapped through getRealPath.
        // replaceFirst treats that root path as a regex. context must be non-null for jndi URLs.
        return new File(context.getRealPath(resourceUrl.getFile().replaceFirst(context.getResource("/").getFile(), "/")));
      } catch (MalformedURLException e) {
        throw new RuntimeException(e);
      }
    }
    return getFile(resourceUrl);
  }

  public static File getFile(URL resourceUrl) {
    return getFile(resourceUrl, "URL");
  }

  public static File getFile(URL resourceUrl, String description) {
    if (resourceUrl == null) {
      throw new IllegalArgumentException("Resource URL must not be null");
    }

    try {
      // Spaces are encoded first so the URI parses, and the scheme-specific part is decoded. For
      // example, "file:/a b/x.jar" gives File "/a b/x.jar".
      return new File(toURI(resourceUrl).getSchemeSpecificPart());
    } catch (URISyntaxException ex) {
      // Fallback for URLs that are not valid URIs.
      return new File(resourceUrl.getFile());
    }
  }

  public static boolean isFileURL(URL url) {
    if (url == null) {
      return false;
    }
    String protocol = url.getProtocol();
    // vfsfile and vfs URLs count as file URLs only when the mapped path exists on disk.
    return URL_PROTOCOL_FILE.equals(protocol) || (URL_PROTOCOL_VFSFILE.equals(protocol) && getFile(url).exists()) || (URL_PROTOCOL_VFS.equals(protocol) && getFile(url).exists());
  }

  /**
   * Determine whether the given URL points to a JAR resource.
   * @param url the URL to check
   * @return whether the URL has been identified as a JAR URL
   */
  public static boolean isJarURL(URL url) {
    if (url == null) {
      return false;
    }
    String protocol = url.getProtocol();
    return URL_PROTOCOL_JAR.equals(protocol) || URL_PROTOCOL_ZIP.equals(protocol) || URL_PROTOCOL_WSJAR.equals(protocol) || (URL_PROTOCOL_CODE_SOURCE.equals(protocol) && url.getPath().indexOf(JAR_URL_SEPARATOR) != -1);
  }

  /**
   * Extract the URL for the actual jar file from the given URL
   * (which may point to a resource in a jar file or to a jar file itself).
   * @param url the original URL
   * @return the URL for the actual jar file
   * @throws RuntimeException if no valid jar file URL could be extracted
   */
  public static URL extractJarFileURL(URL url) {
    if (url == null) {
      throw new IllegalArgumentException("JAR URL must not be null");
    }

    String urlFile = url.getFile();

    // Only the first "!/" splits the URL, e.g. jar:file:/a.jar!/b.jar!/c yields file:/a.jar.
    int separatorIndex = urlFile.indexOf(JAR_URL_SEPARATOR);
    if (separatorIndex != -1) {
      String jarFile = urlFile.substring(0, separatorIndex);
      String protocol = url.getProtocol();
      if (jarFile.startsWith(FILE_URL_PREFIX) || !(URL_PROTOCOL_ZIP.equals(protocol) || URL_PROTOCOL_CODE_SOURCE.equals(protocol))) {
        try {
          return new URL(jarFile);
        } catch (MalformedURLException ex) {
          // Probably no protocol in original jar URL, like "jar:C:/mypath/myjar.jar".
          // This usually indicates that the jar file resides in the file system.
          if (!jarFile.startsWith("/")) {
            jarFile = "/" + jarFile;
          }
          try {
            return new URL(FILE_URL_PREFIX + jarFile);
          } catch (MalformedURLException e) {
            throw new RuntimeException(e);
          }

        }
      } else {
        try {
          return new URL("file://" + jarFile);
        } catch (MalformedURLException e) {
          throw new RuntimeException(e);
        }

      }
    } else {
      // With no separator, the URL is taken to be the jar itself.
      return url;
    }
  }

  /**
   * Extract the path of the entry within the jar file from the given URL.
   * @param url the original URL
   * @return the entry path after the separator, or null if the URL has no separator
   */
  public static String extractJarEntryPath(URL url) {
    if (url == null) {
      throw new IllegalArgumentException("JAR URL must not be null");
    }

    String urlFile = url.getFile();
    int separatorIndex = urlFile.indexOf(JAR_URL_SEPARATOR);
    if (separatorIndex != -1) {
      // Everything after the first separator, e.g. "META-INF/x.xml" for
      // jar:file:/a.jar!/META-INF/x.xml. It is empty when the URL ends in "!/".
      String entry = urlFile.substring(separatorIndex + JAR_URL_SEPARATOR.length());
      return entry;
    }
    return null;
  }

  /**
   * True when the entry path itself holds a jar separator, i.e. it points into an archive nested
   * in the outer one (e.g. "BOOT-INF/lib/x.jar!/a/B.class").
   */
  public static boolean isNestedJarEntry(String entryPath) {
    return entryPath != null && entryPath.contains(JAR_URL_SEPARATOR);
  }

  /**
   * Create a URI instance for the given URL,
   * replacing spaces with "%20" quotes first.
   * @param url the URL to convert into a URI instance
   * @return the URI instance
   * @throws URISyntaxException if the URL wasn't a valid URI
   * @see java.net.URL#toURI()
   */
  public static URI toURI(URL url) throws URISyntaxException {
    if (url == null) {
      throw new IllegalArgumentException("URL must not be null");
    } else {
      return toURI(url.toString());
    }
  }

  public static URI toURI(String location) throws URISyntaxException {
    // Only spaces are encoded; any other illegal character still throws URISyntaxException.
    return new URI(replace(location, " ", "%20"));
  }

  /**
   * Literal, non-regex replacement of every non-overlapping match, scanning left to right. A null
   * input returns null.
   */
  private static String replace(String inString, String oldPattern, String newPattern) {
    if (inString == null)
      return null;
    if (oldPattern == null || newPattern == null)
      return inString;

    StringBuffer sbuf = new StringBuffer();
    // output StringBuffer we'll build up
    int pos = 0; // our position in the old string
    int index = inString.indexOf(oldPattern);
    // the index of an occurrence we've found, or -1
    int patLen = oldPattern.length();
    while (index >= 0) {
      sbuf.append(inString.substring(pos, index));
      sbuf.append(newPattern);
      pos = index + patLen;
      index = inString.indexOf(oldPattern, pos);
    }
    // append any characters to the right of the last match
    sbuf.append(inString.substring(pos));

    return sbuf.toString();
  }

}
