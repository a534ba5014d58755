/*
 * Turns RebelSource entries into file URLs, optionally dropping sources that have patterns.
 */
package com.talnolio.javarebel;

import java.net.URL;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.RebelSource;

class RebelSourceUrls {

  private static final RebelLogger logger = RebelLogger.getInstance("Core-SDK");

  /**
   * Captured once at class initialization and reused for every conversion.
   */
  private static final AccessControlContext accessControlContext = AccessController.getContext();

  static URL[] toUrls(RebelSource[] sources, boolean shouldNotContainPatterns) {
    if (sources == null) {
      return null;
    }
    List urlList = new ArrayList();
    for (int i = 0; i < sources.length; i++) {
      RebelSource source = sources[i];
      // With the flag false every source is kept; with it true, only sources without patterns are
      // kept.
      if (!shouldNotContainPatterns || !source.hasPatterns()) {
        urlList.add(FileUtil.toUrl(source.getFile(), accessControlContext));
      }
    }
    logger.trace("Rebel source URLs found: {}", new Object[]{urlList});
    // Returns null rather than an empty array, both for null input and when nothing is kept.
    if (urlList.isEmpty()) {
      return null;
    }
    return (URL[])urlList.toArray(new URL[urlList.size()]);
  }
}
