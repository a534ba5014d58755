/*
 * Implements the Reloader service on top of shared static registries of reload listeners (one for
 * all classes, plus one per class), class load listeners, before-reload checks and
 * per-class-loader check listeners. A reload starts in fireReloadListeners, which clears caches,
 * logs each class and appends it to this thread's queue. It then runs the before-reload checks and
 * drains the queue. Draining turns each queued class into a ReloadTask3 built from the listeners
 * collected under reloadLock and this thread's ReloadContext2, then runs the deferred tasks,
 * repeating until both are empty. checkAndReload can pull one class off the queue and reload it
 * early.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.VmBooted;
import com.talnolio.jrebelbase.facade.VersionFacade;
import com.talnolio.reload.ClassChangeDetector;

import java.lang.ref.Reference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.ReloadCheckListener;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Reloader;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.generic.DependencyClassEventListener;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class SDKReloaderImpl implements Reloader {

  static final Logger log = LoggerFactory.getLogger("Core-SDK");

  /**
   * Listeners notified for every reloaded class; read and changed only under reloadLock.
   */
  private static final ListenerRegistry globalListeners = new ListenerRegistry();
  /**
   * Per-class listener registries; weak keys let an unloaded class drop out, and the map is
   * touched only under reloadLock because WeakHashMap is not synchronized.
   */
  private static final Map<Class<?>, ListenerRegistry> classListeners = new WeakHashMap<Class<?>, ListenerRegistry>();
  private static final Set<Runnable> beforeReloadChecks = Collections.synchronizedSet(WeakUtil.<Runnable> createWeakHashSet());
  /**
   * Reverse index from a listener to the classes it was registered on, so
   * removeClassReloadListener can reach those registries without scanning classListeners.
   */
  private static final Map<ListenerKey, Set<Class<?>>> listenerClasses = new HashMap<ListenerKey, Set<Class<?>>>();
  /**
   * Guards globalListeners, classListeners, listenerClasses and listenerSequence.
   */
  private static final Object reloadLock = new Object();
  /**
   * Sequence number handed to addListener at each registration; a registration on several classes
   * shares one number.
   */
  private static int listenerSequence = 0;
  /**
   * Class load listeners have their own monitor, this registry itself, and their own sequence
   * counter below.
   */
  private static final ListenerRegistry classLoadListeners = new ListenerRegistry();
  private static int classLoadSequence = 0;

  /**
   * Per-thread set read by isRunningReloadListeners and isReloadingClass.
   */
  static final ThreadLocal<Set<Class<?>>> reloadingClasses = new ThreadLocalClassSet();

  /**
   * Deferred reload tasks of this thread, keyed by class in insertion order; putting a task for a
   * class already present replaces it but keeps its original position.
   */
  private static final ThreadLocal<LinkedHashMap<Class<?>, ReloadTask3>> pendingReloads = new ListenerQueueThreadLocal();
  /**
   * Per-thread context passed to every ReloadTask3 built here and used by blockReloadListeners.
   */
  private static final ThreadLocal<ReloadContext2> reloadContext = new ReloadContextThreadLocal();
  /**
   * This thread's FIFO queue of classes waiting to be reloaded; the same class may appear more
   * than once.
   */
  private static final ThreadLocal<LinkedList<Class<?>>> pendingReloadClasses = new ClassStackThreadLocal();
  /**
   * Held while reloadWithGuard runs a reload; drainPendingReloads returns at once while it is
   * held.
   */
  private static final MonitorCounter reentrancyGuard = new MonitorCounter();

  @Override
  public boolean isReloadEnabled() {
    return RebelConfig.isActive();
  }

  /**
   * Whether running currently reload listeners.
   */
  public static boolean isRunningReloadListeners() {
    // True while this thread's reloadingClasses set has at least one entry.
    return !reloadingClasses.get().isEmpty();
  }

  @Override
  public boolean isReloadingClass(Class<?> clazz) {
    return reloadingClasses.get().contains(clazz);
  }

  /**
   * Listeners are collected under reloadLock, but the task runs after the lock is released, so
   * other threads that register or remove listeners are not blocked while listener code runs.
   */
  private static void runReload(Class<?> reloadClass) {
    Collection<ListenerEntry> listeners;
    synchronized (reloadLock) {
      listeners = collectListeners(reloadClass);
    }
    ReloadTask3 task = new ReloadTask3(reloadClass, listeners, currentReloadContext());
    task.run();
  }

  /**
   * A later task for the same class overwrites the earlier one, so at most one deferred task per
   * class is kept.
   */
  static void addPendingReload(ReloadTask3 reloadTask) {
    pendingReloads.get().put(reloadTask.reloadClass, reloadTask);
  }

  /**
   * Each entry is removed before its task runs, and the loop re-reads the map, so tasks that add
   * further deferred reloads (even for their own class) are run in later rounds without disturbing
   * the iterator.
   */
  private static void runPendingReloads() {
    LinkedHashMap<Class<?>, ReloadTask3> tasks = pendingReloads.get();
    while (!tasks.isEmpty()) {
      Iterator<Map.Entry<Class<?>, ReloadTask3>> it = tasks.entrySet().iterator();
      Map.Entry<Class<?>, ReloadTask3> entry = it.next();
      it.remove();
      ReloadTask3 reloadTask = entry.getValue();
      reloadTask.run();
    }
  }

  /**
   * Runs and removes only this class's deferred task; does nothing when there is none.
   */
  private static void runPendingReload(Class<?> reloadClass) {
    ReloadTask3 reloadTask = pendingReloads.get().remove(reloadClass);
    if (reloadTask != null) {
      reloadTask.run();
    }
  }

  @Override
  public void blockReloadListeners(int skipCount) {
    currentReloadContext().blockListeners(skipCount);
  }

  /**
   * Caller must hold reloadLock. With no class-specific listeners the global entries are returned
   * as they are. Otherwise both lists are merged into a TreeSet ordered by ListenerComparator. For
   * example, 3 global entries and 2 class entries give at most 5, since entries the comparator
   * finds equal are kept once.
   */
  private static Collection<ListenerEntry> collectListeners(Class<?> reloadClass) {
    Collection<ListenerEntry> globalListenerEntries = globalListeners.getEntries();
    List<ListenerEntry> classReloadListeners = listenersFor(classListeners, reloadClass);

    Collection<ListenerEntry> listeners;
    if (classReloadListeners.isEmpty()) {
      listeners = globalListenerEntries;
    } else {
      listeners = new TreeSet<ListenerEntry>(new ListenerComparator());
      listeners.addAll(globalListenerEntries);
      listeners.addAll(classReloadListeners);
    }
    return listeners;
  }

  /**
   * Returns null, not an empty collection, when there are no global listeners.
   */
  public static Collection<ClassEventListener> getGlobalReloadListenersForDebug() {
    List<ListenerEntry> entries;
    synchronized (reloadLock) {
      entries = globalListeners.getEntries();
    }
    return toEventListeners(entries);
  }

  public static Collection<ClassEventListener> getReloadListenersForDebug(Class<?> clazz) {
    List<ListenerEntry> entries;
    synchronized (reloadLock) {
      entries = listenersFor(classListeners, clazz);
    }
    return toEventListeners(entries);
  }

  /**
   * Null or empty input gives null; entries whose listener is null are skipped, so the result may
   * still be an empty list.
   */
  private static Collection<ClassEventListener> toEventListeners(List<ListenerEntry> listenerEntries) {
    if (listenerEntries == null || listenerEntries.isEmpty()) {
      return null;
    }
    List<ClassEventListener> listeners = new ArrayList<ClassEventListener>();
    for (ListenerEntry entry : listenerEntries) {
      ClassEventListener listener = entry.getListener();
      if (listener != null) {
        listeners.add(listener);
      }
    }
    return listeners;
  }

  //------------------------------------------------------------- Classloading listeners

  public static void fireLoadListeners(Class<?> clazz) {
    List<ListenerEntry> listeners;
    synchronized(classLoadListeners) {
      listeners = classLoadListeners.getEntries();
    }

    StopWatch sw = log.createStopWatch("onClassLoadEvent");
    try {
      notifyLoadListeners(clazz, listeners);
    } finally {
      sw.stop();
    }
  }

  /**
   * Each listener gets event code 0 (logged as EVENT_LOADED). A listener that throws is logged and
   * the rest still run; an entry whose listener is gone is removed from the registry.
   */
  private static void notifyLoadListeners(Class<?> clazz, Collection<ListenerEntry> listeners) {
    for (ListenerEntry entry : listeners) {
      ClassEventListener listener = entry.getListener();
      if (listener != null) {
        try {
          listener.onClassEvent(0, clazz);
          if (log.isTraceEnabled()) {
            log.trace("ClassEventListener.EVENT_LOADED for class '{}' for listener '{}'.", clazz.getName(),
                MiscUtil.dumpToString(listener));
          }
        } catch (Throwable e) {
          log.errorEcho("An error occured in a " + RebelConfig.getImplementationTitle2() + " plugin while handling a class load event", e);
        }
      } else {
        // the listener has been garbage collected
        synchronized (classLoadListeners) {
          classLoadListeners.removeEntry(entry);
        }
      }
    }
  }

  //------------------------------------------------------------- Reloading listener interface

  @Override
  public final void addClassReloadListener(ClassEventListener listener) {
    // Duplicate check and add share one lock block, so two threads cannot both add the same
    // listener.
    synchronized (reloadLock) {
      if (globalListeners.containsListener(listener)) {
        return;
      }
      // Post-increment: the first registration gets 0 and the counter moves to 1.
      globalListeners.addListener(listenerSequence++, listener);
    }

    // Logged only once the VM has booted; the other add methods log without this check.
    if (isVmBooted() && log.isInfoEnabled()) {
      log.info("Added reload listener {} for all classes", MiscUtil.dumpToString(listener));
    }
  }

  @Override
  public void addClassReloadListener(Reference<? extends ClassEventListener> listenerRef) {
    synchronized (reloadLock) {
      if (globalListeners.containsListener(listenerRef)) {
        return;
      }
      globalListeners.addListener(listenerSequence++, listenerRef);
    }

    if (log.isInfoEnabled()) {
      log.info("Added reload listener {} for all classes", MiscUtil.dumpToString(listenerRef.get()));
    }
  }

  @Override
  public void addClassReloadListener(Class<?> reloadClass, ClassEventListener listener) {
    // Classes that ReloadSupport gives no module for are ignored without logging.
    if (!isReloadableClass(reloadClass)) {
      return;
    }
    synchronized (reloadLock) {
      // The class is recorded in the reverse index before the duplicate check, so it is recorded
      // even when the method then returns.
      ListenerRegistry listeners = getOrCreateListenerSet(reloadClass, listener);
      if (listeners.containsListener(listener)) {
        return;
      }
      listeners.addListener(listenerSequence++, listener);
    }

    if (log.isInfoEnabled()) {
      log.info("Added reload listener {} for {}", MiscUtil.dumpToString(listener), MiscUtil.identityToString(reloadClass));
    }
  }

  @Override
  public void addClassReloadListener(Class<?>[] reloadClasses, ClassEventListener listener) {
    List<Class<?>> reloadableClasses = new ArrayList<Class<?>>();

    synchronized (reloadLock) {
      // One number for the whole array, taken even if no class is added. With the counter at 7 and
      // 3 reloadable classes, all 3 entries get 7 and the counter becomes 8.
      int seq = listenerSequence++;
      for (int i = 0; i < reloadClasses.length; i++) {
        Class<?> reloadClass = reloadClasses[i];
        if (isReloadableClass(reloadClass)) {
          ListenerRegistry listeners = getOrCreateListenerSet(reloadClass, listener);
          if (!listeners.containsListener(listener)) {
            listeners.addListener(seq, listener);
            // Only classes that actually got the listener are logged.
            reloadableClasses.add(reloadClass);
          }
        }
      }
    }

    if (log.isInfoEnabled() && !reloadableClasses.isEmpty()) {
      Class<?>[] arr = reloadableClasses.toArray(new Class<?>[reloadableClasses.size()]);

      log.info("Added reload listener {} for {}", MiscUtil.dumpToString(listener), MiscUtil.identityToString(arr));
    }
  }

  /**
   * No duplicate check; the only caller passes a freshly built DependencyClassEventListener.
   */
  private void addListenerToClasses(Class<?> clazz, Set<Class<?>> classes, ClassEventListener listener) {
    synchronized (reloadLock) {
      int seq = listenerSequence++;
      for (Class<?> reloadClass : classes) {
        ListenerRegistry listeners = getOrCreateListenerSet(reloadClass, listener);
        listeners.addListener(seq, listener);
      }
    }
  }

  /**
   * Must be called under reloadLock. Adds the class to the listener's reverse-index set, then
   * returns the class's registry, creating either one when missing.
   */
  private static ListenerRegistry getOrCreateListenerSet(Class<?> reloadClass, ClassEventListener listener) {
    ListenerKey listenerKey = new ListenerKey(listener);
    Set<Class<?>> reloadClasses = listenerClasses.get(listenerKey);
    if (reloadClasses == null) {
      reloadClasses = WeakUtil.createWeakHashSet();
      listenerClasses.put(listenerKey, reloadClasses);
    }
    reloadClasses.add(reloadClass);

    return getOrCreateListeners(classListeners, reloadClass);
  }

  private static ListenerRegistry getOrCreateListeners(Map<Class<?>, ListenerRegistry> listeners, Class<?> reloadClass) {
    ListenerRegistry listenerSet = listeners.get(reloadClass);
    if (listenerSet == null) {
      listenerSet = new ListenerRegistry();
      listeners.put(reloadClass, listenerSet);
    }
    return listenerSet;
  }

  /**
   * A class with no registry yields an empty list rather than null.
   */
  private static List<ListenerEntry> listenersFor(Map<Class<?>, ListenerRegistry> listeners, Class<?> clazz) {
    ListenerRegistry plugins = listeners.get(clazz);
    return plugins == null ? Collections.<ListenerEntry> emptyList() : plugins.getEntries();
  }

  @Override
  public void addDependencyReloadListener(Class<?> reloadClass, Class<?>[] dependencies, ClassEventListener listener) {
    // Nothing is registered unless the class itself is reloadable and at least one reloadable
    // class comes back from the dependencies.
    if (!isReloadableClass(reloadClass)) {
      return;
    }
    Set<Class<?>> reloadableClasses = ReloaderUtil.getReloadableClassHierarchies(dependencies);
    if (reloadableClasses.isEmpty()) {
      return;
    }

    registerDependencyListener(reloadClass, reloadableClasses, listener);

    if (log.isInfoEnabled()) {
      Class<?>[] arr = reloadableClasses.toArray(new Class<?>[reloadableClasses.size()]);

      log.info("Added reload listener {} for {} dependencies {}", MiscUtil.dumpToString(listener),
          MiscUtil.identityToString(reloadClass), MiscUtil.identityToString(arr));
    }
  }

  @Override
  public void addHierarchyReloadListener(Class<?> reloadClass, ClassEventListener listener) {
    if (!isReloadableClass(reloadClass)) {
      return;
    }
    Set<Class<?>> reloadableClasses = ReloaderUtil.getReloadableClassHierarchy(reloadClass);
    if (reloadableClasses.isEmpty()) {
      return;
    }

    registerDependencyListener(reloadClass, reloadableClasses, listener);

    if (log.isInfoEnabled()) {
      Class<?>[] arr = reloadableClasses.toArray(new Class<?>[reloadableClasses.size()]);

      log.info("Added reload listener {} for {} hierarchy {}", MiscUtil.dumpToString(listener),
          MiscUtil.identityToString(reloadClass), MiscUtil.identityToString(arr));
    }
  }

  private void registerDependencyListener(Class<?> reloadClass, Set<Class<?>> classes, ClassEventListener listener) {
    // From here on the listener is the DependencyClassEventListener wrapper, so the reverse index
    // and every class registry hold the wrapper, not the caller's listener.
    ReloaderUtil.checkAndReload(classes);
    listener = new DependencyClassEventListener(reloadClass, classes, listener);
    addListenerToClasses(reloadClass, classes, listener);
  }

  @Override
  public void removeClassReloadListener(ClassEventListener listener) {
    // Removes from the global registry first, then from every class registry reached through the
    // reverse index.
    synchronized (reloadLock) {
      if (globalListeners.removeListener(listener)) {
        if (log.isInfoEnabled()) {
          log.info("Removed reload listener {} for all classes", MiscUtil.dumpToString(listener));
        }
      }

      Collection<Class<?>> removedFromClasses = new ArrayList<Class<?>>();
      // The reverse-index entry is removed whether or not any class registry still held the
      // listener.
      Set<Class<?>> reloadClasses = listenerClasses.remove(new ListenerKey(listener));
      if (reloadClasses != null) {
        for (Class<?> reloadClass : reloadClasses) {
          ListenerRegistry listeners = classListeners.get(reloadClass);
          if (listeners != null) {
            if (listeners.removeListener(listener)) {
              removedFromClasses.add(reloadClass);
            }
          }
        }
      }

      if (!removedFromClasses.isEmpty() && log.isInfoEnabled()) {
        log.info("Removed reload listener {} for {}", MiscUtil.dumpToString(listener), MiscUtil.identityToString(removedFromClasses
            .toArray(new Class<?>[removedFromClasses.size()])));
      }
    }
  }

  /**
   * Scans the global registry and every class registry for this exact entry; the reverse index is
   * left as it is.
   */
  static void removeListenerEverywhere(ListenerEntry entry) {
    synchronized (reloadLock) {
      globalListeners.removeEntry(entry);

      for (ListenerRegistry lr : classListeners.values()) {
        lr.removeEntry(entry);
      }
    }
  }

  @Override
  public void removeClassReloadListener(Reference<? extends ClassEventListener> listenerRef) {
    synchronized (reloadLock) {
      globalListeners.removeListener(listenerRef);
    }

    if (log.isInfoEnabled()) {
      log.info("Removed reload listener {} for all classes", MiscUtil.dumpToString(listenerRef.get()));
    }
  }

  @Override
  public void addClassLoadListener(ClassEventListener listener) {
    // Same check-then-add pattern as the reload listeners, under the class load registry's own
    // monitor.
    synchronized(classLoadListeners) {
      if (classLoadListeners.containsListener(listener)) {
        return;
      }
      classLoadListeners.addListener(classLoadSequence++, listener);
    }
  }

  @Override
  public void removeClassLoadListener(ClassEventListener listener) {
    synchronized(classLoadListeners) {
      classLoadListeners.removeListener(listener);
    }
  }

  @Override
  public void addBeforeReloadCheck(Runnable runnable) {
    beforeReloadChecks.add(runnable);
  }

  /**
   * The copy is taken under the synchronized set's monitor, as iterating it requires, and the
   * checks run outside it. A check that throws is logged and the rest still run.
   */
  private static void runBeforeReloadChecks() {
    Collection<Runnable> beforeChecks;
    synchronized (beforeReloadChecks) {
      beforeChecks = new ArrayList<Runnable>(beforeReloadChecks);
    }

    for (Runnable check : beforeChecks) {
      try {
        check.run();
      } catch (Throwable e) {
        log.error(e);
      }
    }
  }

  /**
   * A Reference yields its referent, which is null once cleared; any other object is cast
   * directly.
   */
  private static ClassEventListener unwrapListener(Object listener) {
    ClassEventListener obj;
    if (listener instanceof Reference) {
      obj = (ClassEventListener) ((Reference<?>) listener).get();
    } else {
      obj = (ClassEventListener) listener;
    }
    return obj;
  }

  private static ReloadContext2 currentReloadContext() {
    return reloadContext.get();
  }

  /**
   * Appends at the tail, so classes are reloaded in the order they were fired.
   */
  private static void enqueueReload(Class<?> reloadClass) {
    pendingReloadClasses.get().add(reloadClass);
  }

  /**
   * Runs the reloads and deferred reload tasks queued on this thread (nothing while this thread is
   * already reloading).
   */
  public static void firePendingReloadListeners() {
    drainPendingReloads();
  }

  /**
   * Queued classes are reloaded first, then deferred tasks run. The outer loop repeats because
   * either step can add work to the other, and stops only when both are empty.
   */
  private static void drainPendingReloads() {
    // already reloading on this thread; the outer call drains the queue
    if (reentrancyGuard.isHeld())
      return;
    LinkedList<Class<?>> reloadClasses = pendingReloadClasses.get();
    while (!reloadClasses.isEmpty() || !pendingReloads.get().isEmpty()) {

      while (!reloadClasses.isEmpty()) {
        // removeFirst keeps FIFO order.
        reloadWithGuard(reloadClasses.removeFirst());
      }

      runPendingReloads();
    }
  }

  /**
   * The guard is released in finally; if an exception left it held, every later drain would return
   * at once.
   */
  private static void reloadWithGuard(Class<?> reloadClass) {
    reentrancyGuard.enter();
    try {
      runReload(reloadClass);
    } finally {
      reentrancyGuard.exit();
    }
  }

  public static void fireReloadListeners(Class<?> reloadClass) {
    fireReloadListeners(Collections.<Class<?>> singletonList(reloadClass));
  }

  /**
   * Caches are cleared before any class is queued. If this is called while the guard is held, the
   * classes stay queued and the drain already running picks them up.
   */
  public static void fireReloadListeners(Collection<Class<?>> reloadClasses) {

    com.talnolio.reload.ClearCacheManager.getInstance().clearCaches();

    for (Class<?> reloadClass : reloadClasses) {
      String reloadClassName = com.talnolio.reload.ReloadSupport.getOriginalName(reloadClass);
      if (!Proxy.class.isAssignableFrom(reloadClass)) {
        // Names containing "$$" or "$AjcClosure" are logged at info only; other classes are also
        // echoed.
        if (reloadClassName.indexOf("$$") == -1 && reloadClassName.indexOf("$AjcClosure") == -1) {
          LoggerFactory.getLogger("Core").infoEcho("Reloading class '{}'.", reloadClassName);
        } else {
          LoggerFactory.getLogger("Core").info("Reloading class '{}'.", reloadClassName);
        }
      } else {
        // JDK proxy classes are logged with their interface list instead.
        LoggerFactory.getLogger("Core").info("Reloading JDK proxy '{}' {}", reloadClassName, Arrays.asList(reloadClass.getInterfaces()));
      }

      enqueueReload(reloadClass);
    }

    // Before-reload checks run only when at least one class was fired.
    if (reloadClasses.size() > 0) {
      runBeforeReloadChecks();
    }

    drainPendingReloads();
  }

  @Override
  public boolean hasPendingReload(Class<?> clazz) {
    // Looks only at the queue of classes, not at deferred tasks, and only on this thread.
    return pendingReloadClasses.get().contains(clazz);
  }

  @Override
  public boolean isReloadableClass(Class<?> clazz) {
    return com.talnolio.reload.ReloadSupport.getModule(clazz) != null;
  }

  private boolean isVmBooted() {
    return VmBooted.booted;
  }

  /**
   * Check listeners per class loader (weak keys), under the class name.
   */
  private static final Map<ClassLoader, Map<String, Collection<ReloadCheckListener>>> checkListeners =
      Collections.synchronizedMap(new WeakHashMap<ClassLoader, Map<String, Collection<ReloadCheckListener>>>());

  @Override
  public void addReloadCheckListener(Class<?> clazz, ReloadCheckListener listener) {
    synchronized (checkListeners) {
      Map<String, Collection<ReloadCheckListener>> byName = checkListeners.get(clazz.getClassLoader());
      if (byName == null) {
        byName = new HashMap<String, Collection<ReloadCheckListener>>();
        checkListeners.put(clazz.getClassLoader(), byName);
      }
      Collection<ReloadCheckListener> listeners = byName.get(clazz.getName());
      if (listeners == null) {
        listeners = new CopyOnWriteArrayList<ReloadCheckListener>();
        byName.put(clazz.getName(), listeners);
      }
      listeners.add(listener);
    }
  }

  /**
   * Runs the check listeners of the class before it is checked; a failing listener is logged and
   * the check still runs.
   */
  static void fireCheckListeners(ClassLoader loader, String className) {
    // The lookup is done under the lock, and the loop runs outside it over the
    // CopyOnWriteArrayList, whose iterator sees a fixed snapshot.
    Collection<ReloadCheckListener> listeners;
    synchronized (checkListeners) {
      Map<String, Collection<ReloadCheckListener>> byName = checkListeners.get(loader);
      listeners = byName == null ? null : byName.get(className);
    }
    if (listeners == null) {
      return;
    }
    for (ReloadCheckListener listener : listeners) {
      try {
        listener.beforeCheck(loader, className);
      } catch (Throwable t) {
        log.errorEcho("Failed to run ReloadCheckListener on '" + className + "'", t);
      }
    }
  }

  @Override
  public boolean checkAndReload(Class<?> clazz) {
    // Check listeners always run first. A class still in this thread's queue is taken out and
    // reloaded now, returning true. Otherwise only its deferred task, if any, runs and false is
    // returned.
    fireCheckListeners(clazz.getClassLoader(), clazz.getName());
    if (pendingReloadClasses.get().remove(clazz)) {
      // This path reloads directly, without entering reentrancyGuard.
      runReload(clazz);
      return true;
    } else {
      runPendingReload(clazz);
    }
    return false;
  }

  @Override
  public void forceCheck() {
    // Bumps the force-check counter, asks the detector for a full scan, then wakes it.
    ForceCheckCounter.inc();
    ClassChangeDetector.requestFullScan();
    ClassChangeDetector.signalChange();
  }

  @Override
  public void triggerClassReload() {
    // no-op
  }

  @Override
  public void waitForReload() {
    ClassChangeDetector.waitForSingleRun();
  }

  @Override
  public void reinitClass(Class<?> clazz) {
    // The filter lookup uses the origin class, so a filter matching it skips every version of the
    // class.
    if (ClassFilterRegistry.findFilterForClass(VersionFacade.getOriginClass(clazz)) != null) {
      // classes matched by a registered filter are skipped
      return;
    }

    // The filter is looked up on the origin class, but the initializer is called on the current
    // version.
    Class<?> currentClass = VersionFacade.getCurrentClass(clazz);

    Method method;
    try {
      // A missing method means the class has nothing to re-run; any other lookup failure is logged
      // and the method returns.
      method = ReflectionHelper.getMethodAccessible(currentClass, "_jr$$rebel_clinit", new Class[0]);
    } catch (NoSuchMethodException e) {
      // Nothing to do ...
      return;
    } catch (Exception e) {
      LoggerFactory.getLogger("Core").error("Problem finding method on class '" + clazz.getName() + "'", e);
      return;
    }

    try {
      // Invoked with a null receiver, so it runs as a static method. An exception thrown inside it
      // is logged through its cause.
      method.invoke(null);
    } catch (InvocationTargetException e) {
      Throwable cause = e.getCause();
      LoggerFactory.getLogger("Core").errorEcho("Could not reinitialize class '" + clazz.getName() + "'", cause);
      return;
    } catch (IllegalAccessException e) {
      LoggerFactory.getLogger("Core").error("Problem reinitializing class '" + clazz.getName() + "'", e);
      return;
    }

    // Ordinary classes are always echoed; proxies are logged with their interfaces only when the
    // Core logger is enabled.
    if (!Proxy.isProxyClass(clazz)) {
      LoggerFactory.getLogger("Core").echoPrefix("Reinitialized class '" + clazz.getName() + "'.");
    } else if (LoggerFactory.getLogger("Core").isEnabled()) {
      LoggerFactory.getLogger("Core").log("Reinitialized JDK proxy '" + clazz.getName() + "' " + Arrays.asList(clazz.getInterfaces()));
    }
  }

  @Override
  public void reinitOnReload(Class<?> clazz) {
    // Has no effect when the class belongs to no module group.
    com.talnolio.reload.ReloadModuleGroup reloader = com.talnolio.reload.ReloadSupport.forClass(clazz);
    if (reloader != null) {
      reloader.ignoreClass(clazz);
    }
  }

  @Override
  public void reinitOnReload(String pkg) {
    // The string is passed unchanged to ReloadModuleGroup.excludeClass.
    com.talnolio.reload.ReloadModuleGroup.excludeClass(pkg);
  }

}
