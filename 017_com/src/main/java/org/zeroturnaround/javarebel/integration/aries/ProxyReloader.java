/*
 * On construction, registers with ReloaderFactory for reload events of a proxy's superclass and
 * interfaces. On each event, asks the owning loader to regenerate that proxy with the stored
 * superclass and interfaces.
 */
package org.zeroturnaround.javarebel.integration.aries;

import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class ProxyReloader implements ClassEventListener {

  private final JrAriesProxyClassLoader loader;
  private final Class superClass;
  private final Set interfaces;

  public ProxyReloader(JrAriesProxyClassLoader loader, Class c, Class superClass, Set interfaces) {
    this.loader = loader;
    this.superClass = superClass;
    this.interfaces = interfaces;
    // The interfaces are copied, so adding superClass leaves the caller's set unchanged; a null
    // superClass is left out.
    Set set = new HashSet();
    set.addAll(interfaces);
    if (superClass != null)
    {
        set.add(superClass);
    }
    ReloaderFactory.getInstance().addDependencyReloadListener(c, (Class[]) set.toArray(new Class[0]), WeakUtil.weakCEL(this));
  }

  public void onClassEvent(int event, Class c) throws Exception {
    loader.regenerateProxy(c, superClass, interfaces);
  }

  public int priority() {
    return 0;
  }
}
