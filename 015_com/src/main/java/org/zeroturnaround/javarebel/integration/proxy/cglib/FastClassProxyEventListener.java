/*
 * Keeps generated fast-class proxies in step with reloaded classes: each primary class maps weakly
 * to its proxy, and any class event for a mapped primary triggers a reflective call to the static
 * jrRegenerateClass on the generator class. The generator is also held weakly, and an entry whose
 * proxy or generator has been collected is dropped at its next event.
 */
package org.zeroturnaround.javarebel.integration.proxy.cglib;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;

public class FastClassProxyEventListener implements ClassEventListener {
  private static final Logger log = LoggerFactory.getLogger("CgLib");
  private final Map map = new WeakHashMap();// Class -> WeakReference(Class)
  private final WeakReference fastClassGenerator; // WeakReference(Class)

  public FastClassProxyEventListener(Class fastClassGenerator) {
    log.info("Created FastClassProxyEventListener for class {}", fastClassGenerator);
    this.fastClassGenerator = new WeakReference(fastClassGenerator);
    // Registration happens in the constructor, so the instance receives class events as soon as it
    // is built.
    ReloaderFactory.getInstance().addClassReloadListener(this);
  }

  /**
   * The event type is not checked; any event for a registered primary class leads to regeneration.
   */
  public void onClassEvent(int eventType, Class cls) throws Exception {
    WeakReference proxyRef = (WeakReference) map.get(cls);
    if (proxyRef != null) {
      Class proxyClass = (Class) proxyRef.get();
      if (proxyClass != null && fastClassGenerator.get() != null) {
        regenerateProxy(cls, proxyClass);
      } else {
        map.remove(cls);
      }
    }
  }

  public void registerProxy(Class primary, Class proxy) {
    log.info("Registering FastClass proxy {} of type {}.", proxy, primary);
    map.put(primary, new WeakReference(proxy));
  }

  public void regenerateProxy(Class primary, Class proxy) {
    log.info("Regenerating FastClass proxy {} of type {}", proxy, primary);
    try {
      // Failures are logged, not thrown, so the exception never reaches onClassEvent's caller.
      ReflectionUtil.invokeStaticByArgs((Class) fastClassGenerator.get(), "jrRegenerateClass", new Object[] { primary, proxy });
    } catch (Exception e) {
      log.error("Failed to regenerate proxy", e);
    }
  }

  public int priority() {
    return 999900;
  }
}
