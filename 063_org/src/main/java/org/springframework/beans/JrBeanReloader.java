/*
 * Watches one Spring bean factory for changed classes, bean-definition files, properties and
 * property sources, and refreshes its singletons in place instead of rebuilding the factory. Class
 * events from ReloaderFactory and request callbacks both lead into reloadBeanDefinitions, which
 * holds the RELOAD_KEY monitor while reloadBeanDefinitionsInternal rechecks resources, XML
 * definitions and scanned classes, then drains the changed-class queue through processQueue and
 * the autowire queue through processNeedsAutowire. The per-thread state in changedClasses,
 * needsAutowire and reconfiguredBeans lives only for the work of one pass on one thread, while the
 * static collections hold the live reloaders and bean event listeners. Reloading stays blocked
 * until setSpringInitializing(false) is called, and destroy detaches the listeners.
 */
package org.springframework.beans;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.DependencyDescriptor;
import org.springframework.beans.factory.config.PropertyResourceConfigurer;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.JrReloadablePropertySource;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.io.Resource;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.core.type.MethodMetadata;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.spring.beans.BeanWithDefinition;
import org.zeroturnaround.javarebel.integration.spring.beans.BeansRescanner;
import org.zeroturnaround.javarebel.integration.spring.beans.ExpressionDependencyRegistry;
import org.zeroturnaround.javarebel.integration.spring.beans.FactoryBeanCompareUtil;
import org.zeroturnaround.javarebel.integration.spring.beans.PropertiesFactoryBeanHelper;
import org.zeroturnaround.javarebel.integration.spring.beans.ResourceMonitorHelper;
import org.zeroturnaround.javarebel.integration.spring.beans.XmlBeanDefinitionManager;
import org.zeroturnaround.javarebel.integration.util.ClassEventListenerUtil;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.RequestListenerUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.spring.JrBeanWrapper;
import org.zeroturnaround.javarebel.spring.JrProxyTargetProvider;
import org.zeroturnaround.javarebel.spring.SpringPluginConfiguration;
import org.zeroturnaround.javarebel.support.ResourceUtils;

/**
 * Each instance serves the bean factory given to its constructor and registers itself there as a
 * request listener, class-reload listener and class-loader-destruction listener.
 */
public final class JrBeanReloader implements RequestListener, ClassEventListener, ClassLoaderDestructionListener {

  private static final Logger log = LoggerFactory.getLogger("Spring");

  /**
   * Read once when the class is initialized. doCheckAndReloadBeanDefinitions skips a check that
   * comes sooner than this many milliseconds after lastCheck. For example, with lastCheck at 1000
   * and an interval of 3000, calls before 4000 return early unless SPRING_MUST_RELOAD is active.
   */
  private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();

  /**
   * Monitor name. When it is active on the constructing thread, the constructor leaves reloading
   * blocked so that setSpringInitializing(false) can enable it later.
   */
  public static final String CREATED_THROUGH_APPCONTEXT = "created_through_appcontext";

  /**
   * True when AbstractBeanDefinition declares getResource. Only then does
   * beforeRegisterBeanDefinition compare the source files of the old and new definitions.
   */
  private static final boolean hasAbstractBeanDefinitionResource = hasAbstractBeanDefinitionResource();
  private static final boolean ANNOTATED_BEANS_ENABLED;
  private static final boolean AUTOWIRE_BEAN_ENABLED;

  /**
   * Class references cached on first use. Each use site assigns the field through classForName
   * when it is still null and reuses it afterwards.
   */
  static Class jrBeanReloaderClass;
  static Class objectClass;
  static Class autowireCapableBeanFactoryClass;
  static Class propertiesFactoryBeanClass;
  static Class resourceClass;
  static Class propertiesLoaderSupportClass;
  static Class propertyResourceConfigurerClass;
  static Class abstractBeanDefinitionClass;
  static Class environmentClass;
  static Class valueAnnotationClass;
  static Class factoryBeanClass;

  static {
    // Both probes below start from false and turn true only if their lookup succeeds, so a missing
    // Spring type disables a feature rather than failing class initialization.
    boolean enabled = false;

    // Loads AnnotatedBeanDefinition through this class's own loader. Success turns on
    // annotated-bean handling, which covers scheduleAnnotatedBeansForReload and the @Value
    // re-injection.
    try {
      (jrBeanReloaderClass == null ? (jrBeanReloaderClass = classForName("org.springframework.beans.JrBeanReloader")) : jrBeanReloaderClass)
          .getClassLoader().loadClass("org.springframework.beans.factory.annotation.AnnotatedBeanDefinition");
      enabled = true;

      // Runs after enabled is set. If Controller cannot be loaded, annotated-bean support stays on
      // and only controllerAnnotation stays null, which turns off the controller tracking in
      // reloadBeanDefinitionsInternal.
      controllerAnnotation = (jrBeanReloaderClass == null ? (jrBeanReloaderClass = classForName("org.springframework.beans.JrBeanReloader")) : jrBeanReloaderClass)
          .getClassLoader().loadClass("org.springframework.stereotype.Controller");
    } catch (ClassNotFoundException e) {
    } catch (LinkageError e) {
    }

    ANNOTATED_BEANS_ENABLED = enabled;
    log.info("AnnotatedBeanDefinition found: " + enabled);

    enabled = false;
    // Looks for autowireBean(Object) declared on AutowireCapableBeanFactory. reprocessSingleton
    // relies on this flag to autowire a singleton that has no valid bean definition.
    try {
      (autowireCapableBeanFactoryClass == null ? (autowireCapableBeanFactoryClass = classForName("org.springframework.beans.factory.config.AutowireCapableBeanFactory"))
          : autowireCapableBeanFactoryClass).getDeclaredMethod("autowireBean", (objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass));
      enabled = true;
    } catch (SecurityException e) {
    } catch (NoSuchMethodException e) {
    }

    log.info("AutowireCapableBeanFactory.autowireBean() found: " + enabled);
    AUTOWIRE_BEAN_ENABLED = enabled;
  }

  /**
   * Built by WeakUtil and wrapped for synchronized access. The static
   * checkAndReloadBeanDefinitions iterates over an array copy of it, so reloaders added meanwhile
   * do not disturb the loop.
   */
  private static final Collection springBeanReloaders = Collections.synchronizedSet(WeakUtil.createWeakHashSet());

  /**
   * Receives the class sets from beansMayHaveChanged and is iterated through an array copy in the
   * same way as springBeanReloaders.
   */
  private static final Collection springBeanEventListeners = Collections.synchronizedSet(WeakUtil.createWeakHashSet());

  /**
   * Per thread, a map from bean factory to the bean instances already passed to configureBean.
   * reloadBeanDefinitions clears it before and after each pass, so a bean is reconfigured at most
   * once per pass.
   */
  private static final ThreadLocal reconfiguredBeans = new ThreadLocal();


  /**
   * The identity string of this class is appended, so each loaded copy of the class gets its own
   * monitor name.
   */
  private static final String RELOAD_KEY = "SPRING_RELOAD" + MiscUtil.identityToString((jrBeanReloaderClass == null ? (jrBeanReloaderClass =
      classForName("org.springframework.beans.JrBeanReloader")) : jrBeanReloaderClass));
  private static final String SCOPED_BEAN_KEY = "SPRING_SCOPED_BEAN_KEY" + MiscUtil.identityToString((jrBeanReloaderClass == null ? (jrBeanReloaderClass =
      classForName("org.springframework.beans.JrBeanReloader")) : jrBeanReloaderClass));
  public static final Object SCOPED_BEAN_CREATION_FAILURE = new Object();
  public static final ThreadLocal disableMetadataCaching = new ThreadLocal();

  /**
   * <code>true</code> while Spring is initializing.
   */
  private volatile boolean springInitializing = true;

  /**
   * Per-thread ordered set of classes waiting for reprocessing. queueClassChanged creates it on
   * first use, and processQueue sets it back to null once it is empty.
   */
  private final ThreadLocal changedClasses = new ThreadLocal();

  /**
   * Per-thread ordered set of bean names to repopulate. Duplicates collapse, and the names are
   * drained by processNeedsAutowire().
   */
  private final ThreadLocal needsAutowire = new ThreadLocal();

  /**
   * Set to TRUE on the queuing thread when a changed class is a PropertyResourceConfigurer.
   * isPropertyResourceConfigurerBeanDefChanged reads the value and resets it.
   */
  private final ThreadLocal propertyResourceConfigurerBeanDefChanged = new ThreadLocal();

  private final JrDefaultListableBeanFactory beanFactory;
  private final ClassEventListener classReloaderRef;
  private final RequestListener requestListener;
  private final XmlBeanDefinitionManager xmlBeanDefManager;
  private final ExpressionDependencyRegistry expressionDependencyRegistry;
  private final JrBeanCreationListenerGroup beanCreationListeners;
  /**
   * Class events for classes that have singletons. They are guarded by synchronizing on the set
   * itself, and processClassEvents copies and clears them in one locked step.
   */
  private final Set classEvents = new LinkedHashSet();
  /**
   * Classes with no singleton instance, kept only for the current pass. They are used to spot
   * changed controllers and are cleared in the finally block of reloadBeanDefinitionsInternal.
   */
  private final Set nonSingletonClassEvents = new LinkedHashSet();
  /**
   * Handed out through getRefreshLock. Nothing in this class locks on it.
   */
  private final Object REFRESHLOCK = new Object();
  private volatile long lastCheck = System.currentTimeMillis();
  /**
   * Becomes true on the first beforeRequest. From then on onClassEvent only queues events and
   * leaves processing to the next request check.
   */
  private volatile boolean hasRequestIntegration;
  /**
   * Set by class events, added definitions and changed definitions. reloadBeanDefinitionsInternal
   * runs the configuration post processor once when it is set and then resets it.
   */
  private volatile boolean needsConfigurationPostProcessing;
  private volatile boolean destroyed = false;

  /**
   * The identity string of the bean factory. It is used in log lines and by child reloaders when
   * they register with this one.
   */
  private final String id;

  /**
   * Child factories that found this reloader through their parent factory in registerWithParent.
   */
  private final Collection childBeanFactories = Collections.synchronizedSet(WeakUtil.createWeakHashSet());

  private static Class controllerAnnotation;
  private static boolean TEST;

  static {
    if (ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks")) {
    }
    TEST = false;
  }

  /**
   * Latches to true once getAnnotatedMethods throws NoSuchMethodError. From then on
   * hasConstructorSignatureChanged only compares constructor argument values.
   */
  private volatile boolean annotationMetadataMethodNotFound;
  /**
   * Monitor held while compareBeanDefinition runs. processBeanName checks it to strip generated
   * name suffixes only during a comparison.
   */
  private static final String BEAN_COMPARE_KEY = "spring-bean-compare-" + MiscUtil.identityToString((JrBeanReloader.jrBeanReloaderClass == null ? (JrBeanReloader.jrBeanReloaderClass =
      classForName("org.springframework.beans.JrBeanReloader")) : JrBeanReloader.jrBeanReloaderClass));

  public JrBeanReloader(ConfigurableListableBeanFactory bf) {
    // The cast assumes the factory is a JrDefaultListableBeanFactory. Any other factory type fails
    // here with a ClassCastException before any registration happens.
    beanFactory = (JrDefaultListableBeanFactory) bf;
    id = MiscUtil.identityToString(beanFactory);

    springBeanReloaders.add(this);

    // The class and request listeners are bound to the context class loader first, and the bound
    // references are what get registered and later removed in destroy.
    classReloaderRef = ClassEventListenerUtil.bindContextClassLoader(this);
    xmlBeanDefManager = new XmlBeanDefinitionManager(beanFactory);
    beanCreationListeners = new JrBeanCreationListenerGroup((DefaultListableBeanFactory) beanFactory);
    requestListener = RequestListenerUtil.bindContextClassLoader(this);
    RequestIntegrationFactory.getInstance().addRequestListener(requestListener);
    ReloaderFactory.getInstance().addClassReloadListener(classReloaderRef);

    Integration integration = IntegrationFactory.getInstance();

    // Destruction listeners are registered for both the factory's own class loader and its bean
    // class loader, so either one going away calls onDestroy.
    integration.addClassLoaderDestructionListener(bf.getClass().getClassLoader(), WeakUtil.weakCDL(this));
    integration.addClassLoaderDestructionListener(bf.getBeanClassLoader(), WeakUtil.weakCDL(this));

    /*
     * Pre-load stuff related to PropertiesFactoryBean.
     */
    try {
      (propertiesFactoryBeanClass == null ? (propertiesFactoryBeanClass = classForName("org.springframework.beans.factory.config.PropertiesFactoryBean"))
          : propertiesFactoryBeanClass).getName();
      (resourceClass == null ? (resourceClass = classForName("org.springframework.core.io.Resource")) : resourceClass).getName();
      (propertiesLoaderSupportClass == null ? (propertiesLoaderSupportClass = classForName("org.springframework.core.io.support.PropertiesLoaderSupport"))
          : propertiesLoaderSupportClass).getName();
    } catch (Throwable e) {
      // A failure while resolving the PropertiesFactoryBean-related classes above is only logged,
      // and construction continues.
      log.info("Problem with preloading classes: {} ", e.getMessage());
    }

    expressionDependencyRegistry = new ExpressionDependencyRegistry();

    // Runs after every field is set, because the parent reloader stores this factory in its
    // childBeanFactories.
    registerWithParent();

    // If the app-context monitor is active, reloading waits for an external
    // setSpringInitializing(false). Otherwise it is enabled now unless the factory is an
    // XmlBeanFactory, which stays blocked.
    if (!MonitorUtil.isActive(CREATED_THROUGH_APPCONTEXT)) {
      if (!(beanFactory instanceof XmlBeanFactory)) {
        // Not created through an application context and not an XmlBeanFactory: enable reloading right away.
        setSpringInitializing(false);
      }
    } else {
      log.info("JrBeanReloader for {} will wait for AppContext to finish initializing before enabling reloading.", id);
    }
  }

  /**
   * Links to the parent only when the parent factory is a JrDefaultListableBeanFactory that
   * already has a reloader, and only logs otherwise. Because the target is a set, calling this
   * again does not add duplicates.
   */
  public void registerWithParent() {
    BeanFactory pbf = this.beanFactory.getParentBeanFactory();
    if (pbf != null && pbf instanceof JrDefaultListableBeanFactory) {
      JrDefaultListableBeanFactory f = (JrDefaultListableBeanFactory) pbf;
      JrBeanReloader parentReloader = f.getReloader();
      if (parentReloader != null) {
        log.debug("Registered {} with parent {}", this.id, parentReloader.getId());
        parentReloader.childBeanFactories.add(this.beanFactory);
      } else {
        log.trace("No Reloader for parent. Unable to register {} with parent {}", this.id, MiscUtil.identityToString(pbf));
      }
    } else {
      log.trace("Unable to register {} with parent {}", this.id, MiscUtil.identityToString(pbf));
    }
  }

  /**
   * Returns the live synchronized collection, so iterating it needs a lock on the collection or an
   * array copy.
   */
  public Collection getChildBeanFactories() {
    return this.childBeanFactories;
  }

  private ClassEventListener getClassReloaderRef() {
    return classReloaderRef;
  }

  /**
   * destroyed is set before destroy() runs, so the stack trace that destroy logs for other callers
   * is not written on this path.
   */
  public void onDestroy(ClassLoader cl) {
    log.info("Destroying " + MiscUtil.identityToString(this) + " because " + MiscUtil.identityToString(cl) + " is being destroyed");
    this.destroyed = true;
    destroy();
  }

  /**
   * Unregister this reloader from events, clear related caches.
   */
  public void destroy() {
    // The trace-level stack trace records who called destroy directly, rather than through class
    // loader destruction.
    if (!this.destroyed) {
      log.trace("Destroying Spring reloader trace", new Exception());
    }
    this.destroyed = true;
    // Detaches the class-reload and request listeners, stops the scanned-class manager and drops
    // the bean creation listeners. After this, onClassEvent and reloadBeanDefinitions return at
    // once because destroyed is true.
    ReloaderFactory.getInstance().removeClassReloadListener(getClassReloaderRef());
    RequestIntegrationFactory.getInstance().removeRequestListener(requestListener);
    beanFactory.getBeanFactoryData().getScannedClassManager().destroy();
    beanCreationListeners.clear();
    log.info(MiscUtil.identityToString(this) + " destroyed.");
  }

  public int priority() {
    return 999000;
  }

  public boolean rawRequest(Object context, Object request, Object response) {
    return false;
  }

  /**
   * Synchronized on this reloader, so concurrent requests run their checks one at a time. The
   * throttle in doCheckAndReloadBeanDefinitions keeps most of these calls cheap.
   */
  public synchronized void beforeRequest() {
    hasRequestIntegration = true;
    try {
      logTest("beforeRequest", true);
      log.trace("before request checking {}", this.id);
      doCheckAndReloadBeanDefinitions();
      log.trace("before request checking finished {} ", this.id);
    } catch (Throwable e) {
      // Any failure is logged and then rethrown wrapped in a RuntimeException, so a broken reload
      // surfaces in the request that started it.
      log.error("Exception caught in JrBeanReloader of " + this.id, e);
      throw new RuntimeException(e);
    }
    logTest("beforeRequest", false);
  }

  public void requestFinally() {
  }

  public static void addSpringBeanEventListener(JrBeanEventListener sbel) {
    springBeanEventListeners.add(sbel);
  }

  public static void removeSpringBeanEventListener(JrBeanEventListener sbel) {
    springBeanEventListeners.remove(sbel);
  }

  /**
   * A null or empty name list returns at once, and no listener is called.
   */
  public static void beansMayHaveChanged(ListableBeanFactory bf, Collection beanNames) {
    if (beanNames == null || beanNames.isEmpty()) {
      return;
    }
    if (log.isTraceEnabled()) {
      log.trace("Beans may have changed: {}", MiscUtil.toString(beanNames));
    }
    beansMayHaveChanged(getBeanTypes(bf, beanNames));
  }

  /**
   * Names whose type lookup throws are logged and left out. A null type returned by getType
   * becomes a null element of the set.
   */
  private static Set getBeanTypes(ListableBeanFactory bf, Collection beanNames) {
    Set classes = new HashSet();
    for (Iterator it = beanNames.iterator(); it.hasNext();) {
      String beanName = (String) it.next();
      try {
        classes.add(bf.getType(beanName));
      } catch (Throwable t) {
        log.warn("failed to list bean type for " + beanName);
      }
    }
    return classes;
  }

  /**
   * Listeners receive an unmodifiable view, and the loop walks an array copy, so listeners may add
   * or remove themselves while being notified.
   */
  private static void beansMayHaveChanged(Set classes) {
    final Set unmodifiable = Collections.unmodifiableSet(classes);
    for (Iterator it = Arrays.asList(springBeanEventListeners.toArray()).iterator(); it.hasNext();) {
      final JrBeanEventListener sbel = (JrBeanEventListener) it.next();
      sbel.beansMayHaveChanged(unmodifiable);
    }
  }

  /**
   * Queues a class for processing and updates the bean definitions of matching configuration classes.
   *
   * @param klass the class.
   * @return true if this is the first change queued.
   */
  private boolean queueClassChanged(Class klass) {
    // While SPRING_RELOAD_BLOCK is active nothing is queued, and false is returned so that no
    // reload is started.
    if (MonitorUtil.isActive("SPRING_RELOAD_BLOCK")) {
      return false;
    }
    log.trace("Queue changed class: {}", klass);
    Set queue = (Set) changedClasses.get();
    // The return value is true only when this call created the thread's queue. For example, if A
    // and then B are queued in one batch, A returns true and B returns false, so
    // processClassEvents triggers a single reload.
    boolean newQueue = queue == null;
    if (newQueue) {
      queue = new LinkedHashSet();
      changedClasses.set(queue);
    }
    queue.add(klass);
    // RELOAD_KEY is held while definitions are touched, so isReloadingBeanDefinitions is true here
    // and checkAndReloadBeanDefinitions(Object) does not start a nested reload.
    MonitorUtil.enter(RELOAD_KEY);
    try {
      if ((propertyResourceConfigurerClass == null ? (propertyResourceConfigurerClass = classForName("org.springframework.beans.factory.config.PropertyResourceConfigurer"))
          : propertyResourceConfigurerClass).isAssignableFrom(klass)) {
        this.propertyResourceConfigurerBeanDefChanged.set(Boolean.TRUE);
      }
      // Works on an array copy of the singleton entries. Each singleton whose definition carries
      // the configuration-class attribute equal to klass gets the reloaded class set on its
      // registered definition, and a definition that has already vanished is ignored.
      Object[] allSingletons = this.beanFactory.jrGetSingletons().entrySet().toArray();
      for (int i = 0; i < allSingletons.length; i++) {
        Map.Entry beanEntry = (Map.Entry) allSingletons[i];
        RootBeanDefinition bd = ((BeanWithDefinition) beanEntry.getValue()).getBeanDefinition();
        Class configurationClass = (Class) bd.getAttribute("com.talnolio.jrebel.spring.configuration.class");
        if (klass == configurationClass) {
          try {
            AbstractBeanDefinition beanDefinition = (AbstractBeanDefinition) beanFactory.getBeanDefinition((String) beanEntry.getKey());
            beanDefinition.setBeanClass(klass);

            log.debug("configurationClass match " + klass.getName());
          } catch (NoSuchBeanDefinitionException e) {

          }
        }
      }
    } finally {
      MonitorUtil.exit(RELOAD_KEY);
    }
    return newQueue;
  }

  /**
   * Queue a bean for repopulation. Does not add duplicates.
   */
  public void addNeedsAutowire(String name) {
    // Wraps the single name so that it goes through the same queue logic as the list form.
    addNeedsAutowire(Collections.singletonList(name));
  }

  /**
   * The queue belongs to the calling thread, so names queued on one thread are only repopulated by
   * a processNeedsAutowire() call on that same thread.
   */
  public void addNeedsAutowire(List names) {
    log.debug("Queueing beans for repopulation: {}", names);
    Set queue = (Set) needsAutowire.get();
    boolean newQueue = queue == null;
    if (newQueue) {
      queue = new LinkedHashSet();
      needsAutowire.set(queue);
    }
    queue.addAll(names);
  }

  /**
   * Does nothing for factories that have no reloader attached.
   */
  public static void addNeedsAutowire(JrDefaultListableBeanFactory bf, List names) {
    JrBeanReloader reloader = bf.getReloader();
    if (reloader != null) {
      reloader.addNeedsAutowire(names);
    }
  }

  private void logTest(String identifier, boolean enter) {
    // TEST is set to false in the static initializer, so these calls log nothing unless that
    // changes.
    if (TEST) {
      log.info("{}({}) JRBEANRELOADER_TEST_MONITOR {} {}", new Object[] { Thread.currentThread().getName(), (enter ? "Enter" : "Exit"), this.id, identifier });
    }
  }

  /**
   * Checks run in order: a destroyed reloader ignores the event; a locked factory held by another
   * thread drops it; a class with no singleton is only noted; otherwise the class is queued and
   * post-processing is flagged.
   */
  public void onClassEvent(int eventType, Class klass) {
    if (this.destroyed) {
      return;
    }
    if (!mayProcessClassEvent()) {
      return;
    }
    if (!beanFactory.hasSingletonClass(klass)) {
      queueNonSingletonClassChanged(klass);
      return;
    }
    logTest("onClassEvent " + klass.getName(), true);
    needsConfigurationPostProcessing = true;
    synchronized (this.classEvents) {
      this.classEvents.add(klass);
    }
    // Without a request integration no later check would pick the event up, so it is processed
    // immediately on the event thread.
    if (!hasRequestIntegration) {
      // No request integration => process events eagerly.
      processClassEvents();
    }
    logTest("onClassEvent " + klass.getName(), false);
  }

  private void queueNonSingletonClassChanged(Class klass) {
    nonSingletonClassEvents.add(klass);
  }

  private void processClassEvents() {
    logTest("processClassEvents", true);
    StopWatch sw = log.createStopWatch("JrBeanReloader.processClassEvents");
    try {
      boolean change = false;
      Set set;
      // Copying and clearing under one lock means events that arrive during processing fall into
      // the next batch instead of being lost or handled twice.
      synchronized (this.classEvents) {
        set = new LinkedHashSet(this.classEvents);
        this.classEvents.clear();
      }
      for (Iterator it = set.iterator(); it.hasNext();) {
        Class klass = (Class) it.next();
        // change becomes true if any class in the batch created the thread's queue. If the queue
        // already existed, the classes are only added and a pass that is already running handles
        // them in processQueue.
        change |= queueClassChanged(klass);
        it.remove();
      }
      if (change) {
        // When this is reached from inside reloadBeanDefinitionsInternal, RELOAD_KEY is already
        // held, so this call returns without starting a nested pass.
        reloadBeanDefinitions();
      }
    } finally {
      if (sw != null) {
        sw.stop();
      }
      logTest("processClassEvents", false);
    }
  }

  /**
   * Returns true for definitions that should be skipped. Only a non-abstract, eager singleton that
   * is not instantiated yet returns false. For example, a lazy-init singleton named "a" returns
   * true at the third check.
   */
  public static boolean checkSkipBeanDefinition(JrDefaultListableBeanFactory bf, String beanName, BeanDefinition bd) {
    if (!bd.isSingleton()) {
      log.trace("Skipping bean (non-singleton): {}", beanName);
      // Only singletons.
      return true;
    }
    if (bd.isAbstract()) {
      log.trace("Skipping bean (abstract): {}", beanName);
      // Skip abstract.
      return true;
    }
    if (bd.isLazyInit()) {
      log.trace("Skipping bean (lazy-init): {}", beanName);
      // Skip lazy-init.
      return true;
    }
    if (bf.containsSingleton(beanName)) {
      log.trace("Skipping bean (existing): {}", beanName);
      // Skip existing.
      return true;
    }
    log.trace("New singleton: {}", beanName);
    // Did not match filters, unknown bean = new singleton.
    return false;
  }

  /**
   * The reloader is looked up once per name. Factories that are not JrDefaultListableBeanFactory,
   * or that have no reloader, are skipped quietly.
   */
  public static void beanDefinitionsAdded(Object defaultListableBeanFactory, List beanNames) {
    for (Iterator i = beanNames.iterator(); i.hasNext();) {
      String beanName = (String) i.next();
      if (defaultListableBeanFactory instanceof JrDefaultListableBeanFactory) {
        JrBeanReloader reloader = ((JrDefaultListableBeanFactory) defaultListableBeanFactory).getReloader();
        if (reloader != null) {
          reloader.beanDefinitionAdded(beanName);
        }
      }
    }
  }

  private void beanDefinitionAdded(String beanName) {
    // Post-processing is flagged even for a null name; a null only skips the log line.
    needsConfigurationPostProcessing = true;
    if (beanName == null) {
      return;
    }
    log.echo("Adding bean '" + beanName + "'");
  }

  public static boolean beforeRegisterBeanDefinition(Object defaultListableBeanFactory, String name, BeanDefinition def) {
    if (defaultListableBeanFactory instanceof JrDefaultListableBeanFactory) {
      JrBeanReloader reloader = ((JrDefaultListableBeanFactory) defaultListableBeanFactory).getReloader();
      if (reloader != null) {
        return reloader.beforeRegisterBeanDefinition(name, def);
      }
    }
    return false;
  }

  /**
   * Does nothing and returns false outside a reload pass. Inside one it removes the old definition
   * and may destroy or requeue the current singleton. It returns true only when the file check
   * decides to keep the old definition.
   */
  public boolean beforeRegisterBeanDefinition(String name, BeanDefinition def) {
    if (!isReloadingBeanDefinitions()) {
      return false;
    }
    JrBeanFactoryData data;
    // The old definition comes from the live map, or else from the store of removed definitions,
    // so a definition removed earlier in the same pass can still be compared.
    BeanDefinition oldDef = (BeanDefinition) this.beanFactory.jrGetBeanDefinitionMap().get(name);
    if (oldDef == null) {
      data = this.beanFactory.getBeanFactoryData();
      oldDef = data.getRemovedBeanDefinition(name);
    }
    if (hasAbstractBeanDefinitionResource && oldDef != null) {
      File file = getFile(def);
      File oldFile = getFile(oldDef);
      // Skips the reload when the file changed and either side is not a .class file, or the class
      // names match. For example, a bean moved from a.xml to b.xml is skipped. Foo.class replaced
      // by Bar.class with differing class names goes on.
      if (file != null && !file.equals(oldFile)) {
        if (!file.getName().endsWith(".class") || oldFile == null || (!oldFile.getName().endsWith(".class")) || oldDef.getBeanClassName() == null
            || (oldDef.getBeanClassName().equals(def.getBeanClassName()))) {
          log.info("Bean '{}' loaded from '{}' instead of '{}', skip the reload", new Object[] { name, oldFile, file });
          return true;
        }
      }
    }

    // The old definition is removed on every path that reaches here, whether or not an old
    // definition was found.
    this.beanFactory.jrRemoveBeanDefinition(name);
    if (oldDef != null) {
      // Configuration-class definitions stop here after removal; queueClassChanged handles their
      // singletons by updating the bean class.
      if (oldDef.getAttribute("com.talnolio.jrebel.spring.configuration.class") != null) {
        return false;
      }
      String className = oldDef.getBeanClassName();
      // A changed bean class name means the existing singleton cannot be reconfigured, so it is
      // destroyed.
      if (className != null && (!className.equals(def.getBeanClassName()))) {
        log.info("Removing singleton due to class change: " + name + " class changed from " + className + " to " + def.getBeanClassName());
        JrConfigurationReloader.getInstance().destroyBean(beanFactory, name);
        return false;
      }
    }
    Object bean = beanFactory.getSingleton(name);
    if (bean != null) {
      log.trace("Refreshing singleton: " + name + ", class: " + bean.getClass());
      // With constructor reloading on, a singleton whose constructor arguments or autowired
      // constructor changed is destroyed so that it can be built anew.
      if (SpringPluginConfiguration.RELOAD_CONSTRUCTORS) {
        try {
          if (oldDef == null) {
            log.info("Not removing singleton as old bean definition was not found : " + name);
          } else {
            if (hasConstructorSignatureChanged(def, oldDef)) {
              log.info("Removing singleton with changed constructor arguments: " + name);
              JrConfigurationReloader.getInstance().destroyBean(beanFactory, name);
              return false;
            } else {
              log.info("Not removing singleton with unchanged constructor arguments: " + name);
            }
          }
        } catch (NoSuchBeanDefinitionException e) {
          log.error(e);
        }
      }
      // The bean's class is brought up to date before comparing definitions, so the
      // reconfiguration below uses the reloaded class.
      ReloaderFactory.getInstance().checkAndReload(bean.getClass());
      // When the definitions differ, a factory bean is destroyed if factory-bean reloading is on.
      // Any other bean has its unwrapped class queued and post-processing flagged.
      if (oldDef != null && (!compareBeanDefinition(def, oldDef))) {
        if (SpringPluginConfiguration.RELOAD_FACTORYBEANS && bean instanceof FactoryBean) {
          log.info("Removing factory bean '{}' of type '{}'", name, bean.getClass().getName());
          JrConfigurationReloader.getInstance().destroyBean(beanFactory, name);
          return false;
        } else {
          needsConfigurationPostProcessing = true;
          queueClassChanged(JrBeanWrapper.unwrap(bean).getClass());
        }
      }
    }
    return false;
  }

  private boolean hasConstructorSignatureChanged(BeanDefinition def, BeanDefinition oldDef) {
    if (!oldDef.getConstructorArgumentValues().equals(def.getConstructorArgumentValues())) {
      return true;
    }
    if (!annotationMetadataMethodNotFound && def instanceof JrScannedGenericBeanDefinition && oldDef instanceof JrScannedGenericBeanDefinition) {
      final String autowired = "org.springframework.beans.factory.annotation.Autowired";
      final String constructorName = "<init>";
      try {
        AnnotationMetadata meta = ((JrScannedGenericBeanDefinition) def).getMetadata();
        Set newMethodMetadataSet = meta.getAnnotatedMethods(autowired);
        meta = ((JrScannedGenericBeanDefinition) oldDef).getMetadata();
        Set oldMethodMetadataSet = meta.getAnnotatedMethods(autowired);

        boolean newHasAutoConst = false;
        for (Iterator it = newMethodMetadataSet.iterator(); it.hasNext();) {
          MethodMetadata data = (MethodMetadata) it.next();
          if (data.getMethodName().equals(constructorName)) {
            newHasAutoConst = true;
          }
        }

        boolean oldHasAutoConst = false;
        for (Iterator it = oldMethodMetadataSet.iterator(); it.hasNext();) {
          MethodMetadata data = (MethodMetadata) it.next();
          if (data.getMethodName().equals(constructorName)) {
            oldHasAutoConst = true;
          }
        }

        return newHasAutoConst != oldHasAutoConst;
      } catch (NoSuchMethodError e) {
        this.annotationMetadataMethodNotFound = true;
        log.warn("constructor signature change will not be detected from annotations");
      }
    }

    return false;
  }

  /**
   * Holds BEAN_COMPARE_KEY for the duration of the comparison, so processBeanName strips '#'
   * suffixes only while the definitions are compared. The monitor is released even if the
   * comparison throws.
   */
  private static boolean compareBeanDefinition(BeanDefinition def, BeanDefinition oldDef) {
    MonitorUtil.enter(BEAN_COMPARE_KEY);
    try {
      return FactoryBeanCompareUtil.isFactoryBeansEquals(def, oldDef);
    } finally {
      MonitorUtil.exit(BEAN_COMPARE_KEY);
    }
  }

  /**
   * Any failure, including a missing class or method, counts as false.
   */
  private static boolean hasAbstractBeanDefinitionResource() {
    try {
      return (abstractBeanDefinitionClass == null ? (abstractBeanDefinitionClass = classForName("org.springframework.beans.factory.support.AbstractBeanDefinition"))
          : abstractBeanDefinitionClass).getDeclaredMethod("getResource") != null;
    } catch (Throwable e) {
      return false;
    }
  }

  /**
   * Tries the resource's own getFile, then converts its URL through ResourceUtils. It returns null
   * for other definition types, for a missing resource, or when both attempts fail, and a warning
   * is logged only if the fallback also fails.
   */
  private static File getFile(BeanDefinition bd) {
    if (bd instanceof AbstractBeanDefinition) {
      Resource res = ((AbstractBeanDefinition) bd).getResource();
      if (res != null) {
        try {
          return res.getFile();
        } catch (IOException e) {
          try {
            return ResourceUtils.getFile(res.getURL());
          } catch (Exception ex) {
            // fall through...
          }
          log.warn("Failed to get file for: " + res + ": " + e.getMessage());
        } catch (Exception e) {
          log.info("Getting file for '" + res + "' failed with: " + e.getMessage(), e);
        }
      }
    }
    return null;
  }

  public static boolean isComparingBeanDefinitions() {
    return MonitorUtil.isActive(BEAN_COMPARE_KEY);
  }

  /**
   * Read and reset on the calling thread. For example, the first call after a
   * PropertyResourceConfigurer subclass is queued returns true, and a second call returns false.
   */
  public static boolean isPropertyResourceConfigurerBeanDefChanged(ConfigurableListableBeanFactory bf) {
    if (bf instanceof JrDefaultListableBeanFactory) {
      JrBeanReloader reloader = ((JrDefaultListableBeanFactory) bf).getReloader();
      if (reloader != null) {
        Boolean b = (Boolean) reloader.propertyResourceConfigurerBeanDefChanged.get();
        boolean result = b != null && b.booleanValue();
        reloader.propertyResourceConfigurerBeanDefChanged.set(Boolean.FALSE);
        return result;
      }
    }
    return false;
  }

  /**
   * Events are allowed when the factory is unlocked, or when the current thread itself holds the
   * factory lock.
   */
  private boolean mayProcessClassEvent() {
    return !beanFactory.isLocked() || Thread.holdsLock(beanFactory.getBeanFactoryLock());
  }

  /**
   * @return true if in the middle of reloading beandefs
   */
  public static boolean isReloadingBeanDefinitions() {
    return MonitorUtil.isActive(RELOAD_KEY);
  }

  /**
   * Must be paired with enableReloadingBeanDefinitions. Between the two, reloadBeanDefinitions
   * starts no pass and checkAndReloadBeanDefinitions(Object) returns early.
   */
  public static void disableReloadingBeanDefinitions() {
    MonitorUtil.enter(RELOAD_KEY);
  }

  public static void enableReloadingBeanDefinitions() {
    MonitorUtil.exit(RELOAD_KEY);
  }

  /**
   * SCOPED_BEAN_KEY is entered and exited by the pair below, and this reports whether it is
   * currently held.
   */
  public static boolean isScopedBeanAware() {
    return MonitorUtil.isActive(SCOPED_BEAN_KEY);
  }

  public static void enterScopedBeanAware() {
    MonitorUtil.enter(SCOPED_BEAN_KEY);
  }

  public static void exitScopedBeanAware() {
    MonitorUtil.exit(SCOPED_BEAN_KEY);
  }

  public static void checkAndReloadBeanDefinitions(Object defaultListableBeanFactory) {
    // Returns early when a pass is already running, so reloads triggered from inside bean
    // registration do not nest.
    if (isReloadingBeanDefinitions()) {
      return;
    }
    if (defaultListableBeanFactory instanceof JrDefaultListableBeanFactory) {
      JrBeanReloader reloader = ((JrDefaultListableBeanFactory) defaultListableBeanFactory).getReloader();
      if (reloader != null) {
        reloader.doCheckAndReloadBeanDefinitions();
      }
    }
  }

  private void doCheckAndReloadBeanDefinitions() {
    long currentTimeMillis = System.currentTimeMillis();
    // lastCheck is updated after the reload returns, so the interval counts from the end of the
    // previous check. It is updated even when reloadBeanDefinitions declined to run.
    long threshold = lastCheck + CHECK_INTERVAL;
    if (threshold > currentTimeMillis && !MonitorUtil.isActive("SPRING_MUST_RELOAD")) {
      return;
    }
    reloadBeanDefinitions();
    lastCheck = System.currentTimeMillis();
  }

  public static void checkAndReloadBeanDefinitions() {
    // Runs the throttled check on every registered reloader, in the order of an array copy of the
    // set.
    for (Iterator it = Arrays.asList(springBeanReloaders.toArray()).iterator(); it.hasNext();) {
      JrBeanReloader sbr = (JrBeanReloader) it.next();
      sbr.doCheckAndReloadBeanDefinitions();
    }
  }

  public static void queueClassChanged(Class klass, Object beanFactory) {
    if (beanFactory instanceof JrDefaultListableBeanFactory) {
      JrBeanReloader reloader = ((JrDefaultListableBeanFactory) beanFactory).getReloader();
      if (reloader != null) {
        reloader.queueClassChanged(klass);
      }
    }
  }

  private void reloadBeanDefinitions() {
    // SPRING_MUST_RELOAD overrides SPRING_RELOAD_BLOCK, but not initialization or destruction.
    if (springInitializing || destroyed || (MonitorUtil.isActive("SPRING_RELOAD_BLOCK") && !MonitorUtil.isActive("SPRING_MUST_RELOAD"))) {
      /*
       * No reloading while Spring is initializing, after destroy or while reloading is blocked.
       */
      return;
    }
    /*
     * Do not start a reload while one is already in progress.
     */
    if (!isReloadingBeanDefinitions()) {
      // The reconfigured map is cleared on entry and in finally, so beans can be reconfigured once
      // in this pass no matter what an earlier or failed pass left behind.
      MonitorUtil.enter(RELOAD_KEY);
      try {
        clearReconfigured();
        reloadBeanDefinitionsInternal();
      } finally {
        clearReconfigured();
        MonitorUtil.exit(RELOAD_KEY);
      }
    }
  }

  /**
   * The order matters. External sources are reloaded first, then singleton classes are checked so
   * that their events queue up, and then the queue is drained. After that singletons are
   * re-instantiated and post-processed, values are re-injected, controllers are requeued, and
   * finally queues and listener events are flushed.
   */
  private void reloadBeanDefinitionsInternal() {
    StopWatch sw = log.createStopWatch("JrBeanReloader.reloadBeanDefinitions");
    try {
      // Find singleton controllers beforehand
      Set controllers = new HashSet();
      // Controller types are collected before anything reloads, so they reflect the definitions as
      // they were before this pass.
      if (controllerAnnotation != null) {
        String[] beanNames = beanFactory.getBeanDefinitionNames();
        for (int i = 0; i < beanNames.length; i++) {
          if (beanFactory.jrFindAnnotationOnBean(beanNames[i], controllerAnnotation) != null) {
            try {
              controllers.add(beanFactory.getType(beanNames[i]));
            } catch (NoSuchBeanDefinitionException e) {
              // Ignore.
            }
          }
        }
      }
      ResourceMonitorHelper.checkAndReloadResources();
      // propsChanged decides, after post-processing, whether @Value fields are re-injected on
      // every singleton.
      boolean propsChanged = PropertiesFactoryBeanHelper.checkAndReloadProperties(beanFactory);

      propsChanged |= checkAndReloadPropertySources();

      xmlBeanDefManager.checkAndReload();
      BeansRescanner.checkRescan(beanFactory);
      // For each singleton the proxy target or unwrapped instance is checked, falling back to the
      // original when that yields null. This is where ReloaderFactory can fire onClassEvent for
      // changed classes.
      String[] names = beanFactory.getSingletonNames();
      for (int i = 0; i < names.length; i++) {
        Object bean = beanFactory.getSingleton(names[i]);
        if (bean != null) {
          Object orig = bean;
          if (bean instanceof JrProxyTargetProvider) {
            bean = ((JrProxyTargetProvider) bean).jrGetTargetBean();
          } else {
            bean = JrBeanWrapper.unwrap(bean);
          }
          if (bean == null) {
            bean = orig;
          }
          ReloaderFactory.getInstance().checkAndReload(bean.getClass());
        }
      }
      // Process the queued class events.
      processClassEvents();
      // This snapshot is also reused below for @Value re-injection, so the injection targets the
      // instances that existed before re-instantiation.
      Object[] allSingletons = this.beanFactory.jrGetSingletons().entrySet().toArray();
      for (int i = 0; i < allSingletons.length; i++) {
        Map.Entry beanEntry = (Map.Entry) allSingletons[i];

        RootBeanDefinition bd = ((BeanWithDefinition) beanEntry.getValue()).getBeanDefinition();
        Class configurationClass = (Class) bd.getAttribute("com.talnolio.jrebel.spring.configuration.class");
        ReloaderFactory.getInstance().checkAndReload(configurationClass);

      }

      beanFactory.jrReInstantiateSingletons();

      if (needsConfigurationPostProcessing) {
        JrConfigurationReloader.getInstance().runPostProcessor(this, beanFactory);
        needsConfigurationPostProcessing = false;
      }

      if (ANNOTATED_BEANS_ENABLED) {
        if (propsChanged) {
          for (int i = 0; i < allSingletons.length; i++) {
            Map.Entry beanEntry = (Map.Entry) allSingletons[i];
            // need old instance here since it may not be the same as new one in case of chained PropertyPlaceholderConfigurer usage
            BeanWithDefinition beanWithDef = (BeanWithDefinition) beanEntry.getValue();
            Object instance = beanWithDef.getBean();
            reinjectValueFields((String) beanEntry.getKey(), instance);
          }
        }
      }
      if (controllerAnnotation != null) {
        Iterator it = controllers.iterator();
        while (it.hasNext()) {
          Class controllerClass = (Class) it.next();
          // A controller is requeued when its class reloaded now, or when an event arrived for it
          // as a class without a singleton.
          if (ReloaderFactory.getInstance().checkAndReload(controllerClass) || nonSingletonClassEvents.contains(controllerClass)) {
            log.info("@Controller class {} changed, notifying listeners.", controllerClass);
            queueClassChanged(controllerClass);
          }
        }
      }

      // Runs with no filter, so every queued class with singletons is reprocessed in this pass.
      processQueue(null);
      processNeedsAutowire();
      beanCreationListeners.releaseEvents();

      // Reset the scanned flag of the bean definitions.

      names = beanFactory.getBeanDefinitionNames();
      // Clears the scanned flag on every JrBeanDefinition, so the next rescan starts fresh.
      for (int i = 0; i < names.length; i++) {
        BeanDefinition bd = beanFactory.getBeanDefinition(names[i]);
        if (bd instanceof JrBeanDefinition) {
          ((JrBeanDefinition) bd).setScanned(false);
        }
      }

    } finally {
      // Cleared even when the pass throws, so stale controller events do not carry over into the
      // next pass.
      nonSingletonClassEvents.clear();
      if (sw != null) {
        sw.stop();
      }
    }
  }

  /**
   * The Environment probe turns a missing class into a NoClassDefFoundError through classForName,
   * which makes this return false.
   */
  private boolean checkAndReloadPropertySources() {
    try {

      (environmentClass == null ? (environmentClass = classForName("org.springframework.core.env.Environment")) : environmentClass).getName();
    } catch (NoClassDefFoundError e) {
      // enviroment class does not exist in old spring versions, ignore these
      return false;
    }

    boolean reloadedAny = false;

    // With includeNonSingletons and allowEagerInit both false, only existing singleton
    // environments are returned and nothing is created for this lookup.
    Map envBeans = this.beanFactory.getBeansOfType(environmentClass == null ? (environmentClass = classForName("org.springframework.core.env.Environment"))
        : environmentClass, false, false);

    for (Iterator itEnv = envBeans.values().iterator(); itEnv.hasNext();) {
      Object env = itEnv.next();
      if (env instanceof ConfigurableEnvironment) {
        MutablePropertySources propertySources = ((ConfigurableEnvironment) env).getPropertySources();
        for (Iterator itps = propertySources.iterator(); itps.hasNext();) {
          Object source = itps.next();
          // Only JrReloadablePropertySource entries reload. The result is true if any one of them
          // reports a change.
          if (source instanceof JrReloadablePropertySource) {
            reloadedAny |= ((JrReloadablePropertySource) source).jrReloadProps();
          }
        }
      }
    }

    return reloadedAny;
  }

  private void reinjectValueFields(String beanName, Object target) {
    try {

      (valueAnnotationClass == null ? (valueAnnotationClass = classForName("org.springframework.beans.factory.annotation.Value")) : valueAnnotationClass).getName();
    } catch (NoClassDefFoundError e) {
      // this annotation does not exist in old spring versions, ignore these
      return;
    }
    Class klass = target.getClass();

    // Walks from the bean's class up to, but not including, Object, comparing by class name.
    // Private fields declared on superclasses are therefore covered too.
    while (klass != null && !klass.getName().equals((objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass).getName())) {
      Field[] fields = klass.getDeclaredFields();

      for (int i = 0; i < fields.length; i++) {
        Field field = fields[i];
        try {
          field.setAccessible(true);
          Annotation ann = field
              .getAnnotation(valueAnnotationClass == null ? (valueAnnotationClass = classForName("org.springframework.beans.factory.annotation.Value"))
                  : valueAnnotationClass);
          if (ann != null) {
            // field is annotated, re-evaluate its value
            DependencyDescriptor descriptor = new DependencyDescriptor(field, true);
            Object value = beanFactory.resolveDependency(descriptor, beanName, null, this.beanFactory.getTypeConverter());
            field.set(target, value);
          }
        } catch (IllegalAccessException e) {
          log.error(e);
        }
      }
      // and same for super class
      klass = klass.getSuperclass();
    }
  }

  /**
   * Reconfigures all singletons.
   */
  public void autowireAll() {
    // clearIfSuccess is false because the iterator of a list from Arrays.asList does not support
    // remove.
    List names = Arrays.asList(beanFactory.getSingletonNames());
    processNeedsAutowire(names.iterator(), false);
  }

  /**
   * Returns true once the bean class is resolved and the unwrapped bean is non-null.
   * getBeanDefinition only tests that a definition exists, so a bean without one takes the
   * jrAutowire path.
   */
  private boolean processNeedsAutowire(BeanWithDefinition bwd, String dependentName) {
    RootBeanDefinition bd = bwd.getBeanDefinition();
    if (bd.hasBeanClass()) {
      Object bean = JrBeanWrapper.unwrap(bwd.getBean());
      if (bean == null) {
        log.trace("Unwrapped bean '{}' is null.", dependentName);
        return false;
      }

      log.echo("Autowiring annotations for bean '" + dependentName + "' [" + bean.getClass().getName() + "]");
      try {
        beanFactory.getBeanDefinition(dependentName);
        // Reconfigures at most once per pass. afterPropertiesSet below still runs on every call,
        // even for a bean already reconfigured in this pass.
        if (!isReconfigured(this.beanFactory, bean, dependentName)) {
          setReconfigured(this.beanFactory, bean, dependentName);
          beanFactory.configureBean(bean, dependentName);
        }
      } catch (NoSuchBeanDefinitionException e) {
        // External singleton (registered via framework?)
        // We still wan't to get annotations injected then.
        log.warn("Failed reconfiguring, fast autowire", e);
        beanFactory.jrAutowire(dependentName, bean, bd);
      } catch (BeanCreationException e) {
        // this may (or may not) happen when for example autowired post-processor it trying to
        // instantiate FactoryBean to do autowiring, and FactoryBean is not in very good shape anymore
        // (because the class has been reloaded using javarebel). We try simply autowiring in this case.
        log.warn("Failed reconfiguring, fast autowire: " + e, e);
        beanFactory.jrAutowire(dependentName, bean, bd);
      }

      if (bean instanceof InitializingBean) {
        try {
          ((InitializingBean) bean).afterPropertiesSet();
        } catch (Exception e) {
          log.error(e);
        }
      }
      return true;
    }
    return false;
  }

  /**
   * beanName is not used. Instances are grouped per bean factory, and the map and set are created
   * lazily on the calling thread.
   */
  public static void setReconfigured(BeanFactory beanFactory, Object bean, String beanName) {
    Map map = (Map) reconfiguredBeans.get();
    if (map == null) {
      reconfiguredBeans.set(map = new HashMap());
    }

    Set set = (Set) map.get(beanFactory);
    if (set == null) {
      map.put(beanFactory, set = new HashSet());
    }

    set.add(bean);
  }

  /**
   * Returns false when this thread has recorded nothing for the factory.
   */
  public static boolean isReconfigured(BeanFactory beanFactory, Object bean, String beanName) {
    Map map = (Map) reconfiguredBeans.get();
    if (map == null || !map.containsKey(beanFactory)) {
      return false;
    }
    Set set = (Set) map.get(beanFactory);
    return set.contains(bean);
  }

  private static void clearReconfigured() {
    reconfiguredBeans.set(null);
  }

  /**
   * Names that are not current singletons are skipped and, when clearing, stay queued. A false
   * result also stays queued, while thrown failures are removed when clearing and reported
   * together after the loop.
   */
  private void processNeedsAutowire(Iterator names, boolean clearIfSuccess) {
    // Failures are collected and reported after the loop
    List beansErrors = new LinkedList();
    while (names.hasNext()) {
      String dependentName = (String) names.next();
      BeanWithDefinition bwd = (BeanWithDefinition) this.beanFactory.jrGetSingletons().get(dependentName);
      if (bwd != null) {

        try {
          boolean success = processNeedsAutowire(bwd, dependentName);
          if (success && clearIfSuccess) {
            names.remove();
          }
        } catch (Exception e) {
          if (e.getMessage() != null) {
            log.warn("Bean '{}' failed to rewire, cause: {} ", dependentName, e.getMessage());
          }
          if (log.isTraceEnabled()) {
            log.error(e);
          }
          if (clearIfSuccess) {
            names.remove();
          }
          beansErrors.add(dependentName);
        }
      }
    }
    if (beansErrors.size() > 0) {
      log.warnEcho("Reconfiguration failed for beans: {}", new Object[] { beansErrors });
    }
  }

  /**
   * A thread with no queue returns at once. Names that are processed successfully are removed, so
   * the set keeps only names still waiting.
   */
  public void processNeedsAutowire() {
    Set queue = (Set) needsAutowire.get();
    if (queue == null) {
      return;
    }
    log.debug("Queued for repopulation: {}", queue);
    processNeedsAutowire(queue.iterator(), true);
  }

  /**
   * Repeats passes over the thread's queue while a class was reprocessed or the queue changed
   * during iteration. Reprocessing can queue further classes on this thread, and those are picked
   * up by the next pass.
   */
  public void processQueue(JrBeanClassFilter filter) {
    Set queue = (Set) changedClasses.get();
    if (queue != null) {
      // The copy keeps every class that was queued at entry, including those dropped without
      // processing, for the listener notification below.
      Set changedCopy = new HashSet(queue);
      try {
        if (!queue.isEmpty()) {
          boolean hasChangedClasses = false;
          boolean process = true;
          while (process) {
            process = false;
            try {
              for (Iterator i = queue.iterator(); i.hasNext();) {
                Class klass = (Class) i.next();
                // FactoryBean classes are never reconfigured. When factory-bean reloading is on,
                // their unwrapped singletons are destroyed, and the class is dropped from the
                // queue.
                if ((factoryBeanClass == null ? (factoryBeanClass = classForName("org.springframework.beans.factory.FactoryBean")) : factoryBeanClass).isAssignableFrom(klass)) {
                  if (SpringPluginConfiguration.RELOAD_FACTORYBEANS) {
                    Map map = unwrapSingletons(klass);
                    for (Iterator u = map.keySet().iterator(); u.hasNext();) {
                      JrConfigurationReloader.getInstance().destroyBean(beanFactory, u.next().toString());
                    }
                  }
                  i.remove();
                  continue;
                } else {
                  Map map = unwrapSingletons(klass);
                  if (SpringPluginConfiguration.RELOAD_CONSTRUCTORS) {
                    /*
                     * remove singletons with changed constructor arguments using reflection constructor could
                     * get terribly broken if constructor signature changes
                     */
                    for (Iterator u = map.entrySet().iterator(); u.hasNext();) {
                      Map.Entry ent = (Map.Entry) u.next();
                      String name = (String) ent.getKey();
                      BeanWithDefinition bwd = (BeanWithDefinition) ent.getValue();
                      BeanDefinition oldDef = (BeanDefinition) beanFactory.jrGetBeanDefinitionMap().get(name);
                      if (oldDef != null) {
                        // Compares the singleton's stored definition with the registered one.
                        // Singletons destroyed here are also taken out of map, so they are not
                        // reconfigured below.
                        if (!hasConstructorSignatureChanged(bwd.getBeanDefinition(), oldDef)) {
                          log.info("Not removing singleton with constructor arguments as they have not changed: " + name);
                        } else {
                          u.remove();
                          log.info("Removing singleton due to constructor arguments change: " + name);
                          JrConfigurationReloader.getInstance().destroyBean(beanFactory, name);
                        }
                      } else {
                        log.info("Not removing singleton as old bean definition was not found : " + name);
                      }
                    }
                  }
                  // A class with no remaining singletons is dropped, unless it is a controller;
                  // controllers stay in the queue even without a singleton.
                  if (map.isEmpty() && !isController(klass)) {
                    /*
                     * Remove from loop if no singletons of this class are present
                     */
                    i.remove();
                    continue;
                  }

                  // Filter matching class, defer reprocessing.
                  if (filter != null && !filter.filter(klass)) {
                    continue;
                  }

                  hasChangedClasses = true;
                  process = true;

                  i.remove();
                  // Reprocess, do NOT touch PropertyResourceConfigurers
                  // (PropertyPlaceholderConfigurer etc)
                  if (!(propertyResourceConfigurerClass == null ? (propertyResourceConfigurerClass = classForName("org.springframework.beans.factory.config.PropertyResourceConfigurer"))
                      : propertyResourceConfigurerClass).isAssignableFrom(klass)) {
                    try {
                      reprocessSingletons(filter, klass, map);
                    } catch (Exception e) {
                      // Swallow exception.
                      log.error(e);
                    }
                  }
                }
              }
            } catch (ConcurrentModificationException e) {
              // Queue was modified while iterating, start over
              process = true;
            }
          }
          if (hasChangedClasses) {
            try {
              beansMayHaveChanged(changedCopy);
            } catch (Exception e) {
              log.error(e);
            }
          }

        }
      } finally {
        // The thread-local is cleared only when nothing is left, so classes deferred by a filter
        // survive for the next call.
        if (queue.isEmpty()) {
          changedClasses.set(null);
        }
      }
    }
  }

  private boolean isController(Class klass) {
    // Checks the annotation on klass itself through getAnnotation, and false when the Controller
    // annotation is not available.
    return controllerAnnotation != null && klass.getAnnotation(controllerAnnotation) != null;
  }

  /**
   * Collects singletons whose unwrapped instance is klass or a subclass, keyed by bean name and
   * paired with the unwrapped instance. Factory-bean definitions and null instances are skipped.
   * JrConfigurationReloader is told the matching names even when there are none.
   */
  private Map unwrapSingletons(Class klass) {
    StopWatch sw = log.createStopWatch("Spring.unwrapSingletons");
    try {
      Map singletons = new HashMap();
      Object[] allSingletons = this.beanFactory.jrGetSingletons().entrySet().toArray();
      for (int i = 0; i < allSingletons.length; i++) {
        Map.Entry beanEntry = (Map.Entry) allSingletons[i];
        String beanName = (String) beanEntry.getKey();
        BeanWithDefinition bwd = (BeanWithDefinition) beanEntry.getValue();
        RootBeanDefinition bd = bwd.getBeanDefinition();
        if (isFactoryBeanDefinition(bd)) {
          if (log.isTraceEnabled()) {
            log.trace("Skip unwrapping factory bean '" + beanName + "'.");
          }
          continue;
        }

        Object bean = JrBeanWrapper.unwrap(bwd.getBean());
        if (bean == null) {
          log.trace("Unwrapped bean '{}' is null.", beanName);
          continue;
        }
        Class beanClass = bean.getClass();
        String beanClassName = beanClass.getName();

        if (!klass.isAssignableFrom(beanClass)) {
          log.trace("Unwrapped bean '{}' class '{}' is not assignable from '{}'", new Object[] { beanName, klass.getName(), beanClassName });
        } else {
          log.debug("Unwrapped bean '{}' to class '{}'.", beanName, beanClassName);
          singletons.put(beanName, new BeanWithDefinition(bd, bean));
        }
      }
      JrConfigurationReloader.getInstance().beansChanged(beanFactory, singletons.keySet());
      return singletons;
    } finally {
      if (sw != null) {
        sw.stop();
      }
    }
  }

  /**
   * Before each bean is reprocessed, the filter is told its name, so it can track which beans this
   * pass touched.
   */
  private void reprocessSingletons(JrBeanClassFilter filter, Class klass, Map singletons) {
    for (Iterator i = singletons.entrySet().iterator(); i.hasNext();) {
      Map.Entry beanEntry = (Map.Entry) i.next();
      String beanName = (String) beanEntry.getKey();
      BeanWithDefinition bwd = (BeanWithDefinition) beanEntry.getValue();
      if (filter != null) {
        filter.beforeBeanReprocessed(beanName);
      }
      reprocessSingleton(bwd, beanName, klass);
    }
  }

  /**
   * Autowires or Reconfigures a singleton. Omits {@link FactoryBean}s.
   */
  private void reprocessSingleton(BeanWithDefinition bwd, String beanName, Class klass) {
    boolean hasValidDefinition = true;
    try {
      BeanDefinition bd = beanFactory.getBeanDefinition(beanName);
      if (isFactoryBeanDefinition(bd)) {
        log.error("Bean '{}' is a factory bean.", beanName);
        return;
      }
    } catch (NoSuchBeanDefinitionException e) {
      hasValidDefinition = false;
      log.trace("Bean '{}' does not have a valid definition.", beanName);
    }
    reprocessSingleton(beanName, bwd, hasValidDefinition);
  }

  /**
   * Autowires or Reconfigures a singleton. Invoke {@link #isFactoryBeanDefinition(BeanDefinition)} on
   * the bean definition beforehand!
   */
  private void reprocessSingleton(String beanName, BeanWithDefinition bwd, boolean hasValidDefinition) {
    StopWatch sw = log.createStopWatch("JrBeanReloader.reprocessBean");
    try {
      Object bean = bwd.getBean();
      try {
        if (bean instanceof FactoryBean) {
          log.error("Bean '{}' is a factory bean.", beanName);
          return;
        }

        // No valid bean definition => only autowire annotations.
        if (!hasValidDefinition) {
          if (AUTOWIRE_BEAN_ENABLED) {
            log.echo("Autowiring annotations for bean of type [" + bean.getClass().getName() + "]");
            this.beanFactory.jrAutowire(beanName, bean, bwd.getBeanDefinition());
          }
          return;
        }
        String beanClassName = bean.getClass().getName();
        if (JrBeanTypeFilter.isReloadable(beanClassName)) {
          if (!isReconfigured(beanFactory, bean, beanName)) {
            setReconfigured(beanFactory, bean, beanName);
            log.echo("Reconfiguring bean '" + beanName + "' [" + bean.getClass().getName() + "]");
            beanFactory.configureBean(bean, beanName);
          }
        } else {
          log.info("Skipping reconfiguring bean '{}' [{}]", beanName, beanClassName);
        }
      } catch (Exception e) {
        log.echo("Failed to reconfigure bean '" + beanName + "' [" + bean.getClass().getName() + "]");
        log.error(e);
      }
    } finally {
      if (sw != null) {
        sw.stop();
      }
    }
  }

  /**
   * Does nothing when annotated bean definitions are not supported or the factory has no reloader.
   */
  public static void scheduleAnnotatedBeansForReload(JrDefaultListableBeanFactory beanFactory) {
    if (!ANNOTATED_BEANS_ENABLED) {
      return;
    }
    JrBeanReloader reloader = beanFactory.getReloader();
    if (reloader != null) {
      reloader.scheduleAnnotatedBeansForReload();
    }
  }

  private void scheduleAnnotatedBeansForReload() {
    Map beanDefinitions = beanFactory.jrGetBeanDefinitionMap();
    Iterator iter = beanDefinitions.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry entry = (Map.Entry) iter.next();

      String beanName = (String) entry.getKey();
      BeanDefinition beanDef = (BeanDefinition) entry.getValue();
      if (beanDef instanceof AnnotatedBeanDefinition) {
        AnnotationMetadata metadata = ((AnnotatedBeanDefinition) beanDef).getMetadata();
        if (metadata.hasAnnotation("org.springframework.stereotype.Component") || metadata.hasAnnotation("org.springframework.context.annotation.Configuration")) {
          Object bean = beanFactory.getSingleton(beanName);
          if (bean != null) {
            if (bean instanceof PropertyResourceConfigurer) {
              log.info("Annotated bean of type {} will not be scheduled for reload", ((propertyResourceConfigurerClass == null ? (propertyResourceConfigurerClass =
                  classForName("org.springframework.beans.factory.config.PropertyResourceConfigurer")) : propertyResourceConfigurerClass)).getName());
              continue;
            }
            if (log.isTraceEnabled()) {
              log.trace("Scheduling annotated bean '{}' for reload: {}", beanName, bean.getClass().getName());
            }
            needsConfigurationPostProcessing = true;
            queueClassChanged(bean.getClass());
          }
        }
      }
    }
  }

  /**
   * Resolving the bean class here stores it on the definition. If resolution fails or no class is
   * set, the name suffix decides; for example, an unresolvable "com.x.MyFactoryBean" counts as a
   * factory bean.
   */
  private boolean isFactoryBeanDefinition(BeanDefinition bdf) {
    if (bdf instanceof AbstractBeanDefinition) {
      AbstractBeanDefinition abdf = (AbstractBeanDefinition) bdf;
      try {
        if (!abdf.hasBeanClass()) {
          abdf.resolveBeanClass(beanFactory.getBeanClassLoader());
        }
        if (abdf.hasBeanClass()) {
          return (factoryBeanClass == null ? (factoryBeanClass = classForName("org.springframework.beans.factory.FactoryBean")) : factoryBeanClass).isAssignableFrom(abdf.getBeanClass());
        }
      } catch (ClassNotFoundException e) {
        // Fall back to the class name check.
      } catch (IllegalStateException e) {
        // Fall back to the class name check.
      }
    }
    return bdf.getBeanClassName() != null && bdf.getBeanClassName().endsWith("FactoryBean");
  }

  /**
   * Passing false lets reloadBeanDefinitions run. While this is true every pass returns
   * immediately, though class events still queue.
   */
  public void setSpringInitializing(boolean springInitializing) {
    this.springInitializing = springInitializing;
    log.info(springInitializing ? "Spring is initializing, reloading is blocked for {}" : "Spring initialization finished, enable reloading for {}", this.id);
  }

  /**
   * Only while a comparison runs, the text after the last '#' is dropped; for example
   * "com.x.Foo#0" becomes "com.x.Foo". Outside a comparison the name is returned unchanged.
   */
  public static String processBeanName(String beanName) {
    if (isComparingBeanDefinitions()) {
      int i = beanName.lastIndexOf('#');
      if (i != -1) {
        return beanName.substring(0, i);
      }
    }
    return beanName;
  }

  public void addBeanCreationListener(JrBeanCreationListener processor) {
    beanCreationListeners.addListener(processor);
  }

  /**
   * Creation events are only queued here. reloadBeanDefinitionsInternal releases them to the
   * listeners at the end of a pass.
   */
  public void onBeanCreation(Object bean) {
    beanCreationListeners.queueEvent(bean);
  }

  public String getId() {
    return id;
  }

  public ExpressionDependencyRegistry getExpressionDependencyRegistry() {
    return expressionDependencyRegistry;
  }

  public Object getRefreshLock() {
    return REFRESHLOCK;
  }

  /**
   * Class.forName resolves through this class's own loader. A missing class becomes a
   * NoClassDefFoundError carrying the original cause, and rethrow passes it on unchecked.
   */
  static Class classForName(String className) {
    try {
      try {
        return Class.forName(className);
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError().initCause(e);
      }
    } catch (Throwable t) {
      throw rethrow(t);

    }
  }

  /**
   * The unchecked generic cast lets any Throwable, including checked ones, propagate without being
   * declared. The RuntimeException return type lets callers write "throw rethrow(t)", so the
   * compiler sees the call site as ending.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {

    throw (T)t;
  }

}
