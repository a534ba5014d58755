/*
 * Keeps shared registries of class reload listeners and class load listeners behind the Reloader
 * interface, and runs them when a class is reloaded or loaded. Reload listeners go into a global
 * SortedIndex or a per-class SortedIndex, and each is numbered from one counter guarded by
 * listenerLock. reloadClass merges the global listeners with the class's own into one collection
 * and hands it to a ReloadTask together with the calling thread's ReloadGuard. Tasks can also wait
 * in a per-thread queue and run later, one class at a time through checkAndReload or all together
 * through drainPending. Load listeners have their own index and counter, guarded by locking that
 * index.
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
 * {@link Reloader} default implementation.
 */
public abstract class CoreReloader implements Reloader {

  /**
   * Subclasses decide reloadability; the per-class, hierarchy and dependency registration methods
   * return early or skip a class when this is false.
   */
  @Override
  public abstract boolean isReloadableClass(Class<?> clazz);

  /**
   * Gates the logging of newly added global reload listeners.
   */
  protected abstract boolean isAgentReady();

  @Override
  public boolean isReloadEnabled() {
    return PluginConfig.isActive();
  }

  /**
   * Reads a static set shared by all threads, so it is true while any class at all is in it, not
   * only one touched by the calling thread.
   */
  public static boolean isRunningReloadListeners() {
    return !reloadingClasses.isEmpty();
  }

  @Override
  public boolean isReloadingClass(Class<?> clazz) {
    return reloadingClasses.contains(clazz);
  }

  static final Logger LOG = LoggerFactory.getLogger("Core-SDK");

  // Global reload listeners, kept in the order they were added
  protected static final SortedIndex globalListeners = new SortedIndex();
  /**
   * The WeakHashMap keys let a class and its index drop out once the class is no longer strongly
   * reachable; the map itself is not synchronized, and registration and removal hold listenerLock
   * while they touch it.
   */
  private static final Map<Class<?>, SortedIndex> classListeners = new WeakHashMap<Class<?>, SortedIndex>();
  private static final Object listenerLock = new Object();
  /**
   * One counter serves both global and per-class listeners, so a merged list can follow the
   * overall order of registration; every increment happens inside listenerLock.
   */
  private static int nextListenerOrder = 0;

  // Keeps log of listeners of the load events
  private static final SortedIndex loadListeners = new SortedIndex();
  /**
   * Separate order counter for load listeners, incremented only while the loadListeners monitor is
   * held.
   */
  private static int nextLoadOrder = 0;

  /** Contains all classes against which we are running reload listeners */
  static final Set<Class<?>> reloadingClasses = Collections.synchronizedSet(new HashSet<Class<?>>());

  /** Pending reloads of the current thread, keyed by class. */
  private static final ThreadLocal<LinkedHashMap<Class<?>, ReloadTask>> pendingReloads = new ClassKeyedThreadLocal();
  /**
   * Each thread has its own ReloadGuard; blockReloadListeners changes it and reloadClass passes it
   * to the task it creates.
   */
  private static final ThreadLocal<ReloadGuard> reloadGuard = new BufferThreadLocal();

  /**
   * Listeners are collected while listenerLock is held, but the task runs after the lock is
   * released, so listener code never runs under that lock.
   */
  protected static void reloadClass(Class<?> clazz) {
    Collection<ListenerEntry> listeners;
    synchronized (listenerLock) {
      listeners = collectListeners(clazz);
    }
    new ReloadTask(clazz, listeners, getReloadGuard()).execute();
  }

  /**
   * The LinkedHashMap is keyed by class, so queuing a second task for the same class replaces the
   * first one and keeps the class's original place in the order.
   */
  private static void queuePending(ReloadTask reloader) {
    pendingReloads.get().put(reloader.clazz, reloader);
  }

  /**
   * Each round takes and removes the first entry instead of iterating once, so tasks queued while
   * earlier ones run are also drained, and execute never runs while an iterator over the map is
   * open.
   */
  protected static void drainPending() {
    LinkedHashMap<Class<?>, ReloadTask> reloaders = pendingReloads.get();
    while (!reloaders.isEmpty()) {
      Iterator<Map.Entry<Class<?>, ReloadTask>> it = reloaders.entrySet().iterator();
      Map.Entry<Class<?>, ReloadTask> entry = it.next();
      it.remove();
      entry.getValue().execute();
    }
  }

  // Always returns false
  @Override
  public boolean checkAndReload(Class<?> untrustedClass) {
    // Runs the task queued for this class on the calling thread, if there is one.
    reloadPending(untrustedClass);
    return false;
  }

  protected static void reloadPending(Class<?> untrustedClass) {
    // The task is removed before it executes, so it runs at most once even if execute calls back
    // in for the same class.
    ReloadTask reloader = pendingReloads.get().remove(untrustedClass);
    if (reloader != null)
      reloader.execute();
  }

  @Override
  public void blockReloadListeners(int v) {
    // Only the calling thread's guard is changed.
    getReloadGuard().block(v);
  }

  /**
   * A class with no listeners of its own gets the global collection as is; otherwise both go into
   * a TreeSet ordered by ItemComparator, and entries that the comparator treats as equal collapse
   * into one.
   */
  protected static Collection<ListenerEntry> collectListeners(Class<?> clazz) {
    Collection<ListenerEntry> combined;
    Collection<ListenerEntry> global = globalListeners.getSorted();
    List<ListenerEntry> sorted = findListeners(classListeners, clazz);
    if (sorted.isEmpty())
      combined = global;
    else {
      combined = new TreeSet<ListenerEntry>(new ItemComparator());
      combined.addAll(global);
      combined.addAll(sorted);
    }
    return combined;
  }

  public static Collection<ClassEventListener> getGlobalReloadListenersForDebug() {
    return toEventListeners(globalListeners.getSorted());
  }

  public static Collection<ClassEventListener> getReloadListenersForDebug(Class<?> clazz) {
    return toEventListeners(findListeners(classListeners, clazz));
  }

  /**
   * Returns null rather than an empty collection when there are no entries, and skips entries
   * whose listener is gone.
   */
  private static Collection<ClassEventListener> toEventListeners(List<ListenerEntry> listeners) {
    if (listeners == null || listeners.isEmpty())
      return null;
    List<ClassEventListener> result = new ArrayList<ClassEventListener>();
    for (ListenerEntry e : listeners) {
      ClassEventListener listener = e.getListener();
      if (listener != null)
        result.add(listener);
    }
    return result;
  }

  /**
   * The sorted load listeners are taken under the loadListeners lock and called outside it with
   * event code 0. A listener that throws is logged and the rest still run; an entry whose listener
   * is null is removed.
   */
  public static void fireLoadListeners(Class<?> clazz) {
    Collection<ListenerEntry> listeners;
    synchronized (loadListeners) {
      listeners = loadListeners.getSorted();
    }
    for (ListenerEntry entry : listeners) {
      ClassEventListener l = entry.getListener();
      if (l != null) {
        try {
          l.onClassEvent(0, clazz);
          if (LOG.isTraceEnabled())
            LOG.trace("ClassEventListener.EVENT_LOADED for class '{}' for listener '{}'.", clazz.getName(),
                RebelUtil.dumpToString(l));
        }
        catch (Throwable t) {
          LOG.errorEcho("An error occured in a " + PluginConfig.getProductName() + " plugin while handling a class load event", t);
        }
      } else {
        synchronized (loadListeners) {
          // the entry can be gone by now
          loadListeners.remove(entry);
        }
      }
    }
  }

  /**
   * A listener that is already registered is ignored; otherwise it gets the next order number. The
   * info line is logged only after isAgentReady returns true.
   */
  @Override
  public final void addClassReloadListener(ClassEventListener l) {
    synchronized (listenerLock) {
      if (globalListeners.containsKey(l)) {
        return;
      }
      globalListeners.add(nextListenerOrder++, l);
    }

    if (isAgentReady() && LOG.isInfoEnabled()) {
      LOG.info("Added reload listener {} for all classes", RebelUtil.dumpToString(l));
    }
  }

  /**
   * Same as the direct-listener form, but the log line is not gated by isAgentReady and shows the
   * referent as it is at that moment.
   */
  @Override
  public void addClassReloadListener(Reference<? extends ClassEventListener> l) {
    synchronized (listenerLock) {
      if (globalListeners.containsKey(l)) {
        return;
      }
      globalListeners.add(nextListenerOrder++, l);
    }

    if (LOG.isInfoEnabled()) {
      LOG.info("Added reload listener {} for all classes", RebelUtil.dumpToString(l.get()));
    }
  }

  /**
   * Non-reloadable classes and duplicates are ignored; the per-class index is created on first
   * use.
   */
  @Override
  public void addClassReloadListener(Class<?> clazz, ClassEventListener l) {
    if (!isReloadableClass(clazz))
      return;

    synchronized (listenerLock) {
      SortedIndex listeners = getOrCreateListeners(classListeners, clazz);
      if (listeners.containsKey(l))
        return;

      listeners.add(nextListenerOrder++, l);
    }

    if (LOG.isInfoEnabled())
      LOG.info("Added reload listener {} for {}", RebelUtil.dumpToString(l), RebelUtil.identityToString(clazz));
  }

  /**
   * One order number is taken for the whole call, even if every class is skipped, so the listener
   * holds the same place in each class's order. Only classes that actually received it are logged.
   */
  @Override
  public void addClassReloadListener(Class<?>[] classes, ClassEventListener l) {
    List<Class<?>> affected = new ArrayList<Class<?>>();

    synchronized (listenerLock) {
      int order = nextListenerOrder++;
      for (int i = 0; i < classes.length; i++) {
        Class<?> clazz = classes[i];
        if (!isReloadableClass(clazz)) {
          continue;
        }

        SortedIndex listeners = getOrCreateListeners(classListeners, clazz);
        if (listeners.containsKey(l)) {
          continue;
        }

        listeners.add(order, l);
        affected.add(clazz);
      }
    }

    if (LOG.isInfoEnabled() && !affected.isEmpty()) {
      Class<?>[] loaded = affected.toArray(new Class<?>[affected.size()]);
      LOG.info("Added reload listener {} for {}", RebelUtil.dumpToString(l), RebelUtil.identityToString(loaded));
    }
  }

  /**
   * Unlike the public methods, this adds the listener to every given class without checking
   * reloadability or duplicates, and all the additions share one order number.
   */
  protected void registerListeners(Class<?> owner, Set<Class<?>> dependencies, ClassEventListener listener) {
    synchronized (listenerLock) {
      int order = nextListenerOrder++;
      for (Class<?> clazz : dependencies) {
        getOrCreateListeners(classListeners, clazz).add(order, listener);
      }
    }
  }

  /**
   * Creates and stores an empty index the first time a class is seen.
   */
  protected static SortedIndex getOrCreateListeners(Map<Class<?>, SortedIndex> map, Class<?> clazz) {
    SortedIndex map2 = map.get(clazz);
    if (map2 == null) {
      map2 = new SortedIndex();
      map.put(clazz, map2);
    }
    return map2;
  }

  /**
   * Returns an immutable empty list, so callers can call isEmpty or iterate without a null check.
   */
  private static List<ListenerEntry> findListeners(Map<Class<?>, SortedIndex> map, Class<?> clazz) {
    SortedIndex map2 = map.get(clazz);
    if (map2 == null)
      // we don't want NPE anywhere
      return Collections.emptyList();
    return map2.getSorted();
  }

  /**
   * Does nothing if the owner is not reloadable or none of the dependencies gives a reloadable
   * class. Otherwise it registers a wrapped listener on the dependency set and adds a reload check
   * listener for the same set to the owner.
   */
  @Override
  public void addDependencyReloadListener(Class<?> owner, Class<?>[] dependencies, ClassEventListener l) {
    if (!isReloadableClass(owner))
      return;

    Set<Class<?>> hierarchies = ReloaderUtil.getReloadableClassHierarchies(dependencies);
    if (hierarchies.isEmpty())
      return;

    registerDependencyListener(owner, hierarchies, l);
    addReloadCheckListener(owner, new MultiReloadCheckListener(hierarchies));

    if (LOG.isInfoEnabled()) {
      Class<?>[] cs = hierarchies.toArray(new Class<?>[hierarchies.size()]);
      LOG.info("Added reload listener {} for {} dependencies {}", RebelUtil.dumpToString(l),
          RebelUtil.identityToString(owner), RebelUtil.identityToString(cs));
    }
  }

  /**
   * Works like the dependency form, but over the class's own reloadable hierarchy and without
   * adding a reload check listener.
   */
  @Override
  public void addHierarchyReloadListener(Class<?> clazz, ClassEventListener l) {
    if (!isReloadableClass(clazz))
      return;

    Set<Class<?>> hierarchy = ReloaderUtil.getReloadableClassHierarchy(clazz);
    if (hierarchy.isEmpty())
      return;

    registerDependencyListener(clazz, hierarchy, l);

    if (LOG.isInfoEnabled()) {
      Class<?>[] cs = hierarchy.toArray(new Class<?>[hierarchy.size()]);
      LOG.info("Added reload listener {} for {} hierarchy {}", RebelUtil.dumpToString(l),
          RebelUtil.identityToString(clazz), RebelUtil.identityToString(cs));
    }
  }

  /**
   * ReloaderUtil.checkAndReload runs on the set before one DependencyClassEventListener, wrapping
   * the caller's listener, is registered on every class in it.
   */
  private void registerDependencyListener(Class<?> owner, Set<Class<?>> dependencies, ClassEventListener l) {
    ReloaderUtil.checkAndReload(dependencies);
    DependencyClassEventListener dcl = new DependencyClassEventListener(owner, dependencies, l);
    registerListeners(owner, dependencies, dcl);
  }

  @Override
  public abstract void addReloadCheckListener(Class<?> clazz, ReloadCheckListener listener);

  /**
   * The listener is removed from the global index and from every per-class index, all under
   * listenerLock, and the classes it left are logged.
   */
  @Override
  public void removeClassReloadListener(ClassEventListener l) {
    synchronized (listenerLock) {
      if (globalListeners.removeKey(l) && LOG.isInfoEnabled()) {
        LOG.info("Removed reload listener {} for all classes", RebelUtil.dumpToString(l));
      }

      Collection<Class<?>> affected = new ArrayList<Class<?>>();
      for (Map.Entry<Class<?>, SortedIndex> entry : classListeners.entrySet()) {
        Class<?> clazz = entry.getKey();
        SortedIndex indexes = entry.getValue();
        if (indexes.removeKey(l))
          affected.add(clazz);
      }

      if (!affected.isEmpty() && LOG.isInfoEnabled()) {
        Class<?>[] loaded = affected.toArray(new Class<?>[affected.size()]);
        LOG.info("Removed reload listener {} for {}", RebelUtil.dumpToString(l), RebelUtil.identityToString(loaded));
      }
    }
  }

  /**
   * Removes by entry, not by listener key, from the global index and from every per-class index.
   */
  protected static void removeGlobalListener(ListenerEntry e) {
    synchronized (listenerLock) {
      globalListeners.remove(e);

      for (SortedIndex listeners : classListeners.values()) {
        listeners.remove(e);
      }
    }
  }

  /**
   * Only the global index is touched, and the log line is written whether or not anything was
   * removed.
   */
  @Override
  public void removeClassReloadListener(Reference<? extends ClassEventListener> l) {
    synchronized (listenerLock) {
      globalListeners.removeKey(l);
    }

    if (LOG.isInfoEnabled()) {
      LOG.info("Removed reload listener {} for all classes", RebelUtil.dumpToString(l.get()));
    }
  }

  /**
   * Duplicates are ignored, and order comes from the separate load counter.
   */
  @Override
  public void addClassLoadListener(ClassEventListener l) {
    synchronized (loadListeners) {
      if (loadListeners.containsKey(l)) {
        return;
      }
      loadListeners.add(nextLoadOrder++, l);
    }
  }

  @Override
  public void removeClassLoadListener(ClassEventListener l) {
    synchronized (loadListeners) {
      loadListeners.removeKey(l);
    }
  }

  /**
   * Adds a reload listener that reinitializes the named class.
   *
   * @param className The class name
   */
  @Override
  public void reinitOnReload(final String className) {
    addClassReloadListener(new ReinitListener(this, className));
  }

  private static ClassEventListener unwrapListener(Object l) {
    if (l instanceof Reference)
      return (ClassEventListener) ((Reference<?>)l).get();
    else
      return (ClassEventListener) l;
  }

  private static ReloadGuard getReloadGuard() {
    return reloadGuard.get();
  }
}
