/*
 * Keeps Guice singletons in step with reloaded classes. Singleton scope wrappers register
 * themselves through registerSingleton. It files each one under the injector held in a
 * thread-local that callers set beforehand with setCurrentInjector; registerInjector keeps a
 * separate list of injectors. When a class reloads, onClassEvent walks every listed injector and
 * lets it drop cached state for that class if it implements JrRemove. For each singleton whose key
 * has that raw type, it then either discards the instance so it is rebuilt or injects members into
 * the existing one. onDestroy detaches the listener and empties the shared static collections.
 */
package com.google.inject;

import com.google.inject.SingletonScopeWrapper.ProviderWrapper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.ClassEventListenerUtil;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class GuiceComponentReloader implements ClassEventListener, ClassLoaderDestructionListener {

  private static final Logger log = LoggerFactory.getLogger("Guice");

  private static final String RELOAD = "GuiceReloader";

  private static final List<Injector> injectors = new CopyOnWriteArrayList<Injector>();
  /**
   * Singleton wrappers per injector, keyed by binding key; both levels are synchronized wrappers,
   * so iterating an inner map must hold that map's own lock.
   */
  private static final Map<Injector, Map<Key<?>, SingletonScopeWrapper.ProviderWrapper<?>>> singletons = Collections.synchronizedMap(new HashMap<Injector, Map<Key<?>, SingletonScopeWrapper.ProviderWrapper<?>>>());
  /**
   * Injector that registerSingleton files new singletons under; if setCurrentInjector was never
   * called on this thread it is null, and such entries are filed under a null key that
   * onClassEvent never looks up.
   */
  private static final ThreadLocal<Injector> currentInjector = new ThreadLocal<Injector>();
  /**
   * Kept as a field so onDestroy removes the same listener object that the constructor added.
   */
  private final ClassEventListener reloaderRef = ClassEventListenerUtil.bindContextClassLoader(this);

  public GuiceComponentReloader() {
    ReloaderFactory.getInstance().addClassReloadListener(reloaderRef);
    // The destruction callback is registered through weakCDL against this class's loader and leads
    // to onDestroy.
    IntegrationFactory.getInstance().addClassLoaderDestructionListener(
        this.getClass().getClassLoader(), WeakUtil.weakCDL(this)
    );
  }

  public int priority() {
    return 999000;
  }

  public void onClassEvent(int eventType, Class klass) {
    // injectors is copy-on-write, so an injector registered during this loop neither throws nor
    // joins the current pass.
    for (Injector i : injectors) {
      if (i instanceof JrRemove) ((JrRemove) i).jrremove(klass);
      Map<Key<?>, ProviderWrapper<?>> is = singletons.get(i);
      if (is != null) {
        // Copied under the map's own lock so the loop below cannot race registerSingleton or throw
        // ConcurrentModificationException; singletons registered after the copy are skipped for
        // this event.
        synchronized (is) {
          is = new HashMap<Key<?>, ProviderWrapper<?>>(is);
        }
        for (Map.Entry<Key<?>, ProviderWrapper<?>> e : is.entrySet()) {
          // Matching is by exact raw type, so a key bound to a subtype or an interface of klass is
          // left untouched.
          if (e.getKey().getRawType() == klass) {
            MonitorUtil.enter(RELOAD);
            try {
              boolean refresh; // do we need to replace instance?
              // A constructor is only stored when the Guice 1 reflective lookup succeeded, so its
              // presence selects this path.
              if (e.getValue().getConstructor() != null) { // Guice 1.x
                Constructor c = References.getGuice1Constructor(i, klass);
                // Signatures are compared as text: a constructor that gained a parameter prints
                // differently and forces a rebuild, while an identical one keeps the instance; the
                // new constructor is stored either way for the next comparison.
                refresh = !e.getValue().getConstructor().toString().equals(c.toString());
                e.getValue().setConstructor(c);
              } else { // Guice 2.x
                JrBindingImpl b = (JrBindingImpl) i.getBinding(e.getKey());
                // A missing binding counts as no refresh, which falls back to member injection
                // below.
                refresh = b != null && b.jrRefresh();
              }
              log.info("Reconfiguring singleton for class '" + klass.getName() + "' refresh = " + refresh);
              if (refresh) { // replace instance
                // Drops the cached instance so the next get builds one from the new code.
                e.getValue().reset();
              } else { // re-inject new code into existing instance
                // Only done after an instance was produced, since calling get earlier would create
                // it here.
                if (e.getValue().isInitialized()) i.injectMembers(e.getValue().get());
              }
            } catch (Exception ex) {
              // A failure for one singleton is logged and the loop goes on with the remaining
              // entries and injectors.
              log.error("Recreate failed for '" + klass.getName() + "' with : " + ex.getMessage(), ex);
            } finally {
              // Exit sits in finally so every enter is paired, even when recreation fails.
              MonitorUtil.exit(RELOAD);
            }
          }
        }
      }
    }
  }

  /**
   * Returns the previous injector so a caller can restore it after a nested creation.
   */
  public static Injector setCurrentInjector(Injector injector) {
    Injector prev = currentInjector.get();
    currentInjector.set(injector);
    return prev;
  }

  public static void registerInjector(Injector injector) {
    injectors.add(injector);
  }

  public static <T> void registerSingleton(Key<T> key, ProviderWrapper<T> singleton) {
    Class<?> raw = key.getRawType();

    // Singletons of classes the reloader does not consider reloadable are never tracked, so
    // reloads cannot reach them.
    if (!ReloaderFactory.getInstance().isReloadableClass(raw)) return;

    Injector injector = currentInjector.get();
    log.info("Register singleton '{}'", raw.getName());
    Map<Key<?>, ProviderWrapper<?>> injectorSingletons;

    // Locks the outer map so two threads registering for one injector share a single inner map
    // instead of one replacing the other.
    synchronized (singletons) {
      injectorSingletons = singletons.get(injector);
      if (injectorSingletons == null) {
        if (References.isGuice1()) { // Guice 1.x
          injectorSingletons = Collections.synchronizedMap(new HashMap<Key<?>, ProviderWrapper<?>>());
        } else { // Guice 2+
          // On Guice 2+ keys are held weakly, so an entry disappears once its key is no longer
          // referenced elsewhere.
          injectorSingletons = Collections.synchronizedMap(new WeakHashMap<Key<?>, ProviderWrapper<?>>());
        }
        singletons.put(injector, injectorSingletons);
      }
    }

    // The stored constructor is what onClassEvent later compares the reloaded one against.
    singleton.setConstructor(References.getGuice1Constructor(injector, key.getRawType())); // null on Guice 2+
    injectorSingletons.put(key, singleton);
  }

  /**
   * Returns Guice 1's InjectorImpl.getConstructor(Class) made accessible, or null after logging
   * when the class or method is absent.
   */
  private static Method getGuice1InjectorImplgetConstructor() {
    try {
      // Guice 1.x classes, looked up by name as later versions do not hold them
      Method m = Class.forName("com.google.inject.InjectorImpl").getDeclaredMethod("getConstructor", Class.class);
      m.setAccessible(true);
      return m;
    } catch (NoClassDefFoundError | ClassNotFoundException e) {
      log.info("Guice 2+ InjectorImpl not found");
    } catch (Exception e) {
      log.info("Guice 2+ InjectorImpl.getConstructor not found");
    }
    return null;
  }

  /**
   * First select the method to use for getting the singleton constructor:
   * Guice 1: constructorInjector.findConstructorIn((InjectorImpl) injector, (Class) clazz);
   */
  private static class References {
    /**
     * Both lookups run once, when References is first initialized; the Guice 1 path needs both to
     * be non-null.
     */
    private final static Method injectorImplgetConstructor = getGuice1InjectorImplgetConstructor();
    private final static Method constructorInjectorfindConstructorIn = getGuice1ConstructorInjectorfindConstructorIn();

    private static Method getGuice1ConstructorInjectorfindConstructorIn() {
      try {
        Method m = Class.forName("com.google.inject.ConstructorInjector").getDeclaredMethod("findConstructorIn",
            Class.forName("com.google.inject.InjectorImpl"), Class.class);
        m.setAccessible(true);
        return m;
      } catch (NoClassDefFoundError | ClassNotFoundException e) {
        log.info("Guice 2+ InjectorImpl or ConstructorInjector not found");
      } catch (Exception e) {
        log.info("Guice 2+ ConstructorInjector.findConstructorIn not found");
      }
      return null;
    }

    /**
     * Chains the two reflective calls: the injector yields a constructor injector for the class,
     * which is then asked for the constructor; null when either method is missing or a call fails.
     */
    static <T> Constructor getGuice1Constructor(Injector injector, Class<T> key) {
      if (injectorImplgetConstructor != null && constructorInjectorfindConstructorIn != null) {
        try {
          Object constructorInjector = injectorImplgetConstructor.invoke(injector, key);
          Object constructor = constructorInjectorfindConstructorIn.invoke(constructorInjector, injector, key);
          return (Constructor) constructor;
        } catch (Exception e) {
          log.info("Constructor lookup failed for " + key + " : " + e.getMessage(), e);
        }
      }
      return null;
    }

    static boolean isGuice1() {
      // Same test as the guard in getGuice1Constructor, so the map kind chosen in
      // registerSingleton matches whether constructors can be found.
      return injectorImplgetConstructor != null && constructorInjectorfindConstructorIn != null;
    }
  }

  public void onDestroy(ClassLoader cl) {
    ReloaderFactory.getInstance().removeClassReloadListener(reloaderRef);
    // These collections are static and shared by all instances, so destroying one clears tracking
    // for every instance.
    injectors.clear();
    singletons.clear();
    log.info(MiscUtil.identityToString(this) + " destroyed.");
  }
}
