/*
 * Records, in static maps keyed by class identity, which loaded classes extend or implement each
 * reloadable class, which generated classes belong to a reloadable class, and which supertypes a
 * subtype depends on. updateSubTypes is the entry point for a loaded class: it links the class to
 * its superclass and interfaces through markSubType. When the class carries a generated name, it
 * also links the class to the class with the stripped name, or parks that link in pendingByName if
 * no such class is loaded yet. Queries such as expandSubTypes resolve parked links through
 * subTypesOf before walking the maps. Every write synchronizes on the map it changes.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.ClassChange;
import com.talnolio.javarebel.DefaultHashMap;
import com.talnolio.javarebel.HashSetBase;
import com.talnolio.javarebel.LoadedClassFinder;
import com.talnolio.javarebel.PerfTimer;
import com.talnolio.javarebel.ClassLoadingHooks;
import com.talnolio.javarebel.WeakIdentityHashMap2;
import com.talnolio.javarebel.CollectionUtil;
import com.talnolio.jrebelbase.VmAccess;
import com.talnolio.jrebelbase.facade.LambdaFacade;
import com.talnolio.jrebelbase.facade.VersionFacade;
import com.talnolio.jrebelbase.meta.ClassMeta;

import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.zeroturnaround.javarebel.StopWatch;

/**
 * Maintains subtypes of reloadable classes.
 * 
 * The purpose of this class is to detect if an updated class has reloadable subclasses.
 */
public class TypeHierarchy {

  /**
   * Maps an original supertype to the classes recorded as its direct subtypes; the value sets are
   * backed by WeakIdentityHashMap2.
   */
  @SuppressWarnings("unchecked")
  private static final Map<Class<?>, Set<Class<?>>> subTypes = new WeakIdentityHashMap2<Class<?>, Set<Class<?>>>();

  /**
   * Maps a reloadable class that has reload info to the generated classes recorded for it by
   * addGeneratedType.
   */
  @SuppressWarnings("unchecked")
  private static final Map<Class<?>, Set<Class<?>>> generatedTypes = new WeakIdentityHashMap2<Class<?>, Set<Class<?>>>();

  /**
   * Keyed by a stripped original class name, holds subtypes still waiting for a class of that name
   * to be found in their own loader; resolvePending consumes them lazily.
   */
  private static final Map<String,Set<Class<?>>> pendingByName = new DefaultHashMap<String, Set<Class<?>>>();

  /**
   * Maps an original subtype to supertypes whose ClassChange info declares at least one name; read
   * by getRelatedTypes.
   */
  @SuppressWarnings("unchecked")
  private static final Map<Class<?>,Set<Class<?>>> typeDependents = new WeakIdentityHashMap2<Class<?>,Set<Class<?>>>();

  /**
   * Marks a relationship between types.
   * 
   * If both classes are non-interfaces, then the superType is the direct superclass of subType.
   * If both types are interfaces, then the relationship means that superType is a direct super
   * interface of subType.
   */
  static boolean markSubType(Class<?> superType, Class<?> subType) {
    // Only supertypes in a reload module are tracked. The link is stored under the supertype's
    // original class, so every version of it shares one entry.
    if (superType == null || ReloadSupport.getModule(superType) == null) return false;
    Class<?> originalType;
    synchronized(subTypes) {
      originalType = getOriginalClass(superType);
      addToMultiMap(subTypes, originalType, subType);
    }
    ClassChange ci = ClassChange.getClassInfo(originalType);
    if (ci != null && ci.getDeclaredNames().size() != 0) {
      synchronized(typeDependents) {
        subType = getOriginalClass(subType);
        addToMultiMap(typeDependents, subType, originalType);
      }
    }
    // The result reports whether the supertype's origin class has been reloaded, whatever was
    // recorded above.
    return VmAccess.isReloaded(VersionFacade.getOriginClass(originalType));
  }

  /**
   * Creates the value set on first use; callers must already hold the lock of map.
   */
  private static void addToMultiMap(Map<Class<?>, Set<Class<?>>> map, Class<?> key, Class<?> value) {
    @SuppressWarnings("unchecked")
    Set<Class<?>> set = map.get(key);
    if (set == null) {
      set = CollectionUtil.newSetFromMap(new WeakIdentityHashMap2<Class<?>, Object>());
      map.put(key, set);
    }
    set.add(value);
  }

  static void addGeneratedType(Class<?> reloadable, Class<?> generated) {
    // Generated classes outside a reload module, and owners without reload info, are ignored.
    if (ReloadSupport.getModule(generated) == null) return;
    ClassMeta meta = ClassMeta.forClass(reloadable);
    if (!meta.hasReloadInfo()) return;
    synchronized(generatedTypes) {
      Set<Class<?>> set = generatedTypes.get(reloadable);
      if (set == null) {
        set = CollectionUtil.newSetFromMap(new WeakIdentityHashMap2<Class<?>, Object>());
        generatedTypes.put(reloadable, set);
      }
      set.add(generated);
    }
  }

  /**
   * Update subtypes of the given subType and its superclass and interfaces.
   * 
   * @return true if position of subType changed in the subtypes tree.
   */
  static boolean updateSubTypes(Class<?> subType) {
    // Classes outside any reload module are not tracked and report no change.
    if (ReloadSupport.getModule(subType) == null) return false;
    StopWatch sw = PerfTimer.start("buildSubTypeMap");
    try {
      boolean updated = false;
      // Links are recorded against the original subtype so that each version of it lands in the
      // same entry.
      Class<?> origSubType = getOriginalClass(subType);
      Class<?> superclass = subType.getSuperclass();
      Class<?>[] interfaces = subType.getInterfaces();
      // Mark the superclass and interfaces that are new/changed and mark the subType as their new subtype.

      // check that we keep the parent-child relationship
      if (superclass != null) {
        // markSubType always runs. The parent counts as changed when it reports its origin as
        // reloaded, or else when the parent itself is reloaded.
        updated |= markSubType(superclass, origSubType) || VmAccess.isReloaded(superclass);
      }
      for (Class<?> interfaze : interfaces) {
        updated |= markSubType(interfaze, origSubType) || VmAccess.isReloaded(interfaze);
      }
      // Also links the subtype to the class its generated name points at, if it has one.
      registerNameAlias(subType, origSubType);
      return updated;
    } finally {
      sw.stop();
    }
  }

  /**
   * If the class behind the stripped name is already loaded by the subtype's loader, it is linked
   * now. Otherwise the link waits in pendingByName until resolvePending sees that name. Classes
   * with a null loader are skipped.
   */
  private static void registerNameAlias(Class<?> subType, Class<?> origSubType) {
    String nameToMap = getOriginalClassName(subType);
    if (nameToMap == null) return;
    ClassLoader cl = subType.getClassLoader();
    if (cl == null) return;
    Class<?> alias = LoadedClassFinder.findLoadedClass(cl, nameToMap);
    if (alias == null) {
      addPending(nameToMap, origSubType);
    } else {
      markSubType(alias, origSubType);
    }
  }

  /**
   * A ClassChange source file takes precedence over name stripping; a path such as a/b/C becomes
   * a.b.C.
   */
  private static String getOriginalClassName(Class<?> original) {
    ClassChange ci = ClassChange.getClassInfo(original);
    String path = ci != null ? ci.getSourceFile() : null;
    if (path != null) {
      return path.replace('/', '.');
    }
    return stripGeneratedName(original.getName(), original.isInterface());
  }

  /**
   * Returns the part of the name before the first known generated-name marker, or null when no
   * rule applies. For example, com.x.Foo$$SpringCGLIB$$0 yields com.x.Foo. The checks run in
   * order, so the first marker found decides.
   */
  public static String stripGeneratedName(String className, boolean iface) {
    if (className.contains("$$SpringCGLIB")) {
      return className.substring(0, className.indexOf("$$SpringCGLIB"));
    }
    if (className.contains("$$FastClassBy")) {
      // The seven-character WICKET_ prefix is cut first, and the marker index is then taken on the
      // shortened name.
      if (className.startsWith("WICKET_")) {
        className = className.substring(7);
      }
      return className.substring(0, className.indexOf("$$FastClassBy"));
    }
    if (className.contains("_hpp1x8_")) {
      return className.substring(0, className.indexOf("_hpp1x8_"));
    }
    if (className.contains("_572cqm_")) {
      return className.substring(0, className.indexOf("_572cqm_"));
    }
    if (className.contains("_mb1oz6_")) {
      return className.substring(0, className.indexOf("_mb1oz6_"));
    }
    if (className.contains("_hsuz2c_")) {
      return className.substring(0, className.indexOf("_hsuz2c_"));
    }

    if (className.contains("_Accessor_")) {
      // Group 1 of the regex is the base name, with one trailing underscore dropped. If the
      // pattern does not match, the later checks still run.
      Matcher matcher = GeneratedNamePatterns.accessorPattern.matcher(className);
      if (matcher.matches()) {
        String r = matcher.group(1);
        if (r.endsWith("_")) {
          r = r.substring(0, r.length() - 1);
        }
        return r;
      }
    }
    if (className.contains("_Instantiator_")) {
      Matcher matcher = GeneratedNamePatterns.instantiatorPattern.matcher(className);
      if (matcher.matches()) {
        String r = matcher.group(1);
        if (r.endsWith("_")) {
          r = r.substring(0, r.length() - 1);
        }
        return r;
      }
    }

    // The remaining suffix rules apply only to interfaces. For the Remote and EJB31 forms, the
    // base name is rebuilt by joining two regex groups.
    if (iface) {
      if (className.endsWith("_Remote")) {
        Matcher m = GeneratedNamePatterns.remotePattern.matcher(className);
        if (m.matches()) {
          return m.group(1) + m.group(2);
        }
      }
      if (className.endsWith("_Intf")) {
        Matcher m = GeneratedNamePatterns.intfPattern.matcher(className);
        if (m.matches()) {
          return m.group(1);
        }
      }
      if (className.contains("__EJB31_Generated__")) {
        Matcher m = GeneratedNamePatterns.ejb31Pattern.matcher(className);
        if (m.matches()) {
          return m.group(1) + m.group(2);
        }
      }
    }

    return null;
  }

  /**
   * Returns clazz itself when it already has its original name. Otherwise it looks up the class of
   * that name in the same loader, which may return null.
   */
  private static Class<?> getOriginalClass(Class<?> clazz) {
    String origName = ReloadSupport.getOriginalName(clazz);
    if (clazz.getName().equals(origName)) return clazz;
    return ClassLoadingHooks.findLoadedClass(clazz.getClassLoader(), origName);
  }

  @SuppressWarnings("unchecked")
  private static Set<Class<?>> subTypesOf(Class<?> reloadable) {
    // Subtypes waiting on this class's name are linked first, so the lookup below sees them.
    resolvePending(reloadable);
    synchronized(subTypes) {
      Set<Class<?>> set = subTypes.get(reloadable);
      if (set == null) return CollectionUtil.emptySet();
      // A copy is returned so callers can iterate outside the lock.
      return CollectionUtil.copyOf((Set) set);
    }
  }

  /**
   * Expands the given subtypes with the subtypes of their subclasses and subinterfaces.
   * 
   * The returned set does not contain the given subtypes.
   */
  static Set<Class<?>> expandSubTypes(Set<Class<?>> subTypes) {
    // Example: if A has subtype B and B has subtype C, collectInto fills marked with C and then B,
    // and removing the input {A} returns {B, C}.
    Set<Class<?>> marked = new HashSetBase<Class<?>>();
    collectInto(subTypes, marked);
    marked.removeAll(subTypes);
    return marked;
  }

  private static void collectInto(Set<Class<?>> subTypes, Set<Class<?>> marked) {
    for (Class<?> subType : subTypes) {
      // Types already collected are not expanded again.
      if (marked.contains(subType)) continue;
      Set<Class<?>> indirectSubTypes = subTypesOf(subType);
      collectInto(indirectSubTypes, marked);
      marked.addAll(indirectSubTypes);
    }
  }

  /**
   * Returns generated classes of the given subtypes.
   */
  static Set<Class<?>> getGeneratedTypes(Set<Class<?>> subTypes) {
    // Each stored set is copied in while its lock is held; a subtype with no entry adds nothing.
    Set<Class<?>> marked = CollectionUtil.newSetFromMap(new WeakIdentityHashMap2<Class<?>, Object>());
    for (Class<?> subType : subTypes) {
      synchronized(generatedTypes) {
        Set<Class<?>> set = generatedTypes.get(subType);
        if (set != null) marked.addAll(set);
      }
    }
    return marked;
  }

  /**
   * Returns classes related to the given reloadable classes.
   */
  static Set<Class<?>> getRelatedTypes(Set<Class<?>> reloadables) {
    Set<Class<?>> related = new HashSetBase<Class<?>>();
    for (Class<?> r : reloadables) {
      // Gathers three kinds of related class: the loaded class for r's original name when it is
      // not among the inputs, the owner class of a lambda class, and the supertypes recorded in
      // typeDependents.
      String name = getOriginalClassName(r);
      if (name != null && r.getClassLoader() != null) {
        Class<?> orig = LoadedClassFinder.findLoadedClass(r.getClassLoader(), name);
        if (orig != null && !reloadables.contains(orig)) related.add(orig);
      }
      if (LambdaFacade.isLambdaClass(r)) related.add(ClassMeta.asMethodHandle(r).getOwnerClass());

      Set<Class<?>> set = typeDependents.get(r);
      if (set != null) related.addAll(set);
    }
    return related;
  }

  /**
   * The set for a name is created on first use.
   */
  private static void addPending(String name, Class<?> subType) {
    synchronized(pendingByName) {
      Set<Class<?>> set = pendingByName.get(name);
      if (set == null) {
        set = CollectionUtil.newSetFromMap(new WeakIdentityHashMap2<Class<?>, Object>());
        pendingByName.put(name, set);
      }
      set.add(subType);
    }
  }

  private static void removePending(String name, Class<?> subType) {
    synchronized(pendingByName) {
      Set<Class<?>> set = pendingByName.get(name);
      if (set == null) return;
      set.remove(subType);
      // Drops the name key once its set is empty, so getPending returns null for it afterwards.
      if (set.isEmpty()) pendingByName.remove(name);
    }
  }

  private static Set<Class<?>> getPending(String name) {
    synchronized(pendingByName) {
      Set<Class<?>> pending = pendingByName.get(name);
      // Returns a copy so resolvePending can iterate while removing entries; null means no subtype
      // is waiting on the name.
      return pending != null ? new HashSetBase<Class<?>>(pending) : null;
    }
  }

  private static void resolvePending(Class<?> reloadable) {
    String name = reloadable.getName();
    Set<Class<?>> pending = getPending(name);
    if (pending == null) return;
    for (Class<?> subType : pending) {
      Class<?> alias = ClassLoadingHooks.findLoadedClass(subType.getClassLoader(), name);
      // A pending subtype is linked only when its own loader resolves this name to the given
      // reloadable. Any other subtype stays pending.
      if (alias == reloadable) {
        markSubType(reloadable, subType);
        removePending(name, subType);
      }
    }
  }


}
