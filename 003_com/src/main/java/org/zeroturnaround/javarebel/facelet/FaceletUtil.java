/*
 * Resolves the path of a facelet included from another facelet. getFaceletPath decides whether the
 * included path needs resolving at all. That happens only when the including path is absolute and
 * the included path is neither absolute nor a complete URL. In that case combine puts the included
 * path after the including facelet's directory, and resolveRelativePath collapses "." and ".."
 * segments. All methods are static and share only the logger and the segment constants.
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
			// Only an including path that starts with '/' or the platform separator leads to
			// resolution; any other original path, including null, returns path unchanged.
			if (originalPath != null && (originalPath.startsWith("/") || originalPath.startsWith(File.separator))) {
				if (path == null || path.startsWith("/") || path.startsWith(File.separator)) {
					return path;
				}

        try {
          // A path that resolves against src to itself, or that parses as a URL equal to its
          // resolution, is already complete; when new URL(path) throws for a missing protocol, the
          // exception is swallowed and resolution goes ahead.
          if (path.equals(new URL(src, path).toString())) {
            return path;
          }
          if (new URL(path).toString().equals(new URL(src, path).toString())) {
            return path;
          }
        } catch (MalformedURLException e) {}

				// Example: originalPath "/a/b/page.xhtml" and path "../c.xhtml" combine to
				// "/a/b/../c.xhtml", which resolves to "/a/c.xhtml".
				String newPath = resolveRelativePath(combine(originalPath, path));
				log.info("Getting facelet path src='{}', path='{}', originalPath='{}' -> '{}'.", new Object[] {src, path, originalPath, newPath});
				return newPath;
			}
			return path;
	}

	public static String combine(String facelet, String inclusion) {
		// Trailing separators are stripped, keeping at least one character, so "/a/b/" becomes
		// "/a/b" and the result is "/a/" plus inclusion; when facelet has no separator, i is -1
		// and only inclusion is returned.
		while (facelet.length() > 1 && (facelet.endsWith("/") || facelet.endsWith(File.separator))) {
			facelet = facelet.substring(0, facelet.length() - 1);
		}
		int i = Math.max(facelet.lastIndexOf('/'), facelet.lastIndexOf(File.separatorChar));
		return facelet.substring(0, i+1) + inclusion;
	}


	/**
	 * if (/ant/component/./file2.xml)
	 *     return /ant/component/file2.xml;
	 * if (/ant/component/file1.xml/./component/../file2.xml/..);
	 *     return /ant/component/file1.xml;
	 * if (/ant/file1.xml/../file2.xml)
	 *     return /ant/file2.xml
	 * 
	 * @param orgPath path
	 *
	 * @return the resolved path
	 *
	 */
  public static String resolveRelativePath(String orgPath){
      // The resolved result always uses '/', but the early return hands back orgPath with its
      // original separators.
      String normalizedPath = orgPath.replace(File.separatorChar, '/');

      // check whether the path includes ./, ../ or ends with . or ..
      if (!normalizedPath.startsWith(DOT) && normalizedPath.indexOf(DOT_DOT) == -1 && 
          normalizedPath.indexOf(SLASH_DOT_SLASH) == -1 && !normalizedPath.endsWith(SLASH_DOT)){
                return orgPath;
      }

      // A trailing slash is removed before tokenizing and put back at the end only if some segment
      // remains.
      boolean endsWithSlash = normalizedPath.endsWith("/");
      if (endsWithSlash) {
        normalizedPath = normalizedPath.substring(0, normalizedPath.length()-1);
      }

      // number of "../" that go above the start of the path
      int up = 0;

      // build the targetPath
      List targetPath = new ArrayList();

      // StringTokenizer skips empty tokens, so "a//b" yields the same segments as "a/b".
      StringTokenizer st = new StringTokenizer(normalizedPath, "/");
      while (st.hasMoreTokens()){
          String pathFragment = st.nextToken();

          // ".." drops the last kept segment; with nothing to drop it is counted in up, so
          // "../../a/.." resolves to "../..".
          if (DOT_DOT.equals(pathFragment)){
            if (targetPath.isEmpty()) {
                up++;
            }
            else{
                targetPath.remove(targetPath.size() -1);
            }
            continue;
          }

          if (!DOT.equals(pathFragment)){
              targetPath.add(pathFragment);
          }
      }

      StringBuffer resolved = new StringBuffer();
      boolean absolute = normalizedPath.startsWith("/");

      // A separator goes before each segment except the first of a relative path, so "/../x" keeps
      // its leading slash and becomes "/../x"; "/a/.." leaves nothing and yields an empty string.
      for(int i = 0; i < up; i++){
          if (absolute || resolved.length() > 0) {
              resolved.append('/');
          }
          resolved.append(DOT_DOT);
      }

      for (Iterator it = targetPath.iterator(); it.hasNext();){
          if (absolute || resolved.length() > 0) {
              resolved.append('/');
          }
          resolved.append((String) it.next());
      }
      
      if (endsWithSlash && !targetPath.isEmpty()) {
        resolved.append('/');
      }

      log.info("Converted '{}' into '{}'", orgPath, resolved);
      return resolved.toString();
  }
}
