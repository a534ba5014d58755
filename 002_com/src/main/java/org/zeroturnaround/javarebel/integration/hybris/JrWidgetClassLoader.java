package org.zeroturnaround.javarebel.integration.hybris;

import java.net.URL;
import java.util.List;

/**
 * Interface classes implementing this provides
 * further access to Hybris' Widget classloaders.
 */
public interface JrWidgetClassLoader {
  /**
   * Returns the URLs found for the resource name through the widget class loader.
   */
  List<URL> jrFindResources(String name);
}
