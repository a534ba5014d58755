/*
 * Tracks changesets, one per instance, for reloadable classes. For each group, a handlers map
 * keyed by dotted class name holds a SortedItemList of changesets. The list's size is the class's
 * version, and a changeset's index plus one is the version written into its versioned class name.
 * Static lookups turn a class or a versioned name into its changeset, caching the result in the
 * class's ReloadableClassMeta. Each instance also keeps per-loader forward and backward name
 * renames, which merge combines into a new instance.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.ClassChange;
import com.talnolio.javarebel.WeakIdentityHashMap2;
import com.talnolio.javarebel.NameUtil;
import com.talnolio.javarebel.DefaultHashMap;
import com.talnolio.javarebel.CollectionUtil;
import com.talnolio.jrebelbase.VmAccess;
import com.talnolio.jrebelbase.meta.ClassMeta;
import com.talnolio.jrebelbase.meta.ReloadableClassMeta;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class holds individual class changeSets or rather class versions.
 */
public final class ClassVersions {

  /**
   * Shared by every instance; incrementAndGet makes the first id 1 and keeps ids unique and
   * ascending even when instances are built concurrently.
   */
  private static final AtomicInteger idCounter = new AtomicInteger();
  private final int instanceId = idCounter.incrementAndGet();
  /**
   * Caches, per runtime class, the class getReloadedClass resolved for it. Values are weak
   * references, so a cleared reference counts as a miss and is resolved again.
   */
  private final Map<Class<?>, WeakReference<Class<?>>> weakClasses = CollectionUtil.synchronizedMap(new WeakIdentityHashMap2<Class<?>, WeakReference<Class<?>>>());

  /**
   * Package-private, so instances are made only inside this package, as merge does.
   */
  ClassVersions() {
  }

  /**
   * Returns id of this instance. IDs are issued immediately after instances creation in ascending order.
   *
   * @return Changeset ID
   */
  public int getInstanceId() {
    return instanceId;
  }

  /**
   * Finds the list by the class's original name in the group ReloadSupport gives the class; null
   * when the class was never registered.
   */
  private static SortedItemList findEntry(Class<?> cls) {
    return lookupEntry(ReloadSupport.forClass(cls), ReloadSupport.getOriginalName(cls));
  }

  /**
   * Takes the handlers map's lock so it sees entries added under that lock by getOrCreateEntry.
   * The name is used as given, so callers must pass the dotted form used at registration.
   */
  private static SortedItemList lookupEntry(ReloadModuleGroup group, String className) {
    Map<String, SortedItemList> handlers = group.getHandlers();
    synchronized (handlers) {
      return handlers.get(className);
    }
  }

  /**
   * Check and insert share one lock, so concurrent registrations of one class in a group end up
   * sharing a single list.
   */
  private static SortedItemList getOrCreateEntry(ReloadModuleGroup group, String className) {
    className = toDotName(className);
    Map<String, SortedItemList> handlers = group.getHandlers();
    synchronized (handlers) {
      SortedItemList h = handlers.get(className);
      if (h == null) {
        h = new SortedItemList();
        handlers.put(className, h);
      }
      return h;
    }
  }

  private static String toDotName(String className) {
    return className.replace('/', '.');
  }

  /**
   * Register class.
   *
   * @param cls the class to register
   */
  public void registerClass(Class<?> cls) {
    registerClassName(ReloadSupport.forClass(cls), cls.getName());
  }

  /**
   * Normalizes to the dotted, marker-free name first. The class is added to the included set only
   * when append reports success.
   */
  public void registerClassName(ReloadModuleGroup group, String className) {
    className = toDotName(ReloadSupport.stripMarker(className));
    if (getOrCreateEntry(group, className).append(this)) {
      ReloadSupport.addIncluded(className);
    }
  }

  /**
   * Release class changeset entry.
   *
   * @param cls the class to release
   */
  public void release(Class<?> cls) {
    SortedItemList h = findEntry(cls);
    if (h != null) {
      h.remove(this);
    }
  }

  /**
   * A class with no list counts as owned by any set; otherwise the list's canAppend decides.
   */
  public boolean isOwned(Class<?> cls) {
    SortedItemList h = findEntry(cls);
    return h != null ? h.canAppend(this) : true;
  }

  /**
   * The version is the number of sets in the class's list, e.g. 3 after three sets were appended,
   * and 0 if none were.
   */
  public static int getVersion(Class<?> cls) {
    SortedItemList h = findEntry(cls);
    return h != null ? h.size() : 0;
  }

  public static int getVersionByName(ReloadModuleGroup group, String className) {
    SortedItemList h = lookupEntry(group, className);
    return h != null ? h.size() : 0;
  }

  public static ClassVersions getActiveByName(ReloadModuleGroup group, String className) {
    SortedItemList h = lookupEntry(group, className);
    return h != null ? h.last() : null;
  }

  /**
   * When change is the ClassChange recorded for cls, the set is resolved from the class and
   * cached; otherwise it is derived from the change's name within its reload cache.
   */
  public static ClassVersions resolve(Class<?> cls, ClassChange change) {
    if (ClassChange.getClassInfo(cls) == change) {
      return getOrCreate(cls);
    }
    return createFromName(change.getReloadCache(), change.getName());
  }

  /**
   * Get the {@link ClassVersions} object from cache or calculate it if it is missing.
   *
   * @param cls the class that was possibly reloaded
   * @return ClassVersions for loaded class or null if not reloaded
   */
  public static ClassVersions getOrCreate(Class<?> cls) {
    ClassMeta info = ClassMeta.forClass(cls);
    if (!info.isReloadable()) {
      return null;
    }
    ReloadableClassMeta rci = info.toReloadable();
    ClassVersions ch = rci.getChangeset();
    // Nothing cached yet. A class that is its own runtime class has no set. A reloaded class gets
    // its set from its slash-form versioned name, and the set is stored in the meta so later calls
    // skip the lookup.
    if (ch == null) {
      if (info.getRuntimeClass() == cls) { // not a reloaded class
        return null;
      }
      ch = createFromName(info.getReloadInfo().getLoader(), cls.getName().replace('.', '/'));
      rci.setChangeset(ch);
    }
    return ch;
  }

  public static ClassVersions createFromName(ReloadModuleGroup group, String className) {
    // Only versioned names carry a version to look up; other names give null without logging.
    if (NameUtil.isVersionedName(className)) {
      // Removes the two marker substrings and normalizes lambda names to recover the original
      // name, which also locates the group when none was passed.
      String orig = ReloadSupport.normalizeLambdaName(className.replace("$$C$", "").replace("$$D$", ""));
      String dotname = orig.replace('/', '.');
      if (group == null) {
        MarkerContext module = ReloadSupport.lookupModule(dotname);
        group = module != null ? module.getLoader() : null;
      }
      ClassVersions ch = group != null ? lookupByName(dotname, group) : null;
      if (ch != null) {
        return ch;
      }
      // A versioned name without a matching set is logged with a fresh IllegalStateException to
      // capture the calling stack, and null is returned.
      if (ModuleLog.log.isErrorEnabled()) {
        ModuleLog.log.error("Discovered a versioned class name " + orig + ", but no associated changeset!", new IllegalStateException());
      }
    }
    return null;
  }

  /**
   * @param current is current version of class
   * @return returns a name of next version for class
   */
  public String resolveName(Class<?> current) {
    // Classes without reload info keep their own name; others are renamed by this set's position
    // in their list.
    MarkerContext module = ClassMeta.forClass(current).getReloadInfo();
    if (module == null) {
      return current.getName();
    }
    return mapName(current.getName(), module.getLoader());
  }

  public String mapName(String name, ReloadModuleGroup group) {
    return group != null ? mapNameFor(name, group, this) : name;
  }

  /**
   * Converts runtime class to the reloaded class.
   *
   * @return the reloaded class, or the runtime class if it was not reloaded or no module was found
   */
  public Class<?> getReloadedClass(Class<?> cls) {
    Class<?> runtimeCls = ClassMeta.forClass(cls).getRuntimeClass();
    if (!VmAccess.isReloaded(runtimeCls)) {
      return runtimeCls;
    }
    // On a miss or a cleared reference, the class is resolved again through the module named by
    // this set's version of the class.
    WeakReference<Class<?>> ref = weakClasses.get(runtimeCls);
    if (ref == null || ref.get() == null) {
      MarkerContext ch = ReloadSupport.lookupModule(resolveName(runtimeCls));
      if (ch != null) {
        Class<?> c = ch.resolveClass(runtimeCls);
        weakClasses.put(runtimeCls, new WeakReference<Class<?>>(c));
        return c;
      }
      // With no module, the runtime class is returned uncached, so the next call tries again.
      return runtimeCls;
    } else {
      return ref.get();
    }
  }

  /**
   * @return returns next ClassVersions of class, or null
   */
  public ClassVersions findNext(Class<?> cls) {
    if (cls == null) {
      return null;
    }
    // A class without reload info has no next version.
    return ClassMeta.forClass(cls).getReloadInfo() != null ? findNextOf(cls, this) : null;
  }

  /**
   * @return latest ClassVersions or null
   */
  public static ClassVersions getLatest(Class<?> cls) {
    SortedItemList h = findEntry(cls);
    return h != null ? h.last() : null;
  }

  public static ClassVersions replaceNext(Class<?> cls, ClassVersions ch) {
    SortedItemList h = findEntry(cls);
    return h != null ? h.floor(ch) : null;
  }

  /**
   * @return returns ClassVersions of previous version or null
   */
  public static ClassVersions getPrevious(Class<?> cls) {
    if (!ClassMeta.forClass(cls).hasReloadInfo()) {
      return null;
    }
    // getOrCreate may cache the class's set in its meta before the list is queried relative to
    // that set.
    ClassVersions ch = getOrCreate(cls);
    SortedItemList h = findEntry(cls);
    return h != null ? h.higher(ch) : null;
  }

  /**
   * @return returns the ClassVersions before ch among the versions of the class, or null
   */
  public static ClassVersions getPrevious(Class<?> cls, ClassVersions ch) {
    SortedItemList h = findEntry(cls);
    return h != null ? h.higher(ch) : null;
  }

  static ClassVersions findNextOf(Class<?> cls, ClassVersions ch) {
    SortedItemList h = findEntry(cls);
    return h != null ? h.find(ch) : null;
  }

  /**
   * Versions in names are one-based: index 0 maps to version 1, index 2 to version 3. A set not in
   * the list, or a class with no list, maps to the marker-free name.
   */
  private static String mapNameFor(String className, ReloadModuleGroup group, ClassVersions versions) {
    String orig = ReloadSupport.stripMarker(className);
    SortedItemList h = lookupEntry(group, orig);
    if (h != null) {
      int idx = h.indexOf(versions);
      if (idx >= 0) {
        return group.getVersionedName(orig, idx + 1);
      }
    }
    return orig;
  }

  /**
   * The list is found by the marker-free name, while parseVersion reads the version from the full
   * name and getAt picks the set for it.
   */
  private static ClassVersions lookupByName(String className, ReloadModuleGroup group) {
    SortedItemList h = lookupEntry(group, ReloadSupport.stripMarker(className));
    if (h != null) {
      return h.getAt(group.parseVersion(className));
    }
    return null;
  }

  /**
   * True only when the name's version equals the list size. With three sets, version 3 is up to
   * date and version 2 is not.
   */
  public static boolean isUpToDate(String className, ReloadModuleGroup group) {
    SortedItemList h = lookupEntry(group, ReloadSupport.stripMarker(className).replace('/', '.'));
    if (h != null) {
      return group.parseVersion(className) == h.size();
    }
    return true; // class not an article of reloading!
  }

  public static boolean hasVersion(ReloadModuleGroup group, String className) {
    // False both when no list exists and when it is empty.
    SortedItemList h = lookupEntry(group, className);
    if (h != null) {
      return h.size() != 0;
    }
    return false;
  }

  // Class name renames, kept per class loader.
  private final Map<ClassLoader, Map<String, String>> forwardRenames = CollectionUtil.synchronizedMap(new DefaultHashMap<ClassLoader, Map<String, String>>());
  /**
   * Inverse of forwardRenames: addRename keeps the two in step under the same loader.
   */
  private final Map<ClassLoader, Map<String, String>> backwardRenames = CollectionUtil.synchronizedMap(new DefaultHashMap<ClassLoader, Map<String, String>>());

  /**
   * Identical names are not recorded, so lookups of them return the name itself.
   */
  public void addRename(String orig, String tran, ClassLoader loader) {
    if (orig.equals(tran)) {
      return;
    }
    putRename(forwardRenames, loader, orig, tran);
    putRename(backwardRenames, loader, tran, orig);
  }

  /**
   * Locking on this makes the per-loader get-or-create atomic as one step. A later rename of the
   * same name replaces the earlier one.
   */
  private synchronized void putRename(Map<ClassLoader, Map<String, String>> map, ClassLoader loader, String orig, String tran) {
    Map<String, String> renames = map.get(loader);
    if (renames == null) {
      renames = new DefaultHashMap<String, String>();
      map.put(loader, renames);
    }
    renames.put(orig, tran);
  }

  public String getForwardName(String orig, ClassLoader loader) {
    return lookupName(orig, loader, forwardRenames);
  }

  public String getBackwardName(String name, ClassLoader loader) {
    return lookupName(name, loader, backwardRenames);
  }

  /**
   * The marker is stripped only for the lookup; on a miss the name comes back exactly as passed,
   * marker included.
   */
  private synchronized String lookupName(String name, ClassLoader loader, Map<ClassLoader, Map<String, String>> map) {
    String clean = ReloadSupport.stripMarker(name);
    Map<String, String> entry = map.get(loader);
    if (entry != null) {
      String orig = entry.get(clean);
      if (orig != null) {
        return orig;
      }
    }
    return name;
  }

  /**
   * Unlike lookupName, this matches the name as given, without stripping a marker.
   */
  synchronized boolean hasForward(String name, ClassLoader loader) {
    Map<String, String> entry = forwardRenames.get(loader);
    return entry != null ? entry.containsKey(name) : false;
  }

  synchronized boolean hasBackward(String name, ClassLoader loader) {
    Map<String, String> entry = backwardRenames.get(loader);
    return entry != null ? entry.containsKey(name) : false;
  }

  /**
   * The version set of cls (a class loaded through its group) with this set's renames added, as a
   * new set; null when cls has no version set.
   */
  ClassVersions merge(Class<?> cls) {
    // The other set comes from getOrCreate, so a class that is not reloadable, or is its own
    // runtime class, yields null.
    ClassVersions other = cls != null ? getOrCreate(cls) : null;
    if (other == null) {
      return null;
    }
    // The merged set gets a new id and is not in any version list. Because this is merged first, a
    // loader present in both sets keeps other's rename map, not a union of the two.
    ClassVersions merged = new ClassVersions();
    merged.mergeFrom(this);
    merged.mergeFrom(other);
    return merged;
  }

  /**
   * The per-loader rename maps are put by reference, so renames later added for such a loader
   * through either set go into the same map.
   */
  synchronized void mergeFrom(ClassVersions other) {
    forwardRenames.putAll(other.forwardRenames);
    backwardRenames.putAll(other.backwardRenames);
  }
}
