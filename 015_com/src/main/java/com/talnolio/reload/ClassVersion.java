/*
 * Tracks one change set of reloaded classes and maps class names to and from its versions. Each
 * ClassVersion gets a unique id. For each module group, the handler map holds a sorted list of
 * versions for every dot-form class name. A class's version number is its one-based position in
 * that list, and versioned names are built from that position and parsed back from it. Each
 * version also keeps, per class loader, a map of class renames in both directions and a weak cache
 * of classes it has already resolved.
 */
package com.talnolio.reload;

import java.util.Collections;
import com.talnolio.javarebel.ClassContext;
import com.talnolio.javarebel.ClassMap;
import com.talnolio.javarebel.NameFilter;
import com.talnolio.javarebel.SimpleMap;
import com.talnolio.jrebelbase.VmAccess;
import com.talnolio.jrebelbase.meta.ClassData;
import com.talnolio.jrebelbase.meta.ClassMeta;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class ClassVersion {

  /**
   * Shared by all instances so each ClassVersion gets a distinct id; the first one created gets 1,
   * and later ones get higher ids in creation order.
   */
  private static final AtomicInteger idCounter = new AtomicInteger();

  private final int versionId = idCounter.incrementAndGet();

  ClassVersion() {
  }

  public int getId() {
    return versionId;
  }

  /**
   * Looks up the version list for a loaded class through its module group and versioned name;
   * returns null when no list has been registered yet.
   */
  private static SortedList findHolder(Class<?> clazz) {
    ReloadModuleGroup reloader = ReloadController.getReloaderForClass(clazz);
    return findHolderByName(reloader, ReloadController.getVersionedName(clazz));
  }

  /**
   * Reads under the handler map's own lock, the same lock getOrCreateHolder holds. Keys are stored
   * in dot form, so callers must pass dotted names; a slash-form name finds nothing.
   */
  @Nullable
  private static SortedList findHolderByName(ReloadModuleGroup reloader, String versionedName) {
    Map<String, SortedList> handlers = reloader.getHandlers();
    synchronized (handlers) {
      return handlers.get(versionedName);
    }
  }

  /**
   * Converts the name to dot form, then looks it up and creates the list on first use inside one
   * synchronized block, so two threads invalidating the same class end up sharing one list.
   */
  @Nonnull
  private static SortedList getOrCreateHolder(ReloadModuleGroup reloader, String versionedName) {
    String stripped = toDotName(versionedName);
    Map<String, SortedList> handlers = reloader.getHandlers();
    synchronized (handlers) {
      SortedList cvs = handlers.get(stripped);
      if (cvs == null) {
        cvs = new SortedList();
        handlers.put(stripped, cvs);
      }
      return cvs;
    }
  }

  private static String toDotName(String name) {
    return name.replace('/', '.');
  }

  public void invalidateClass(Class<?> clazz) {
    invalidateName(ReloadController.getReloaderForClass(clazz), clazz.getName());
  }

  public void invalidateName(ReloadModuleGroup reloader, String clazz) {
    // Strips the version suffix so every versioned variant of a class lands in the same list. The
    // class is handed to trackClass only when add reports true.
    String name = toDotName(ReloadController.stripVersion(clazz));
    if (getOrCreateHolder(reloader, name).add(this)) {
      ReloadController.trackClass(name);
    }
  }

  public void unregisterClass(Class<?> clazz) {
    SortedList cvs = findHolder(clazz);
    if (cvs != null) {
      cvs.remove(this);
    }
  }

  /**
   * Returns whether this version may be registered for a given class
   */
  public boolean isRegistered(Class<?> clazz) {
    SortedList cvs = findHolder(clazz);
    if (cvs != null) {
      return cvs.canAppend(this);
    }
    // With no list yet, any version may register, so true is returned.
    return true;
  }

  /**
   * Returns the version for the given class <b>(note that this is different from version ids)</b>.
   * If a version was never set, this method returns 0.
   */
  public static int getClassVersion(Class<?> clazz) {
    SortedList cvs = findHolder(clazz);
    // The version number is the list length: after three versions have been added for a class,
    // this returns 3.
    return cvs != null ? cvs.size() : 0;
  }

  public static int getVersionByName(ReloadModuleGroup reloader, String name) {
    SortedList cvs = findHolderByName(reloader, name);
    return cvs != null ? cvs.size() : 0;
  }

  public static ClassVersion getByName(ReloadModuleGroup reloader, String name) {
    SortedList cvs = findHolderByName(reloader, name);
    return cvs != null ? cvs.last() : null;
  }

  /**
   * Parse right ClassVersion from the context of the super class.
   */
  public static ClassVersion forClass(Class<?> superClass, ClassContext ctx) {
    // When the super class belongs to the given context, its own version is used; otherwise the
    // version is parsed from the name of the class being defined.
    if (ClassContext.of(superClass) == ctx)
      return forVersionedClass(superClass);
    return forClassName(ctx.getClassName());
  }

  /**
   * Returns null for the original class and for classes without class data. The first result found
   * by name is cached in the class data, so later calls skip the name parsing.
   */
  public static ClassVersion forVersionedClass(Class<?> c) {
    ClassMeta bmd = ClassMeta.of(c);
    if (!bmd.hasClassData()) {
      return null;
    }
    ClassData ccd = bmd.getClassData();
    if (bmd.getOriginalClass() == c) {
      return null;
    }
    ClassVersion result = ccd.getClassVersion();
    if (result == null) {
      result = forClassName(c.getName().replace('.', '/'));
      ccd.setClassVersion(result);
    }
    return result;
  }

  public static ClassVersion forClassName(String classname) {
    if (!NameFilter.matches(classname)) {
      return null;
    }
    // Drops the $$C$ and $$D$ markers and any lambda version, leaving the base name with its
    // version; the slash name is then turned into dot form for the module lookup.
    classname = ReloadController.stripLambdaVersion(classname.replace("$$C$", "").replace("$$D$", ""));
    ClassVersion result = findInChain(classname.replace('/', '.'));
    if (result != null) {
      return result;
    } else if (ReloadLogger.log.isWarnEnabled()) {
      // The new exception is only logged, so that the warning carries a stack trace of the caller.
      ReloadLogger.log.warn("Discovered a versioned class name " + classname + ", but no associated changeset!", new IllegalStateException());
    }
    return null;
  }

  @Nonnull
  public String getClassNameFor(Class<?> clazz) {
    ReloadModule md = ClassMeta.of(clazz).getModule();
    // Classes outside any module keep their own name.
    if (md == null) {
      return clazz.getName();
    }
    return mapName(clazz.getName(), md.getContainer());
  }

  @Nonnull
  public String mapName(String clazz, ReloadModuleGroup reloader) {
    return reloader != null ? mapNameFor(clazz, reloader, this) : clazz;
  }

  /**
   * Resolve a class in the context of this version.
   */
  public Class<?> resolveClass(Class<?> cls) {
    // The original class is the cache key, so all versions of a class share one entry. Classes
    // that were never reloaded are returned as they are.
    cls = ClassMeta.of(cls).getOriginalClass();
    if (!VmAccess.isReloaded(cls))
      return cls;
    WeakReference<Class<?>> c = classHolders.get(cls);
    // A cleared weak reference counts as a miss, and the class is resolved again and re-cached.
    if (c != null && c.get() != null) {
      return c.get();
    }
    ReloadModule md = ReloadController.findModuleByName(getClassNameFor(cls));
    if (md != null) {
      Class<?> clazz = md.resolveClass(cls);
      classHolders.put(cls, new WeakReference<Class<?>>(clazz));
      return clazz;
    }
    return cls;
  }

  @Nullable
  public ClassVersion getNextVersion(Class<?> cls) {
    if (cls == null)
      return null;
    ReloadModule md = ClassMeta.of(cls).getModule();
    if (md != null) {
      return findNext(cls, this);
    }
    return null;
  }

  private static ClassVersion findInChain(String classname) {
    ReloadModule md = ReloadController.findModuleByName(classname);
    return md != null ? forNameInModule(classname, md.getContainer()) : null;
  }

  public static ClassVersion getLatest(Class<?> clazz) {
    SortedList cvs = findHolder(clazz);
    if (cvs != null) {
      return cvs.last();
    }
    return null;
  }

  public static ClassVersion attachVersion(Class<?> clazz, ClassVersion expected) {
    SortedList cvs = findHolder(clazz);
    if (cvs != null) {
      return cvs.lower(expected);
    }
    return null;
  }

  public static ClassVersion resolveNewest(Class<?> cls) {
    ClassMeta md = ClassMeta.of(cls);
    if (!md.isVersioned()) {
      return null;
    }
    ClassVersion oldCv = forVersionedClass(cls);
    SortedList cvs = findHolder(cls);
    if (cvs != null) {
      return cvs.higher(oldCv);
    }
    return null;
  }

  /**
   * Find the next version of the given class after the given version. May be {@code null} if the given class version is the latest.
   */
  private static ClassVersion findNext(Class<?> clazz, ClassVersion cv) {
    SortedList cvs = findHolder(clazz);
    if (cvs != null) {
      return cvs.floor(cv);
    }
    return null;
  }

  @Nonnull
  private static String mapNameFor(String oldName, ReloadModuleGroup reloader, ClassVersion version) {
    String name = ReloadController.stripVersion(oldName);
    SortedList versions = findHolderByName(reloader, name);
    if (versions != null) {
      // The versioned name is built from the one-based position: a version at index 0 maps to
      // version 1, and index 2 maps to version 3. When the index is negative, or the class has no
      // list, the plain stripped name is returned.
      final int index = versions.floorIndex(version);
      if (index >= 0) {
        return reloader.toVersionedName(name, index + 1);
      }
    }
    return name;
  }

  private static ClassVersion forNameInModule(String classname, ReloadModuleGroup reloader) {
    SortedList versions = findHolderByName(reloader, ReloadController.stripVersion(classname));
    if (versions != null) {
      // The parsed version number is used directly as the list index.
      return versions.get(reloader.parseVersion(classname));
    }
    return null;
  }

  /**
   * Verify the class name is the latest for the given handler provider
   */
  public static boolean isVersioned(String classname, ReloadModuleGroup reloader) {
    SortedList versions = findHolderByName(reloader, ReloadController.stripVersion(classname).replace('/', '.'));
    if (versions != null) {
      // A name is the newest when its parsed number equals the list length, for example 3 when
      // there are three versions. Classes with no list count as newest.
      int version = reloader.parseVersion(classname);
      return version == versions.size();
    }
    return true;
  }

  public static boolean hasVersion(ReloadModuleGroup reloader, String name) {
    SortedList versions = findHolderByName(reloader, name);
    if (versions != null) {
      return versions.size() != 0;
    }
    return false;
  }

  /**
   * Rename maps keyed by class loader: forwardNames maps an old name to its new name, and
   * reverseNames maps the new name back to the old one.
   */
  @SuppressWarnings("rawtypes")
  private final Map<ClassLoader, Map<String, String>> forwardNames = Collections.synchronizedMap(new SimpleMap());
  @SuppressWarnings("rawtypes")
  private final Map<ClassLoader, Map<String, String>> reverseNames = Collections.synchronizedMap(new SimpleMap());

  public void addRename(String oldName, String newName, ClassLoader loader) {
    // A rename to the same name is recorded in neither map.
    if (oldName.equals(newName))
      return;

    putMapping(forwardNames, loader, oldName, newName);
    putMapping(reverseNames, loader, newName, oldName);
  }

  /**
   * Synchronized so that creating the per-loader map and putting into it happen as one step.
   */
  private synchronized void putMapping(@SuppressWarnings("rawtypes") Map<ClassLoader, Map<String, String>> field, ClassLoader classLoader, String key, String value) {
    Map<String, String> map = field.get(classLoader);
    if (map == null) {
      map = new SimpleMap<String, String>();
      field.put(classLoader, map);
    }
    map.put(key, value);
  }

  /**
   * Caches resolveClass results by original class; the weak values let a resolved class be
   * unloaded.
   */
  private final Map<Class<?>, WeakReference<Class<?>>> classHolders = Collections.synchronizedMap(new ClassMap());

  public String mapForward(String name, ClassLoader loader) {
    return lookupMapping(name, loader, forwardNames);
  }

  public String mapReverse(String name, ClassLoader loader) {
    return lookupMapping(name, loader, reverseNames);
  }

  private synchronized String lookupMapping(String name, ClassLoader loader, @SuppressWarnings("rawtypes") Map<ClassLoader, Map<String, String>> field) {
    // Lookups use the name without its version suffix, but an unmapped name is returned unchanged,
    // suffix included.
    String stripped = ReloadController.stripVersion(name);
    Map<String, String> map = field.get(loader);
    if (map != null) {
      String mapping = map.get(stripped);
      if (mapping != null) {
        return mapping;
      }
    }
    return name;
  }

  synchronized boolean hasForward(String name, ClassLoader loader) {
    // Unlike lookupMapping, the name is matched as given, without stripping the version.
    Map<String, String> map = forwardNames.get(loader);
    if (map != null) {
      return map.containsKey(name);
    }
    return false;
  }

  synchronized boolean hasReverse(String name, ClassLoader loader) {
    Map<String, String> map = reverseNames.get(loader);
    if (map != null) {
      return map.containsKey(name);
    }
    return false;
  }

  synchronized void mergeFrom(ClassVersion cv) {
    // putAll copies whole per-loader maps. For a loader present in both versions, this version's
    // map is replaced by cv's map rather than merged with it.
    forwardNames.putAll(cv.forwardNames);
    reverseNames.putAll(cv.reverseNames);
  }

}
