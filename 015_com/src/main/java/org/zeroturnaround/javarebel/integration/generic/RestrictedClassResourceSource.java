/*
 * Looks up resources of one class loader and runs each lookup inside AccessController.doPrivileged
 * with the access control context captured when the source was built, so lookups get the
 * permissions of the constructing code rather than those of the later caller. Each found URL
 * becomes a Resource and is wrapped by RestrictedResource with the same context. The loader is
 * held only through a weak reference, so this source does not keep it reachable.
 */
package org.zeroturnaround.javarebel.integration.generic;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.support.BaseClassResourceSource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

/**
 * Source of class loader resources.
 *
 * This implementation runs resource operations with the security context
 * captured at construction time.
 */
public class RestrictedClassResourceSource extends BaseClassResourceSource {

  /**
   * Permission snapshot from the constructor, shared by every lookup and handed to each wrapped
   * resource.
   */
  private final AccessControlContext acc;

  final WeakReference<ClassLoader> classloader;

  public RestrictedClassResourceSource(ClassLoader classloader) {
    this.classloader = new WeakReference<ClassLoader>(classloader);
    // The context is taken here because later calls may run on threads with other permissions.
    this.acc = AccessController.getContext();
  }

  @Override
  public Resource getLocalResource(final String name) {
    URL url = AccessController.doPrivileged(new PrivilegedAction<URL>() {
      @Override
      public URL run() {
        return ResourceUtil.findResource(classloader.get(), name);
      }
    }, acc);
    // A missing resource gives null and is not wrapped.
    if (url == null) {
      return null;
    }
    return RestrictedResource.newInstance(acc, ResourceUtil.asResource(url));
  }

  @Override
  public Resource[] getLocalResources(final String name) {
    final URL[] urls = AccessController.doPrivileged(new PrivilegedAction<URL[]>() {
      @Override
      public URL[] run() {
        return ResourceUtil.findResources(classloader.get(), name);
      }
    }, acc);
    // A null lookup result passes through as null; otherwise the array has one wrapped resource
    // per URL, in the same order.
    if (urls == null) {
      return null;
    }

    Resource[] resources = new Resource[urls.length];
    for (int i = 0; i < urls.length; i++) {
      URL url = urls[i];
      resources[i] = RestrictedResource.newInstance(acc, ResourceUtil.asResource(url));
    }
    return resources;
  }
}
