/*
 * Tallies Spring bean activity (singleton and non-singleton reloads and reconfigurations,
 * functional registerBean calls and route registrations) and counts singleton versus non-singleton
 * bean definitions across registered BeanTypeResolvers. Callers reach one shared instance through
 * getMetrics() and bump the AtomicInteger counters from any thread. After init(), a request
 * listener calls sendStats() at the end of each request unless the throttler holds it back.
 * sendStats() packs every number into a map, hands it to a ShipmentStrategy and then zeroes the
 * event counters. register, unregister and sendStats synchronize on the instance because they
 * share the resolver set and the per-resolver count cache.
 */
package org.zeroturnaround.javarebel.spring;

import java.util.concurrent.atomic.AtomicInteger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;
import org.zeroturnaround.javarebel.integration.generic.RequestListenerAdapter;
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
     * True when the rebel.stats property is absent or getBoolean reports it true, so stats are on
     * by default and turned off only by an explicit setting.
     */
    private static final boolean METRICS_ENABLED = null == ConfigurationFactory.getInstance().getProperty(REBEL_STATS) || ConfigurationFactory.getInstance().getBoolean(REBEL_STATS); 
    private static final boolean METRICS_DEBUG_ENABLED = ConfigurationFactory.getInstance().getBoolean(METRICS_DEBUG);
    
    private static final Logger log = LoggerFactory.getLogger("Metrics-Spring");
    /**
     * Static fields initialize in textual order, so this must stay below METRICS_DEBUG_ENABLED;
     * the private constructor reads that flag and would otherwise see false.
     */
    private static final SpringMetrics instance = new SpringMetrics();

    /**
     * Per-resolver result of the last full type scan, kept so later sends can skip calling getType
     * for every bean again.
     */
    private static class CountData {
        private int singletonsCount = 0;
        private int nonSingletonsCount = 0;
        private int abstractCount = 0;
        private int unknownCount = 0;

        /**
         * Abstract and unknown beans are included so the total can be compared with the number of
         * definition names; for example, 3 singletons, 1 prototype, 1 abstract and 1 failed lookup
         * give 6 for a factory with 6 names.
         */
        private int total() {
            return singletonsCount + nonSingletonsCount + abstractCount + unknownCount;
        }
    }

    /**
     * Monitor name passed to MonitorUtil; while it is active, functionalRegisterBean does not
     * count.
     */
    public static final String IGNORE_REGISTER_BEAN_MONITOR_KEY = "SpringMetrics-ignore-registerRoute";

    private final AtomicInteger singletonsReloaded = new AtomicInteger();
    private final AtomicInteger nonSingletonsReloaded = new AtomicInteger();

    private final AtomicInteger singletonsReconfigured = new AtomicInteger();
    private final AtomicInteger nonSingletonsReconfigured = new AtomicInteger();

    private final AtomicInteger registerBeanEvent = new AtomicInteger();
    private final AtomicInteger registerRouteEvent = new AtomicInteger();

    /**
     * Keyed by resolver reference identity and touched only inside synchronized methods.
     */
    private final Map/*BeanTypeResolver -> CountData*/cache = new IdentityHashMap();
    private final RequestListener requestListener;
    /**
     * Ensures the listener is added at most once; destroy() sets it too, so a later init() adds
     * nothing.
     */
    private final AtomicBoolean requestListenerRegistered = new AtomicBoolean(false);

    private final ReRunThrottler throttler;
    private final Set/*BeanTypeResolver*/beanFactories = new HashSet();
    private final boolean metricsDebugEnabled;
    private final ShipmentStrategy strategy;

    private SpringMetrics() {
        // In debug mode the throttler gets no argument; otherwise it is built with 60 * 1000
        // (60000).
        this(METRICS_DEBUG_ENABLED, METRICS_DEBUG_ENABLED ? new ReRunThrottler() : new ReRunThrottler(60 * 1000));
    }

    /**
     * Package-private constructor that takes the debug flag and throttler as arguments; the
     * strategy is always the statistics-collector one.
     */
    SpringMetrics(boolean metricsDebugEnabled, ReRunThrottler throttler) {
        this.metricsDebugEnabled = metricsDebugEnabled;
        this.throttler = throttler;
        this.strategy = new SendToStatisticsCollectorStrategy();

        requestListener = createRequestListener();
    }

    public static boolean isEnabled() {
        return METRICS_ENABLED || METRICS_DEBUG_ENABLED;
    }

    public static void shutdown() {
        instance.destroy();
    }

    /**
     * Marks the listener as registered before removing it, so a concurrent or later init() cannot
     * register it again.
     */
    public void destroy() {
        requestListenerRegistered.set(true);

        RequestIntegrationFactory.getInstance().removeRequestListener(requestListener);
    }

    public static SpringMetrics getMetrics() {
        return instance;
    }

	/**
	 * Counting is skipped while the ignore monitor is active, which lets a caller wrap internal
	 * registrations in enter/exitDisableRegisterBeanCounter.
	 */
	public void functionalRegisterBean(Class c) {
        if (isDisableRegisterBeanCounter()) {
            if (metricsDebugEnabled) {
                log.info("ignore registerBean: " + c);
            }
            return;
        }
        if (metricsDebugEnabled) {
            log.info("registerBean: " + c);
        }

        registerBeanEvent.incrementAndGet();
	}

    public void functionalRegisterRoute() {
        if (metricsDebugEnabled) {
            log.info("registerRoute event.");
        }

        registerRouteEvent.incrementAndGet();
    }

    private boolean isDisableRegisterBeanCounter() {
        return MonitorUtil.isActive(IGNORE_REGISTER_BEAN_MONITOR_KEY);
    }

    /**
     * Suppresses counting of registerBean events until the matching exitDisableRegisterBeanCounter() call.
     */
    public void enterDisableRegisterBeanCounter() {
        MonitorUtil.enter(IGNORE_REGISTER_BEAN_MONITOR_KEY);
    }

    /**
     * Must pair with an earlier enterDisableRegisterBeanCounter call, or the monitor stays active
     * and registerBean events keep being dropped.
     */
    public void exitDisableRegisterBeanCounter() {
        MonitorUtil.exit(IGNORE_REGISTER_BEAN_MONITOR_KEY);
    }

    /**
     * Counters grow until the next sendStats resets them, so each shipment reports only the events
     * since the previous one.
     */
    public void singletonReloaded(Class c) {
        if (metricsDebugEnabled) {
            log.info("singletonReloaded: " + c);
        }

        singletonsReloaded.incrementAndGet();
    }

    public void singletonReconfigured(Object o) {
        if (metricsDebugEnabled) {
            log.info("singletonReconfigured: " + o);
        }

        singletonsReconfigured.incrementAndGet();
    }

    public void nonSingletonReloaded(Class c) {
        if (metricsDebugEnabled) {
            log.info("nonSingletonReloaded: " + c);
        }

        nonSingletonsReloaded.incrementAndGet();
    }

    public void nonSingletonReconfigured(Object o) {
        if (metricsDebugEnabled) {
            log.info("nonSingletonReconfigured: " + o);
        }

        nonSingletonsReconfigured.incrementAndGet();
    }

    public void sendStats() {
        sendStats(strategy);
    }

    /**
     * Bean definition counts are rebuilt from the resolvers each time; the event counters are
     * read, shipped and then reset.
     */
    public synchronized void sendStats(ShipmentStrategy strategy) {
        int singletonsCount = 0;
        int nonSingletonsCount = 0;

        for (Iterator/*BeanTypeResolver*/i = beanFactories.iterator(); i.hasNext();) {
            BeanTypeResolver resolver = (BeanTypeResolver) i.next();

            // An uninitialized resolver is skipped and not cached, so its beans are counted on a
            // later send once it is ready.
            if (!resolver.isInitialized()) {
                log.warn("BeanFactory wasn't initialized by the time metrics was sent: "
                        + MiscUtil.identityToString(resolver));

                continue;
            }

            String beanNames[] = resolver.getBeanDefinitionNames();

            // reuse the cached counts while the number of bean definitions is unchanged
            CountData countData = (CountData) cache.get(resolver);

            // Only the total is compared: a factory that dropped one bean and gained another keeps
            // its cached split.
            if (null != countData && countData.total() == beanNames.length) {
                singletonsCount += countData.singletonsCount;
                nonSingletonsCount += countData.nonSingletonsCount;
            } else {
                // Otherwise every bean is classified again and the new counts replace the cache
                // entry.
                countData = new CountData();

                for (int j = 0; j < beanNames.length; j++) {
                    String beanName = beanNames[j];

                    try {
                        String type = resolver.getType(beanName);

                        // Only the exact strings "abstract" and "singleton" are matched; any other
                        // type, including "other", counts as non-singleton.
                        if (type.equals(BEANTYPE_ABSTRACT)) {
                            countData.abstractCount++;
                        } else if (type.equals(BEANTYPE_SINGLETON)) {
                            countData.singletonsCount++;
                            singletonsCount++;
                        } else {
                            countData.nonSingletonsCount++;
                            nonSingletonsCount++;
                        }
                    } catch (Throwable e) { // CNFE, NPE, etc
                        countData.unknownCount++;

                        log.warn("Skipping type detection for bean: " + beanName);
                    }
                }

                cache.put(resolver, countData);
            }
        }

        if (metricsDebugEnabled) {
            log.info("beanFactories: " + beanFactories.size());

            log.info("singletonsCounted: " + Integer.toString(singletonsCount));
            log.info("singletonsReloaded: " + Integer.toString(singletonsReloaded.get()));
            log.info("singletonsReconfigured: " + Integer.toString(singletonsReconfigured.get()));

            log.info("nonSingletonsCounted: " + Integer.toString(nonSingletonsCount));
            log.info("nonSingletonsReloaded: " + Integer.toString(nonSingletonsReloaded.get()));
            log.info("nonSingletonsReconfigured: " + Integer.toString(nonSingletonsReconfigured.get()));

            log.info("registerBeanEvent: " + Integer.toString(registerBeanEvent.get()));
            log.info("registerRouteEvent: " + Integer.toString(registerRouteEvent.get()));
        }

        // These keys must match the ones SendToStatisticsCollectorStrategy reads, or its Integer
        // unboxing fails on a null.
        Map items = new HashMap();
        items.put("singletonsCounted", Integer.valueOf(singletonsCount));
        items.put("singletonsReloaded", Integer.valueOf(singletonsReloaded.get()));
        items.put("singletonsReconfigured", Integer.valueOf(singletonsReconfigured.get()));

        items.put("nonSingletonsCounted", Integer.valueOf(nonSingletonsCount));
        items.put("nonSingletonsReloaded", Integer.valueOf(nonSingletonsReloaded.get()));
        items.put("nonSingletonsReconfigured", Integer.valueOf(nonSingletonsReconfigured.get()));

        items.put("registerBeanEvent", Integer.valueOf(registerBeanEvent.get()));
        items.put("registerRouteEvent", Integer.valueOf(registerRouteEvent.get()));

        // Sending happens before the reset; if send throws, the counters are kept and reported on
        // the next successful send.
        strategy.send(items);

        // done, so clear counts
        singletonsReloaded.set(0);
        nonSingletonsReloaded.set(0);

        singletonsReconfigured.set(0);
        nonSingletonsReconfigured.set(0);

        registerBeanEvent.set(0);
        registerRouteEvent.set(0);
    }

    /**
     * Does nothing when stats and debug are both off; compareAndSet makes concurrent calls add the
     * listener only once.
     */
    public void init() {
        if (isEnabled()) {
            if (requestListenerRegistered.compareAndSet(false, true)) {
                RequestIntegrationFactory.getInstance().addRequestListener(requestListener);
            }
        }
    }

    public boolean isMetricsDebugEnabled() {
        return metricsDebugEnabled;
    }

    private RequestListener createRequestListener() {
        // requestFinally swallows and logs any Throwable, so a metrics failure never reaches
        // request handling.
        return new RequestListenerAdapter(-1000 * 1000) {
            public void requestFinally() {
                try {
                    if (!throttler.shouldThrottle()) {
                        sendStats();
                    }
                } catch (Throwable e) {
                    log.error("Unable to collect metrics", e);
                }
            }
        };
    }

    /**
     * A HashSet ignores a second registration of an equal resolver.
     */
    public synchronized void register(BeanTypeResolver resolver) {
        beanFactories.add(resolver);
    }

    /**
     * Also drops the cached counts so the removed factory is not held by the cache.
     */
    public synchronized void unregister(BeanTypeResolver resolver) {
        beanFactories.remove(resolver);
        cache.remove(resolver);
    }

    /**
     * Maps each key of the sendStats map to a statistics item name under the "spring-metrics"
     * group, passing the value as a decimal string.
     */
    private static class SendToStatisticsCollectorStrategy implements ShipmentStrategy {
        public void send(Map map) {
            StatisticsCollectorFactory.getInstance().addStatisticsItem(
                "spring-metrics", "frameworks.spring-beans.count-singleton", Integer.toString((Integer) map.get("singletonsCounted")));
            StatisticsCollectorFactory.getInstance().addStatisticsItem(
                "spring-metrics", "frameworks.spring-beans.count-singleton-reloaded", Integer.toString((Integer) map.get("singletonsReloaded")));
            StatisticsCollectorFactory.getInstance().addStatisticsItem(
                "spring-metrics", "frameworks.spring-beans.count-singleton-reconfigured", Integer.toString((Integer) map.get("singletonsReconfigured")));

            StatisticsCollectorFactory.getInstance().addStatisticsItem(
                "spring-metrics", "frameworks.spring-beans.count-non-singleton", Integer.toString((Integer) map.get("nonSingletonsCounted")));
            StatisticsCollectorFactory.getInstance().addStatisticsItem(
                "spring-metrics", "frameworks.spring-beans.count-non-singleton-reloaded", Integer.toString((Integer) map.get("nonSingletonsReloaded")));
            StatisticsCollectorFactory.getInstance().addStatisticsItem(
                "spring-metrics", "frameworks.spring-beans.count-non-singleton-reconfigured", Integer.toString((Integer) map.get("nonSingletonsReconfigured")));

            StatisticsCollectorFactory.getInstance().addStatisticsItem(
                "spring-metrics", "frameworks.spring-beans.count-registerBean", Integer.toString((Integer) map.get("registerBeanEvent")));
            StatisticsCollectorFactory.getInstance().addStatisticsItem(
                "spring-metrics", "frameworks.spring-webflux.count-RouterFunctions-route", Integer.toString((Integer) map.get("registerRouteEvent")));
        }
    }
}
