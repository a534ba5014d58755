/*
 * Makes JDK dynamic proxy classes reloadable. getProxyClass defines the generated proxy bytes
 * through the integration as a reloadable class, but only when ol.isForceRebuild() is true and at
 * least one interface has a reloadable class hierarchy; otherwise it returns null. Each defined
 * proxy is registered, through one shared listener instance, as dependent on its interfaces. On an
 * event, onClassEvent regenerates the proxy bytes under the same class name from the proxy's
 * interfaces and redefines the class in place.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Reloader;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;

import sun.misc.ProxyGenerator;

/**
 * JDK proxy class reloader.
 */
@SuppressWarnings({ "rawtypes" })
public class ProxyClassReloader implements ClassEventListener {

  private static final Logger log = LoggerFactory.getInstance().productPrefix("Proxy");

  // Integration, reloader and listener are created once when the class loads and are shared by
  // every proxy.
  private static final Integration integration = IntegrationFactory.getInstance();
  private static final Reloader reloader = ReloaderFactory.getInstance();
  private static final ClassEventListener listener = new ProxyClassReloader();

  /**
   * Defines the proxy class as reloadable, or returns <code>null</code> if it is rejected.
   */
  public static Class getProxyClass(ClassLoader loader, String proxyName, byte[] b, Class[] interfaces) {
    if (!ol.isForceRebuild())
      return null;
    // The rejection is written only at trace level, and the caller gets null.
    if (!ReloaderUtil.existsReloadableClassHierarchy(interfaces)) {
      if (log.isTraceEnabled())
        log.trace("Rejected " + proxyName + "@" + MiscUtil.identityToString(loader) + " - no reloadable interfaces: " + MiscUtil.identityToString(interfaces));
      return null;
    }
    return defineProxy(loader, proxyName, b);
  }

  private static Class defineProxy(ClassLoader loader, String name, byte[] b) {
    Class proxyClass = null;
    try {
      // A null result is logged as an unregistered class loader. The proxy is then neither watched
      // nor returned.
      Class proxy = integration.defineReloadableClass(loader, name, b, null);
      if (proxy != null) {
        watchProxy(proxy);
        proxyClass = proxy;
      }
      else if (log.isTraceEnabled())
        log.trace("Rejected " + name + "@" + MiscUtil.identityToString(loader) + " - class loader not registered");
    }
    catch (Throwable e) {
      // Any failure, Errors included, is echoed and ends in a null return.
      log.echo("Could not define reloadable class '" + name + "'");
      log.errorEcho(e);
    }
    return proxyClass;
  }

  // Ties the proxy to its interfaces, so that a reload among them fires onClassEvent for this
  // proxy class.
  private static void watchProxy(Class proxyClass) {
    // Watch the proxy.
    reloader.addDependencyReloadListener(proxyClass, proxyClass.getInterfaces(), listener);
    if (log.isEnabled()) {
      log.log("Watching proxy class " + MiscUtil.identityToString(proxyClass) + " for changes: " +
      MiscUtil.identityToString(proxyClass.getInterfaces()));
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see org.zeroturnaround.javarebel.ClassEventListener#priority()
   */
  public int priority() {
    return 0;
  }

  /*
   * (non-Javadoc)
   *
   * @see org.zeroturnaround.javarebel.ClassEventListener#onClassEvent(int, java.lang.Class)
   */
  public void onClassEvent(int eventType, Class c) {
    // The event type is ignored, and every event rebuilds the proxy.
    if (log.isEnabled())
      log.log("Regenerating proxy class '" + c.getName() + "'");
    byte[] b = null;
    try {
      // Bytes are regenerated under the proxy's existing name so that the redefinition replaces
      // it. If generation fails, the error is logged and the old class is left as it is.
      b = generateProxyBytes(c.getName(), c.getInterfaces());
    }
    catch (Throwable e) {
      log.echo("Could not regenerate proxy class '" + c.getName() + "'");
      log.errorEcho(e);
      return;
    }
    if (log.isEnabled())
      log.log("Redefining proxy class '" + c.getName() + "'");
    try {
      // reinitOnReload is called before the new bytes are installed. A failure in either call is
      // echoed and not rethrown.
      reloader.reinitOnReload(c);
      integration.redefineReloadableClass(c, b);
    }
    catch (Throwable e) {
      log.echo("Could not redefine proxy class '" + c.getName() + "'");
      log.errorEcho(e);
    }
  }

  /**
   * Generate proxy class bytes.
   */
  private static byte[] generateProxyBytes(String className, Class[] interfaces) {
    byte[] b;
    // The bytes come from sun.misc.ProxyGenerator, a JDK-internal class outside the public API.
    b = ProxyGenerator.generateProxyClass(className, interfaces);
    return b;
  }

}
