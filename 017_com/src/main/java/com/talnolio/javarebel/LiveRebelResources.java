/*
 * Accumulates, for each liverebel.xml resource, its URL, the location above it (its native root)
 * and the parsed config name, in three public lists. The lists are not index-aligned because each
 * check below can skip some of them. addResource fills the lists, and the getters return arrays
 * built from them.
 */
package com.talnolio.javarebel;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.Resource;

/**
 * Stores LiveModule configurations read from the <code>liverebel.xml</code> resources.
 */
public class LiveRebelResources {
  private static final RebelLogger CORE_LOG = RebelLogger.getInstance("Core");

  public final List urls = new ArrayList();

  public final List nativeRoots = new ArrayList();

  public final List configs = new ArrayList();

  void addResource(Resource resource, ParsedApplication config) {
    // Get a resource URL.
    URL url = resource.toURL();
    // The URL is recorded before any check, so urls also holds rejected and ignored entries.
    urls.add(url);

    String s = url.toString();
    if (!s.endsWith("liverebel.xml")) {
      // A URL that does not end in liverebel.xml is logged as an error, but its config name is
      // still recorded below.
      CORE_LOG.error(new IllegalStateException("Invalid URL for liverebel.xml: " + s));
    } else if (RebelEnvironment.isIgnoreWebInfLib() && LiveRebelConfigReader.isWebInfLib(s)) {
      if (RebelLogger.isEnabled()) RebelLogger.log("Ignoring native root URL: " + s);
      // Ignored WEB-INF/lib copies contribute neither a native root nor a config name.
      return;
    } else {
      // Get a native root URL.
      String nativeRoot = s.substring(0, s.length() - "liverebel.xml".length());
      if (RebelLogger.isEnabled()) RebelLogger.log("Native root URL found: " + nativeRoot);

      // Store native root.
      nativeRoots.add(nativeRoot);
    }
    if (config != null) {
      configs.add(config.getName());
    }
  }

  public boolean hasNativeRoots() {
    return !nativeRoots.isEmpty();
  }

  public String[] getNativeRootUrls() {
    return (String[]) nativeRoots.toArray(new String[nativeRoots.size()]);
  }

  public String[] getConfigs() {
    return (String[]) configs.toArray(new String[configs.size()]);
  }
}
