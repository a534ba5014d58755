/*
 * Collects the rebel sources declared in every REBEL_XML resource visible to a class loader.
 */
package org.zeroturnaround.javarebel.util;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;

public abstract class RebelXmlUtil {
  private static final Logger log = LoggerFactory.getLogger("RebelXmlUtil");
  /**
   * Looked up once from the XML integration factory when the class is initialized.
   */
  private static final String REBEL_XML = RebelXmlIntegrationFactory.getInstance().getRebelResourceName();

  public static List<RebelSource> getRebelSources(ClassLoader classLoader) {
    if (classLoader == null) return null;
    List<RebelSource> internalSources = null;
    try {
      // Null means nothing was found: a null loader, an IOException, or no resource yielding a
      // non-null source array. A resource yielding an empty array still counts as found, so the
      // result can be an empty list.
      boolean rebelXmlFound = false;
      internalSources = new ArrayList<RebelSource>();
      for (URL url : Collections.list(classLoader.getResources(REBEL_XML))) {
        RebelSource[] tmp = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(url);
        if (tmp != null) {
          rebelXmlFound = true; 
          Collections.addAll(internalSources, tmp);
        }
      }
      if (!rebelXmlFound) return null;
    } catch(IOException e) {
      log.error(e);
      return null;
    }
    return internalSources;
  }
}
