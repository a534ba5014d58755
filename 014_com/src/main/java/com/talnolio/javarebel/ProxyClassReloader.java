package com.talnolio.javarebel;

import java.lang.reflect.Method;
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

/**
 * Supports reloading of dynamic proxy implementations.
 */
public class ProxyClassReloader implements ClassEventListener
{
  private static final Logger log = LoggerFactory.getInstance().productPrefix("Proxy");
  private static final Integration integration = IntegrationFactory.getInstance();
  private static final Reloader      reloader = ReloaderFactory.getInstance();

  /**
   * Removed from the interface list before a proxy class is regenerated.
   */
  private static final Class<?> excludedClass = ReloadMarker.class;
  /**
   * One shared listener instance is registered for every proxy class.
   */
  private static final ClassEventListener listener = new ProxyClassReloader();

  /**
   * Defines the proxy class as reloadable if reloading is active and
   * any of its interfaces is reloadable.
   *
   * @param loader class loader
   * @param proxyClassName proxy class name
   * @param proxyClassBytes proxy class bytes
   * @param interfaces proxy interfaces
   *
   * @return defined class or <b>null</b>
   */
  public static Class<?> getProxyClass(
          ClassLoader loader,
          String proxyClassName,
          byte[] proxyClassBytes,
          Class<?>[] interfaces) {

    // Return null if
    // 1) reloading not activated, or
    // 2) none of interfaces are reloadable
    if (!RebelConfig.isActive()) {
      // A null result means this class did not define the proxy.
      return null;
    } else if (!ReloaderUtil.existsReloadableClassHierarchy(interfaces)) {
      if (log.isTraceEnabled()) log.trace("Rejected "+proxyClassName+"@"+ MiscUtil.identityToString(loader)+" - no reloadable interfaces: "+MiscUtil.identityToString(interfaces));
      return null;
    }

    return defineProxyClass(loader, proxyClassName, proxyClassBytes);
  }

  /**
   * Defines the proxy class and registers it for reloading.
   *
   * @param loader class loader
   * @param proxyClassName proxy class name
   * @param proxyClassBytes proxy class bytes
   *
   * @return defined class or <b>null</b>
   */
  private static Class<?> defineProxyClass(ClassLoader loader, String proxyClassName, byte[] proxyClassBytes)
  {
    Class
      ret = null;

    try
    {
      Class c = defineReloadableProxy(loader, proxyClassName, proxyClassBytes);

      if (c != null) {
        // Registration happens only after a successful define. A null from the integration means
        // nothing is watched.
        registerProxy(c);
        ret = c;
      }
      else {
        if (log.isTraceEnabled()) {
          log.trace("Rejected " + proxyClassName+"@"+MiscUtil.identityToString(loader) + " - class loader not registered");
        }
      }
    }
    catch (Throwable e)
    {
      // Any throwable is logged and turned into a null result, so callers never see the failure.
      log.echo("Could not define reloadable class '" + proxyClassName + "'");
      log.errorEcho(e);
    }

    return ret;
  }

  /**
   * Defines reloadable class proxy.
   *
   * @param loader class loader
   * @param proxyClassName proxy class name
   * @param proxyClassBytes proxy class bytes
   *
   * @return defined class or <b>null</b>
   */
  private static Class<?> defineReloadableProxy( ClassLoader loader, String proxyClassName, byte[] proxyClassBytes ) {
    return integration.defineReloadableClass( loader, proxyClassName, proxyClassBytes, null);
  }

  private static void registerProxy(Class<?> c) {
    // Listens on the proxy's interfaces, so a change to any of them regenerates this proxy.
    reloader .addDependencyReloadListener(c, c.getInterfaces(), listener);
    if (log.isEnabled()) {
      log.log("Watching proxy class " + MiscUtil.identityToString(c) + " for changes: " + MiscUtil.identityToString(c.getInterfaces()));
    }
  }

  public int priority() {
    // Also used as the level passed to blockReloadListeners in onClassEvent.
    return 999990;
  }

  public void onClassEvent(int eventType, Class klass) {
    if (log.isEnabled()) {
      log.log("Regenerating proxy class '"+klass.getName()+"'");
    }

    // Blocks reload listeners at this listener's priority before any regeneration is attempted.
    ReloaderFactory.getInstance().blockReloadListeners(priority());

    byte[] bytes;
    try {
      // Bytes are generated under the existing class name from the interfaces of the already
      // defined class.
      bytes = generateProxyBytes(klass.getName(), klass.getInterfaces());
    }
    catch (Throwable e) {
      log.echo("Could not regenerate proxy class '" + klass.getName() + "'");
      log.errorEcho(e);
      // On failure the current definition stays in place and no reload check runs.
      return;
    }

    if (log.isEnabled()) {
      log.log("Redefining proxy class '" + klass.getName() + "'");
    }
    try {
      integration.redefineReloadableClass(klass, bytes);

      // The reload check runs only after a successful redefinition.
      reloader.checkAndReload(klass);
    } catch (Throwable e) {
      log.echo("Could not redefine proxy class '" + klass.getName() + "'");
      log.errorEcho(e);
    }
  }

  private static byte[] generateProxyBytes(String className, Class<?>[] intfs) {
    // Copies the interfaces so the class's own array is untouched. Only the first occurrence of
    // the excluded marker is removed.
    List all = new ArrayCollection(java.util.Arrays.asList(intfs));
    all.remove(excludedClass);
    Class<?>[] clazz = (Class<?>[]) all.toArray(new Class[0]);

    return ProxyGenerator.generateProxyClass(className, clazz);
  }


  /**
   * Sorts the proxy methods so that their order is consistent.
   *
   * @param methods methods to sort
   * @return the passed array
   */
  public static Method[] sortMethods( Method[] methods ) {
    // Empty arrays skip timing and sorting.
    if( methods.length==0 )
      return methods;

    PerfTimer timer = PerfTimer.createStopWatch("Reflection#sortProxyClassMethods");
    try {
      // Sorts in place and returns the same array.
      ArrayUtil.sort( methods, new MethodComparator() );
      return methods;
    }
    finally {
      if (timer != null) {
        timer.stop();
      }
    }
  }

}
