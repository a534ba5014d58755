/*
 * Declares one method that maps a resource name to a list of URLs.
 */
package org.zeroturnaround.javarebel.integration.hybris;

import java.net.URL;
import java.util.List;

public interface JrWidgetClassLoader
{
  List<URL> jrFindResources(String name);
}
