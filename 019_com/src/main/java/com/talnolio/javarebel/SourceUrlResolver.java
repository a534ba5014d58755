/*
 * Turns source entries into URLs for their files, skipping patterned entries on request, and logs
 * the result at trace level.
 */
package com.talnolio.javarebel;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.RebelSource;

class SourceUrlResolver {

  private static final RebelLogger log = RebelLogger.getInstance("Core-SDK");

  /**
   * Null input and an empty result both give null, never an empty array; with the flag true and
   * two sources of which one has patterns, the result holds one URL.
   */
  static URL[] collectSourceUrls(RebelSource[] sources, boolean excludepatternedsources) {
    if (sources == null) {
      return null;
    }
    List<URL> urls = new ArrayList<URL>();
    for (int i = 0; i < sources.length; ++i) {
      final RebelSource source = sources[i];
      if (excludepatternedsources && source.hasPatterns()) {
        continue;
      }
      URL sourceUrl = RebelFileUtil.toUrl(source.getFile());
      urls.add(sourceUrl);
    }
    log.trace("Rebel source URLs found: {}", urls);
    return urls.isEmpty() ? null : urls.toArray(new URL[urls.size()]);
  }
}
