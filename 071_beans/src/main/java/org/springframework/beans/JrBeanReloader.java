/*
 * Connects a Spring bean factory to class-reload and per-request events so that singletons are
 * re-configured when their classes or definitions change. Each instance is bound to one factory
 * and registered in a static weak set; the static entry points find the instance whose factory is
 * the same object as the one passed in. Changed classes, beans awaiting re-autowiring and a
 * configurer-changed flag are kept per thread. They are drained by a reload pass that runs under a
 * monitor key, and that pass is started either by a class event or, at most once per check
 * interval, before a request.
 */
package org.springframework.beans;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertyResourceConfigurer;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.core.type.AnnotationMetadata;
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
import org.zeroturnaround.javarebel.integration.spring.beans.XmlBeanDefinitionManager;
import org.zeroturnaround.javarebel.integration.util.ClassEventListenerUtil;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.RequestListenerUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * Serves as request listener, class-event listener and class-loader destruction listener at once,
 * and each role feeds the same reload pass.
 */
public final class JrBeanReloader implements RequestListener, ClassEventListener, ClassLoaderDestructionListener {

  private static final Logger log = LoggerFactory.getInstance().productPrefix("Spring");

  /**
   * Minimum number of milliseconds between two throttled checks in
   * doCheckAndReloadBeanDefinitions.
   */
  private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();

  /**
   * Fully qualified class names. reprocessSingleton compares a bean's exact runtime class name
   * against this set, so subclasses of a listed type are still reconfigured.
   */
  public static final Set BEAN_TYPES_NOT_TO_RELOAD;
  public static final Set FACTORY_TYPES_NOT_TO_RELOAD;
  static
  {
    // The array is reused, with a new array assigned before the second set is built, so the two
    // sets share no elements.
    String[] typeNames =
    {
        "org.springframework.security.web.authentication.rememberme.TokenBasedRememberMeServices",
        "org.springframework.flex.messaging.MessageDestinationFactory"
    };
    BEAN_TYPES_NOT_TO_RELOAD = new HashSet(Arrays.asList(typeNames));

    typeNames = new String[]
    {
        "org.apache.camel.spring.CamelContextFactoryBean"
    };
    FACTORY_TYPES_NOT_TO_RELOAD = new HashSet(Arrays.asList(typeNames));
  }

  // Support for annotations processing: is it available?
  private static final boolean ANNOTATED_BEANS_ENABLED;
  static {
    boolean result = false;
    try {
      // Probes for the annotated-definition type through this class's own loader. A missing class
      // or a LinkageError both leave the feature off, and scheduleAnnotatedBeansForReload then
      // returns at once.
      JrBeanReloader.class.getClassLoader().loadClass("org.springframework.beans.factory.annotation.AnnotatedBeanDefinition");
      result = true;
    } catch(ClassNotFoundException ex) {
      // keep result as false
    } catch(LinkageError err) {
      // keep result as false
    }
    ANNOTATED_BEANS_ENABLED = result;
    log.log("AnnotatedBeanDefinition found: " + result);
  }

  // Support for autowiring invalidated singletons: is it available?
  private static final boolean AUTOWIRE_BEAN_ENABLED;
  static {
    boolean result = false;
    try {
      // Looks only for a method declared directly on the interface with an Object parameter. Its
      // absence disables the autowire fallback for singletons that have lost their definition.
      org.springframework.beans.factory.config.AutowireCapableBeanFactory.class.getDeclaredMethod("autowireBean",new Class[] { Object.class });
      result = true;
    } catch(SecurityException ex) {
      // keep result as false
    } catch(NoSuchMethodException ex) {
      // keep result as false
    }
    log.log("AutowireCapableBeanFactory.autowireBean() found: " + result);
    AUTOWIRE_BEAN_ENABLED = result;
  }

  /**
   * Every live reloader, held weakly and wrapped as synchronized. Static callers iterate over a
   * toArray snapshot, so registrations made meanwhile cannot break the loop.
   */
  private static final Collection springBeanReloaders = Collections.synchronizedSet(WeakUtil.createWeakHashSet());

  /**
   * Listeners notified after changed classes were reprocessed, shared by all factories.
   */
  private static final Collection springBeanEventListeners = Collections.synchronizedSet(WeakUtil.createWeakHashSet());

  /**
   * Monitor key that marks a running reload. The class's identity string is included, so copies of
   * this class loaded by different loaders use different keys.
   */
  private static final String RELOAD_KEY = "SPRING_RELOAD" + MiscUtil.identityToString(JrBeanReloader.class);

  public static final ThreadLocal disableMetadataCaching = new ThreadLocal();

  // Per thread
  private final ThreadLocal changedClasses = new ThreadLocal();
  /**
   * Per-thread ordered set of bean names whose singletons still need re-autowiring;
   * processNeedsAutowire removes a name only once that bean was configured.
   */
  private final ThreadLocal needsAutowire = new ThreadLocal();
  /**
   * Per-thread flag, set when a PropertyResourceConfigurer class is queued and read and reset by
   * isPropertyResourceConfigurerBeanDefChanged.
   */
  private final ThreadLocal propertyResourceConfigurerBeanDefChanged = new ThreadLocal();

  /**
   * The cast in the constructor means any factory that is not a JrDefaultListableBeanFactory fails
   * with ClassCastException.
   */
  private final JrDefaultListableBeanFactory beanFactory;
  private final ClassEventListener classReloaderRef;
  private final RequestListener requestListener;
  private final XmlBeanDefinitionManager xmlBeandDefManager;

  // Check only after CHECK_INTERVAL ms-s have passed
  private volatile long lastCheck = System.currentTimeMillis();

  // @Configuration reprocessing
  private volatile boolean needsConfigurationPostProcessing;

  /**
   * Once true, reloadBeanDefinitions returns at once, so a destroyed reloader that is still
   * reachable does no more work.
   */
  private volatile boolean destroyed =  false;

  /**
   * Registers this instance globally, then subscribes it to request and class-reload events
   * through context-class-loader-bound wrappers.
   */
  public JrBeanReloader(ConfigurableListableBeanFactory bf) {
    this.beanFactory = (JrDefaultListableBeanFactory)bf;
    springBeanReloaders.add(this);
    // bind class reloader reference to current context classloader
    classReloaderRef = ClassEventListenerUtil.bindContextClassLoader(this);
    xmlBeandDefManager = new XmlBeanDefinitionManager(beanFactory);

    // bind request listener reference to current context classloader
    requestListener = RequestListenerUtil.bindContextClassLoader(this);
    RequestIntegrationFactory.getInstance().addRequestListener(requestListener);

    ReloaderFactory.getInstance().addClassReloadListener(classReloaderRef);
    Integration integration = IntegrationFactory.getInstance();
    // need to destroy when either of this or application classloader
    // gets thrown away
    integration.addClassLoaderDestructionListener(bf.getClass().getClassLoader(), WeakUtil.weakCDL(this));
    integration.addClassLoaderDestructionListener(bf.getBeanClassLoader(), WeakUtil.weakCDL(this));
  }
  private ClassEventListener getClassReloaderRef() { return classReloaderRef; }

  public void onDestroy(ClassLoader cl) {
    log.log("Destroying " + MiscUtil.identityToString(this) + " because " + MiscUtil.identityToString(cl) + " is being destroyed");
    destroy();
  }

  /**
   * Sets the flag before unregistering, so an event that arrives meanwhile finds reloading
   * disabled.
   */
  public void destroy() {
    destroyed = true;
    ReloaderFactory.getInstance().removeClassReloadListener(getClassReloaderRef());
    RequestIntegrationFactory.getInstance().removeRequestListener(requestListener);
    beanFactory.getBeanFactoryData().getScannedClassManager().destroy();
    log.log(MiscUtil.identityToString(this) + " destroyed.");
  }

  /**
   * Fixed priority handed to the request integration.
   */
  public int priority() { return 999000; }

  /**
   * Returning false leaves the raw request to the normal handling.
   */
  public boolean rawRequest(Object context, Object request, Object response) { return false; }

  // check for changed bean definitions before each request
  public void beforeRequest() {
    // Throttled by CHECK_INTERVAL, so most requests only compare timestamps.
    log.trace("before request checking");
    doCheckAndReloadBeanDefinitions();
  }
  public void requestFinally() {}

  public static void addSpringBeanEventListener(final JrBeanEventListener sbel) {
    springBeanEventListeners.add(sbel);
  }

  /**
   * Null or empty lists are ignored. Otherwise every registered listener is notified, whichever
   * factory it belongs to.
   */
  public static void beansMayHaveChanged(final List beanNames) {
    if (beanNames == null || beanNames.isEmpty()) return;
    if (log.isTraceEnabled()) log.trace("Beans may have changed: " + MiscUtil.toString(beanNames));
    beansMayHaveChanged();
  }
  /**
   * Iterates over a snapshot, so a listener registered during notification is not called in this
   * round.
   */
  private static void beansMayHaveChanged() {
    for (Iterator it = Arrays.asList(springBeanEventListeners.toArray()).iterator(); it.hasNext();)
    {
      final JrBeanEventListener sbel = (JrBeanEventListener)it.next();
      sbel.beansMayHaveChanged();
    }
  }

  /**
   * Returns true only when this thread had no queue yet. onClassEvent uses that to start a reload
   * for the first change only, while later changes join the pending queue. FactoryBean classes are
   * never queued: their existing singletons are destroyed instead. A queue is still created for
   * them.
   */
  private boolean queueClassChanged(Class klass) {
    log.trace("Queue changed class: {}", klass);
    Set queue = (Set)this.changedClasses.get();
    boolean newQueue = queue == null;
    if (newQueue) {
      queue = new LinkedHashSet();
      this.changedClasses.set(queue);
    }
    // If a FactoryBean has changed, destroy the singletons of that class instead of queuing it
    if (FactoryBean.class.isAssignableFrom(klass)) {
      // unwrapSingletons also reports the matched names to JrConfigurationReloader.beansChanged
      // before they are destroyed.
      Map map = unwrapSingletons(klass);
      for (Iterator i = map.keySet().iterator(); i.hasNext();) {
        JrConfigurationReloader.getInstance().destroyBean(beanFactory, i.next().toString());
      }
    }
    else {
      queue.add(klass);
    }
    // Holding the reload key makes isReloadingBeanDefinitions true for the duration, so reload
    // entry points that check it return early meanwhile.
    MonitorUtil.enter(RELOAD_KEY);
    try {
      // Flag a changed PropertyResourceConfigurer for reprocessing
      if (PropertyResourceConfigurer.class.isAssignableFrom(klass)) {
        this.propertyResourceConfigurerBeanDefChanged.set(Boolean.TRUE);
      }

      // Check for singletons requiring re-processing by @Configuration
      Object[] allSingletons = beanFactory.jrGetSingletons().entrySet().toArray();
      // Walks a snapshot of the singletons. For each one whose definition names the changed class
      // in its configuration-class attribute, the factory's definition is pointed at the newly
      // loaded class object.
      for (int i = 0; i < allSingletons.length; i++) {
        Map.Entry beanEntry = (Map.Entry)allSingletons[i];
        RootBeanDefinition bd = ((BeanWithDefinition)beanEntry.getValue()).getBeanDefinition();
        Class configurationClass = (Class)bd.getAttribute("com.talnolio.jrebel.spring.configuration.class");
        if (klass == configurationClass) {
          try {
            // The singleton map and the definition map can disagree; singletons without a
            // definition are skipped by the catch below.
            AbstractBeanDefinition beanDefinition = (AbstractBeanDefinition) beanFactory.getBeanDefinition((String) beanEntry.getKey());
            beanDefinition.setBeanClass(klass);
            log.debug("configurationClass match " + klass.getName());

          } catch (NoSuchBeanDefinitionException e) {
            // Ignore singletons without a bean definition
          }
        }
      }

    }
    finally {
      MonitorUtil.exit(RELOAD_KEY);
    }
    // Reports whether this call created the thread's queue, not whether the class itself was
    // added.
    return newQueue;
  }

  public void addNeedsAutowire(String name) {
    addNeedsAutowire(Collections.singletonList(name));
  }

  /**
   * A LinkedHashSet keeps the order of first queuing and drops duplicate names.
   */
  public void addNeedsAutowire(List names) {
    log.debug("Queuing beans for repopulation: {}", names);
    Set queue = (Set)this.needsAutowire.get();
    boolean newQueue = queue == null;
    if (newQueue) {
      queue = new LinkedHashSet();
      this.needsAutowire.set(queue);
    }
    queue.addAll(names);
  }

  /**
   * Only the first reloader whose factory is identical to bf receives the names; none is found if
   * bf was never registered.
   */
  public static void addNeedsAutowire(JrDefaultListableBeanFactory bf, String[] names) {
    for (Iterator j = Arrays.asList(springBeanReloaders.toArray()).iterator(); j.hasNext();) {
      JrBeanReloader sbr = (JrBeanReloader)j.next();
      if (sbr.beanFactory == bf) {
        sbr.addNeedsAutowire(Arrays.asList(names));
        break;
      }
    }
  }

  /**
   * A reloader without a factory destroys itself instead of handling the event.
   */
  public void onClassEvent(int eventType, Class klass) {
    if (beanFactory == null) {
      destroy();
      return;
    }
    // Only classes of existing singletons are handled; other class events are ignored.
    if (beanFactory.hasSingletonClass(klass)) {
      // Skipped entirely when another thread holds the factory lock, so the class is not queued in
      // that case.
      if (mayProcessClassEvent()) {
        needsConfigurationPostProcessing = true;
        StopWatch sw = log.createStopWatch("JrBeanReloader.onClassEvent");
        try {
          // Reloads only when a fresh queue was started. If a reload is already running,
          // reloadBeanDefinitions returns and the queued class is drained by that reload's
          // processQueue.
          if (queueClassChanged(klass)) {
            reloadBeanDefinitions();
          }
        }
        finally {
          if (sw != null) sw.stop();
        }
      }
    }
  }

  /**
   * Returns false only for a concrete, eager singleton that the factory does not yet contain; any
   * other definition is skipped.
   */
  public static boolean checkSkipBeanDefinition(DefaultListableBeanFactory bf, String beanName, BeanDefinition bd) {
    // check if this is a new singleton bean definition
    if (!bd.isSingleton()) {
      log.trace("Skipping bean (non-singleton): {}", beanName);
      return true;
    }
    if (bd.isAbstract()) {
      log.trace("Skipping bean (abstract): {}", beanName);
      return true;
    }
    if (bd.isLazyInit()) {
      log.trace("Skipping bean (lazy-init): {}", beanName);
      return true;
    }
    if (bf.containsSingleton(beanName)) {
      log.trace("Skipping bean (existing): {}", beanName);
      return true;
    }
    log.trace("New singleton: {}", beanName);
    return false;
  }

  /**
   * Each name is routed to the first reloader for bf; the reloader loop is repeated per name, and
   * a name with no matching reloader is dropped.
   */
  public static void beanDefinitionsAdded(DefaultListableBeanFactory bf, List beanNames) {
    for (Iterator i = beanNames.iterator(); i.hasNext();) {
      final String beanName = (String)i.next();
      for (Iterator j = Arrays.asList(springBeanReloaders.toArray()).iterator(); j.hasNext();) {
        JrBeanReloader sbr = (JrBeanReloader)j.next();
        if (sbr.beanFactory == bf) {
          sbr.beanDefinitionAdded(beanName);
          break;
        }
      }
    }
  }
  /**
   * The flag is set before the null check, so even a null name requests configuration
   * post-processing.
   */
  private void beanDefinitionAdded(String beanName) {
    needsConfigurationPostProcessing = true;

    if (beanName == null) return;

    log.echo("Adding bean '" + beanName + "'");
  }

  /**
   * Forwards to the reloader bound to bf, if one is registered.
   */
  public static void beforeRegisterBeanDefinition(DefaultListableBeanFactory bf, String name, BeanDefinition def) {
    for (Iterator j = Arrays.asList(springBeanReloaders.toArray()).iterator(); j.hasNext();) {
      JrBeanReloader sbr = (JrBeanReloader)j.next();
      if (sbr.beanFactory == bf) {
        sbr.beforeRegisterBeanDefinition(name, def);
        break;
      }
    }
  }
  public void beforeRegisterBeanDefinition(final String name, BeanDefinition def) {
    // Does nothing outside a reload pass.
    if (isReloadingBeanDefinitions()) {
      BeanDefinition oldDef = (BeanDefinition)beanFactory.jrGetBeanDefinitionMap().get(name);
      // The old definition is removed before registration, and its attribute and class are read
      // from the value captured just above.
      beanFactory.jrRemoveBeanDefinition(name);
      if (oldDef != null) {
        // Definitions produced from a configuration class are left to the post-processor, so the
        // singleton is not touched here.
        if (oldDef.getAttribute("com.talnolio.jrebel.spring.configuration.class") != null) {
          return;
        }

        // Example: old class a.Foo, new definition a.Bar: the singleton is destroyed. Equal names,
        // or an old definition without a class name, fall through to the refresh below.
        String className = oldDef.getBeanClassName();
        if (className != null && !className.equals(def.getBeanClassName())) {
          // removing singleton because of a class change
          log.trace("Removing singleton due to class change: " + name);
          JrConfigurationReloader.getInstance().destroyBean(beanFactory, name);
          return;
        }
      }

      // When no old definition exists, the singleton's class is checked for reload but nothing is
      // queued.
      Object bean = beanFactory.getSingleton(name);
      if (bean != null) {
        log.trace("Refreshing singleton: " + name + ", class: " + bean.getClass());
        // The existing instance's class is checked for a newer version first; only a changed
        // definition also queues the unwrapped class for reprocessing.
        ReloaderFactory.getInstance().checkAndReload(bean.getClass());

        // definition has changed: queue the class of the existing bean
        if (oldDef != null && !def.equals(oldDef)) {
          this.needsConfigurationPostProcessing = true;
          queueClassChanged(JrBeanWrapper.unwrap(bean).getClass());
        }
      }
    }
  }

  /**
   * Read-and-reset for the calling thread. A second call returns false until another configurer
   * class is queued on that thread; an unregistered factory yields false.
   */
  public static boolean isPropertyResourceConfigurerBeanDefChanged(ConfigurableListableBeanFactory bf) {
    for (Iterator j = Arrays.asList(springBeanReloaders.toArray()).iterator(); j.hasNext();) {
      JrBeanReloader sbr = (JrBeanReloader)j.next();
      if (sbr.beanFactory == bf) {
        final Boolean b = (Boolean)sbr.propertyResourceConfigurerBeanDefChanged.get();
        final boolean result = b != null && b.booleanValue();
        sbr.propertyResourceConfigurerBeanDefChanged.set(Boolean.FALSE);
        return result;
      }
    }
    return false;
  }

  /**
   * True when the factory is unlocked or the calling thread already holds its lock, which keeps a
   * class event from blocking on another thread's work.
   */
  private boolean mayProcessClassEvent() {
    // process only when the bean factory is not locked by another thread
    if (!beanFactory.isLocked() || Thread.holdsLock(beanFactory.getBeanFactoryLock())) return true;
    else return false;
  }

  /**
   * True while queueClassChanged or a reload pass has the key entered.
   */
  public static boolean isReloadingBeanDefinitions() {
    return MonitorUtil.isActive(RELOAD_KEY);
  }

  /**
   * Returns at once during a reload, which keeps nested calls from re-entering the pass.
   */
  public static void checkAndReloadBeanDefinitions(DefaultListableBeanFactory bf) {
    if (isReloadingBeanDefinitions()) return;
    for (Iterator i = Arrays.asList(springBeanReloaders.toArray()).iterator(); i.hasNext();) {
      JrBeanReloader sbr = (JrBeanReloader) i.next();
      if (sbr.beanFactory == bf) {
        sbr.doCheckAndReloadBeanDefinitions();
        break;
      }
    }
  }
  /**
   * Example: with a 2000 ms interval and lastCheck at 10000, a call at 11500 sees 12000 > 11500
   * and skips. lastCheck is set after the reload, so the interval counts from when a pass ends.
   */
  private void doCheckAndReloadBeanDefinitions() {
    if (lastCheck + CHECK_INTERVAL > System.currentTimeMillis()){
      log.trace("skipping beans reloading");
      return;
    }
    reloadBeanDefinitions();
    lastCheck = System.currentTimeMillis();
  }

  /**
   * Runs the throttled check for every registered reloader, whatever its factory.
   */
  public static void checkAndReloadBeanDefinitions() {
    for (Iterator i = Arrays.asList(springBeanReloaders.toArray()).iterator(); i.hasNext();) {
      JrBeanReloader sbr = (JrBeanReloader)i.next();
      sbr.doCheckAndReloadBeanDefinitions();
    }
  }

  /**
   * Routes to the reloader whose field refers to the same object; any other argument finds none
   * and the class is not queued.
   */
  public static void queueClassChanged(Class klass, Object beanFactory) {
    for (Iterator j = Arrays.asList(springBeanReloaders.toArray()).iterator(); j.hasNext();) {
      JrBeanReloader sbr = (JrBeanReloader)j.next();
      if (sbr.beanFactory == beanFactory) {
        sbr.queueClassChanged(klass);
        break;
      }
    }
  }

  /**
   * The reload key is released in finally, so an exception from the pass does not leave reloading
   * marked active.
   */
  private void reloadBeanDefinitions() {
    if (destroyed) return;
    if (isReloadingBeanDefinitions()) {
      return;
    } else {
      MonitorUtil.enter(RELOAD_KEY);
      try {
        reloadBeanDefinitionsInternal();
      } finally {
          MonitorUtil.exit(RELOAD_KEY);
      }
    }
  }

  /**
   * Order matters: definitions and classes are refreshed first, and beforeRegisterBeanDefinition
   * and class events queue work on this thread. The post-processor, processQueue and
   * processNeedsAutowire then drain that work in the same pass.
   */
  private void reloadBeanDefinitionsInternal() {
    final StopWatch sw = log.createStopWatch("JrBeanReloader.reloadBeanDefinitions");
    try {
      // check if xml files have changed
      xmlBeandDefManager.checkAndReload();
      // check if any javascan targets have new definitions
      BeansRescanner.checkRescan(beanFactory);

      // check the classes of existing singletons for changes
      String[] names = beanFactory.getSingletonNames();
      // Each live singleton's class is checked for a newer version; any change triggers class
      // events that queue the class.
      for (int i=0;i<names.length;i++) {
        Object bean = beanFactory.getSingleton(names[i]);
        if (bean != null) ReloaderFactory.getInstance().checkAndReload(bean.getClass());
      }

      // Check the @Configuration classes of all singletons for changes
      Object[] allSingletons = beanFactory.jrGetSingletons().entrySet().toArray();
      // Each singleton's recorded configuration class is checked the same way, so changes to a
      // configuration class are picked up too.
      for (int i = 0; i < allSingletons.length; i++) {
        Map.Entry beanEntry = (Map.Entry)allSingletons[i];
        RootBeanDefinition bd = ((BeanWithDefinition)beanEntry.getValue()).getBeanDefinition();
        Class configurationClass = (Class)bd.getAttribute("com.talnolio.jrebel.spring.configuration.class");
        ReloaderFactory.getInstance().checkAndReload(configurationClass);
      }

      // reinstantiate fully initialized singletons
      beanFactory.jrReInstantiateSingletons();

      // post process all configurations
      if (this.needsConfigurationPostProcessing) {
        // The flag is cleared only after the post-processor returns; if it throws, post-processing
        // is retried on the next pass.
        JrConfigurationReloader.getInstance().runPostProcessor(this, beanFactory);
        this.needsConfigurationPostProcessing = false;
      }

      // A null filter drains every queued class.
      processQueue(null);
      processNeedsAutowire();

      // clear the scanned marker from all bean definitions
      names = beanFactory.getBeanDefinitionNames();
      // The scanned marker is removed from every abstract definition at the end of each pass, so a
      // marker is never left over for the next pass.
      for (int i=0;i<names.length;i++) {
        BeanDefinition bd = beanFactory.getBeanDefinition(names[i]);
        if (bd instanceof AbstractBeanDefinition) ((AbstractBeanDefinition)bd).removeAttribute("org.zeroturnaround.jrebel.spring.scanned");
      }

    } finally {
      if (sw != null) sw.stop();
    }
  }

  /**
   * Names whose singleton is missing, lacks a resolved bean class or unwraps to null stay queued
   * for a later pass; only configured names are removed.
   */
  public void processNeedsAutowire() {
    final Set queue = (Set)this.needsAutowire.get();
    if (queue == null) return;
    log.debug("Queued for repopulation: {}", queue);
    for (Iterator i = queue.iterator(); i.hasNext();) {
      final String dependentName = (String)i.next();
      BeanWithDefinition bwd = (BeanWithDefinition)beanFactory.jrGetSingletons().get(dependentName);
      if (bwd != null) {
        RootBeanDefinition bd = bwd.getBeanDefinition();
        // only bother with beans for which we have class
        if (bd.hasBeanClass()) {
          Object bean = JrBeanWrapper.unwrap(bwd.getBean());
          if (bean == null) {
            log.trace("Unwrapped bean '{}' is null.", dependentName);
            continue;
          }
          log.echo("Autowiring annotations for bean '" + dependentName + "' [" + bean.getClass().getName() + "]");
          try {
            // The lookup serves as an existence probe: a name without a definition goes to the
            // fast autowire in the catch instead of configureBean.
            beanFactory.getBeanDefinition(dependentName);
            beanFactory.configureBean(bean, dependentName);
          } catch (NoSuchBeanDefinitionException ex) {
            log.warn("Failed reconfiguring, fast autowire", ex);
            beanFactory.jrAutowire(dependentName, bean, bd);
          }
          // The init callback runs again after reinjection; its failure is logged and the name is
          // still removed.
          if (bean instanceof InitializingBean) {
            try {
              ((InitializingBean)bean).afterPropertiesSet();
            } catch (Exception ex) {
              log.error((Throwable)ex);
            }
          }
          i.remove();
        }
      }
    }
  }

  // null filter means process all
  public void processQueue(JrBeanClassFilter filter) {
    // A rejected class stays in the queue. Example: queue {A, B} with a filter accepting only A.
    // Pass one removes and reprocesses A; pass two finds only B, which is rejected, so the loop
    // ends. Listeners are notified, and the thread-local is kept because B remains.
    final Set queue = (Set)this.changedClasses.get();
    if (queue != null) {
      try {
        // An empty queue still reaches finally, which clears the thread-local.
        if (queue.isEmpty()) return;

        boolean hasChangedClasses = false;
        // as reprocessing beans may add more classes to the queue, the outer
        // loop repeats until a pass processes nothing
        for (boolean process = true; process; ) {
          process = false;
          try {
            for (final Iterator i = queue.iterator(); i.hasNext();) {
              final Class klass = (Class)i.next();
              // Filtered-out classes neither count as changes nor keep the outer loop going.
              if (filter != null && !filter.filter(klass)) continue;
              hasChangedClasses = true;
              process = true;
              // Removed before reprocessing. If reprocessing adds a class, the next iterator step
              // throws ConcurrentModificationException, and the catch forces another pass.
              i.remove();
              // reinitialize applicable beans
              if (klass != null && !PropertyResourceConfigurer.class.isAssignableFrom(klass)) {
                try {
                  unwrapAndReprocessSingletons(filter, klass);
                }
                catch (Exception ex) {
                  log.error(ex);
                }
              }
            }
          }
          catch (ConcurrentModificationException ex) {
            // if more classes to process, the outer loop will go through again
            process = true;
          }
        }
        if (hasChangedClasses) {
          try {
            beansMayHaveChanged();
          }
          catch (Exception ex) {
            log.error(ex);
          }
        }
      }
      finally {
        // The thread-local is cleared only when everything was drained, so leftover classes
        // survive to a later call.
        if (queue.isEmpty()) this.changedClasses.set(null);
      }
    }
  }

  /**
   * Collecting the singletons also notifies JrConfigurationReloader of the bean names before they
   * are reprocessed.
   */
  private void unwrapAndReprocessSingletons(JrBeanClassFilter filter, Class klass) {
    reprocessSingletons(filter, klass, unwrapSingletons(klass));
  }

  /**
   * Works from a snapshot of the singleton map and pairs each matching bean, unwrapped, with its
   * stored definition.
   */
  private Map unwrapSingletons(Class klass) {
    Map singletons = new HashMap();
    final Object[] allSingletons = beanFactory.jrGetSingletons().entrySet().toArray();
    for (int i = 0; i < allSingletons.length; i++) {
      final Map.Entry beanEntry = (Map.Entry)allSingletons[i];
      final String beanName = (String)beanEntry.getKey();
      final BeanWithDefinition bwd = (BeanWithDefinition)beanEntry.getValue();
      final RootBeanDefinition bd = bwd.getBeanDefinition();
      final Object bean = JrBeanWrapper.unwrap(bwd.getBean());
      if (bean == null) {
        log.trace("Unwrapped bean '{}' is null.", beanName);
        continue;
      }
      final Class beanClass = bean.getClass();
      final String beanClassName = beanClass.getName();
      // Matches subtypes as well: for an interface Service, a bean of class FooImpl implementing
      // it is collected.
      if (!klass.isAssignableFrom(beanClass)) {
        log.trace("Unwrapped bean '{}' class '{}' is not assignable from '{}'", new Object[] { beanName, klass.getName(), beanClassName });
        continue;
      }
      log.debug("Unwrapped bean '{}' to class '{}'.", beanName, beanClassName);
      singletons.put(beanName, new BeanWithDefinition(bd, bean));
    }
    // Called even when nothing matched, with an empty name set.
    JrConfigurationReloader.getInstance().beansChanged(beanFactory, singletons.keySet());
    return singletons;
  }

  /**
   * The filter is told about each bean name before that bean is reprocessed.
   */
  private void reprocessSingletons(JrBeanClassFilter filter, Class klass, Map singletons) {
    for (final Iterator i = singletons.entrySet().iterator(); i.hasNext();) {
      final Map.Entry beanEntry = (Map.Entry)i.next();
      final String beanName = (String)beanEntry.getKey();
      final BeanWithDefinition bwd = (BeanWithDefinition)beanEntry.getValue();
      if (filter != null) filter.beforeBeanReprocessed(beanName);
      reprocessSingleton(bwd, beanName, klass);
    }
  }

  /**
   * Looks up the current definition. A definition that resolves to a FactoryBean is logged and
   * skipped; a missing one switches to the no-definition path.
   */
  private void reprocessSingleton(BeanWithDefinition bwd, String beanName, Class klass) {
    boolean hasValidDefinition = true;
    try {
      BeanDefinition bd = beanFactory.getBeanDefinition(beanName);
      if (isFactoryBeanDefinition(bd)) {
        log.error("Bean '{}' is a factory bean.", beanName);
        return;
      }
    } catch (NoSuchBeanDefinitionException ex) {
      hasValidDefinition = false;
      log.trace("Bean '{}' does not have a valid definition.", beanName);
    }
    reprocessSingleton(beanName, bwd, hasValidDefinition);
  }

  /**
   * Failures are logged and swallowed, so one bad bean does not stop the rest of the queue.
   */
  private void reprocessSingleton(String beanName, BeanWithDefinition bwd, boolean hasValidDefinition) {
    final StopWatch sw = log.createStopWatch("JrBeanReloader.reprocessBean");
    try {
      final Object bean = bwd.getBean();
      try {
        // TobeDOne: factorybeans should be handled, but need to be recreated and re-initialized
        if (bean instanceof FactoryBean) {
          log.error("Bean '{}' is a factory bean.", beanName);
        } else {
          // Without a definition, the bean is only autowired, and only when autowireBean support
          // was detected; otherwise it is left unchanged.
          if (!hasValidDefinition) {
            // Handle missing definition
            if (AUTOWIRE_BEAN_ENABLED) {
              log.echo("Autowiring annotations for bean of type [" + bean.getClass().getName() + "]");
              beanFactory.jrAutowire(beanName, bean, bwd.getBeanDefinition());
            }
          } else {
            final String beanClassName = bean.getClass().getName();
            // Matches the exact runtime class name, so proxies or subclasses of listed types are
            // still reconfigured.
            if (BEAN_TYPES_NOT_TO_RELOAD.contains(beanClassName)) {
              log.log("Skipping reconfiguring bean " + beanName+ "' [" + beanClassName + "]");
            } else {
              log.echo("Reconfiguring bean '" + beanName + "' [" + bean.getClass().getName() + "]");
              beanFactory.configureBean(bean, beanName);
            }
          }
        }
      } catch (Exception ex) {
        // The stop watch is still stopped by the outer finally after this log.
        log.echo("Failed to reconfigure bean '" + beanName + "' [" + bean.getClass().getName() + "]");
        log.error(ex);
      }
    }
    finally {
      if (sw != null) { sw.stop(); }
    }
  }

  /**
   * Returns immediately when annotated definitions are unsupported; otherwise the first reloader
   * bound to this factory does the scan.
   */
  public static void scheduleAnnotatedBeansForReload(JrDefaultListableBeanFactory beanFactory) {
    // Bail out early if no support for annotated beans present.
    if(!ANNOTATED_BEANS_ENABLED) {
      return;
    }
    Iterator j = Arrays.asList(springBeanReloaders.toArray()).iterator();
    while (j.hasNext()) {
      JrBeanReloader sbr = (JrBeanReloader)j.next();
      if (sbr.beanFactory == beanFactory) {
        sbr.scheduleAnnotatedBeansForReload();
        break;
      }
    }
  }

  /**
   * Iterates the live definition map directly, and for each annotated definition carrying the
   * Component annotation with an existing singleton, queues that singleton's class.
   */
  private void scheduleAnnotatedBeansForReload() {
    Map beanDefinitions = beanFactory.jrGetBeanDefinitionMap();
    Iterator iter = beanDefinitions.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry entry = (Map.Entry)iter.next();
      String beanName = (String)entry.getKey();
      BeanDefinition beanDef = (BeanDefinition)entry.getValue();
      // NOTE: try to catch annotated beans
      if (beanDef instanceof AnnotatedBeanDefinition) {
        AnnotationMetadata metadata = ((AnnotatedBeanDefinition)beanDef).getMetadata();
        // Annotated definitions whose metadata lacks the Component annotation are skipped.
        if(!metadata.hasAnnotation("org.springframework.stereotype.Component")) {
          // don't reload non-spring managed beans
          continue;
        }
        // check if a bean already exists with this definition
        Object bean = beanFactory.getSingleton(beanName);
        // Definitions without a created singleton are left alone, since there is no instance to
        // reprocess.
        if (bean != null) {
          if (bean instanceof PropertyResourceConfigurer) {
            // annotated PropertyResourceConfigurer beans are not scheduled for reload
            log.log("Annotated bean of type " + PropertyResourceConfigurer.class.getName() + " will not be scheduled for reload");
          } else {
            if (log.isTraceEnabled()) log.log("Scheduling annotated bean '" + beanName + "' for reload: " + bean.getClass().getName());
            // bean exists - schedule its class for reload
            this.needsConfigurationPostProcessing = true;
            // Queues the singleton's runtime class as returned by getClass, without unwrapping.
            queueClassChanged(bean.getClass());
          }
        }
      }
    }
  }

  /**
   * Prefers the resolved bean class and resolves it with the factory's bean loader when needed;
   * class-loading or state failures fall through to the name check.
   */
  private boolean isFactoryBeanDefinition(BeanDefinition bdf) {
    if (bdf instanceof AbstractBeanDefinition) {
      AbstractBeanDefinition abdf = (AbstractBeanDefinition)bdf;
      try {
        if (!abdf.hasBeanClass()) abdf.resolveBeanClass(beanFactory.getBeanClassLoader());
        if (abdf.hasBeanClass()) return FactoryBean.class.isAssignableFrom(abdf.getBeanClass());
      }
      catch (ClassNotFoundException e) {
        // cant resolve class tough luck
      }
      catch (IllegalStateException e) {
        // resolving fails somewhere in spring impl
      }
    }
    // Name fallback: an unresolvable definition with class name OrderFactoryBean counts as a
    // factory bean, and one without a class name does not.
    return bdf.getBeanClassName() != null ? bdf.getBeanClassName().endsWith("FactoryBean") : false;
  }
}
