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
 * Manages redefinitions of java.lang.reflect.Proxy objects.
 * This functionality wraps Sun-specific proxy generator.
 * Use {@link #getProxyClass(ClassLoader, String, byte[], Class[])} to generate a proxy class.
 */
public class ProxyClassGenerator implements ClassEventListener {
  private static final Logger log = LoggerFactory.getLogger("Core-Proxy");
  private static final Integration integration = IntegrationFactory.getInstance();
  private static final Reloader reloader = ReloaderFactory.getInstance();
  /**
   * Holds null when the Annotation class cannot be loaded.
   */
  private static final Class annotationClass = loadAnnotationClass();
  /**
   * One shared listener serves every proxy that is registered.
   */
  private static final ClassEventListener listener = new ProxyClassGenerator();

  private static Class loadAnnotationClass() {
    try {
      return Class.forName("java.lang.annotation.Annotation");
    }
    catch (ClassNotFoundException e) {
      return null;
    }
  }

  /**
   * Defines Proxy class or returns null if interfaces provided are not watched.
   * If successful defines default redefiners for the class.
   *
   * @return proxy class or null if proxy class was not generated
   */
  public static Class getProxyClass(ClassLoader cl, String name, byte[] proxyGeneratedBytes, Class[] interfaces) {

    // Without a pending restart request, nothing is defined and callers get null.
    if(!RebelEnvironment.isRestartRequested())
      return null;

    // if no interfaces are reloadable, then we can skip reloadable transform
    if (!ReloaderUtil.existsReloadableClassHierarchy(interfaces)) {
      if (log.isTraceEnabled())
        log.trace("Rejected " + name + "@" + MiscUtil.identityToString(cl) +
                  " - no reloadable interfaces: " + MiscUtil.identityToString(interfaces));
      return null;
    }

    return defineProxyClass(cl, name, proxyGeneratedBytes);
  }

  /**
   * Any failure is logged and yields null, the same result as an unregistered loader.
   */
  private static Class defineProxyClass(ClassLoader cl, String name, byte[] proxyGeneratedBytes) {
    Class clazz = null;

    /* Try to construct reloadable class */
    try {
      Class defined = defineReloadableClass(cl, name, proxyGeneratedBytes);
      // A null class means the loader is not registered, so the class is not watched.
      if (defined != null) {
        registerProxy(defined);
        clazz = defined;
      }
      else {
        if (log.isTraceEnabled())
          log.trace("Rejected " + name + "@" + MiscUtil.identityToString(cl) + " - class loader not registered");
      }
    }
    catch (Throwable e) {
      log.errorEcho("Could not define reloadable class '" + name + "'", e);
    }

    return clazz;
  }

  private static Class defineReloadableClass(ClassLoader cl, String name, byte[] proxyGeneratedBytes) {
    return integration.defineReloadableClass(cl, name, proxyGeneratedBytes, null);
  }

  /**
   * Registers the shared listener with the proxy's interfaces as its dependencies.
   */
  private static void registerProxy(Class proxyClass) {
    // add reload listener
    reloader.addDependencyReloadListener(proxyClass, proxyClass.getInterfaces(), listener);
    if (log.isInfoEnabled())
      log.info("Watching proxy class " + MiscUtil.identityToString(proxyClass) +
               " for changes: " + MiscUtil.identityToString(proxyClass.getInterfaces()));
  }

  /**
   * {@inheritDoc}
   *
   * @return 0
   */
  public int priority() {
    return 0;
  }

  /**
   * Regenerates proxy class using ProxyGenerator and updates proxy class definition.
   */
  public void onClassEvent(int eventType, Class proxyClass) {
    log.info("Regenerating proxy class '{}'", proxyClass.getName());
    byte[] bytes = null;

    try {
      // Bytes are regenerated under the same name from the current interfaces; if that fails, the
      // old definition stays.
      bytes = generateProxyBytes(proxyClass.getName(), proxyClass.getInterfaces());
    }
    catch (Throwable e) {
      log.errorEcho("Could not regenerate proxy class '" + proxyClass.getName() + "'", e);
      return;
    }

    if(log.isEnabled())
      log.info("Redefining proxy class '{}'", proxyClass.getName());

    // Failures in these three steps are logged and not thrown, so the listener never propagates an
    // error.
    try {
      reloader.reinitOnReload(proxyClass);
      integration.redefineReloadableClass(proxyClass, bytes);
      reloader.checkAndReload(proxyClass);
    }
    catch (Throwable t) {
      log.errorEcho("Could not redefine proxy class '" + proxyClass.getName() + "'", t);
    }
  }

  private static byte[] generateProxyBytes(String name, Class[] interfaces) {
    return ProxyGenerator.generateProxyClass(name, interfaces);
  }
}
