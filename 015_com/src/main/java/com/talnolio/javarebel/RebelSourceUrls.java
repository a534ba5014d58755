/*
 * Turns an array of RebelSource entries into URLs for their files, optionally leaving out entries
 * that have patterns, and logs the list it found.
 */
package com.talnolio.javarebel;

import java.net.URL;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.RebelSource;

class RebelSourceUrls {

  private static final RebelLogger log = RebelLogger.getInstance("Core-SDK");

  /**
   * Captured once when the class initializes and then passed to every FileUtils.getUrl call.
   */
  private static final AccessControlContext ctx = AccessController.getContext();

  static URL[] toUrls(RebelSource[] rebelSources, boolean excludeWithPatterns){
    if(rebelSources == null) return null;
    List<URL> urlList = new ArrayList<URL>();
    for (int i = 0; i < rebelSources.length; i++) {
      RebelSource src = rebelSources[i];
      // With excludeWithPatterns false, every source is kept; with it true, three sources of which
      // one has patterns yield two URLs.
      if (!excludeWithPatterns || !src.hasPatterns()) {
        urlList.add(FileUtils.getUrl(src.getFile(), ctx));
      }
    }
    log.trace("Rebel source URLs found: {}", urlList);
    // Gives null rather than an empty array, for example when every source has patterns and
    // excludeWithPatterns is true.
    return urlList.isEmpty() ? null : urlList.toArray(new URL[urlList.size()]);
  }

}
