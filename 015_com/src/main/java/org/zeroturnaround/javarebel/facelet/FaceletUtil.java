/*
 * Turns a facelet path given relative to an absolute original path into a normalized path.
 * getFaceletPath filters out the cases that need no rewriting. combine joins the relative part
 * onto the original's parent directory, and resolveRelativePath collapses . and .. segments.
 */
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

public class FaceletUtil {

  private static final Logger log = LoggerFactory.getLogger("FaceletUtil");

  private static final String DOT = ".";
  private static final String DOT_DOT = "..";
  private static final String SLASH_DOT = "/.";
  private static final String SLASH_DOT_SLASH = "/./";

  public static String getFaceletPath(URL src, String path, String originalPath) {
    // Only an absolute original path gives a base to resolve against, so any other original path
    // leaves the path unchanged.
    if (originalPath == null || !(originalPath.startsWith("/") || originalPath.startsWith(File.separator))) {
      return path;
    }
    if (path == null || path.startsWith("/") || path.startsWith(File.separator)) {
      return path;
    }
    try {
      // A full URL resolves against src to itself and is kept; a MalformedURLException from either
      // check falls through to relative resolution.
      if (path.equals(new URL(src, path).toString())) {
        return path;
      }

      // mechanism for complete URLs
      URL url = new URL(path);
      if (url.toString().equals(new URL(src, path).toString())) {
        return path;
      }
    } catch (MalformedURLException e) {
    }
    String rslt = resolveRelativePath(combine(originalPath, path));
    log.info("Getting facelet path src='{}', path='{}', originalPath='{}' -> '{}'.", src, path, originalPath, rslt);
    return rslt;
  }

  public static String combine(String path, String relative) {
    // Trailing separators are stripped first, keeping a lone root, so the last separator marks the
    // parent directory; e.g. /a/b/ with c.xhtml gives /a/c.xhtml.
    while (path.length() > 1 && (path.endsWith("/") || path.endsWith(File.separator))) {
      path = path.substring(0, path.length() - 1);
    }
    int idx = Math.max(path.lastIndexOf('/'), path.lastIndexOf(File.separatorChar));
    return path.substring(0, idx + 1) + relative;
  }

  public static String resolveRelativePath(String path) {
    String p = path.replace(File.separatorChar, '/');
    // Without a leading dot, a .., a /./ or a trailing /. there is nothing to collapse, and the
    // unconverted input is returned.
    if (!p.startsWith(DOT) && p.indexOf(DOT_DOT) == -1 && p.indexOf(SLASH_DOT_SLASH) == -1 && !p.endsWith(SLASH_DOT)) {
      return path;
    }
    boolean trailingSlash = p.endsWith("/");
    if (trailingSlash) {
        p = p.substring(0, p.length() - 1);
    }
    int roots = 0;
    List<String> parts = new ArrayList<String>();
    StringTokenizer st = new StringTokenizer(p, "/");
    while (st.hasMoreTokens()) {
      String t = st.nextToken().trim();
      // A .. pops the previous segment, or is counted as a leading .. when none is left; e.g.
      // a/../../b gives ../b.
      if (DOT_DOT.equals(t)) {
        if (parts.isEmpty()) {
          roots++;
        } else {
          parts.remove(parts.size() - 1);
        }
      } else if (!DOT.equals(t)) {
        parts.add(t);
      }
    }
    StringBuilder res = new StringBuilder();
    boolean absolute = p.startsWith("/");
    for (int i = 0; i < roots; i++) {
      if (absolute || res.length() > 0) {
        res.append('/');
      }
      res.append(DOT_DOT);
    }
    for (String part : parts) {
      if (absolute || res.length() > 0) {
        res.append('/');
      }
      res.append(part);
    }
    // A trailing slash is restored only when some named segment remains.
    if (trailingSlash && !parts.isEmpty()) {
      res.append('/');
    }
    log.info("Converted '{}' into '{}'", path, res);
    return res.toString();
  }

}
