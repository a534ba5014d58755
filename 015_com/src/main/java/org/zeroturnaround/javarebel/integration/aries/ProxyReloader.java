/*
 * Listens for reloads of a proxy's superclass or interfaces and asks the owning loader to
 * regenerate the proxy from the inputs captured at construction.
 */
package org.zeroturnaround.javarebel.integration.aries;

import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class ProxyReloader implements ClassEventListener {

  private final JrAriesProxyClassLoader loader;
  private final Class<?> superClass;
  private final Set<Class<?>> interfaces;

  public ProxyReloader(JrAriesProxyClassLoader loader, Class<?> klass, Class<?> superClass, Set<Class<?>> interfaces) {
    this.loader = loader;
    this.superClass = superClass;
    this.interfaces = interfaces;
    Set<Class<?>> classes = new HashSet<Class<?>>();
    classes.addAll(interfaces);
    // superClass can be null for an interface-only proxy, so it joins the dependency set only when
    // present.
    if (superClass != null)
      classes.add(superClass);
    ReloaderFactory.getInstance().addDependencyReloadListener(klass, classes.toArray(new Class[0]), WeakUtil.weakCEL(this));
  }

  public void onClassEvent(int eventType, Class<?> klass) throws Exception {
    // The class from the event is regenerated together with the stored superclass and interface
    // set.
    loader.regenerateProxy(klass, superClass, interfaces);
  }

  public int priority() {
    return PRIORITY_DEFAULT;
  }

}
