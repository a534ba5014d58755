/*
 * Holds the registry of class reload listeners, both global and per class, and of class load
 * listeners. It delivers reload events through ClassEventDispatcher objects built with the calling
 * thread's BlockState. Reload registrations take listenerLock and store a sequence number in each
 * entry, while reloadClass collects the merged listeners under that lock and dispatches outside
 * it. When a BlockState block ends, the dispatches it deferred move into the per-thread
 * pendingReloads queue, keyed by target class, which runPendingReloads, runPendingReload and
 * checkAndReload drain. Dependency and hierarchy registrations wrap the caller's listener and add
 * that one wrapper to every reloadable class in the set.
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
 * Base reloader that keeps track of class reload and load listeners.
 */
public abstract class AbstractReloader implements Reloader {

  private static final Logger log = LoggerFactory.getLogger("Core-SDK");
  
  // Global listeners -------------------------------------------------

  /**
   * Reload listeners informed about all classes.
   */
  protected static final ListenerList globalListeners = new ListenerList();
  
  /**
   * maps classes to sets of reload listeners
   */
  private static final Map listenersByClass = new WeakHashMap();

  /**
   * Held while reload listeners are added, removed or collected and while listenerSequence
   * advances; load listeners use the loadListeners monitor instead.
   */
  private static final Object listenerLock = new Object();
  
  /**
   * Shared counter for registration sequence numbers; one addClassReloadListener(Class[], ...) or
   * addListenerForClasses call uses a single number for all its classes.
   */
  private static int listenerSequence = 0;
  
  private static final ListenerList loadListeners = new ListenerList();
  /**
   * Separate counter for load listeners, advanced under the loadListeners monitor.
   */
  private static int loadSequence = 0;
  
  // Blocking ---------------------------------------------------------
  
  /**
   * Classes whose reload listeners are currently running.
   */
  private static final Set runningListeners = Collections.synchronizedSet(new HashSet());
  
  /**
   * Per-thread queue of pending class event dispatches, keyed by class.
   */
  private static final ThreadLocal pendingReloads = new ListenerQueueThreadLocal();
  
  /**
   * Each thread gets its own BlockState, so a block set on one thread never holds back dispatches
   * on another.
   */
  private static final ThreadLocal blockStates  = new BlockStateThreadLocal();

  public abstract boolean isReloadableClass(Class cls);

  protected abstract boolean isReloadBlocked();

  /**
   * Called by addDependencyReloadListener after the wrapped listener and the check listener are
   * added, with the same reloadable set.
   */
  protected abstract void registerDependencies(Class cls, Set dependencies);

  public abstract void addReloadCheckListener(Class cls, ReloadCheckListener listener);

  public boolean isReloadEnabled() {
    return RebelFeatures.isRestartRequested();
  }
  
  public static boolean isRunningReloadListeners() {
    // The set is shared by all threads, so this is true while any thread has a class's listeners
    // marked running.
    return !runningListeners.isEmpty();
  }

  public boolean isReloadingClass(Class cls) {
    return runningListeners.contains(cls); 
  }
  
  protected static void reloadClass(Class cls) {
    Collection listeners;
    // Only the collection is taken under listenerLock; dispatch runs after the lock is released,
    // with the calling thread's BlockState.
    synchronized (listenerLock) {
      listeners = collectListeners(cls);
    }
    new ClassEventDispatcher(cls, listeners, currentBlockState()).dispatch();
  }
  
  private static void queuePendingReload(ClassEventDispatcher r) {
    ((LinkedHashMap) pendingReloads.get()).put(r.targetClass, r);
  }
  
  protected static void runPendingReloads() {
    Map m = (LinkedHashMap) pendingReloads.get();
    // The head entry is removed before dispatching and the map is checked again each turn, so
    // dispatches queued for this thread during a dispatch also run before this call returns.
    while (!m.isEmpty()) {
      Iterator i = m.entrySet().iterator();
      Map.Entry e = (Map.Entry) i.next();
      i.remove();
      ClassEventDispatcher r = (ClassEventDispatcher)e.getValue();
      r.dispatch();
    }
  }
  
  public boolean checkAndReload(Class cls) {
    // Runs any queued dispatch for this class on the current thread and always returns false.
    runPendingReload(cls);
    return false;
  }
  
  protected static void runPendingReload(Class cls) {
    // Removing before dispatch means a class's queued dispatch runs at most once; with nothing
    // queued this does nothing.
    ClassEventDispatcher r = (ClassEventDispatcher) ((LinkedHashMap) pendingReloads.get()).remove(cls);
    if (r != null) {
      r.dispatch();
    }
  }

  /** Block current global listener with the specified priority */
  public void blockReloadListeners(final int priority) {
    // Affects only the current thread's BlockState, and BlockState.blockEvents throws
    // IllegalStateException unless a running listener has been recorded on this thread.
    currentBlockState().blockEvents(priority);
  }

  // Listeners -----------------------------------------------------------------
  
  protected static Collection collectListeners(Class cls) {
    // reloadClass calls this under listenerLock, since listenersByClass is an unsynchronized
    // WeakHashMap.
    Collection global = globalListeners.getListeners();
    List loader = getListenersFor(listenersByClass, cls);
    Collection listeners;
    // With no class-specific listeners the cached global list is returned as is; otherwise both
    // lists are merged into one TreeSet ordered by PriorityComparator2.
    if (loader.isEmpty()) {
      listeners = global;
    } else {
      listeners = new TreeSet(new PriorityComparator2());
      listeners.addAll(global);
      listeners.addAll(loader);
    }
    return listeners;
  }
  
  public static Collection getGlobalReloadListenersForDebug() {
    return toClassEventListeners(globalListeners.getListeners());
  }

  public static Collection getReloadListenersForDebug(Class cls) {
    synchronized (listenerLock) {
      return toClassEventListeners(getListenersFor(listenersByClass, cls));
    }
  }
  
  private static Collection toClassEventListeners(List collection){
    // Null or empty input gives null, not an empty collection, and entries whose getListener
    // returns null are skipped, so the result can be shorter than the input.
    if (collection == null || collection.isEmpty()) {
      return null;
    }
    List result = new ArrayList();
    for (Iterator i = collection.iterator(); i.hasNext();) {
      ListenerEntry e = (ListenerEntry)i.next();
      ClassEventListener cel = e.getListener();
      if (cel != null) {
        result.add(cel);
      }
    }
    return result;
  }
  
  public static void fireLoadListeners(Class cl) {
    Collection global;
    // ListenerList hands out an unmodifiable copy and builds a new one after each change, so
    // listeners are called outside the monitor, and additions or removals made meanwhile do not
    // disturb this loop.
    synchronized (loadListeners) {
      global = loadListeners.getListeners();
    }
    for (Iterator i = global.iterator(); i.hasNext();) {
      ListenerEntry e = (ListenerEntry)i.next();
      ClassEventListener listener = e.getListener();
      if (listener != null) {
        try {
          listener.onClassEvent(0, cl);
          if (log.isTraceEnabled()) {
            log.trace("ClassEventListener.EVENT_LOADED for class '{}' for listener '{}'.", cl.getName(), RebelJarUtil.dumpToString(listener));
          }
        } catch (Throwable t) {
          log.errorEcho("An error occured in a " + PluginConfig.getImplementationTitle()+ " plugin while handling a class load event:", t);
        }
      } else {
        // An entry with no listener is removed from the registry; the list being iterated stays
        // unchanged.
        synchronized (loadListeners) {
          loadListeners.removeEntry(e);
        }
      }
    }
  }

  /** Listener that is informed about all reloadable classes */
  public void addClassReloadListener(ClassEventListener l) {
    synchronized (listenerLock) {
      // A repeat registration is ignored, so the listener keeps its first sequence number.
      if (globalListeners.containsListener(l)) return;
      globalListeners.addListener(listenerSequence++, l);
    }
    if (isReloadBlocked()) {
      if (log.isInfoEnabled()) {
        log.info("Added reload listener {} for all classes", RebelJarUtil.dumpToString(l));
      }
    }
  }
  
  /** Listener that is informed about all reloadable classes */
  public void addClassReloadListener(Reference l) {
    synchronized (listenerLock) {
      if (globalListeners.containsListener(l)) return;
      globalListeners.addListener(listenerSequence++, l);
    }
    if (log.isInfoEnabled()) {
      log.info("Added reload listener {} for all classes", RebelJarUtil.dumpToString(l.get()));
    }
  }
  
  /** Adds listener for the specified class */
  public void addClassReloadListener(Class cls, ClassEventListener l) {
    // A listener for a non-reloadable class is dropped without notice.
    if (!isReloadableClass(cls)) {
      return;
    }
    synchronized (listenerLock) {
      ListenerList listeners = getOrCreateListeners(listenersByClass, cls);
      if (listeners.containsListener(l)) return;
      listeners.addListener(listenerSequence++, l);
    }
    if (log.isInfoEnabled()) {
      log.info("Added reload listener {} for {}", RebelJarUtil.dumpToString(l), RebelJarUtil.identityToString(cls));
    }
  }

  public void addClassReloadListener(Class[] dependencies, ClassEventListener l) {
    List added = new ArrayList();
    synchronized (listenerLock) {
      // One sequence number serves every class in the array.
      int seq = listenerSequence++;
      for (int i = 0; i < dependencies.length; i++) {
        Class dep = dependencies[i];
        if (!isReloadableClass(dep)) continue;
        ListenerList listeners = getOrCreateListeners(listenersByClass, dep);
        // Non-reloadable classes and classes already holding this listener are skipped, so added
        // lists only the classes that changed; with [A, B] and B not reloadable, only A is logged.
        if (listeners.containsListener(l)) continue;
        listeners.addListener(seq, l);
        added.add(dep);
      }
    }
    if (log.isInfoEnabled() && !added.isEmpty()) {
      Class[] arr = (Class[])added.toArray(new Class[added.size()]);
      log.info("Added reload listener {} for {}", RebelJarUtil.dumpToString(l), RebelJarUtil.identityToString(arr));
    }
  }
  
  protected void addListenerForClasses(Class cls, Set reloadable, ClassEventListener listener) {
    synchronized (listenerLock) {
      // Adds the same listener with one sequence number to each class in reloadable, without the
      // duplicate check that the public overloads make.
      int seq = listenerSequence++;
      for (Iterator i = reloadable.iterator(); i.hasNext();) {
        Class depCls = (Class)i.next();
        ListenerList list = getOrCreateListeners(listenersByClass, depCls);
        list.addListener(seq, listener);
      }
    }
  }

  // private ---------------------------------------------------------------
  
  protected static ListenerList getOrCreateListeners(Map map, Class cls) {
    // Must run under listenerLock; an empty list is created and stored the first time a class is
    // seen.
    ListenerList listeners = (ListenerList)map.get(cls);
    if (listeners == null) {
      listeners = new ListenerList();
      map.put(cls, listeners);
    }
    return listeners;
  }
  
  private static List getListenersFor(Map map, Class cls) {
    ListenerList listeners = (ListenerList)map.get(cls);
    // A class with no list gets the shared immutable empty list, which collectListeners tests with
    // isEmpty.
    return listeners == null ? Collections.EMPTY_LIST : listeners.getListeners();
  }
  
  // Dependency listeners -------------------------------------------------
  
  public void addDependencyReloadListener(Class cls, Class[] dependencies, ClassEventListener l) {
    if (!isReloadableClass(cls)) {
      return;
    }
    // Only the reloadable classes of the dependencies' hierarchies are kept; if there are none,
    // nothing at all is registered.
    Set reloadable = ReloaderUtil.getReloadableClassHierarchies(dependencies);
    if (reloadable.isEmpty()) return;
    
    // All three steps use the same reloadable set.
    addDependencyListener(cls, reloadable, l);
    addReloadCheckListener(cls, new MultiReloadCheckListener(reloadable));
    registerDependencies(cls, reloadable);

    if (log.isInfoEnabled()) {
      Class[] dependencyRoots = (Class[])reloadable.toArray(new Class[reloadable.size()]);
      log.info("Added reload listener {} for {} dependencies {}", new Object[] {
        RebelJarUtil.dumpToString(l), RebelJarUtil.identityToString(cls), RebelJarUtil.identityToString(dependencyRoots)
      });
    }
  }
  
  public void addHierarchyReloadListener(Class cls, ClassEventListener l) {
    if (!isReloadableClass(cls)) {
      return;
    }
    // Unlike addDependencyReloadListener, this adds no reload check listener and registers no
    // dependencies.
    Set reloadable = ReloaderUtil.getReloadableClassHierarchy(cls);
    if (reloadable.isEmpty()) return;
    
    addDependencyListener(cls, reloadable, l);
    
    if (log.isInfoEnabled()) {
      Class[] hierarchyClasses = (Class[])reloadable.toArray(new Class[reloadable.size()]);
      log.info("Added reload listener {} for {} hierarchy {}", new Object[] {
        RebelJarUtil.dumpToString(l), RebelJarUtil.identityToString(cls), RebelJarUtil.identityToString(hierarchyClasses)
      });
    }
  }

  private void addDependencyListener(Class cls, Set reloadable, ClassEventListener l) {
    ReloaderUtil.checkAndReload(reloadable);
    // The caller's listener is wrapped in one DependencyClassEventListener, and that single
    // wrapper goes on every class in the set.
    addListenerForClasses(cls, reloadable, new DependencyClassEventListener(cls, reloadable, l));
  }
    
  // Listener removal -----------------------------------------------------

  public void removeClassReloadListener(ClassEventListener l) {
    synchronized (listenerLock) {
      if (globalListeners.removeListener(l)) {
        if (log.isInfoEnabled()) {
          log.info("Removed reload listener {} for all classes", RebelJarUtil.dumpToString(l));
        }
      }
      // Collects the classes whose own list held the listener, only so the removal can be logged.
      Collection affects = new ArrayList();
      for (Iterator i = listenersByClass.entrySet().iterator(); i.hasNext();) {
        Map.Entry e = (Map.Entry)i.next();
        Class dep = (Class)e.getKey();
        ListenerList list = (ListenerList)e.getValue();
        if (list.removeListener(l)) {
          affects.add(dep);
        }
      }
      if (!affects.isEmpty() && log.isInfoEnabled()) {
        log.info("Removed reload listener {} for {}", RebelJarUtil.dumpToString(l), RebelJarUtil.identityToString((Class[])affects.toArray(new Class[affects.size()])));
      }
    }
  }

  protected static void removeListenerEntry(ListenerEntry e) {
    // Removes this exact entry from the global list and from every per-class list; a null entry is
    // ignored by ListenerList.removeEntry.
    synchronized (listenerLock) {
      globalListeners.removeEntry(e);
      for (Iterator i = listenersByClass.values().iterator(); i.hasNext();) {
        ((ListenerList)i.next()).removeEntry(e);
      }
    }
  }
  
  public void removeClassReloadListener(Reference l) {
    synchronized (listenerLock) {
      globalListeners.removeListener(l);
    }
    if (log.isInfoEnabled()) {
      log.info("Removed reload listener {} for all classes", RebelJarUtil.dumpToString(l.get()));
    }
  }
  
  public void addClassLoadListener(ClassEventListener l) {
    // Guarded by the loadListeners monitor, the same one fireLoadListeners uses.
    synchronized (loadListeners) {
      loadListeners.addListener(loadSequence++, l);
    }
  }
  
  public void removeClassLoadListener(ClassEventListener l) {
    synchronized (loadListeners) {
      loadListeners.removeListener(l);
    }
  }
  
  // Static initializer reloading -----------------------------------------------
  
  public void reinitOnReload(String className) {
    // Registers a global listener that acts only on the named class; each call creates a new
    // wrapper.
    addClassReloadListener(new ReinitOnReloadListener(this, className));
  }
  
  // Helpers --------------------------------------------------------------------

  private static ClassEventListener unwrapListener2(Object l) {
    // A Reference is dereferenced and can give null once cleared; any other object is cast
    // directly, so a non-listener object throws ClassCastException.
    if (l instanceof Reference) {
      return (ClassEventListener) ((Reference)l).get();
    }
    return (ClassEventListener) l;
  }

  private static BlockState currentBlockState() {
    // Returns the calling thread's BlockState, which BlockStateThreadLocal creates on first use.
    return (BlockState)blockStates.get();
  }

  // friends -----------------------------------------------------------------------------------------------
  
  /**
   * Lets a friend class to get access to the set of running listeners
   */
  static Set getRunningListeners() {
    // Returns the live shared set, not a copy, so changes made through it show in
    // isRunningReloadListeners and isReloadingClass.
    return runningListeners;
  }

  // accessors for the listener state classes
  
  static Logger getLogger() {
    return log;
  }

  static ClassEventListener unwrapListener(Object l) {
    return unwrapListener2(l);
  }

  static void runPendingReload(ClassEventDispatcher dispatcher) {
    // Queues the dispatcher in the current thread's pendingReloads; BlockState.unblockEvents uses
    // this to hand back deferred dispatches, which run at the next drain.
    queuePendingReload(dispatcher);
  }

}
