/*
 * Resource source answering lookups from a URLClassLoader's own URLs through findResource, which
 * does not search parent loaders, and the findResources helper. It holds the loader only through a
 * weak reference, so this source does not keep the loader from being garbage collected.
 */
package com.talnolio.javarebel;

import java.lang.ref.WeakReference;
import java.net.URLClassLoader;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.support.BaseClassResourceSource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

public class WeakClassLoaderResourceSource
  extends BaseClassResourceSource {

  private final WeakReference<ClassLoader> loaderRef;

  public WeakClassLoaderResourceSource(URLClassLoader loader) {
    loaderRef = new WeakReference<ClassLoader>(loader);
  }

  private URLClassLoader getLoader() {
    return (URLClassLoader) loaderRef.get();
  }

  public Resource getLocalResource(String resourceName) {
    return ResourceUtil.asResource(getLoader().findResource(resourceName));
  }

  public Resource[] getLocalResources(String resourceName) {
    return ResourceUtil.asResources(ResourceUtil.findResources(getLoader(), resourceName));
  }
}
