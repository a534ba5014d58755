/*
 * Supplies class and resource bytes for one class loader by calling that loader's findResource and
 * findResources through ResourceUtil and wrapping the results as Resource objects. The loader is
 * held only through a WeakReference, so this source does not keep it reachable.
 */
package org.zeroturnaround.javarebel.integration.generic;

import java.lang.ref.WeakReference;

import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.support.BaseClassResourceSource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

/**
 * Uses class loader findResource methods to read the class bytes.
 */
public class FindResourceClassResourceSource extends BaseClassResourceSource {
  private WeakReference<ClassLoader> classloader;

  public FindResourceClassResourceSource(ClassLoader classloader) {
    this.classloader = new WeakReference<ClassLoader>(classloader);
  }

  /**
   * Returns null once the loader has been garbage collected and the weak reference cleared.
   */
  private ClassLoader getClassloader() {
    return this.classloader.get();
  }
  
  @Override
  public Resource getLocalResource(String resourceName) {
    try {
      return ResourceUtil.asResource(ResourceUtil.findResource(getClassloader(), resourceName));
    } catch (RuntimeException e) {
      // A lookup that fails after the loader is no longer registered with the integration yields
      // null instead of propagating; for a loader that is still registered the exception is
      // rethrown.
      if (!IntegrationFactory.getInstance().isRegisteredClassLoader(getClassloader())) { return null; }
      throw e;
    }
  }

  @Override
  public Resource[] getLocalResources(String resourceName) {
    try {
      return ResourceUtil.asResources(ResourceUtil.findResources(getClassloader(), resourceName));
    } catch (RuntimeException e) {
      // Same rule as getLocalResource: null for an unregistered loader, rethrow otherwise.
      if (!IntegrationFactory.getInstance().isRegisteredClassLoader(getClassloader())) { return null; }
      throw e;
    }
  }
}
