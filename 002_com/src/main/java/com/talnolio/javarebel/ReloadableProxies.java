/*
 * Makes a generated proxy class reloadable when the plugin is active and ReloaderUtil finds a
 * reloadable hierarchy among its interfaces. The bytes are wrapped in a ReloadableProxyResource so
 * the proxy can be regenerated later, and findProxyClass looks such classes up again by loader and
 * name.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;

public class ReloadableProxies {

  static final Logger LOG = LoggerFactory.getInstance().productPrefix("Proxy");
  private static final Integration integration = IntegrationFactory.getInstance();

  public static Class<?> getProxyClass(ClassLoader cl, String name, byte[] bytecode, Class<?>[] interfaces) {
    if (!PluginConfig.isActive()) {
      return null;
    }

    // This is recorded before the interface check, so it happens for rejected proxies too.
    integration.recordClassResource(cl, name, null);

    // Nothing to watch without a reloadable interface.
    if (!ReloaderUtil.existsReloadableClassHierarchy(interfaces)) {
      LOG.trace("Rejected {}@{} - no reloadable interfaces: {}",
                name, MiscUtil.identityToString(cl),
                MiscUtil.identityToString(interfaces));
      return null;
    }

    Class<?> proxyClass = null;
    try {

      Resource bi = new ReloadableProxyResource(cl, name, bytecode, interfaces);
      // A null result is only logged at trace level. Any Throwable, errors included, is logged and
      // also leads to a null return, so callers see null for every failure.
      proxyClass = integration.defineReloadableClass(cl, name, bi, null, false);
      if (proxyClass != null) {
        LOG.info("Watching proxy class {} for changes: {}",
                 MiscUtil.identityToString(proxyClass),
                 MiscUtil.identityToString(interfaces));
      } else {
        LOG.trace("Rejected {}@{} - class loader not registered", name, MiscUtil.identityToString(cl));
      }
    } catch (Throwable t) {
      LOG.errorEcho("Could not define reloadable class '{}'", name, t);

    }

    return proxyClass;
  }

  public static Class<?> findProxyClass(ClassLoader cl, String name) throws ClassNotFoundException {
    return integration.findReloadableClass(cl, name);
  }
}
