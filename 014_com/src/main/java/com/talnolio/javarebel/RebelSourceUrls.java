/*
 * Turns rebel sources into file URLs, using the access control context captured when this class is
 * loaded.
 */
package com.talnolio.javarebel;

import java.net.URL;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.RebelSource;

class RebelSourceUrls {

  private static final CoreLogger LOG = CoreLogger.getInstance("Core-SDK");

  private static final AccessControlContext accessContext = AccessController.getContext();

  static URL[] toUrls(RebelSource[] sources, boolean onlyAbsolutePaths) {
    // Returns null both for null input and when no URLs result, never an empty array.
    if (sources == null) return null;
    List<URL> urls = new ArrayList<URL>();
    for (int i = 0; i < sources.length; i++) {
      RebelSource source = sources[i];
      // When onlyAbsolutePaths is set, sources that have patterns are skipped and give no URL.
      if (onlyAbsolutePaths && source.hasPatterns()) continue;
      urls.add(FileUrlUtil.toUrl(source.getFile(), accessContext));
    }
    LOG.trace("Rebel source URLs found: {}", urls);
    return urls.isEmpty() ? null : (URL[]) urls.toArray(new URL[urls.size()]);
  }
}
