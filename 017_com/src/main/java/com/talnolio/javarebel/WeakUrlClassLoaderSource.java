/*
 * Class resource source that looks up resources through a URLClassLoader held only by a weak
 * reference.
 */
package com.talnolio.javarebel;

import java.lang.ref.WeakReference;
import java.net.URLClassLoader;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.support.BaseClassResourceSource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

public class WeakUrlClassLoaderSource extends BaseClassResourceSource
{
  /**
   * Weakly held, so this source does not keep the loader from being collected; get returns null
   * after that.
   */
  private final WeakReference loaderRef;

  public WeakUrlClassLoaderSource(URLClassLoader loader)
  {
    loaderRef = new WeakReference(loader);
  }

  private URLClassLoader getLoader()
  {
    return (URLClassLoader)loaderRef.get();
  }

  public Resource getLocalResource(String name)
  {
    // findResource searches only this loader's own URLs, not its parents.
    return ResourceUtil.asResource(getLoader().findResource(name));
  }

  public Resource[] getLocalResources(String name)
  {
    return ResourceUtil.asResources(ResourceUtil.findResources(getLoader(), name));
  }
}
