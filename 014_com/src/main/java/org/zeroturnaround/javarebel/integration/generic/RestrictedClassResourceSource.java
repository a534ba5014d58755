/*
 * Finds resources in a weakly referenced class loader under the AccessControlContext captured when
 * the source was created. Each found resource is wrapped in a RestrictedResource bound to that
 * same context, so later reads of its bytes, timestamp or URL run with the same permissions as the
 * lookup.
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
  private final WeakReference<ClassLoader> classloader;

  public RestrictedClassResourceSource(ClassLoader classloader) {
    this.classloader = new WeakReference<ClassLoader>(classloader);
    // The context is that of the code constructing this source, not of whoever later asks for
    // resources.
    this.acc = AccessController.getContext();
  }

  public Resource getLocalResource(final String resourceName) {
    URL url = (URL)AccessController.doPrivileged(new PrivilegedAction<URL>() {
      public URL run() {
        return ResourceUtil.findResource(getClassloader(), resourceName);
      }
    }, acc);
    // A missing resource yields null rather than a wrapper.
    if (url == null) {
      return null;
    }
    // newInstance also returns null if asResource returns null.
    return RestrictedResource.newInstance(acc, ResourceUtil.asResource(url));
  }

  public Resource[] getLocalResources(final String resourceName) {
    URL[] urls = (URL[])AccessController.doPrivileged(new PrivilegedAction<URL[]>() {
      public URL[] run() {
        return ResourceUtil.findResources(getClassloader(), resourceName);
      }
    }, acc);
    // A null URL array gives null; an empty array gives an empty Resource array.
    if (urls == null) {
      return null;
    }
    Resource[] ret = new Resource[urls.length];
    for (int i = 0; i < urls.length; i++) {
      URL url = urls[i];
      ret[i] = RestrictedResource.newInstance(acc, ResourceUtil.asResource(url));
    }
    return ret;
  }

  final ClassLoader getClassloader() {
    return (ClassLoader)classloader.get();
  }
}
