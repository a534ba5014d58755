package org.zeroturnaround.javarebel.facelet;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Path helpers for facelet resources.
 * 
 *
 */
public class FaceletUtil {

  private final static String DOT = ".";
  private final static String DOT_DOT = "..";
  private final static String SLASH_DOT = "/.";
  private final static String SLASH_DOT_SLASH = "/./";
  
  /**
   * Returns the facelet path to use. When the original path is absolute and the given path is relative,
   * and the path does not already resolve against the source URL as given, the path is combined with the
   * original path and normalized using resolveRelativePath() below.
   */
  public static String getFaceletPath(URL src, String path, String originalPath) {

    // The path is returned unchanged when originalPath is null or relative, when path is null, or
    // when path is already absolute. Only a relative path under an absolute original is rebuilt.
    if (originalPath == null)
      return path;
    
    if (!originalPath.startsWith("/") && !originalPath.startsWith(File.separator))
      return path;
    
    if (path == null)
      return path;
    
    if (path.startsWith("/") || path.startsWith(File.separator))
      return path;
    
    // A malformed URL in either check skips straight to the manual combine below.
    try {
      if (path.equals(new URL(src, path).toString()))
        return path;

      // The first check covers a path that resolves to itself against "src",
      // the second one a path that is a full URL.
      if (new URL(path).toString().equals(new URL(src, path).toString()))
        return path;
    } catch (MalformedURLException e) {
    }

    // Otherwise build the path manually from the original path.
    String result = resolveRelativePath(FaceletUtil.combine(originalPath, path));
    
    if (LoggerFactory.getInstance().isInfoEnabled())
      LoggerFactory.getLogger("FaceltResource").info("Getting facelet path src='" + src + "', path='" + path + "', originalPath='" + originalPath + "' -> '" + result + "'.");

    return result;
  }

  /**
   * Replaces the last segment of originalPath with path. For example, "/pages/index.xhtml" with
   * "inc/a.xhtml" gives "/pages/inc/a.xhtml". "/pages/" is first trimmed to "/pages", giving
   * "/inc/a.xhtml". With no separator, pos is -1 and path is returned alone.
   */
  public static String combine(String originalPath, String path) {
    String p = originalPath;

    // Strip trailing separators
    while (p.length() > 1 && (p.endsWith("/") || p.endsWith(File.separator)))
      p = p.substring(0, p.length() - 1);
    
    int pos = Math.max(p.lastIndexOf('/'), p.lastIndexOf(File.separatorChar));

    return p.substring(0, pos+1) + path;
  }
  
  /**
   * For example, "/a/b/../c/./d" becomes "/a/c/d", and "../x" keeps its unresolvable leading ".."
   * as "../x".
   */
  public static String resolveRelativePath(String path) {

    // Detect if there are "/./", "/../" or "/." parts
    String uri = path.replace(File.separatorChar, '/');
    // Paths with nothing to resolve are returned untouched, keeping their original separators.
    if (! (uri.startsWith(DOT) || uri.indexOf(DOT_DOT) != -1 || uri.indexOf(SLASH_DOT_SLASH) != -1 || uri.endsWith(SLASH_DOT))) {
      return path;
    }
    
    boolean trailingSlash = uri.endsWith("/");
    if (trailingSlash) {
      uri = uri.substring(0, uri.length() - 1);
    }
    
    // Leading ".." segments that cannot be resolved are kept in front
    int prepend = 0;
    List<String> append = new ArrayList<String>();
    
    // Split over slashes
    StringTokenizer tokens = new StringTokenizer(uri, "/");
    while (tokens.hasMoreTokens()) {
      String token = tokens.nextToken();
      if (DOT_DOT.equals(token)) {
        if (append.isEmpty()) {
          prepend++;
        } else {
          append.remove(append.size() - 1);
        }
      } else if (!DOT.equals(token)) {
        append.add(token);
      }
    }

    // The rebuilt path always uses '/', even where the input used File.separatorChar.
    StringBuffer newPath = new StringBuffer();
    boolean absolute = uri.startsWith("/");
    
    for (int i = 0; i < prepend; i++) {
      if (absolute || newPath.length() > 0) {
        newPath.append('/');
      }
      newPath.append(DOT_DOT);
    }
    for (Iterator<String> it = append.iterator(); it.hasNext();) {
      if (absolute || newPath.length() > 0) {
        newPath.append('/');
      }
      newPath.append(it.next());
    }
    
    // A trailing slash survives only when at least one real segment remains.
    if (trailingSlash && !append.isEmpty()) {
      newPath.append('/');
    }
    
    Logger log = LoggerFactory.getLogger("Util");
    log.info("Converted '{}' into '{}'", path, newPath);
    
    return newPath.toString();
  }
  
}
