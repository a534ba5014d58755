/*
 * Reads liverebel.xml configuration either from every local copy that a ResourceSource exposes or
 * from a servlet context's /WEB-INF/classes path. The resource path gathers each readable copy
 * into a LiveRebelResources. The servlet path parses a single copy. Failures are logged for each
 * resource and never propagate, so one broken file does not hide the others.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.org.apache.commons.io.IOUtils;

import java.io.InputStream;

import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceSource;

public class LiveRebelConfigReader {
  private static final RebelLogger CORE_LOG = RebelLogger.getInstance("Core");

  public static LiveRebelResources readResourceConfigs(ResourceSource source) {
    Resource[] resources = source.getLocalResources("liverebel.xml");
    if (resources == null || resources.length == 0) {
      return null;
    }
    LiveRebelResources result = new LiveRebelResources();
    for (int i = 0; i < resources.length; i++) {
      Resource resource = resources[i];
      if (RebelLogger.isEnabled()) RebelLogger.log("Found liverebel.xml resource '" + resource + "' from '" + source + "'.");
      try {
        byte[] bytes = resource.getBytes();
        // Null bytes are turned into an exception so that the catch below logs them like any other
        // read error.
        if (bytes == null) throw new IllegalStateException("Null was returned as bytes.");
        if (RebelLogger.isEnabled()) RebelLogger.log("liverebel.xml contents: " + new String(bytes, "UTF-8"));
        ParsedApplication config = null;
        // An empty file is still recorded, with a null config, so its URL and native root are
        // kept.
        if (bytes.length > 0) {
          config = ParsedApplication.parse(bytes);
        }
        result.addResource(resource, config);
      } catch (Exception e) {
        CORE_LOG.infoEcho("Could not read liverebel.xml resource '" + resource + "' from '" + source + "'.");
        CORE_LOG.errorEcho(e);
      }
    }
    // Null is returned whenever no resource produced a config name, even if native roots were
    // recorded; for example, two empty liverebel.xml files give two roots but no configs, and
    // therefore null.
    if (result.configs.isEmpty()) return null;
    return result;
  }

  public static ParsedApplication readWebConfig(RebelServletContext servletContext) {
    ParsedApplication warConfig = null;
    try {
      // Only the copy under the classes directory is consulted; if it is absent the result stays
      // null.
      InputStream input = servletContext.getResourceAsStream("/WEB-INF/classes/liverebel.xml");
      if (input != null) {
        try {
          byte[] b = IOUtils.toByteArray(input);
          warConfig = ParsedApplication.parse(b);
        } finally {
          IOUtils.closeQuietly(input);
        }
      }
    } catch (Exception e) {
      // Any read or parse error is logged here and the method returns null.
      CORE_LOG.infoEcho("Could not read liverebel.xml from " + org.zeroturnaround.javarebel.integration.util.MiscUtil.identityToString(servletContext) + ".");
      CORE_LOG.errorEcho(e);
    }
    return warConfig;
  }

  private static boolean containsWebInfLib(String url) {
    // Both separator styles are checked so that URL forms and Windows paths both match, for
    // example file:/app/WEB-INF/lib/x.jar!/liverebel.xml.
    return url.indexOf("/WEB-INF/lib/") != -1 || url.indexOf("\\WEB-INF\\lib\\") != -1;
  }

  static boolean isWebInfLib(String url) {
    return containsWebInfLib(url);
  }

}
