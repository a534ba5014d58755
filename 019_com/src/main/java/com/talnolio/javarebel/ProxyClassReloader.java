/*
 * Defines proxy classes as reloadable and rebuilds them on reload events. getProxyClass goes ahead
 * only when a restart is requested and some interface has a reloadable hierarchy. It then defines
 * the class through the integration and registers a dependency listener on its interfaces.
 * onClassEvent later regenerates the bytes with ProxyGenerator, redefines the class and asks the
 * reloader to check it. A null from getProxyClass means no reloadable class was defined.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;

import java.util.List;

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

public class ProxyClassReloader implements ClassEventListener {
  private static final Logger logger = LoggerFactory.getInstance().productPrefix("Proxy");
  private static final Integration integration = IntegrationFactory.getInstance();
  private static final Reloader reloader = ReloaderFactory.getInstance();
  private static final Class<?> proxyBaseClass = ReloadFacade.getEntryClass();
  /**
   * One shared listener instance is registered for every proxy class.
   */
  private static final ClassEventListener listener = new ProxyClassReloader();

  public static Class<?> getProxyClass(ClassLoader loader, String name, byte[] bytes, Class<?>[] interfaces) {
    if (!RebelEnvironment.isRestartRequested()) return null;
    if (!ReloaderUtil.existsReloadableClassHierarchy(interfaces)) {
      if (logger.isTraceEnabled()) {
        logger.trace("Rejected " + name + "@" + MiscUtil.identityToString(loader) + " - no reloadable interfaces: " + MiscUtil.identityToString(interfaces));
      }
      return null;
    }
    return defineProxy(loader, name, bytes);
  }

  private static Class<?> defineProxy(ClassLoader loader, String name, byte[] bytes) {
    Class result = null;
    // A null from the integration is logged as an unregistered loader. Any throwable during
    // definition or watch registration is echoed, and null is returned.
    try {
      Class defined = defineReloadable(loader, name, bytes);
      if (defined != null) {
        registerReloadWatch(defined);
        result = defined;
      } else {
        if (logger.isTraceEnabled()) {
          logger.trace("Rejected " + name + "@" + MiscUtil.identityToString(loader) + " - class loader not registered");
        }
      }
    } catch (Throwable t) {
      logger.echo("Could not define reloadable class '" + name + "'");
      logger.errorEcho(t);
    }
    return result;
  }

  private static Class<?> defineReloadable(ClassLoader loader, String name, byte[] bytes) {
    return integration.defineReloadableClass(loader, name, bytes, null);
  }

  private static void registerReloadWatch(Class<?> proxyClass) {
    // The listener is tied to the proxy's interfaces, and onClassEvent treats the class it
    // receives as the proxy to rebuild.
    reloader.addDependencyReloadListener(proxyClass, proxyClass.getInterfaces(), listener);
    if (logger.isEnabled()) {
      logger.log("Watching proxy class " + MiscUtil.identityToString(proxyClass) + " for changes: " + MiscUtil.identityToString(proxyClass.getInterfaces()));
    }
  }

  public int priority() {
    return 999990;
  }

  public void onClassEvent(int eventType, Class proxyClass) {
    if (logger.isEnabled()) {
      logger.log("Regenerating proxy class '" + proxyClass.getName() + "'");
    }
    // Blocks reload listeners using this listener's own priority, 999990, before any rebuild step,
    // so the block is made even when generation then fails.
    ReloaderFactory.getInstance().blockReloadListeners(this.priority());
    byte[] bytes;

    try {
      // The new bytes use the same class name and the proxy's current interfaces, minus the entry
      // class.
      bytes = generateProxyBytes(proxyClass.getName(), proxyClass.getInterfaces());
    } catch (Throwable t) {
      logger.echo("Could not regenerate proxy class '" + proxyClass.getName() + "'");
      logger.errorEcho(t);
      return;
    }

    if (logger.isEnabled()) {
      logger.log("Redefining proxy class '" + proxyClass.getName() + "'");
    }

    try {
      // checkAndReload runs only after a successful redefinition; a failure in either call is
      // echoed and not thrown.
      integration.redefineReloadableClass(proxyClass, bytes);
      reloader.checkAndReload(proxyClass);
    } catch (Throwable t) {
      logger.echo("Could not redefine proxy class '" + proxyClass.getName() + "'");
      logger.errorEcho(t);
    }
  }

  // Private (impl)

  private static byte[] generateProxyBytes(String name, Class<?>[] interfaces) {
    // The array is copied into a mutable list so the entry class can be removed; remove drops only
    // its first occurrence and does nothing when it is absent.
    List interfaceList = new ArrayList(ClassCollections.toList(interfaces));

    // The entry class is left out of the regenerated proxy's interfaces
    interfaceList.remove(proxyBaseClass);
    return ProxyGenerator.generateProxyClass(name, (Class[])interfaceList.toArray(new Class[0]));
  }
}
