package org.zeroturnaround.javarebel;

import java.net.URL;
import java.util.Map;

/**
 * Retrieves the content of resource bundles.
 *
 * @see MiscIntegration#attachUrl(java.util.PropertyResourceBundle, URL, ResourceBundleContentProvider)
 */
public interface ResourceBundleContentProvider {

  /**
   * Retrieves the mapping of a resource bundle.
   *
   * @return mapping of the resource bundle.
   * @throws Exception on failure
   */
  Map<Object, Object> getResourceBundelContent(URL resourceUrl)
      throws Exception;

}
