/*
 * Gathers the class-path source directories declared by a set of rebel.xml URLs and maps resource
 * names onto files that exist in them. The constructor reads each URL once into a fixed array.
 * getResource then walks that array in order and returns the first existing file as a URL.
 */
package org.zeroturnaround.javarebel.integration.jasper;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.IoUtil;

public class RebelResourceLookup {

  private static final Logger log = LoggerFactory.getLogger("Jasper");

  /**
   * The order follows the rebel.xml enumeration and then each file's own source order, and that
   * order decides precedence in getResource.
   */
  private final RebelSource[] sources;

  public RebelResourceLookup(Enumeration rebelXmls) {
    List list = new ArrayList();

    // A null enumeration leaves the array empty, so getResource then returns null for every name.
    if (rebelXmls != null) {
      while (rebelXmls.hasMoreElements()) {
        try {
          URL rebelXml = (URL) rebelXmls.nextElement();
          RebelSource[] n = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(rebelXml);
          if (n != null)
            list.addAll(Arrays.asList(n));
        }
        catch (Exception ex) {
          // A rebel.xml that fails to read is logged and skipped, so the remaining URLs still
          // contribute sources.
          log.error("Reading rebel.xml failed", ex);
        }
      }
    }

    this.sources = (RebelSource[]) list.toArray(new RebelSource[0]);
  }

  public URL getResource(String name) {
    for (int i = 0; i < sources.length; i++) {
      RebelSource rs = sources[i];
      if (rs.acceptPath(name)) {
        File file = new File(rs.getDir(), name);
        if (file.exists()) {
          URL url = IoUtil.getURL(file);
          log.trace("Mapped " + name + " -> " + url);
          return url;
        }
      }
    }
    // null tells callers, such as the patched _getResource, that no rebel.xml directory holds the
    // name, so they continue with their own lookup.
    return null;
  }

}
