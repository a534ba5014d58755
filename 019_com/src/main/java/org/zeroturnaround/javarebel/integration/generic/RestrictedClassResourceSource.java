/*
 * Looks up resources through a classloader held only weakly. Each lookup runs in doPrivileged with
 * the access control context captured when the source was built, and each found URL is wrapped in
 * a RestrictedResource bound to that same context.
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

public class RestrictedClassResourceSource extends BaseClassResourceSource {

  private final WeakReference<ClassLoader> classloader;
  private final AccessControlContext acc;

  public RestrictedClassResourceSource(ClassLoader classloader) {
    // The weak reference lets the loader be collected; afterwards getClassloader returns null, and
    // that null is passed on to ResourceUtil.
    this.classloader = new WeakReference<ClassLoader>(classloader);
    // Captures the creator's context, so later lookups are limited to the permissions in effect at
    // construction rather than only those of whoever triggers them.
    this.acc = AccessController.getContext();
  }

  @Override
  public Resource getLocalResource(final String name) {
    URL url =
      AccessController.doPrivileged(new PrivilegedAction<URL>() {
        @Override
        public URL run() {
          return ResourceUtil.findResource(getClassloader(), name);
        }
      }, acc);

    if (url == null) {
      return null;
    }
    return RestrictedResource.newInstance(acc, ResourceUtil.asResource(url));
  }

  @Override
  public Resource[] getLocalResources(final String name) {
    URL[] urls =
      AccessController.doPrivileged(new PrivilegedAction<URL[]>() {
        @Override
        public URL[] run() {
          return ResourceUtil.findResources(getClassloader(), name);
        }
      }, acc);
    if (urls == null) {
      return null;
    }
    // Each element comes from RestrictedResource.newInstance, which yields null for an entry if
    // asResource returned null.
    Resource[] resources = new Resource[urls.length];
    for (int i = 0; i < urls.length; i++) {
      URL url = urls[i];
      resources[i] = RestrictedResource.newInstance(acc, ResourceUtil.asResource(url));
    }
    return resources;
  }

  final ClassLoader getClassloader() {
    return classloader.get();
  }
}
