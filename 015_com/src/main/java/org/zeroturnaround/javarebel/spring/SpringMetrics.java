/*
 * Keeps one process-wide set of Spring statistics. It tracks event counters for reloads,
 * reconfigurations and functional bean or route registrations, and it counts singleton and
 * non-singleton definitions across registered bean factories. Factories join through register and
 * leave through unregister. sendStats walks them under a lock, reuses cached per-factory counts
 * while the definition count is unchanged, passes a keyed map to a ShipmentStrategy and then
 * zeroes the event counters. init adds a SpringMetricsRequestListener to the request integration,
 * and destroy removes it.
 */
package org.zeroturnaround.javarebel.spring;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.integration.support.AtomicBoolean;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.ReRunThrottler;

public class SpringMetrics {
  public static final String BEANTYPE_ABSTRACT = "abstract";
  public static final String BEANTYPE_SINGLETON = "singleton";
  public static final String BEANTYPE_OTHER = "other";

  private static final String METRICS_DEBUG = "rebel.metrics_spring.debug";
  private static final String REBEL_STATS = "rebel.stats";

  /**
   * Metrics are on unless rebel.stats is set to something other than true. Debug mode turns them
   * on regardless, as isEnabled shows.
   */
  private static final boolean METRICS_ENABLED = ConfigurationFactory.getInstance().getProperty(REBEL_STATS) == null
                                                 || ConfigurationFactory.getInstance().getBoolean(REBEL_STATS);
  private static final boolean METRICS_DEBUG_ENABLED = ConfigurationFactory.getInstance().getBoolean(METRICS_DEBUG);

  static final Logger log = LoggerFactory.getLogger("Metrics-Spring");

  private static final SpringMetrics instance = new SpringMetrics();

  public static final String IGNORE_REGISTER_BEAN_MONITOR_KEY = "SpringMetrics-ignore-registerRoute";

  private final AtomicInteger singletonsReloaded = new AtomicInteger();
  private final AtomicInteger nonSingletonsReloaded = new AtomicInteger();
  private final AtomicInteger singletonsReconfigured = new AtomicInteger();
  private final AtomicInteger nonSingletonsReconfigured = new AtomicInteger();
  private final AtomicInteger registerBeanEvent = new AtomicInteger();
  private final AtomicInteger registerRouteEvent = new AtomicInteger();

  /**
   * Keyed by object identity, so a cached count belongs to that exact factory instance whatever
   * its equals says. Guarded by lock together with beanFactories.
   */
  private final Map<BeanTypeResolver, SpringMetricsCountData> cache = new IdentityHashMap<BeanTypeResolver, SpringMetricsCountData>();

  private final RequestListener requestListener;
  private final AtomicBoolean requestListenerRegistered = new AtomicBoolean(false);

  /**
   * Built with no argument in debug mode and with 60000 otherwise. Package-visible so other
   * classes in this package can read it.
   */
  final ReRunThrottler throttler;

  private final Set<BeanTypeResolver> beanFactories = new HashSet<BeanTypeResolver>();
  private final boolean metricsDebugEnabled;
  private final ShipmentStrategy strategy;
  private final Object lock = new Object();

  private SpringMetrics() {
    this(METRICS_DEBUG_ENABLED, METRICS_DEBUG_ENABLED ? new ReRunThrottler() : new ReRunThrottler(60000));
  }

  /**
   * Lets callers choose debug mode and the throttler. The strategy is always the statistics
   * collector one.
   */
  SpringMetrics(boolean metricsDebugEnabled, ReRunThrottler throttler) {
    this.metricsDebugEnabled = metricsDebugEnabled;
    this.throttler = throttler;
    this.strategy = new SendToStatisticsCollectorStrategy();
    this.requestListener = createRequestListener();
  }

  public static boolean isEnabled() {
    return METRICS_ENABLED || METRICS_DEBUG_ENABLED;
  }

  public static void shutdown() {
    instance.destroy();
  }

  public void destroy() {
    // Setting the flag before removing the listener makes any later init skip re-adding it, so a
    // destroyed instance stays detached.
    requestListenerRegistered.set(true);
    RequestIntegrationFactory.getInstance().removeRequestListener(requestListener);
  }

  public static SpringMetrics getMetrics() {
    return instance;
  }

  public void functionalRegisterBean(Class<?> bean) {
    // Registrations are not counted while MonitorUtil reports the ignore key active. Callers wrap
    // the code to be excluded in a paired enter/exitDisableRegisterBeanCounter.
    if (isDisableRegisterBeanCounter()) {
      if (metricsDebugEnabled) log.info("ignore registerBean: " + bean);
      return;
    }
    if (metricsDebugEnabled) log.info("registerBean: " + bean);
    registerBeanEvent.incrementAndGet();
  }

  public void functionalRegisterRoute() {
    if (metricsDebugEnabled) log.info("registerRoute event.");
    // Route registrations have no suppression switch; every call counts.
    registerRouteEvent.incrementAndGet();
  }

  private boolean isDisableRegisterBeanCounter() {
    return MonitorUtil.isActive(IGNORE_REGISTER_BEAN_MONITOR_KEY);
  }

  public void enterDisableRegisterBeanCounter() {
    MonitorUtil.enter(IGNORE_REGISTER_BEAN_MONITOR_KEY);
  }

  public void exitDisableRegisterBeanCounter() {
    MonitorUtil.exit(IGNORE_REGISTER_BEAN_MONITOR_KEY);
  }

  public void singletonReloaded(Class<?> bean) {
    if (metricsDebugEnabled) log.info("singletonReloaded: " + bean);
    singletonsReloaded.incrementAndGet();
  }

  public void singletonReconfigured(Object bean) {
    if (metricsDebugEnabled) log.info("singletonReconfigured: " + bean);
    singletonsReconfigured.incrementAndGet();
  }

  public void nonSingletonReloaded(Class<?> bean) {
    if (metricsDebugEnabled) log.info("nonSingletonReloaded: " + bean);
    nonSingletonsReloaded.incrementAndGet();
  }

  public void nonSingletonReconfigured(Object bean) {
    if (metricsDebugEnabled) log.info("nonSingletonReconfigured: " + bean);
    nonSingletonsReconfigured.incrementAndGet();
  }

  public void sendStats() {
    sendStats(strategy);
  }

  public void sendStats(ShipmentStrategy strategy) {
    int singletonCount = 0;
    int nonSingletonCount = 0;
    synchronized (lock) {
      for (BeanTypeResolver beanFactory : beanFactories) {
        if (!beanFactory.isInitialized()) {
          // bean def factory has not been initialized yet, can not access bean defs
          log.warn("BeanFactory wasn't initialized by the time metrics was sent: " + MiscUtil.identityToString(beanFactory));
          continue;
        }

        // check if cache is valid for given bean factory.
        String[] beanNames = beanFactory.getBeanDefinitionNames();
        SpringMetricsCountData data = cache.get(beanFactory);
        // The cache is reused only when its total equals the current name count. Any change in
        // count, up or down, forces a full recount, but swapping definitions without changing the
        // count keeps the old figures.
        if (data != null && data.totalBeanDefCount() == beanNames.length) {
          // already counted
          singletonCount += data.singleton;
          nonSingletonCount += data.nonsingleton;
          continue;
        }

        // not counted yet or bean count changed, recount
        data = new SpringMetricsCountData();

        for (String beanName : beanNames) {
          try {
            // Any type other than abstract or singleton counts as non-singleton. A thrown
            // exception, including one from a null type, is counted in errors, and that bean is
            // left out of both totals.
            String type = beanFactory.getType(beanName);
            if (type.equals(BEANTYPE_ABSTRACT)) {
              data.abstracts++;
            } else if (type.equals(BEANTYPE_SINGLETON)) {
              data.singleton++;
              singletonCount++;
            } else {
              data.nonsingleton++;
              nonSingletonCount++;
            }
          } catch(Throwable t) {
            data.errors++;
            log.warn("Skipping type detection for bean: " + beanName);
          }
        }

        cache.put(beanFactory, data);
      }
    }
    if (metricsDebugEnabled) {
      log.info("beanFactories: " + beanFactories.size());
      log.info(Keys.SINGLETONS_COUNTED + ": " + Integer.toString(singletonCount));
      log.info(Keys.SINGLETONS_RELOADED + ": " + Integer.toString(singletonsReloaded.get()));
      log.info(Keys.SINGLETONS_RECONFIGURED + ": " + Integer.toString(singletonsReconfigured.get()));
      log.info(Keys.NON_SINGLETONS_COUNTED + ": " + Integer.toString(nonSingletonCount));
      log.info(Keys.NON_SINGLETONS_RELOADED + ": " + Integer.toString(nonSingletonsReloaded.get()));
      log.info(Keys.NON_SINGLETONS_RECONFIGURED + ": " + Integer.toString(nonSingletonsReconfigured.get()));
      log.info(Keys.FUNCTIONAL_BEAN_REGISTER + ": " + Integer.toString(registerBeanEvent.get()));
      log.info(Keys.FUNCTIONAL_ROUTE_REGISTER + ": " + Integer.toString(registerRouteEvent.get()));
    }
    // Counted totals come from this pass, while event counters are read at this moment.
    Map<String, Integer> stats = new HashMap<String, Integer>();
    stats.put(Keys.SINGLETONS_COUNTED, singletonCount);
    stats.put(Keys.SINGLETONS_RELOADED, singletonsReloaded.get());
    stats.put(Keys.SINGLETONS_RECONFIGURED, singletonsReconfigured.get());
    stats.put(Keys.NON_SINGLETONS_COUNTED, nonSingletonCount);
    stats.put(Keys.NON_SINGLETONS_RELOADED, nonSingletonsReloaded.get());
    stats.put(Keys.NON_SINGLETONS_RECONFIGURED, nonSingletonsReconfigured.get());
    stats.put(Keys.FUNCTIONAL_BEAN_REGISTER, registerBeanEvent.get());
    stats.put(Keys.FUNCTIONAL_ROUTE_REGISTER, registerRouteEvent.get());

    // Zeroing happens only after send returns, so if send throws, the events carry over to the
    // next call.
    strategy.send(stats);

    // clear events.
    singletonsReloaded.set(0);
    nonSingletonsReloaded.set(0);
    singletonsReconfigured.set(0);
    nonSingletonsReconfigured.set(0);
    registerBeanEvent.set(0);
    registerRouteEvent.set(0);

    // keep singleton cache
  }

  public void init() {
    // Does nothing while metrics are disabled. The compareAndSet adds the listener at most once,
    // and never after destroy.
    if(!isEnabled())
      return;
    if(requestListenerRegistered.compareAndSet(false, true))
      RequestIntegrationFactory.getInstance().addRequestListener(requestListener);
  }

  public boolean isMetricsDebugEnabled() {
    return metricsDebugEnabled;
  }

  private RequestListener createRequestListener() {
    // Called from the constructor, so the listener receives this instance before construction
    // finishes.
    return new SpringMetricsRequestListener(this, -1000000);
  }

  public void register(BeanTypeResolver beanFactory) {
    synchronized (lock) {
      beanFactories.add(beanFactory);
    }
  }

  public void unregister(BeanTypeResolver beanFactory) {
    synchronized (lock) {
      beanFactories.remove(beanFactory);
      // The cache entry is dropped too, so a factory that is registered again is recounted rather
      // than reusing its stale counts.
      cache.remove(beanFactory);
    }
  }

  /**
   * Map keys shared between sendStats and ShipmentStrategy implementations.
   * SendToStatisticsCollectorStrategy reads all eight.
   */
  public static class Keys {
    public static final String SINGLETONS_COUNTED = "singletonsCounted";
    public static final String SINGLETONS_RELOADED = "singletonsReloaded";
    public static final String SINGLETONS_RECONFIGURED = "singletonsReconfigured";

    public static final String NON_SINGLETONS_COUNTED = "nonSingletonsCounted";
    public static final String NON_SINGLETONS_RELOADED = "nonSingletonsReloaded";
    public static final String NON_SINGLETONS_RECONFIGURED = "nonSingletonsReconfigured";

    public static final String FUNCTIONAL_BEAN_REGISTER = "registerBeanEvent";
    public static final String FUNCTIONAL_ROUTE_REGISTER = "registerRouteEvent";
  }
}
