/*
 * Looks up resources through a URLClassLoader held only weakly, so this source does not keep the
 * loader alive. Each lookup asks the loader's findResource or ResourceUtil.findResources and
 * converts the result with ResourceUtil.
 */
package com.talnolio.javarebel;

import java.lang.ref.WeakReference;
import java.net.URLClassLoader;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.support.BaseClassResourceSource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

public class LoaderResourceSource extends BaseClassResourceSource {

  private final WeakReference<ClassLoader> loaderRef;

  public LoaderResourceSource(URLClassLoader loader) {
    loaderRef = new WeakReference<ClassLoader>(loader);
  }

  private URLClassLoader loader() {
    return (URLClassLoader) loaderRef.get();
  }

  public Resource getLocalResource(String name) {
    return ResourceUtil.asResource(loader().findResource(name));
  }

  public Resource[] getLocalResources(String name) {
    return ResourceUtil.asResources(ResourceUtil.findResources(loader(), name));
  }

}
