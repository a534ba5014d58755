/*
 * Static helpers for reloading bean classes in a Weld 2 container. They rebuild a class's enhanced
 * annotated type after clearing Weld's shared-object and reflection caches. They mark beans dirty
 * and pass them to the reloader registered in the bean manager's services, and they re-register a
 * bean's observer methods. Two lookup caches per bean manager, one for managed beans and one for
 * session beans, let a caller find an existing bean with the same class and qualifiers instead of
 * creating another; cleanCache empties both. Reflection chooses between differing Weld method
 * signatures at run time.
 */
package org.zeroturnaround.jrebel.weld2.helper;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.jboss.weld.annotated.enhanced.EnhancedAnnotatedMethod;
import org.jboss.weld.annotated.enhanced.EnhancedAnnotatedType;
import org.jboss.weld.annotated.slim.AnnotatedTypeIdentifier;
import org.jboss.weld.annotated.slim.backed.BackedAnnotatedType;
import org.jboss.weld.bean.AbstractClassBean;
import org.jboss.weld.bean.ManagedBean;
import org.jboss.weld.bean.RIBean;
import org.jboss.weld.bean.SessionBean;
import org.jboss.weld.bootstrap.JrBeanManagerImpl;
import org.jboss.weld.bootstrap.JrReloadable;
import org.jboss.weld.bootstrap.ObserverInitializationContext;
import org.jboss.weld.event.ObserverFactory;
import org.jboss.weld.event.ObserverMethodImpl;
import org.jboss.weld.manager.BeanManagerImpl;
import org.jboss.weld.resources.ClassTransformer;
import org.jboss.weld.resources.ReflectionCache;
import org.jboss.weld.resources.SharedObjectCache;
import org.jboss.weld.util.BeanMethods;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.enterprise.JrInjectionPoint;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.jrebel.weld2.Weld2Reloader;

/**
 * Utility class.
 */
public class Weld2BeanReloadHelper {

  private static final Logger log = LoggerFactory.getLogger("Weld2");

  /**
   * Weld2 managed bean lookup cache. We cache the managed beans by bean class and qualifiers. Beans are injectable differently based on
   * what qualifiers are used.
   */
  private static final Cache managedBeanCache = new Cache(ManagedBean.class);

  /**
   * Same lookup structure as managedBeanCache, but filled only with beans whose runtime class is
   * assignable to SessionBean.
   */
  private static final Cache sessionBeanCache = new Cache(SessionBean.class);

  /**
   * Resolved once when the class loads and stays null when neither field name is found; getBeans
   * reads it to reach the bean manager's raw bean collection.
   */
  private static final Field beanManagerImplBeans = getBeanManagerImplBeans();

  /**
   * Gets the field holding the beans of the bean manager implementation, trying "beanSet" first and then "beans".
   */
  private static Field getBeanManagerImplBeans() {
    Field f = ReflectionUtil.getDeclaredField(BeanManagerImpl.class, "beanSet");
    if (f == null) {
      f = ReflectionUtil.getDeclaredField(BeanManagerImpl.class, "beans");
    }
    return f;
  }

  /**
   * Both caches come from the bean manager's services and are emptied, so that types built
   * afterwards do not reuse entries computed before the reload.
   */
  public static void clearSharedObjectAndReflectionCaches(BeanManagerImpl beanManager) {
    SharedObjectCache soc = SharedObjectCache.instance(beanManager);
    soc.cleanup();
    ReflectionCache rc = beanManager.getServices().get(ReflectionCache.class);
    rc.cleanup();
  }

  /**
   * Loads the enhanced annotated type of the class so it will be injectable.
   * 
   * @param clazz
   *          annotated Type
   * @param beanManager
   *          the Weld2 bean manager
   */
  public static <T> EnhancedAnnotatedType<? extends T> loadEnhancedAnnotationType(Class<T> clazz, BeanManagerImpl beanManager,
      String bdaId) {
    // Clearing comes first because the same cache instances are then handed to BackedAnnotatedType
    // construction below.
    clearSharedObjectAndReflectionCaches(beanManager);
    SharedObjectCache soc = SharedObjectCache.instance(beanManager);
    ReflectionCache rc = beanManager.getServices().get(ReflectionCache.class);
    BackedAnnotatedType<? extends T> weldType = getBackedAnnotatedType(clazz, soc, rc, bdaId, beanManager);
    ClassTransformer classTransformer = ClassTransformer.instance(beanManager);
    // The class transformer turns the backed type into the enhanced form that bean and observer
    // creation consume.
    return classTransformer.getEnhancedAnnotatedType(weldType);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static <T> BackedAnnotatedType<? extends T> getBackedAnnotatedType(Class<T> javaClass,
      SharedObjectCache sharedObjectCache, ReflectionCache reflectionCache, String bdaId, BeanManagerImpl beanManager) {
    // Two signatures of the static BackedAnnotatedType.of factory are tried: a four-argument form
    // taking only the bda id, and a five-argument form that also takes the context id before the
    // bda id.
    Class[] weld20 = new Class[] {Class.class, SharedObjectCache.class, ReflectionCache.class, String.class};
    Class[] weld21 = new Class[] {Class.class, SharedObjectCache.class, ReflectionCache.class, String.class, String.class};
    try {
      // A NoSuchMethodException here selects the five-argument path, while invocation or access
      // failures of the four-argument form are wrapped and rethrown.
      Method method = BackedAnnotatedType.class.getDeclaredMethod("of", weld20);
      return (BackedAnnotatedType)method.invoke(null, javaClass, sharedObjectCache, reflectionCache, bdaId);
    } catch (NoSuchMethodException e) {
      Method method = null;
      try {
        method = BackedAnnotatedType.class.getDeclaredMethod("of", weld21);
        // The context id comes from getContextId, which returns null when that method cannot be
        // called, so null is then passed as the context id.
        return (BackedAnnotatedType)(method.invoke(null, javaClass, sharedObjectCache, reflectionCache, getContextId(beanManager),
              bdaId));
      } catch (Exception e2) {
        throw new RuntimeException("Weld 2.1.x BackedAnnotatedType.of(...) failed with:", e2);
      }
    } catch (InvocationTargetException e) {
      throw new RuntimeException("Weld 2.0.x BackedAnnotatedType.of(...) failed with:", e);
    } catch (IllegalAccessException e) {
      throw new RuntimeException("Weld 2.0.x BackedAnnotatedType.of(...) failed with:", e);
    }

  }

  /**
   * The method is looked up with getDeclaredMethod on the bean manager's runtime class, so a
   * method declared only in a superclass is not found; any failure is logged at info level and
   * yields null.
   */
  private static String getContextId(BeanManagerImpl beanManager) {
    try {
      Method method = beanManager.getClass().getDeclaredMethod("getContextId");
      return (String)method.invoke(beanManager);
    } catch (Exception e) {
      log.info("getContextId() failed on bean manager " + beanManager + " with:" + e);
    }
    return null;
  }

  /**
   * Marks the bean dirty and hands it to the Weld2 reloader.
   */
  public static void markDirty(JrReloadable reloadable) {
    // The dirty check means the reloader is told only when a bean goes from clean to dirty, so
    // repeated calls on an already dirty bean do nothing.
    if (!reloadable.jrIsDirty()) {
      reloadable.jrMarkDirty();
      // The reloader is fetched from the bean manager's services on each call; if it is absent,
      // the bean stays marked dirty and only a warning is logged.
      Weld2Reloader reloader = reloadable.getBeanManager().getServices().get(Weld2Reloader.class);
      if (reloader != null) {
        reloader.markDirty(reloadable);
      } else {
        log.warn(Weld2Reloader.class.getName() + " not found via container registry");
      }
    }
  }

  /**
   * Mark beans dirty whose injection points can accept the altered bean.
   */
  @SuppressWarnings("unchecked")
  public static void markInjectionPointDirty(JrReloadable changedBean, Set<Annotation> oldQualifiers) {
    BeanManagerImpl beanManager = changedBean.getBeanManager();
    Class<?> changedBeanClass = changedBean.getBeanClass();

    for (Object bean : beanManager.getBeans()) {
      // Only JrReloadable beans whose bean class the reloader treats as reloadable are examined;
      // all other beans of the manager are skipped.
      if (bean instanceof JrReloadable && ReloaderFactory.getInstance().isReloadableClass(((JrReloadable)bean).getBeanClass())) {
        Set<JrInjectionPoint> injectionPoints = (Set) ((JrReloadable)bean).getInjectionPoints();
        for (JrInjectionPoint ip : injectionPoints) {
          // A point matches when its type is a plain Class (parameterized types are skipped) that
          // the changed class is assignable to, and its qualifiers are a subset of either the new
          // or the old qualifier set. Checking the old set catches points bound before a qualifier
          // change. Example: a point of type Service with @Fast matches a changed FastService
          // whose old qualifiers held @Fast, even if the new ones drop it.
          if (ip.getType() instanceof Class && ((Class<?>)ip.getType()).isAssignableFrom(changedBeanClass)
              && (changedBean.getQualifiers().containsAll(ip.getQualifiers()) || oldQualifiers.containsAll(ip.getQualifiers()))) {
            log.info("Marking {} dirty, because it's endpoint with {} can accept {}", new Object[] {bean, ip.getType(), changedBeanClass});
            markDirty((JrReloadable)bean);
            // One matching point is enough to mark the bean, so its remaining points are not
            // checked.
            break;
          }
        }
      }
    }
  }

  /**
   * Returns the names not yet in loadedClasses, sorted and deduplicated by the TreeSet, and
   * records every name in loadedClasses as a side effect. Example: classes [B, A, B] with
   * loadedClasses {A} yields [B] and leaves loadedClasses as {A, B}.
   */
  public static Iterable<String> filterClasses(Iterable<String> classes, Set<String> loadedClasses) {
    final Set<String> classesSet = new TreeSet<String>();
    for (String className : classes) {
      if (!loadedClasses.contains(className)) {
        classesSet.add(className);
      }
      loadedClasses.add(className);
    }
    if (!classesSet.isEmpty()) {
      log.info("Loading new bean classes : " + Arrays.asList(classesSet.toArray()));
    }
    // The returned iterable is backed by the private set, so each iterator call walks the same
    // filtered names.
    return new Iterable<String>() {
      public Iterator<String> iterator() {
        return classesSet.iterator();
      }
    };
  }

  @SuppressWarnings("unchecked")
  private static Collection<Object> getBeans(BeanManagerImpl beanManager) {
    try {
      // Reads the collection straight from the bean manager field resolved at class load, and any
      // reflective failure is wrapped in a RuntimeException.
      return (Collection<Object>)beanManagerImplBeans.get(beanManager);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Drops the maps for every bean manager, so the next lookup rebuilds them from the manager's
   * current beans.
   */
  public static void cleanCache() {
    sessionBeanCache.clear();
    managedBeanCache.clear();
  }

  /**
   * Returns the cached managed bean for this class only if its qualifier set equals the given one
   * exactly; a subset or superset does not count, and an unknown class gives null. The first call
   * for a bean manager fills its cache inside cacheLookup.
   */
  public static ManagedBean<?> findMatchingExistingManagedBean(Class<?> beanClass, Set<Annotation> qualifiers, BeanManagerImpl beanManager) {
    Map<Class<?>, Map<Set<Annotation>, Object>> cache = managedBeanCache.cacheLookup(beanManager);
    Map<Set<Annotation>, Object> beans = cache.get(beanClass);
    if (beans == null) {
      return null;
    }

    for (Map.Entry<Set<Annotation>, Object> entry : beans.entrySet()) {
      if (qualifiers.equals(entry.getKey())) {
        ManagedBean<?> bean = (ManagedBean<?>)entry.getValue();
        log
            .info(
                "Preventing creation of a new managed bean in order to avoid potential AmbiguousResolutionException. Existing bean ID: {}",
                bean.getId());
        return bean;
      }
    }
    return null;
  }

  /**
   * Mirrors the managed-bean lookup against the session bean cache, reading the bean id through
   * JrReloadable.
   */
  public static SessionBean<?> findMatchingExistingSessionBean(Class<?> beanClass, Set<Annotation> qualifiers, BeanManagerImpl beanManager) {
    Map<Class<?>, Map<Set<Annotation>, Object>> cache = sessionBeanCache.cacheLookup(beanManager);
    Map<Set<Annotation>, Object> beans = cache.get(beanClass);
    if (beans == null) {
      return null;
    }

    for (Map.Entry<Set<Annotation>, Object> entry : beans.entrySet()) {
      if (qualifiers.equals(entry.getKey())) {
        SessionBean<?> bean = (SessionBean<?>)entry.getValue();
        log.info("Preventing creation of a new session bean in order to avoid potential AmbiguousResolutionException. Existing bean ID: {}",
            ((JrReloadable)bean).getId());
        return bean;
      }
    }
    return null;
  }

  public static void recreateObservers(String className, BeanManagerImpl beanManager) throws ClassNotFoundException {
    // The class is loaded through the thread context class loader without initialization, so its
    // static initializers do not run here.
    Class<?> beanType = Class.forName(className, false, Thread.currentThread().getContextClassLoader());
    recreateObservers(Arrays.asList(new Class<?>[] {beanType}), beanManager);
  }

  public static void recreateObservers(Collection<Class<?>> reloadedBeanClasses, BeanManagerImpl beanManager) throws ClassNotFoundException {
    for (Class<?> clazz : reloadedBeanClasses) {
      recreateObservers(beanManager, clazz);
    }
    // The global strict observer notifier is cleared once, after all classes have had their
    // observers replaced, rather than once per class.
    beanManager.getGlobalStrictObserverNotifier().clear();
  }

  @SuppressWarnings({"unchecked", "rawtypes", "deprecation"})
  private static void recreateObservers(BeanManagerImpl beanManager, Class<?> beanType) {
    // Beans of this type in this bean manager
    Set beans = beanManager.getBeans(beanType, new Annotation[0]);

    for (Object bean : beans) {
      // Only class-based beans are handled; other beans found for this type are left untouched.
      if (bean instanceof AbstractClassBean) {
        // The observers declared by this bean are removed first, so the registration below does
        // not leave duplicates of its old methods.
        for (Object observerMethod : beanManager.getObservers()) {
          if (observerMethod instanceof ObserverMethodImpl && bean.equals(((ObserverMethodImpl)observerMethod).getDeclaringBean())) {
            beanManager.getObservers().remove(observerMethod);
          }
        }
        // A disabled bean keeps no observers at all after the removal above.
        if (((JrBeanManagerImpl)beanManager).isBeanEnabled(bean)) {
          // the bean is enabled, add its event observers back
          EnhancedAnnotatedType<?> enhanchedType = loadEnhancedAnnotationType(beanType, beanManager, (((AnnotatedTypeIdentifier)((AbstractClassBean)bean).getAnnotated().getIdentifier()).getBdaId()));
          Collection<EnhancedAnnotatedMethod> methods = (Collection) BeanMethods.getObserverMethods(enhanchedType);
          for (EnhancedAnnotatedMethod method : methods) {
            try {
              // A failure for one method is logged, and the remaining observer methods are still
              // registered.
              ObserverMethodImpl observer = createObserverMethod(method, ((AbstractClassBean)bean), beanManager);
              ((JrBeanManagerImpl)beanManager).jrAddObserver(ObserverInitializationContext.of(observer, method));
            } catch (Exception e) {
              log.error("Unable to recreate observer for method " + method, e);
            }
          }
        }
      }
    }
  }
  
  private static ObserverMethodImpl createObserverMethod(EnhancedAnnotatedMethod method, AbstractClassBean bean, BeanManagerImpl beanManager) throws Exception {
    try {
      // The three-parameter create is tried first; a NoSuchMethodException switches to the
      // four-parameter form with false for the extra flag, and exceptions from that fallback
      // propagate to the caller.
      Method create = ObserverFactory.class.getDeclaredMethod("create", EnhancedAnnotatedMethod.class, RIBean.class, BeanManagerImpl.class);
      return (ObserverMethodImpl)(create.invoke(null, method, bean, beanManager));
    } catch (NoSuchMethodException e) {
      // fall back to the variant with an extra boolean parameter
      Method create = ObserverFactory.class.getDeclaredMethod("create", EnhancedAnnotatedMethod.class, RIBean.class, BeanManagerImpl.class, boolean.class);
      return (ObserverMethodImpl)(create.invoke(null, method, bean, beanManager, false));
    }
  }

  private static class Cache {

    private final Class<?> type;

    /**
     * Keyed by bean manager, then bean class, then qualifier set, and the values are beans of the
     * configured type.
     */
    private final Map<Object, Map<Class<?>, Map<Set<Annotation>, Object>>> beanLookupCache = new HashMap<Object, Map<Class<?>, Map<Set<Annotation>, Object>>>();

    protected Cache(Class<?> beanType) {
      this.type = beanType;
    }

    /**
     * Lookup the beans of the bean manager in the cache. If there is no entry for the bean manager then fill it up first.
     * 
     * @param beanManager
     *          the beanManager for which we are looking the contextual bean for
     */
    public synchronized Map<Class<?>, Map<Set<Annotation>, Object>> cacheLookup(BeanManagerImpl beanManager) {
      Map<Class<?>, Map<Set<Annotation>, Object>> result = beanLookupCache.get(beanManager);
      if (result == null) {
        // The initial capacity is a quarter of the manager's bean count, so 40 beans give a
        // capacity of 10.
        result = new HashMap<Class<?>, Map<Set<Annotation>, Object>>(beanManager.getBeans().size() / 4);
        beanLookupCache.put(beanManager, result);
        // The empty map is stored before it is filled, and both steps happen under this method's
        // lock.
        for (@SuppressWarnings("unchecked")
        Iterator<Object> iter = Weld2BeanReloadHelper.getBeans(beanManager).iterator(); iter.hasNext();) {
          Object bean = iter.next();
          // The check uses the runtime class of each bean object from the raw collection returned
          // by getBeans.
          if (type.isAssignableFrom(bean.getClass())) {
            JrReloadable existingBean = (JrReloadable)bean;
            Map<Set<Annotation>, Object> b = new HashMap<Set<Annotation>, Object>(2);
            b.put(existingBean.getQualifiers(), existingBean);
            // Each class gets a fresh inner map, so when two beans share a bean class, the one
            // iterated later replaces the earlier entry.
            result.put(existingBean.getBeanClass(), b);
          }
        }
      }
      return result;
    }

    public void clear() {
      beanLookupCache.clear();
    }
  }

}
