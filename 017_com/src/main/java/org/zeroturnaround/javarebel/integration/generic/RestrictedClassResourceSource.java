/*
 * Looks up resources through a weakly held class loader and performs every lookup under the access
 * control context captured at construction. Each found URL is wrapped in a RestrictedResource
 * bound to that same context. Both lookups follow the same pattern and return null when the
 * underlying lookup returns null.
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
  
  private final AccessControlContext acc;
  /**
   * A weak reference keeps this source from holding the loader alive. Once the loader is
   * collected, getClassloader returns null and that null is passed to ResourceUtil.
   */
  private final WeakReference classloader;

  public RestrictedClassResourceSource(ClassLoader classLoader) {
    this.classloader = new WeakReference(classLoader);
    // The constructing caller's context is captured, so later privileged lookups get no more
    // permissions than that caller had.
    this.acc = AccessController.getContext();
  }
  
  public Resource getLocalResource(final String name) {
    URL url = (URL) AccessController.doPrivileged(new PrivilegedAction() {

      public Object run() {
        return ResourceUtil.findResource(getClassloader(), name);
      }
    }, acc);
    
    if (url == null) return null;
    
    // The wrapper keeps the same context, so later access to the resource is restricted in the
    // same way as the lookup.
    return RestrictedResource.newInstance(acc, ResourceUtil.asResource(url));
  }

  public Resource[] getLocalResources(final String name) {
    URL[] urls = (URL[]) AccessController.doPrivileged(new PrivilegedAction() {

      public Object run() {
        return ResourceUtil.findResources(getClassloader(), name);
      }
    }, acc);
    
    // A null array from findResources yields null, while an empty array yields an empty result.
    if (urls == null) return null;
    
    Resource[] result = new Resource[urls.length];
    for (int i = 0; i < urls.length; i++) {
      URL url = urls[i];
      result[i] = RestrictedResource.newInstance(acc, ResourceUtil.asResource(url));
    }
    return result;
  }

  private ClassLoader getClassloader() {
    return (ClassLoader) classloader.get();
  }
}
