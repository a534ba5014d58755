package com.talnolio.reload;

import com.talnolio.javarebel.IdentityWeakMap;
import com.talnolio.jrebelbase.ClassMeta;
import com.talnolio.jrebelbase.GetDefiningClass;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.Collections;
import java.util.WeakHashMap;

/**
 * <p>
 * Tracks reloaded classes and per class loader class name mappings.
 *
 */
public final class ReloadTracker {

  private static final AtomicInteger instanceCounter = new AtomicInteger();

  /**
   * Ids start at 1 and are unique across all trackers in the JVM.
   */
  private final int id = instanceCounter.incrementAndGet();

  /**
   * Used as a set of classes marked reloaded; weak class keys let those classes be collected.
   */
  private final Map<Class<?>, Boolean> knownClasses = Collections.synchronizedMap(new WeakHashMap<Class<?>, Boolean>());

  private final Map<Class<?>, WeakReference<Class<?>>> reloadedRefs = Collections.synchronizedMap(new WeakHashMap<Class<?>, WeakReference<Class<?>>>());

  private final long createdAt = System.currentTimeMillis();

  ReloadTracker() {
  }

  public int getId() {
    return id;
  }

  /**
   * Returns the slash-separated class name of the given class as versioned for this tracker.
   */
  public String toInternalName(Class<?> cls) {
    final ClassMeta classMeta = ClassMeta.forClass(cls);
    final ReloadModule mod = classMeta.getLoader();
    if (mod == null) {
      // Classes without a module keep their plain name
      return cls.getName().replace('.', '/');
    }

    final ReloadModuleGroup group = mod.getContainer();
    if (group != null) {
      return group.getVersionedNameFor(cls, this).replace('.', '/');
    }

    // A module that has no group also falls back to the plain name, e.g. "a.b.C" becomes "a/b/C".
    return cls.getName().replace('.', '/');
  }

  public Class<?> resolveCurrent(final Class<?> cls) {
    final ClassMeta classMeta = ClassMeta.forClass(cls);

    Class<?> clz = classMeta.getRuntimeClass();

    // A class that was never reloaded is already current and is returned as is.
    if (!GetDefiningClass.isReloaded(clz)) {
      return clz;
    }

    // Weak cache of resolved targets; once a target is collected, it is resolved again through the
    // module below.
    final WeakReference<Class<?>> ref = reloadedRefs.get(clz);

    if (ref != null) {
      final Class<?> resolvedClass = ref.get();

      if (resolvedClass != null) {
        return resolvedClass;
      }
    }

    // With no module for the internal name, the runtime class is returned unchanged.
    final ReloadModule mod = ModuleRegistry.findModuleByName(toInternalName(clz));
    if (mod != null) {
      final Class<?> target = mod.resolveTarget(clz);

      reloadedRefs.put(clz, new WeakReference<Class<?>>(target));
      return target;
    }

    return clz;
  }

  /**
   * Finds the tracker that follows this one for the module of the specified class.
   * @param clazz the class whose module is consulted.
   * @return the following tracker, or null if the class has no module or group.
   */
  public ReloadTracker getTrackerFor(Class<?> clazz) {

    if (clazz == null) return null;

    ReloadModule mod = ClassMeta.forClass(clazz).getLoader();
    ReloadModuleGroup group = null;

    if (mod == null || (group = mod.getContainer()) == null) {
      return null;
    }

    return group.findNextChangeset(clazz, this);
  }

  /**
   * Finds the tracker belonging to a class name.
   * @param name A class name.
   * @return the tracker found by the module group of <code>name</code>, or null if there is no such module.
   */
  public static ReloadTracker findByName(String name) {
    ReloadModule mod = ModuleRegistry.findModuleByName(name);

    ReloadModuleGroup group = (mod == null) ? null : mod.getContainer();

    return (group == null) ? null : group.findChangesetByName(name);
  }

  // Per class loader mappings from original to renamed class names and back.
  private final Map<ClassLoader, Map<String, String>> forwardNames = Collections.synchronizedMap(new IdentityWeakMap<ClassLoader, Map<String, String>>());

  private final Map<ClassLoader, Map<String, String>> reverseNames = Collections.synchronizedMap(new IdentityWeakMap<ClassLoader, Map<String, String>>());

  public void addMapping(final String name, final String renamedName, final ClassLoader loader) {
    // Identical names are not stored; lookups return the input name in that case anyway.
    if (name.equals(renamedName)) return;

    // Forward and reverse maps are filled with the same pair in opposite directions.
    putMapping(forwardNames, loader, name, renamedName);
    putMapping(reverseNames, loader, renamedName, name);
  }

  private synchronized void putMapping(final Map<ClassLoader, Map<String, String>> names, final ClassLoader loader, final String name,
      final String renamedName) {
    Map<String, String> classNames = names.get(loader);
    if (classNames == null) {
      classNames = new IdentityWeakMap<String, String>();
      names.put(loader, classNames);
    }

    classNames.put(name, renamedName);
  }

  /**
   * Returns the renamed name mapped for the specified class name, or the name itself.
   */
  public String mapName(final String name, final ClassLoader cl) {
    return lookupMapping(name, cl, forwardNames);
  }

  /**
   * Returns the original name mapped for the specified renamed class name, or the name itself.
   */
  public String mapNameReverse(final String renamedName, final ClassLoader cl) {
    return lookupMapping(renamedName, cl, reverseNames);
  }

  private synchronized String lookupMapping(final String name, final ClassLoader cl, final Map<ClassLoader, Map<String, String>> names) {
    // The version suffix is removed only for the lookup; an unmapped name is returned with its
    // suffix intact.
    final String originalName = ModuleRegistry.stripVersionSuffix(name);

    final Map<String, String> classNames = names.get(cl);
    if (classNames != null) {
      final String mappedName = classNames.get(originalName);

      if (mappedName != null) {
        return mappedName;
      }
    }

    return name;
  }

  synchronized boolean hasMapping(final String name, final ClassLoader cl) {
    // Unlike lookupMapping, the name is matched as given, without stripping a version suffix.
    final Map<String, String> classNames = forwardNames.get(cl);

    return classNames != null ? classNames.containsKey(name) : false;
  }

  void markReloaded(Class<?> cls) {
    knownClasses.put(cls, Boolean.TRUE);
  }

  void collectClasses(Set<Class<?>> out) {
    // The key set is iterated by addAll, so the copy is made while holding the map's monitor.
    synchronized (knownClasses) {
      out.addAll(knownClasses.keySet());
    }
  }

  long getCreatedAt() {
    return createdAt;
  }

}
