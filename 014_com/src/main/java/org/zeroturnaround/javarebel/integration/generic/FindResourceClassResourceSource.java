/*
 * Serves resources from a class loader held through a weak reference. Each lookup asks
 * ResourceUtil to find one URL or all URLs in the loader, then converts them with asResource or
 * asResources.
 */
package org.zeroturnaround.javarebel.integration.generic;

import java.lang.ref.WeakReference;
import java.net.URL;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.support.BaseClassResourceSource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

/**
 * Looks up resources in a weakly referenced class loader.
 */
public class FindResourceClassResourceSource extends BaseClassResourceSource {

  /**
   * The weak reference keeps this source from pinning the loader in memory; once the loader is
   * collected, get returns null and that null is passed on to ResourceUtil.
   */
  private WeakReference<ClassLoader> classloader;

  public FindResourceClassResourceSource(ClassLoader classloader) {
    this.classloader = new WeakReference<ClassLoader>(classloader);
  }

  private ClassLoader getClassloader() {
    return (ClassLoader)classloader.get();
  }

  public Resource getLocalResource(String resourceName) {
    URL url = ResourceUtil.findResource(getClassloader(), resourceName);
    return ResourceUtil.asResource(url);
  }

  public Resource[] getLocalResources(String resourceName) {
    URL[] urls = ResourceUtil.findResources(getClassloader(), resourceName);
    return ResourceUtil.asResources(urls);
  }

}
