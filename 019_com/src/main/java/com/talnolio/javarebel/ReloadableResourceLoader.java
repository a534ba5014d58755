/*
 * Resource provider contract that also exposes a loader name, URL lookups, name resolution, and
 * refresh and reload operations.
 */
package com.talnolio.javarebel;

import java.net.URL;
import java.util.Enumeration;

public interface ReloadableResourceLoader extends ResourceProvider {
  public String getLoaderName();
  public URL findResourceUrl(String name);
  public Enumeration<URL> findResourceUrls(String name);
  public String resolveName(String resourceName);

  public void refresh();

  public void reload();
}
