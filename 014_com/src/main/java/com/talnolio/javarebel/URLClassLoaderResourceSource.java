/*
 * Looks up resources through a URLClassLoader held only by a weak reference, so this source does
 * not keep the loader alive.
 */
package com.talnolio.javarebel;

import java.lang.ref.WeakReference;
import java.net.URLClassLoader;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.support.BaseClassResourceSource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

public class URLClassLoaderResourceSource extends BaseClassResourceSource {

  private final WeakReference<ClassLoader> loaderRef;

  public URLClassLoaderResourceSource(URLClassLoader loader) {
    loaderRef = new WeakReference<ClassLoader>(loader);
  }

  private URLClassLoader getLoader() {
    // Returns null once the loader has been collected. The lookups below call it on each request.
    return (URLClassLoader)loaderRef.get();
  }

  public Resource getLocalResource(String name) {
    return ResourceUtil.asResource(getLoader().findResource(name));
  }

  public Resource[] getLocalResources(String name) {
    return ResourceUtil.asResources(ResourceUtil.findResources(getLoader(), name));
  }

}
