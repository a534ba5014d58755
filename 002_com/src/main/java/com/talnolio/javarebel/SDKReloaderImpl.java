package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import com.talnolio.jrebelbase.VmBooted;
import com.talnolio.jrebelbase.methodhandle.LookupFactory;
import com.talnolio.jrebelbase.facade.LegacyUtil;
import com.talnolio.jrebelbase.facade.VersionFacade;
import com.talnolio.reload.ClassChangeDetector;
import com.talnolio.reload.ClassVersions;
import com.talnolio.reload.ClearCacheManager;
import com.talnolio.reload.ReloadModuleGroup;
import com.talnolio.reload.ReloadSupport;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodType;
import java.lang.ref.Reference;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ClassEventListener.ChangeType;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Reloader;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.generic.DependencyClassEventListener;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * Reloader backed by static state: listeners and before-reload checks are shared by all instances,
 * while pending reloads, pending changes and reload state are kept per thread.
 */
public class SDKReloaderImpl implements Reloader {
	static final Logger logger = LoggerFactory.getLogger("Core-SDK");

	/**
	 * Listeners that receive callbacks for <b>all</b> reload events.
	 */
	private static final ListenerList classListeners = new ListenerList();

	/**
	 * Listeners that receive callbacks for <b>specific</b> classes.
	 */
	private static final Map<Class<?>, ListenerList> classListenersByClass = new WeakHashMap<>();

	private static final Set<Runnable> beforeReloadChecks = Collections.synchronizedSet(WeakUtil
			.<Runnable>createWeakIdentityHashSet());

	/**
	 * Keyed by the identity of the unwrapped listener target, so removing the original listener
	 * also finds the classes its dependency wrapper was registered for.
	 */
	private static final Map<Object, Set<Class<?>>> dependencyTargets = new IdentityHashMap<>();

	/**
	 * Guards classListeners, classListenersByClass, dependencyTargets and listenerSequence.
	 * Class-load listeners are guarded by their own list's monitor instead.
	 */
	private static final Object lock = new Object();

	private static int listenerSequence = 0;

	private static final ListenerList classLoadListeners = new ListenerList();

	private static int classLoadSequence = 0;

	/** Contains classes which are currently being reloaded. */
	static final ThreadLocal<Set<Class<?>>> reloadingClasses = new ReloadingClassesInitializer();

	private static final ThreadLocal<LinkedHashMap<Class<?>, ReloadTask>> pendingReloads = new PendingReloadsInitializer();

	private static final ThreadLocal<ReloadState> reloadState = new ReloadStateInitializer();

	private static final ThreadLocal<LinkedHashMap<Class<?>, Collection<ChangeType>>> pendingChanges = new PendingChangesInitializer();

	private static final ReloadGuard reloadGuard = new ReloadGuard();

	@Override
	public boolean isReloadEnabled() {
		return PluginConfig.isActive();
	}

	public static boolean hasReloadingClasses() {
		return !reloadingClasses.get().isEmpty();
	}

	@Override
	public boolean isReloadingClass(Class<?> clazz) {
		return reloadingClasses.get().contains(clazz);
	}

	private static void reloadClass(Class<?> clazz, Collection<ChangeType> changes) {
		Collection<ListenerHolder> listeners;
		// Only the snapshot is taken under the lock. Listeners run outside it, so they can add or
		// remove listeners without deadlocking.
		synchronized (lock) {
			listeners = collectListeners(clazz);
		}

		new ReloadTask(clazz, changes, listeners, getReloadState()).run();
	}

	private static void queueReloadTask(ReloadTask task) {
		LinkedHashMap<Class<?>, ReloadTask> map = pendingReloads.get();
		map.put(task.clazz, task);
	}

	private static void runQueuedReloads() {
		LinkedHashMap<Class<?>, ReloadTask> map = pendingReloads.get();

		// Keep taking entries until the map is empty; running a task may queue new ones.

		while (!map.isEmpty()) {
			// Take a fresh iterator each pass and remove the entry before running it. A task may
			// queue new tasks, even for its own class, and a stale iterator would then fail.
			Iterator<Map.Entry<Class<?>, ReloadTask>> iter = map.entrySet().iterator();
			Map.Entry<Class<?>, ReloadTask> entry = iter.next();
			iter.remove();
			entry.getValue().run();
		}
	}

	private static void runQueuedReload(Class<?> clazz) {
		ReloadTask task = pendingReloads.get().remove(clazz);
		if (task != null) {
			task.run();
		}
	}

	@Override
	public void blockReloadListeners(int count) {
		getReloadState().blockListeners(count);
	}

	private static Collection<ListenerHolder> collectListeners(Class<?> clazz) {
		List<ListenerHolder> ownListeners = classListeners.getHolders();
		List<ListenerHolder> classListeners = getListenersOf(classListenersByClass, clazz);

		// No per-class listeners, so the global list is returned as is. Otherwise both lists are
		// merged and ordered by ListenerOrderComparator.
		if (classListeners.isEmpty()) {
			return ownListeners;
		}

		Set<ListenerHolder> sorted = new TreeSet<>(new ListenerOrderComparator());
		sorted.addAll(ownListeners);
		sorted.addAll(classListeners);
		return sorted;
	}

	public static Collection<ClassEventListener> getGlobalListeners() {
		List<ListenerHolder> holders;
		synchronized (lock) {
			holders = classListeners.getHolders();
		}
		return toEventListeners(holders);
	}

	public static Collection<ClassEventListener> getClassListeners(Class<?> clazz) {
		List<ListenerHolder> holders;
		synchronized (lock) {
			holders = getListenersOf(classListenersByClass, clazz);
		}
		return toEventListeners(holders);
	}

	private static Collection<ClassEventListener> toEventListeners(List<ListenerHolder> holders) {
		// Returns null rather than an empty collection when no holders exist.
		if (holders == null || holders.isEmpty()) {
			return null;
		}

		List<ClassEventListener> listeners = new ArrayList<>();

		for (ListenerHolder holder : holders) {
			ClassEventListener listener = holder.getListener();

			if (listener != null) {
				listeners.add(listener);
			}
		}
		return listeners;
	}

	public static void fireClassLoadEvent(Class<?> clazz) {
		List<ListenerHolder> listeners;

		// Snapshot under the list's monitor. Holders whose listener has been cleared are removed
		// while this snapshot is iterated.
		synchronized (classLoadListeners) {
			listeners = classLoadListeners.getHolders();
		}

		StopWatch sw = logger.createStopWatch("onClassLoadEvent");
		try {
			notifyClassLoadListeners(clazz, listeners);
		} finally {
			sw.stop();
		}
	}

	private static void notifyClassLoadListeners(Class<?> clazz, Collection<ListenerHolder> listeners) {
		for (ListenerHolder holder : listeners) {
			ClassEventListener listener = holder.getListener();

			if (listener != null) {
				try {
					// Load events are reported with type 0 and an empty change set. One failing
					// listener is logged and does not stop the rest.
					listener.onClassEvent(0, clazz, Collections.emptySet());

					if (logger.isTraceEnabled()) {
						logger.trace("ClassEventListener.EVENT_LOADED for class '{}' for listener '{}'.",
								clazz.getName(), MiscUtil.dumpToString(listener));
					}
				} catch (Throwable e) {
					logger.errorEcho("An error occured in a " + PluginConfig.getImplementationTitle()
							+ " plugin while handling a class load event", e);
				}
			} else {
				synchronized (classLoadListeners) {
					classLoadListeners.removeHolder(holder);
				}
			}
		}
	}

	/**
	 * Sets up a listener for <b>all</b> class events.
	 */
	@Override
	public final void addClassReloadListener(ClassEventListener listener) {
		synchronized (lock) {
			if (classListeners.contains(listener)) {
				// Listener is already in the list, no need to add it again
				return;
			}

			// The sequence number records registration order, which is used later when global and
			// per-class listeners are merged.
			classListeners.add(listenerSequence++, listener);
		}

		// No info log is written for this overload until the VM has booted.
		if (isVmBooted() && logger.isInfoEnabled()) {
			logger.info("Added reload listener {} for all classes", MiscUtil.dumpToString(listener));
		}
	}

	/**
	 * Sets up a listener for <b>all</b> class events.<br/>
	 * In this case the provided reference is posted into the listener list
	 */
	@Override
	public void addClassReloadListener(Reference<? extends ClassEventListener> listener) {
		synchronized (lock) {
			if (classListeners.contains(listener)) {
				// Listener is already in the list, no need to add it again
				return;
			}

			classListeners.add(listenerSequence++, listener);
		}

		if (logger.isInfoEnabled()) {
			logger.info("Added reload listener {} for all classes", MiscUtil.dumpToString(listener.get()));
		}
	}

	/**
	 * Sets up a listener for <b>one specific</b> class's events.
	 */
	@Override
	public void addClassReloadListener(Class<?> clazz, ClassEventListener listener) {
		// Classes without a reload module are ignored silently and no listener is registered.
		if (!isReloadableClass(clazz)) {
			return;
		}

		synchronized (lock) {
			ListenerList listenerList = getListenerList(clazz, listener);
			if (listenerList.contains(listener)) {
				// Listener is already in the list, no need to add it again
				return;
			}

			listenerList.add(listenerSequence++, listener);
		}

		if (logger.isInfoEnabled()) {
			logger.info("Added reload listener {} for {}", MiscUtil.dumpToString(listener),
					MiscUtil.identityToString(clazz));
		}
	}

	/**
	 * Sets up a listener for <b>some specific</b> class's events.
	 */
	@Override
	public void addClassReloadListener(Class<?>[] classes, ClassEventListener listener) {
		List<Class<?>> added = new ArrayList<>();

		synchronized (lock) {
			// One sequence number shared by all classes of this registration
			int seq = listenerSequence++;
			for (int i = 0; i < classes.length; i++) {
				Class<?> clazz = classes[i];
				if (isReloadableClass(clazz)) {
					ListenerList listenerList = getListenerList(clazz, listener);

					// register listener if it is not already registered

					if (!listenerList.contains(listener)) {
						// All classes share one sequence number, so this listener keeps a single
						// position in the ordering.
						listenerList.add(seq, listener);
						added.add(clazz);
					}
				}
			}
		}

		if (logger.isInfoEnabled() && !added.isEmpty()) {
			Class<?>[] addedArray = added.toArray(new Class<?>[added.size()]);
			logger.info("Added reload listener {} for {}", MiscUtil.dumpToString(listener),
					MiscUtil.identityToString(addedArray));
		}
	}

	/**
	 * Registers the listener for each of the given classes under one
	 * sequence number.
	 */
	private void addDependencyListeners(Class<?> clazz, Set<Class<?>> classes, ClassEventListener listener) {
		synchronized (lock) {
			// One sequence number shared by all classes of this registration
			int seq = listenerSequence++;
			for (Class<?> clazz2 : classes) {
				getListenerList(clazz2, listener).add(seq, listener);
			}
		}
	}

	private static ListenerList getListenerList(Class<?> clazz, ClassEventListener listener) {
		// Besides returning the class's list, records the class under the unwrapped listener so
		// removal can find it.
		Object lookupKey = unwrapTarget(listener);

		// We need to register the listener for the clazz, but also store the
		// mapping from original listener object to the clazz in order to be
		// able to remove listener properly

		Set<Class<?>> classes = dependencyTargets.get(lookupKey);
		if (classes == null) {
			classes = WeakUtil.createWeakHashSet();
			dependencyTargets.put(lookupKey, classes);
		}

		classes.add(clazz);
		return getOrCreateList(classListenersByClass, clazz);
	}

	private static Object unwrapTarget(Object listener) {
		if (listener instanceof DependencyClassEventListener) {
			DependencyClassEventListener eventListener = (DependencyClassEventListener) listener;
			return eventListener.getTarget();
		}

		return listener;
	}

	private static ListenerList getOrCreateList(Map<Class<?>, ListenerList> map, Class<?> clazz) {
		ListenerList list = map.get(clazz);
		if (list == null) {
			list = new ListenerList();
			map.put(clazz, list);
		}
		return list;
	}

	private static List<ListenerHolder> getListenersOf(Map<Class<?>, ListenerList> map, Class<?> clazz) {
		ListenerList list = map.get(clazz);
		return list == null ? Collections.<ListenerHolder>emptyList() : list.getHolders();
	}

	/**
	 * Sets up a listener for <b>some specific</b> class's events.<br/>
	 * This also ensures that the specified dependencies are reloaded by
	 * executing {@link ReloaderUtil#checkAndReload}.
	 */
	@Override
	public void addDependencyReloadListener(Class<?> clazz, Class<?>[] dependencies, ClassEventListener listener) {
		if (!isReloadableClass(clazz)) {
			return;
		}

		Set<Class<?>> classes = ReloaderUtil.getReloadableClassHierarchies(dependencies);
		if (classes.isEmpty()) {
			return;
		}

		registerDependencies(clazz, classes, listener);

		if (logger.isInfoEnabled()) {
			Class<?>[] deps = classes.toArray(new Class<?>[classes.size()]);
			logger.info("Added reload listener {} for {} dependencies {}", MiscUtil.dumpToString(listener),
					MiscUtil.identityToString(clazz), MiscUtil.identityToString(deps));
		}
	}

	/**
	 * Sets up a listener for the reloadable hierarchy of a class.<br/>
	 * This also ensures that the hierarchy classes are reloaded by
	 * executing {@link ReloaderUtil#checkAndReload}.
	 */
	@Override
	public void addHierarchyReloadListener(Class<?> clazz, ClassEventListener listener) {
		if (!isReloadableClass(clazz)) {
			return;
		}

		Set<Class<?>> classes = ReloaderUtil.getReloadableClassHierarchy(clazz);
		if (classes.isEmpty()) {
			return;
		}

		registerDependencies(clazz, classes, listener);

		if (logger.isInfoEnabled()) {
			Class<?>[] deps = classes.toArray(new Class<?>[classes.size()]);
			logger.info("Added reload listener {} for {} hierarchy {}", MiscUtil.dumpToString(listener),
					MiscUtil.identityToString(clazz), MiscUtil.identityToString(deps));
		}
	}

	private void registerDependencies(Class<?> clazz, Set<Class<?>> classes, ClassEventListener listener) {
		// Pending changes of the classes are applied before the listener is added, so it is not
		// called for changes that already existed.
		ReloaderUtil.checkAndReload(classes);
		// The wrapper's target is the caller's listener, and dependencyTargets is keyed by that
		// target.
		listener = new DependencyClassEventListener(clazz, classes, listener);
		addDependencyListeners(clazz, classes, listener);
	}

	/**
	 * Removes a listener for <b>all</b> class events.
	 */
	@Override
	public void removeClassReloadListener(ClassEventListener listener) {
		synchronized (lock) {
			if (classListeners.remove(listener) && logger.isInfoEnabled()) {
				logger.info("Removed reload listener {} for all classes", MiscUtil.dumpToString(listener));
			}

			// Look up the classes this listener was registered for

			Collection<Class<?>> removed = new ArrayList<>();
			Object lookupKey = unwrapTarget(listener);
			Set<Class<?>> classes = dependencyTargets.remove(lookupKey);

			if (classes != null) {
				for (Class<?> clazz : classes) {
					ListenerList list = classListenersByClass.get(clazz);

					if (list != null && list.remove(listener)) {
						removed.add(clazz);
					}
				}
			}

			if (!removed.isEmpty() && logger.isInfoEnabled()) {
				logger.info("Removed reload listener {} for {}", MiscUtil.dumpToString(listener),
						MiscUtil.identityToString(removed.toArray(new Class<?>[removed.size()])));
			}
		}
	}

	/**
	 * Removes the holder from the global list and from every per-class list, under the same lock
	 * used for registration.
	 */
	private static void removeListenerFromAll(ListenerHolder holder) {
		synchronized (lock) {
			classListeners.removeHolder(holder);
			for (ListenerList list : classListenersByClass.values()) {
				list.removeHolder(holder);
			}
		}
	}

	/**
	 * Removes a listener for <b>all</b> class events.
	 */
	@Override
	public void removeClassReloadListener(Reference<? extends ClassEventListener> listener) {
		synchronized (lock) {
			classListeners.remove(listener);
		}

		if (logger.isInfoEnabled()) {
			logger.info("Removed reload listener {} for all classes", MiscUtil.dumpToString(listener.get()));
		}
	}

	@Override
	public void addClassLoadListener(ClassEventListener listener) {
		synchronized (classLoadListeners) {
			if (classLoadListeners.contains(listener)) {
				// Listener is already in the list, no need to add it again
				return;
			}

			classLoadListeners.add(classLoadSequence++, listener);
		}
	}

	@Override
	public void removeClassLoadListener(ClassEventListener listener) {
		synchronized (classLoadListeners) {
			classLoadListeners.remove(listener);
		}
	}

	@Override
	public void addBeforeReloadCheck(Runnable runnable) {
		beforeReloadChecks.add(runnable);
	}

	@Override
	public void removeBeforeReloadCheck(Runnable runnable) {
		beforeReloadChecks.remove(runnable);
	}

	private static void runBeforeReloadChecks() {
		Collection<Runnable> checks;

		synchronized (beforeReloadChecks) {
			// Copied under the set's monitor, as a synchronized set requires for iteration. Checks
			// then run unlocked, and a failing check is only logged.
			checks = new ArrayList<>(beforeReloadChecks);
		}

		for (Runnable check : checks) {
			try {
				check.run();
			} catch (Throwable tw) {
				logger.error(tw);
			}
		}
	}

	/**
	 * A cleared reference yields null.
	 */
	static ClassEventListener asClassEventListener(Object object) {
		// Unwrap referenced listeners

		if (object instanceof Reference<?>) {
			return (ClassEventListener) ((Reference<?>) object).get();
		}

		return (ClassEventListener) object;
	}

	private static ReloadState getReloadState() {
		return reloadState.get();
	}

	/**
	 * Queues a class for later processing. Computes the change types for a
	 * class and queues them.
	 */
	private static void queueChange(ClassVersions versions, Class<?> clazz) {
		// A later report for the same class replaces its change set. LinkedHashMap keeps the class
		// in its original queue position.
		Collection<ChangeType> changes = ClassChangeFactory.computeChangeTypes(versions, clazz);
		LinkedHashMap<Class<?>, Collection<ChangeType>> map = pendingChanges.get();

		// Keyed by class, so only one change set per class is kept.

		map.put(clazz, changes);
	}

	/**
	 * Processes all reported changes. This method may trigger more class
	 * changes.
	 */
	private static void processPendingChanges() {
		// A nested call on the same thread returns here. Its changes stay in pendingChanges and
		// the outer loop below picks them up.
		if (reloadGuard.isActive()) {
			// Already reloading on this thread

			return;
		}

		LinkedHashMap<Class<?>, Collection<ChangeType>> map = pendingChanges.get();
		// Queued reloads can report new changes, so keep alternating until both maps are empty.
		// Changes run in first-reported order.
		while (!map.isEmpty()) {
			while (!map.isEmpty()) {
				Class<?> clazz = map.keySet().iterator().next();
				Collection<ChangeType> changes = map.remove(clazz);
				reloadWithGuard(clazz, changes);
			}

			// Run the reloads queued meanwhile

			runQueuedReloads();
		}
	}

	private static void reloadWithGuard(Class<?> clazz, Collection<ChangeType> changes) {
		reloadGuard.enter();
		try {
			reloadClass(clazz, changes);
		} finally {
			reloadGuard.exit();
		}
	}

	/**
	 * Forcibly reloads a single class.
	 */
	public static void reloadSingleClass(Class<?> clazz) {
		ClassVersions versions = ClassVersions.getOrCreate(clazz);
		reloadClasses(versions, Collections.<Class<?>>singletonList(clazz));
	}

	/**
	 * Reloads a batch of changed classes.
	 */
	public static void reloadClasses(ClassVersions versions, Collection<Class<?>> classes) {
		// Caches are cleared before any change is queued for this batch.
		ClearCacheManager.getInstance().clearCaches();

		Logger echoLogger = LoggerFactory.getLogger("Core");

		for (Class<?> clazz : classes) {
			String name = ReloadSupport.getOriginalName(clazz);

			if (!Proxy.class.isAssignableFrom(clazz)) {
				// Names containing "$$" or "$AjcClosure" are logged at info level only and are not
				// echoed.
				if (name.indexOf("$$") == -1 && name.indexOf("$AjcClosure") == -1) {
					echoLogger.infoEcho("Reloading class '{}'.", name);
				} else {
					echoLogger.info("Reloading class '{}'.", name);
				}
			} else {
				echoLogger.info("Reloading JDK proxy '{}' {}", name, Arrays.asList(clazz.getInterfaces()));
			}

			queueChange(versions, clazz);
		}

		// Before-reload checks run only for a non-empty batch. processPendingChanges still runs,
		// so changes queued earlier are drained.
		if (classes.size() > 0) {
			runBeforeReloadChecks();
		}

		processPendingChanges();
	}

	@Override
	public boolean isReloadableClass(Class<?> clazz) {
		return ReloadSupport.getModule(clazz) != null;
	}

	private boolean isVmBooted() {
		return VmBooted.booted;
	}

	/**
	 * Checks for modifications of a class and reloads it.
	 */
	@Override
	public boolean checkAndReload(Class<?> clazz) {
		// When this returns true, nothing is reloaded and false is returned.
		if (LegacyUtil.beforeReload()) {
			return false;
		}

		// Reload pending changes of the class, otherwise run its queued reload.

		Collection<ChangeType> changes = pendingChanges.get().remove(clazz);
		if (changes != null) {
			reloadClass(clazz, changes);
			return true;
		} else {
			runQueuedReload(clazz);
			return false;
		}
	}

	@Override  public void forceCheck() {
		ForceCheckCounter.inc();
		ClassChangeDetector.requestFullScan();
		ClassChangeDetector.signalChange();
	}

	@Override
	public void triggerClassReload() {
		// Intentionally does nothing.
	}

	/**
	 * Blocks until the change detector has completed a run.
	 */
	@Override
	public void waitForReload() {
		ClassChangeDetector.waitForSingleRun();
	}

	/**
	 * Re-runs the static initializer of the class.
	 */
	@Override
	public void reinitClass(Class<?> clazz) {
		// Classes with a registered reinit filter are never reinitialized.
		if (ClassReinitRegistry.findFilter(VersionFacade.getOriginClass(clazz)) != null) {
			return;
		}

		Class<?> currentClass = VersionFacade.getCurrentClass(clazz);
		MethodHandle handle;

		try {
			// Looked up on the current version of the class. A missing method means the class
			// cannot be reinitialized and is skipped without logging.
			handle = LookupFactory.forClass(currentClass).findStatic(currentClass, "_jr$$rebel_clinit",
					MethodType.methodType(void.class));
		} catch (NoSuchMethodException e) {
			// Not reinitializable, skip it
			return;
		} catch (Exception e) {
			logger.error("Problem finding method on class '{}'", clazz.getName(), e);
			return;
		}

		try {
			handle.invoke();
		} catch (Throwable tw) {
			logger.error("Problem reinitializing class '{}'", clazz.getName(), tw);

			// The cause is logged on its own so a wrapped failure is not hidden.
			Throwable cause = tw.getCause();
			if (cause != null) {
				logger.error("Wrapped inner issues", cause);
			}
			return;
		}

		if (!Proxy.isProxyClass(clazz)) {
			LoggerFactory.getLogger("Core").echoPrefix("Reinitialized class '" + clazz.getName() + "'.");
		} else if (logger.isInfoEnabled()) {
			logger.info("Reinitialized JDK proxy '{}' {}", clazz.getName(), Arrays.asList(clazz.getInterfaces()));
		}
	}

	@Override
	public void reinitOnReload(Class<?> clazz) {
		// Classes without a module group are left unchanged.
		ReloadModuleGroup group = ReloadSupport.forClass(clazz);
		if (group != null) {
			group.ignoreClass(clazz);
		}
	}

	@Override
	public void reinitOnReload(String className) {
		ReloadModuleGroup.excludeClass(className);
	}
}
