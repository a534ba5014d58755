/*
 * Drives hot reloading for one Weld 2 bean manager by hooking into request processing. Beans
 * report changes through markDirty, which queues them. On a later request, doWeldRescan asks the
 * BootstrapHelper to rescan the deployment, and reloadBeans drains the queue: it reloads dirty
 * beans, refreshes producers, clears resolver caches and re-injects instances, including those
 * tracked for GlassfishUtil and in the managed-instance map. The reloader registers itself as a
 * service on the bean manager, so the static helpers find it through getServices. Its reloading
 * listener starts out global and is replaced by one bound to a servlet context once
 * addRequestListener runs; destroy removes whatever is registered.
 */
package org.zeroturnaround.jrebel.weld2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jboss.weld.bean.ManagedBean;
import org.jboss.weld.bean.RIBean;
import org.jboss.weld.bootstrap.BeanDeployment;
import org.jboss.weld.bootstrap.JrBeanDeployment;
import org.jboss.weld.bootstrap.JrBeanManagerImpl;
import org.jboss.weld.bootstrap.JrReloadable;
import org.jboss.weld.bootstrap.api.Service;
import org.jboss.weld.manager.BeanManagerImpl;
import org.jboss.weld.manager.api.WeldManager;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.generic.RequestListenerAdapter;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.RequestListenerUtil;
import org.zeroturnaround.javarebel.reloadinfo.ReloadedClassCollector;
import org.zeroturnaround.javarebel.service.ServiceRequestIntegrationFactory;
import org.zeroturnaround.javarebel.service.ServiceRequestListenerAdapter;
import org.zeroturnaround.javarebel.service.ServiceRequestPriority;
import org.zeroturnaround.javarebel.weld.BeanDeploymentArchiveChangedClassFinder;
import org.zeroturnaround.javarebel.weld.JrDefaultInstantiator;
import org.zeroturnaround.javarebel.weld.WeldFeatureFlags;
import org.zeroturnaround.javarebel.weld.glassfish.GlassfishUtil;
import org.zeroturnaround.jrebel.weld2.helper.BootstrapHelper;
import org.zeroturnaround.jrebel.weld2.helper.JrSessionBeanInjectionTarget;
import org.zeroturnaround.jrebel.weld2.helper.ProducerReloadHelper;
import org.zeroturnaround.jrebel.weld2.helper.Weld2BeanReloadHelper;
import org.zeroturnaround.jrebel.weld2.weblogic.JrManagedInstance;
import org.zeroturnaround.jrebel.weld2.weblogic.JrWeldBeanManager;

public class Weld2Reloader implements Service {
	private static final Logger log = LoggerFactory.getLogger("Weld2");
	/**
	 * Monitor entered during both rescans and reloads; isReloadingBeanDefinitions reports it as
	 * active.
	 */
	private static final String WAS_EJBRELOADER_MONITOR = "websphere-servlet-reload-key";
	/**
	 * Monitor entered only while reloadBeans runs, not during rescans.
	 */
	private static final String CDI_RELOAD_MONITOR = "cdi-reload-active";
	/**
	 * Minimum milliseconds between runs. It is read once when the class loads and compared against
	 * lastCheck in doWeldRescan.
	 */
	private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();
	/**
	 * Null until setWeldManager or addWeldManagerWithServletContext runs; while it is null,
	 * doWeldRescan and reloadBeans both do nothing.
	 */
	private volatile WeldManager beanManager;
	// used to signal if rescanning is necessary
	// we use threadlocal to make sure, that the rescan happens only once per request
	private final ThreadLocal<Boolean> rescanNecessary = new ThreadLocal<Boolean>();
	// this RebelRequests just sends the rescanNecessary flag
	// to the threadlocal field
	private final RequestListenerAdapter rescanListener = new RequestListenerAdapter(1000) {
		// Arms the flag for the current thread; doWeldRescan later reads it and resets it to
		// false.
		public boolean rawRequest(Object context, Object request, Object response) throws Exception {
			Weld2Reloader.this.rescanNecessary.set(Boolean.TRUE);
			return false;
		}
	};
	// this signals the classes need to be rescanned
	// according to the threadlocal flag we either do the scanning
	// or don't
	private final ServiceRequestListenerAdapter rescanServiceListener = new ServiceRequestListenerAdapter() {
		public void beforeRequest() throws Exception {
			Weld2Reloader.this.rescanNecessary.set(Boolean.TRUE);
		}

		public ServiceRequestPriority priority() {
			return ServiceRequestPriority.CDI;
		}
	};
	/**
	 * Main listener: it rescans in rawRequest and reloads queued beans in beforeRequest.
	 * setWeldManager registers it globally, and a context-bound copy replaces it once a servlet
	 * context is found.
	 */
	private final RequestListenerAdapter rl = new RequestListenerAdapter(-4) {
		public boolean rawRequest(Object context, Object request, Object response) {
			Weld2Reloader.this.doWeldRescan();
			return false;
		}

		public void beforeRequest() {
			Weld2Reloader.this.reloadBeans();
		}
	};
	/**
	 * Service-request counterpart of rl; it rescans and then reloads within a single beforeRequest
	 * call.
	 */
	private final ServiceRequestListenerAdapter srl = new ServiceRequestListenerAdapter() {
		public void beforeRequest() throws Exception {
			Weld2Reloader.this.doWeldRescan();
			Weld2Reloader.this.reloadBeans();
		}
	};
	/**
	 * Starts at creation time and is updated after each rescan or reload, so the first rescan
	 * waits at least one CHECK_INTERVAL.
	 */
	private volatile long lastCheck = System.currentTimeMillis();
	/**
	 * Set by markDirty and reset at the end of every reloadBeans run; it lets reloadBeans return
	 * without touching the queue.
	 */
	private volatile boolean isDirty = false;
	private final BootstrapHelper bootstrapHelper;
	/**
	 * Beans reported by markDirty, guarded by the list's own monitor and drained by
	 * getChangedBeans.
	 */
	private final List<JrReloadable> changedBeans = new ArrayList<JrReloadable>();
	/**
	 * Keeps two threads from rescanning at once; isRescanning and isReloading read its state.
	 */
	private final Weld2ReloadLock reloadLock = new Weld2ReloadLock();
	public static final String BEFORE_REQUEST_MONITOR_ID = "weld-beforeRequest";
	/**
	 * Per-thread setting read by isFireEvents; when a thread has never set it, events fire.
	 */
	private final ThreadLocal<Boolean> fireEvents = new ThreadLocal<Boolean>();
	/**
	 * When non-null, each reload pass also re-injects the instances in this map through
	 * reinjectWeblogicBeans.
	 */
	private volatile Map<Object, JrManagedInstance> jrManagedInstanceMap;
	private volatile JrWeldBeanManager jrWeldBeanManager;
	/**
	 * Holds the globally registered rl until a servlet context is found, then becomes null.
	 */
	private volatile RequestListener weakRequestListener;
	/**
	 * The context-bound copy of rl, if one was registered.
	 */
	private volatile RequestListener currentRequestListener;
	private final ProducerReloadHelper producerHelper;

	/**
	 * Registers the flag-arming listeners at once; the listeners that actually rescan and reload
	 * wait for setWeldManager.
	 */
	public Weld2Reloader(BootstrapHelper bootstrapHelper) {
		this.bootstrapHelper = bootstrapHelper;
		this.producerHelper = new ProducerReloadHelper();
		RequestIntegrationFactory.getInstance().addRequestListener(this.rescanListener.weak);
		ServiceRequestIntegrationFactory.getInstance().addRequestListener(this.rescanServiceListener.weak);
		log.info("Creating reloader {} with {}", this, bootstrapHelper);
		BeanDeploymentArchiveChangedClassFinder.init();
	}

	/**
	 * Must run before any rescan or reload can happen. It also publishes this reloader in the
	 * manager's services, so getInstance and addRequestListener can find it.
	 */
	public void setWeldManager(WeldManager beanManager) {
		this.beanManager = beanManager;
		beanManager.getServices().add(Weld2Reloader.class, this);
		this.weakRequestListener = this.rl.weak;
		RequestIntegrationFactory.getInstance().addRequestListener(this.weakRequestListener);
		ServiceRequestIntegrationFactory.getInstance().addRequestListener(this.srl.weak);
		log.trace("Associate reloader {} with bean manager {}", this, beanManager);
	}

	/**
	 * Removes the arming listeners, the global pair if it is still registered, and the
	 * context-bound listener if one was set.
	 */
	public void destroy() {
		log.info("Destroying reloader {} with {}", this, bootstrapHelper);
		RequestIntegrationFactory.getInstance().removeRequestListener(this.rescanListener.weak);
		ServiceRequestIntegrationFactory.getInstance().removeRequestListener(this.rescanServiceListener.weak);
		if (this.weakRequestListener != null) {
			RequestIntegrationFactory.getInstance().removeRequestListener(this.weakRequestListener);
			ServiceRequestIntegrationFactory.getInstance().removeRequestListener(this.srl.weak);
		}
		if (this.currentRequestListener != null) {
			RequestIntegrationFactory.getInstance().removeRequestListener(this.currentRequestListener);
		}
	}

	/**
	 * Duplicates are not filtered, so a bean can be queued more than once and is then checked once
	 * per entry.
	 */
	public void markDirty(JrReloadable reloadable) {
		this.isDirty = true;
		log.trace("Marking {} dirty, adding class {} to queue", this, reloadable.getClass().getName());
		synchronized (this.changedBeans) {
			this.changedBeans.add(reloadable);
		}
	}

	/**
	 * Does nothing when the manager is null or has no reloader registered.
	 */
	public static void addRequestListener(RebelServletContext sc, WeldManager beanManager) {
		if (beanManager == null) {
			return;
		}

		Weld2Reloader reloader = beanManager.getServices().get(Weld2Reloader.class);
		if (reloader != null) {
			reloader.addWeldManagerWithServletContext(sc, beanManager);
		}
	}

	/**
	 * Swaps the global listeners for one bound to this servlet context and the current context
	 * class loader. A repeat call removes the previous context listener first, so only one is
	 * registered at a time.
	 */
	private void addWeldManagerWithServletContext(RebelServletContext sc, WeldManager beanManager) {
		this.beanManager = beanManager;

		if (this.weakRequestListener != null) {
			log.info("Found ServletContext for reloader {}, will remove gloabl listener", this);
			RequestIntegrationFactory.getInstance().removeRequestListener(this.weakRequestListener);
			ServiceRequestIntegrationFactory.getInstance().removeRequestListener(this.srl.weak);
			this.weakRequestListener = null;
		}

		if (this.currentRequestListener != null) {
			RequestIntegrationFactory.getInstance().removeRequestListener(this.currentRequestListener);
		}
		this.currentRequestListener = RequestListenerUtil.bindContextClassLoader(this.rl);
		RequestIntegrationFactory.getInstance().addRequestListener(sc, this.currentRequestListener);
		log.trace("Associate reloader {} with servlet context {} and bean manager {}", new Object[]{this, sc, beanManager});
	}

	/**
	 * Rescans the deployment at most once per request and check interval,
	 * guarded by the reload lock so it does not run concurrently.
	 */
	public void doWeldRescan() {
		// Returns early if scanning is disabled, no manager is set, or this thread's flag was
		// never armed.
		if (WeldFeatureFlags.DISABLE_SCANNING || this.beanManager == null || this.rescanNecessary.get() == null) {
			return;
		}
		// this makes sure, rescanning has been signaled
		if (!this.rescanNecessary.get()) {
			// we return if it has already been done for this request
			log.trace("Skip rescanning {}, already done this request.", this);
			return;
		}
		// just blindly reset it to false
		this.rescanNecessary.set(Boolean.FALSE);
		// never rescan more than once in every CHECK_INTERVAL period
		if (this.lastCheck + CHECK_INTERVAL > System.currentTimeMillis()) {
			// With a 2000 ms interval and lastCheck at 10000, a request at 11500 lands here
			// because 12000 > 11500; a request at 12000 or later goes on to rescan.
			log.trace("Interval not reached yet... skipping rescan processing");
			return;
		}

		// If another thread holds the lock, this request skips the rescan. The flag is already
		// false, so nothing is retried until the next request arms it again.
		if (this.reloadLock.acquireReloadingLock()) {
			// Runs the rescan under the bootstrap's class loader; the previous loader is restored
			// in finally.
			final ClassLoader cl = MiscUtil.setContextClassLoader(bootstrapHelper.getClassLoader());
			StopWatch sw = log.createStopWatch("WeldReScan");
			try {
				log.info("Rescanning starting {}", this);
				MonitorUtil.enter(Weld2Reloader.BEFORE_REQUEST_MONITOR_ID);
				MonitorUtil.enter(Weld2Reloader.WAS_EJBRELOADER_MONITOR);
				// Events stay off during the rescan and are turned back on in finally.
				setFireEvents(false);
				this.bootstrapHelper.rescan();
			} catch (Exception e) {
				log.error("Weld 2 rescanning failed with a fatal exception", e);
			} finally {
				// Monitors are exited in reverse order of entry. lastCheck is updated even when
				// the rescan throws, so a failing rescan waits a full interval before it runs
				// again.
				sw.stop();
				log.info("Rescanning finished {}", this);
				MonitorUtil.exit(Weld2Reloader.WAS_EJBRELOADER_MONITOR);
				MonitorUtil.exit(Weld2Reloader.BEFORE_REQUEST_MONITOR_ID);
				setFireEvents(true);
				this.reloadLock.releaseReloadingLock();
				Weld2BeanReloadHelper.cleanCache();
				this.lastCheck = System.currentTimeMillis();
				MiscUtil.setContextClassLoader(cl);
			}
		} else {
			log.info("Rescanning is already running... skipping");
		}
	}

	/**
	 * Reloads the beans that were marked dirty and re-injects their existing instances.
	 */
	public void reloadBeans() {
		// Skips the work when nothing was marked dirty since the last run or no manager is set.
		if (!this.isDirty || this.beanManager == null) {
			log.trace("No changes detected.... not reloading instances");
			return;
		}

		StopWatch sw = log.createStopWatch("WeldReInject");
		try {
			log.info("Changed classes detected... reloading existing instances");
			MonitorUtil.enter(Weld2Reloader.BEFORE_REQUEST_MONITOR_ID);
			MonitorUtil.enter(Weld2Reloader.WAS_EJBRELOADER_MONITOR);
			MonitorUtil.enter(Weld2Reloader.CDI_RELOAD_MONITOR);
			// Events stay off for the whole reload; reloadExistingBeans turns them on only around
			// each reinject.
			setFireEvents(false);
			reloadExistingBeans((JrBeanManagerImpl) this.beanManager);
		} catch (Exception e) {
			log.error("Weld 2 Reloading failed with a fatal exception", e);
		} finally {
			sw.stop();
			log.info("Reloading finished");
			MonitorUtil.exit(Weld2Reloader.CDI_RELOAD_MONITOR);
			MonitorUtil.exit(Weld2Reloader.WAS_EJBRELOADER_MONITOR);
			MonitorUtil.exit(Weld2Reloader.BEFORE_REQUEST_MONITOR_ID);
			setFireEvents(true);
			this.lastCheck = System.currentTimeMillis();
			// Reset after every run, whether it succeeded or failed.
			this.isDirty = false;
		}
	}

	/**
	 * Loops until the queue is empty, so beans queued while a pass runs are handled in a further
	 * pass. Each pass reloads the beans that are still dirty, refreshes producers for every
	 * checked bean, clears resolver caches, and only then re-injects the reloaded beans, so
	 * re-injection does not resolve against cached results.
	 */
	private void reloadExistingBeans(JrBeanManagerImpl beanManager) {
		for (; ; ) {
			List<JrReloadable> beansToCheck = getChangedBeans();
			if (beansToCheck.isEmpty()) {
				return;
			}
			log.debug("Checking " + beansToCheck.size() + " beans for reload");
			List<JrReloadable> dirtyBeans = new ArrayList<JrReloadable>();
			for (JrReloadable item : beansToCheck) {
				// Queued beans that are no longer dirty are not reloaded or re-injected, but they
				// are still passed to reloadProducers.
				if (item.jrIsDirty()) {
					log.debug("Reloading instance {}", item);
					item.jrReload();
					dirtyBeans.add(item);
				}
			}
			reloadProducers(beanManager, beansToCheck);
			log.debug("Will re-inject " + dirtyBeans.size() + " beans");
			beanManager.jrClearResolverCaches();
			for (JrReloadable jrReloadable : dirtyBeans) {
				log.debug("Will re-inject bean instance '{}'", jrReloadable);
				try {
					// Events fire only during each reinject. A failure is logged, and the next
					// bean is still processed.
					setFireEvents(true);
					jrReloadable.jrReinject();
				} catch (Exception e) {
					log.error("Reinject failed " + e, e);
				} finally {
					setFireEvents(false);
				}
			}

			if (this.jrManagedInstanceMap != null) {
				// Wraps dirtyBeans in a set for the contains checks and passes the classes the
				// collector recorded for this reloader.
				reinjectWeblogicBeans(new HashSet<JrReloadable>(dirtyBeans), ReloadedClassCollector.getReloadedClasses(this).keySet());
			}
			// Glassfish-held instances are re-injected by bean class, taken from the reloaded
			// beans.
			GlassfishUtil.reinjectInstances(beanManager, Weld2Reloader.getBeanClasses(dirtyBeans));
		}

	}

	// cleans the stored creationalContext for Producers
	// if the containing class was affected
	// and leaves the rest untouched
	private void reloadProducers(JrBeanManagerImpl beanManager, List<JrReloadable> beansToCheck) {
		this.producerHelper.reloadDefaultInstantiatorsOfBeansThatAreAffected(beanManager, beansToCheck);
		this.producerHelper.cleanCachedProducerInstancesFromContextBeanStore(beanManager, beansToCheck);
	}

	/**
	 * Beans that are not RIBean instances add no class; several beans of one class yield a single
	 * entry.
	 */
	public static Set<Class<?>> getBeanClasses(List<JrReloadable> reloadableBeans) {
		Set<Class<?>> beanClasses = new HashSet<Class<?>>();
		for (JrReloadable reloadableBean : reloadableBeans) {
			if (reloadableBean instanceof RIBean) {
				RIBean riBean = (RIBean) reloadableBean;
				beanClasses.add(riBean.getBeanClass());
			}
		}
		return beanClasses;
	}

	/**
	 * Copies and clears under the queue lock, so markDirty can keep adding while the copy is
	 * processed.
	 */
	private List<JrReloadable> getChangedBeans() {
		List<JrReloadable> beans;
		synchronized (this.changedBeans) {
			beans = new ArrayList<JrReloadable>(this.changedBeans);
			this.changedBeans.clear();
		}
		return beans;
	}

	public void registerDefaultInstantiator(Class<?> type, JrDefaultInstantiator instantiator) {
		this.producerHelper.registerDefaultInstantiator(type, instantiator);
	}

	/**
	 * Iterates a copy, so changes to the shared map during re-injection do not affect the loop.
	 * Session-bean targets are re-injected when their bean was reloaded in this pass; other
	 * instances are re-injected when their runtime class is among the reloaded classes.
	 */
	private void reinjectWeblogicBeans(Set<JrReloadable> reloadableBeans, Set<Class<?>> reloadedClasses) {
		Map<Object, JrManagedInstance> tempMap = new HashMap<Object, JrManagedInstance>(this.jrManagedInstanceMap);
		for (Map.Entry<Object, JrManagedInstance> entry : tempMap.entrySet()) {
			if (entry.getValue().getInjectionTarget() instanceof JrSessionBeanInjectionTarget) {
				JrSessionBeanInjectionTarget sbit = (JrSessionBeanInjectionTarget) entry.getValue().getInjectionTarget();
				Object bean = sbit.getBean();
				if (bean instanceof JrReloadable) {
					if (reloadableBeans.contains(bean)) {
						log.debug("Will re-inject WL bean '{}' instance '{}'", bean, sbit);
						sbit.inject(entry.getKey(), entry.getValue().getCreationalContext());
					}
				}
			} else {
				// match by the class of the managed instance against the reloaded classes
				Class<?> clazz = entry.getKey().getClass();
				if (reloadedClasses.contains(clazz)) {
					// Relies on jrWeldBeanManager having been set through setJrWeldBeanManager
					// whenever the map is set.
					this.jrWeldBeanManager.jrReinject(entry.getKey(), entry.getValue().getCreationalContext());
				}
			}
		}
	}

	public void cleanup() {
	}

	public void setJrManagedInstanceMap(Map<Object, JrManagedInstance> jrManagedInstanceMap) {
		this.jrManagedInstanceMap = jrManagedInstanceMap;
		ReloadedClassCollector.getReloadedClasses(this);
	}

	public void setJrWeldBeanManager(JrWeldBeanManager jrWeldBeanManager) {
		this.jrWeldBeanManager = jrWeldBeanManager;
	}


	public boolean isRescanning() {
		return this.reloadLock.isReloading();
	}

	/**
	 * Returns true on threads that never called setFireEvents.
	 */
	public boolean isFireEvents() {
		return this.fireEvents.get() == null ? true : this.fireEvents.get();
	}

	public void setFireEvents(boolean fireEvents) {
		this.fireEvents.set(fireEvents);
	}

	/**
	 * True while a rescan or reload is inside its WAS_EJBRELOADER_MONITOR block.
	 */
	public boolean isReloadingBeanDefinitions() {
		return MonitorUtil.isActive(WAS_EJBRELOADER_MONITOR);
	}

	/**
	 * Returns null for anything that is not a WeldManager or has no reloader registered.
	 */
	public static Weld2Reloader getInstance(Object beanManager) {
		if (beanManager instanceof WeldManager) {
			return ((WeldManager) beanManager).getServices().get(Weld2Reloader.class);
		} else {
			return null;
		}
	}

	/**
	 * For each deployment, forces event firing on, fires the bean's events only for the deployment
	 * that owns its manager, then restores this thread's previous setting, even on failure.
	 */
	public static void managedBeanChanged(ManagedBean<?> mb) {
		BeanManagerImpl beanManager = mb.getBeanManager();
		Weld2Reloader reloader = Weld2Reloader.getInstance(beanManager);
		if (reloader == null) {
			return;
		}
		for (BeanDeployment bd : reloader.bootstrapHelper.getBeanDeployments()) {
			boolean fire = reloader.isFireEvents();
			reloader.setFireEvents(true);
			try {
				if (bd.getBeanManager() == beanManager) {
					((JrBeanDeployment) bd).jrFireBeanEvents(mb);
				}
			} finally {
				reloader.setFireEvents(fire);
			}
		}
	}

	public Weld2ReloadLock getReloadLock() {
		return this.reloadLock;
	}

	/**
	 * Sets the lock's reloading state directly, outside acquireReloadingLock and
	 * releaseReloadingLock.
	 */
	public void setIsRescanRunning(boolean reloading) {
		getReloadLock().setIsReloading(reloading);
	}


	public boolean isReloading() {
		return getReloadLock().isReloading();
	}


	/**
	 * False when the object has no reloader registered.
	 */
	public static boolean isReloading(Object beanManager) {
		Weld2Reloader reloader = Weld2Reloader.getInstance(beanManager);
		return (reloader != null) && (reloader.isReloading());
	}
}
