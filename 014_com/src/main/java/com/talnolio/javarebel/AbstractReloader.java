/*
 * Maintains reload and load listener registries and turns a class reload into a dispatch over an
 * ordered listener snapshot. Global reload listeners and the per-class registries change only
 * under one static lock, which also guards the WeakHashMap of class listeners; the load-listener
 * registry serves as its own lock. reloadClass hands the merged listeners, together with the
 * calling thread's BlockingState, to a ClassReloadDispatcher. Deferred reloads go into a
 * per-thread, insertion-ordered map that runPendingReloads, runPendingReload and checkAndReload
 * drain. Registrations draw numbers from static counters, and each number is stored in the
 * listener's entry.
 */
package com.talnolio.javarebel;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloadCheckListener;
import org.zeroturnaround.javarebel.Reloader;
import org.zeroturnaround.javarebel.integration.generic.DependencyClassEventListener;
import org.zeroturnaround.javarebel.integration.generic.MultiReloadCheckListener;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;

/**
 * Base implementation of the {@link Reloader} interface.
 *
 * It provides generic listener behaviour. Whether a class is reloadable
 * and how dependencies are registered is up to the {@link #isReloadableClass(Class)}
 * and {@link #registerDependencies(Class, Set)} methods.
 */
public abstract class AbstractReloader implements Reloader {

  /**
   * Package-private; BlockingState also logs through it.
   */
  static final Logger log = LoggerFactory.getLogger("Core-SDK");       //$NON-NLS-1$

  /** All listeners set by {@link #addClassReloadListener(ClassEventListener)}. */
  protected static final ListenerRegistry listeners = new ListenerRegistry();

  /** Reload listeners specific to a given class instance. */
  private static final Map<Class<?>, ListenerRegistry> classListeners = new WeakHashMap<Class<?>, ListenerRegistry>();
  // lock should be used for changing the classListeners
  private static final Object lock = new Object();
  /** Each new listeners gets a sequence number. */
  private static int listenerSequence = 0;

  /** All listeners set by {@link #addClassLoadListener(ClassEventListener)}. */
  private static final ListenerRegistry loadListeners = new ListenerRegistry();
  /** Each new listeners gets a sequence number. */
  private static int loadSequence = 0;

  /**
   * Read by isRunningReloadListeners and isReloadingClass; as a synchronized HashSet it serializes
   * single add, remove and contains calls from several threads.
   */
  static final Set<Class<?>> runningClasses = Collections.synchronizedSet(new HashSet<Class<?>>());

  /* Fields and methods to handle postponed reloads */

  private static final ThreadLocal<LinkedHashMap<Class<?>, ClassReloadDispatcher>> pendingReloads = new PendingReloadMapLocal();

  public abstract boolean isReloadableClass(Class<?> cls);

  protected abstract boolean isGlobalReloadAllowed();

  protected abstract void registerDependencies(Class<?> cls, Set<Class<?>> parentClasses);

  /**
   * Used by addDependencyReloadListener to put a MultiReloadCheckListener over the reloadable
   * dependencies on the dependent class.
   */
  public abstract void addReloadCheckListener(Class<?> cls, ReloadCheckListener listener);

  /** {@inheritDoc} */
  public boolean isReloadEnabled() {
    return RebelConfig.isActive();
  }

  public static boolean isRunningReloadListeners() {
    return !runningClasses.isEmpty();
  }

  public boolean isReloadingClass(Class<?> cls) {
    return runningClasses.contains(cls);
  }

  protected static void reloadClass(Class<?> cls) {
    Collection<ListenerEntry> listeners;
    synchronized (lock) {
      listeners = getListeners(cls);
    }
    // The collection handed over is a snapshot: registries replace their cached list on change
    // instead of mutating it, and the merged TreeSet is new, so listeners added during dispatch
    // are not seen.
    new ClassReloadDispatcher(cls, listeners, getBlockingState()).dispatch();
  }

  static void pushPendingReload(ClassReloadDispatcher reload) {
    Map<Class<?>, ClassReloadDispatcher> map = pendingReloads.get();
    // Keyed by class: pushing a second reload for the same class replaces the first dispatcher but
    // keeps its original place in the LinkedHashMap order.
    map.put(reload.clazz, reload);
  }

  /**
   * Perform pending reloads on this thread. Does nothing
   * for any other thread (because pending reloads are
   * thread-local).
   */
  protected static void runPendingReloads() {
    Map<Class<?>, ClassReloadDispatcher> map = pendingReloads.get();
    while (!map.isEmpty()) {
      // A fresh iterator each round, with the entry removed before dispatch, lets a dispatch push
      // further reloads onto this map without a ConcurrentModificationException. Example: if
      // dispatching A pushes B, B runs in the next round, and the loop stops only when the map is
      // empty.
      Iterator<Map.Entry<Class<?>, ClassReloadDispatcher>> i = map.entrySet().iterator();
      Map.Entry<Class<?>, ClassReloadDispatcher> entry = i.next();
      i.remove();
      entry.getValue().dispatch();
    }
  }

  /**
   * Run the reload pending on this class, if any.
   * Always returns false.
   */
  public boolean checkAndReload(Class<?> cls) {
    runPendingReload(cls);
    return false;
  }

  /**
   * Run the pending reload for specific class on this thread.
   */
  protected static void runPendingReload(Class<?> cls) {
    Map<Class<?>, ClassReloadDispatcher> map = pendingReloads.get();
    // Removed before dispatching, so a reload of the same class pushed during the dispatch stays
    // queued for a later run.
    ClassReloadDispatcher reload = map.remove(cls);
    if (reload != null)
      reload.dispatch();
  }

  /* Fields and methods to handle priorities */

  private static final ThreadLocal<BlockingState> blockingState = new BlockingStateLocal();

  public void blockReloadListeners(int priority) {
    // Acts on this thread's BlockingState, which throws IllegalStateException unless a listener
    // has been started on this thread.
    getBlockingState().blockEvents(priority);
  }

  /**
   * Returns the global listeners together with the listeners
   * registered for the given class instance.
   *
   * @param cls the class which listeners are needed.
   * @return global and class specific listeners, ordered.
   */
  protected static Collection<ListenerEntry> getListeners(Class<?> cls) {
    // Must run with lock held, as reloadClass and the debug method do, because classListeners is a
    // plain WeakHashMap. With no class-level entries, the global registry's cached unmodifiable
    // list is returned as is. Otherwise both sets are merged into a TreeSet under
    // ListenerComparator, where entries that compare equal collapse into one.
    Collection<ListenerEntry> globalListeners = listeners.getEntries();
    List<ListenerEntry> classLevelListeners = getListenersFor(classListeners, cls);
    if (classLevelListeners.isEmpty())
      return globalListeners;
    TreeSet<ListenerEntry> k = new TreeSet<ListenerEntry>(new ListenerComparator());
    k.addAll(globalListeners);
    k.addAll(classLevelListeners);
    return k;
  }

  public static Collection<ClassEventListener> getGlobalReloadListenersForDebug() {
    return toEventListeners(listeners.getEntries());
  }

  public static Collection<ClassEventListener> getReloadListenersForDebug(Class<?> cls) {
    synchronized (lock) {
      return toEventListeners(getListenersFor(classListeners, cls));
    }
  }

  /**
   * Returns null, not an empty list, for null or empty input; entries whose getListener yields
   * null are skipped.
   */
  private static Collection<ClassEventListener> toEventListeners(List<ListenerEntry> xs) {
    if (xs == null || xs.isEmpty()) {
      return null;
    }
    List<ClassEventListener> eventListeners = new ArrayList<ClassEventListener>();
    for (ListenerEntry x : xs) {
      ClassEventListener listener = x.getListener();
      if (listener != null) {
        eventListeners.add(listener);
      }
    }
    return eventListeners;
  }

  public static void fireLoadListeners(Class<?> loaded) {
    // guard against concurrent modifications while we iterate over them
    Collection<ListenerEntry> listeners;
    synchronized (loadListeners) {
      // getEntries returns an unmodifiable cached list that later changes replace rather than
      // edit, so iterating it outside the lock is unaffected by concurrent adds or by the pruning
      // below.
      listeners = loadListeners.getEntries();
    }
    for (ListenerEntry e : listeners) {
      ClassEventListener listener = e.getListener();
      if (listener != null) {
        // Each listener is isolated: a Throwable is logged and the remaining listeners still get
        // the event.
        try {
          // 0: class loaded event
          listener.onClassEvent(0, loaded);
          if (log.isTraceEnabled())
            log.trace("ClassEventListener.EVENT_LOADED for class '{}' for listener '{}'.", loaded.getName(), RebelUtils.dumpToString(listener));
        } catch (Throwable t) {
            log.errorEcho("An error occured in a " + RebelConfig.getImplementationTitle2() + " plugin while handling a class load event:", t);
        }
      } else {
        // prune dereferenced listeners
        synchronized (loadListeners) {
          loadListeners.removeEntry(e);
        }
      }
    }
  }

  /**
   * Adds the listener to the global registry only if it is not yet present, and consumes a
   * sequence number only then. The log line appears only when the subclass allows global reloads.
   */
  public void addClassReloadListener(ClassEventListener listener) {
    boolean added = false;
    synchronized (lock) {
      if (!listeners.containsListener(listener)) {
        listeners.addListener(listenerSequence++, listener);
        added = true;
      }
    }
    if (added && isGlobalReloadAllowed() && log.isInfoEnabled()) {
      log.info("Added reload listener {} for all classes", RebelUtils.dumpToString(listener));
    }
  }

  /**
   * Stores the Reference itself as the listener object, deduplicated and numbered as in the plain
   * form; the log line reads the referent, which may already be null.
   */
  public void addClassReloadListener(Reference<? extends ClassEventListener> listener) {
    boolean added = false;
    synchronized (lock) {
      if (!listeners.containsListener(listener)) {
        listeners.addListener(listenerSequence++, listener);
        added = true;
      }
    }
    if (added && log.isInfoEnabled()) {
      log.info("Added reload listener {} for all classes", RebelUtils.dumpToString(listener.get()));
    }
  }

  /**
   * Does nothing for a class the subclass does not treat as reloadable; otherwise the class's
   * registry is created on demand under lock.
   */
  public void addClassReloadListener(Class<?> cls, ClassEventListener listener) {

    if (!isReloadableClass(cls))
      return;

    boolean added = false;
    synchronized (lock) {
      ListenerRegistry registry = getOrCreateListeners(classListeners, cls);
      if (!registry.containsListener(listener)) {
        registry.addListener(listenerSequence++, listener);
        added = true;
      }
    }
    if (added && log.isInfoEnabled()) {
      log.info("Added reload listener {} for {}", RebelUtils.dumpToString(listener), RebelUtils.identityToString(cls));
    }
  }

  public void addClassReloadListener(Class<?>[] classes, ClassEventListener listener) {
    List<Class<?>> added = new ArrayList<Class<?>>();
    synchronized (lock) {
      // One sequence number is taken for the whole array, so the listener gets the same number in
      // each class's registry. The number is taken even when no class ends up registered, and
      // isReloadableClass runs while lock is held.
      int seq = listenerSequence++;
      for (int i = 0; i < classes.length; ++i) {
        Class<?> cls = classes[i];
        if (isReloadableClass(cls)) {
          ListenerRegistry registry = getOrCreateListeners(classListeners, cls);
          if (!registry.containsListener(listener)) {
            registry.addListener(seq, listener);
            added.add(cls);
          }
        }
      }
    }
    if (log.isInfoEnabled() && !added.isEmpty()) {
      Class<?>[] addedArr = added.toArray(new Class<?>[added.size()]);
      log.info("Added reload listener {} for {}", RebelUtils.dumpToString(listener), RebelUtils.identityToString(addedArr));
    }
  }

  /**
   * No duplicate check: the listener goes into each parent's registry, all under a single sequence
   * number.
   */
  protected void addListenerToClasses(Class<?> cls, Set<Class<?>> parentClasses, ClassEventListener listener) {
    synchronized (lock) {
      int sequence = listenerSequence++;
      for (Class<?> parent : parentClasses) {
        ListenerRegistry listeners = getOrCreateListeners(classListeners, parent);
        listeners.addListener(sequence, listener);
      }
    }
  }

  /**
   * Not synchronized itself; every caller in this class holds lock.
   */
  protected static ListenerRegistry getOrCreateListeners(
    Map<Class<?>, ListenerRegistry> m, Class<?> cls) {
    ListenerRegistry list = m.get(cls);
    if (list == null) {
      list = new ListenerRegistry();
      m.put(cls, list);
    }
    return list;
  }

  private static List<ListenerEntry> getListenersFor(
      Map<Class<?>, ListenerRegistry> m, Class<?> cls) {
    ListenerRegistry list = m.get(cls);
    // A class with no registry yields an immutable empty list.
    return list == null ? Collections.<ListenerEntry> emptyList() : list.getEntries();
  }

  /**
   * Order matters: the wrapped listener is attached to the dependencies first, then a
   * MultiReloadCheckListener over the same set goes on cls, and only then does the subclass record
   * the dependencies. A non-reloadable cls, or dependencies with no reloadable classes, register
   * nothing.
   */
  public void addDependencyReloadListener(Class<?> cls, Class<?>[] dependencies,
      ClassEventListener listener) {

    if (!isReloadableClass(cls))
      return;

    // keep only the reloadable classes of the dependency hierarchies
    Set<Class<?>> reloadableDependencies = ReloaderUtil.getReloadableClassHierarchies(dependencies);
    // nothing reloadable to listen to
    if (reloadableDependencies.isEmpty()) {
      return;
    }

    addDependencyListener(cls, reloadableDependencies, listener);
    addReloadCheckListener(cls, new MultiReloadCheckListener(reloadableDependencies));

    registerDependencies(cls, reloadableDependencies);

    if (log.isInfoEnabled()) {
      Class<?>[] dependencyArr = reloadableDependencies.toArray(new Class<?>[reloadableDependencies.size()]);
      log.info("Added reload listener {} for {} dependencies {}", RebelUtils.dumpToString(listener), RebelUtils.identityToString(cls), RebelUtils.identityToString(dependencyArr));
    }
  }

  /**
   * Like addDependencyReloadListener, but over cls's reloadable hierarchy, with no reload-check
   * listener and no registerDependencies call.
   */
  public void addHierarchyReloadListener(Class<?> cls, ClassEventListener listener) {
    if (!isReloadableClass(cls))
      return;

    Set<Class<?>> superClasses = ReloaderUtil.getReloadableClassHierarchy(cls);
    // nothing reloadable to listen to
    if (superClasses.isEmpty()) {
      return;
    }

    addDependencyListener(cls, superClasses, listener);

    if (log.isInfoEnabled()) {
      Class<?>[] dependencies = superClasses.toArray(new Class<?>[superClasses.size()]);
      log.info("Added reload listener {} for {} hierarchy {}",
        RebelUtils.dumpToString(listener), RebelUtils.identityToString(cls), RebelUtils.identityToString(dependencies));
    }
  }

  private void addDependencyListener(Class<?> cls, Set<Class<?>> dependencies,
      ClassEventListener listener) {
    // ReloaderUtil.checkAndReload runs over the dependencies before anything is attached; the
    // object registered on each dependency is a DependencyClassEventListener wrapping the caller's
    // listener.
    ReloaderUtil.checkAndReload(dependencies);
    ClassEventListener depListener = new DependencyClassEventListener(cls, dependencies, listener);
    addListenerToClasses(cls, dependencies, depListener);
  }

  public void removeClassReloadListener(ClassEventListener listener) {
    synchronized (lock) {
      // Removes the listener from the global registry and from every per-class registry in one
      // locked pass; emptied per-class registries stay in the map.
      boolean removed = listeners.removeListener(listener);
      if (removed && log.isInfoEnabled())
        log.info("Removed reload listener {} for all classes", RebelUtils.dumpToString(listener));

      Collection<Class<?>> affected = new ArrayList<Class<?>>();
      for (Map.Entry<Class<?>, ListenerRegistry> e : classListeners.entrySet()) {
        Class<?> cls = e.getKey();
        ListenerRegistry list = e.getValue();
        if (list.removeListener(listener)) {
          affected.add(cls);
        }
      }

      if (!affected.isEmpty() && log.isInfoEnabled()) {
        Class<?>[] affectedArr = affected.toArray(new Class<?>[affected.size()]);
        log.info("Removed reload listener {} for {}", RebelUtils.dumpToString(listener), RebelUtils.identityToString(affectedArr));
      }
    }
  }

  /**
   * Removes a single entry from the global registry and from every per-class registry; removeEntry
   * ignores null.
   */
  protected static void removeListenerEntry(ListenerEntry e) {
    synchronized (lock) {
      listeners.removeEntry(e);
      for (ListenerRegistry registry : classListeners.values()) {
        registry.removeEntry(e);
      }
    }
  }

  public void removeClassReloadListener(Reference<? extends ClassEventListener> listener) {
    synchronized (lock) {
      // Only the global registry is touched; per-class registries are not searched.
      listeners.removeListener(listener);
    }
    if (log.isInfoEnabled())
      log.info("Removed reload listener {} for all classes", RebelUtils.dumpToString(listener.get()));
  }

  public void addClassLoadListener(ClassEventListener listener) {
    synchronized (loadListeners) {
      // Unlike the reload-listener methods, this makes no containsListener check; the load
      // registry serves as its own lock.
      loadListeners.addListener(loadSequence++, listener);
    }
  }

  public void removeClassLoadListener(ClassEventListener listener) {
    synchronized (loadListeners) {
      loadListeners.removeListener(listener);
    }
  }

  /**
   * Each call registers a new global ReinitOnReloadListener bound to this reloader and the class
   * name.
   */
  public void reinitOnReload(String className) {
    addClassReloadListener(new ReinitOnReloadListener(this, className));
  }

  static ClassEventListener unwrapListener(Object listener) {
    // A Reference yields its referent, which is null once cleared; any other object is cast
    // directly, so a value of neither kind throws ClassCastException.
    if (listener instanceof Reference)
      return (ClassEventListener) ((Reference<?>) listener).get();
    else
      return (ClassEventListener) listener;
  }

  /**
   * Thread-local: each thread gets its own BlockingState, created on first access.
   */
  private static BlockingState getBlockingState() {
    return blockingState.get();
  }

}
