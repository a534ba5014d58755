/*
 * Records which classes depend on which, keyed by origin class, and answers transitive queries
 * over that record. checkReloaded registers a class under its superclass, its interfaces and a
 * derived base class, and reports whether any of those has been reloaded. collectDependents and
 * findBaseClasses read the record and the loaded classes to widen a reload set. The shared map is
 * guarded by locking the map itself.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.ClassDescriptor;
import com.talnolio.javarebel.ClassResolver;
import com.talnolio.javarebel.OrderedSet;
import com.talnolio.javarebel.RebelUtil;
import com.talnolio.jrebelbase.GetDefiningClass;
import com.talnolio.jrebelbase.facade.ReloadVersions;

import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.Collections;
import java.util.WeakHashMap;

class ReloadDependencyTracker {
  /**
   * Origin class to its dependents, held as keys of an inner map whose Boolean values carry
   * nothing; both levels hold keys weakly, so entries go once a class is collected.
   */
  private static final Map<Class<?>, Map<Class<?>, Boolean>> dependents = new WeakHashMap<Class<?>, Map<Class<?>, Boolean>>();

  /**
   * Returns false without recording when classFrom is null or belongs to no module; otherwise
   * records classTo under classFrom's origin class and returns whether that origin has been
   * reloaded.
   */
  static boolean markDependent(Class<?> classFrom, Class<?> classTo) {
    if (classFrom == null || ModuleRegistry.getModuleForClass(classFrom) == null) {
      return false;
    }
    synchronized (dependents) {
      classFrom = resolveOriginClass(classFrom);

      Map<Class<?>, Boolean> map = dependents.get(classFrom);

      if (map == null) {
        map = new WeakHashMap<Class<?>, Boolean>();
        dependents.put(classFrom, map);
      }

      map.put(classTo, true);
    }
    return GetDefiningClass.isReloaded(ReloadVersions.getOriginClass(classFrom));
  }

  /**
   * |= keeps going after a hit, so every supertype is registered; with ||, isReloaded on a
   * supertype is consulted only when markDependent returned false.
   */
  static boolean checkReloaded(Class<?> clazz) {
    if (ModuleRegistry.getModuleForClass(clazz) == null)
      return false;
    boolean result = false;
    Class<?> baseClass = resolveOriginClass(clazz);
    Class<?> superClass = clazz.getSuperclass();
    Class<?>[] interfaces = clazz.getInterfaces();
    if (superClass != null) {
      result |= markDependent(superClass, baseClass) || GetDefiningClass.isReloaded(superClass);
    }
    for (Class<?> i : interfaces) {
      result |= markDependent(i, baseClass) || GetDefiningClass.isReloaded(i);
    }
    registerBaseClass(clazz, baseClass);
    return result;
  }

  /**
   * Links clazz to its derived base class; bootstrap classes and classes without a base name are
   * ignored.
   */
  private static void registerBaseClass(Class<?> clazz, Class<?> baseClass) {
    String baseClassName = getBaseClassName(clazz);
    if (baseClassName == null)
      return;
    ClassLoader cl = clazz.getClassLoader();
    if (cl == null)
      return;
    Class<?> loaded = ClassResolver.findLoaded(cl, baseClassName);
    if (loaded == null) {
      ClassDescriptor desc = ClassDescriptor.forClass(clazz);
      // The parent loader is tried only when the base name is not the class's own outer class.
      if (desc == null || !baseClassName.equals(desc.getOuterName())) {
        if (cl.getParent() != null)
          loaded = ClassResolver.findLoaded(cl.getParent(), baseClassName);
      }
    }
    if (loaded != null) {
      markDependent(loaded, baseClass);
    } else {
      if (ReloadLog.logger.isTraceEnabled()) {
        // The exception is created only to capture the call stack in the trace output; it is never
        // thrown.
        ReloadLog.logger.trace("Could not find base class: " + baseClassName + " for class: " + clazz.getName() + " loaded by: "
                + RebelUtil.identityToString(cl), new IllegalStateException());
      }
    }
  }

  /**
   * Derives the name of the class this one belongs to, or null. A descriptor's outer name wins;
   * otherwise the name is cut before the first of several markers. Example:
   * WICKET_com.x.Foo$$FastClassByX loses its 7-character prefix, then is cut to com.x.Foo.
   * Interfaces also match two patterns: com.x._Foo_Remote and com.x.__EJB31_Generated__Foo__Intf__
   * both give com.x.Foo; names without a package dot match neither.
   */
  private static String getBaseClassName(Class<?> clazz) {
    String className = clazz.getName();
    ClassDescriptor desc = ClassDescriptor.forClass(clazz);
    if (desc != null) {
      String outerName = desc.getOuterName();
      if (outerName != null)
        return outerName.replace('/', '.');
    }
    if (className.contains("$$FastClassBy")) {
      if (className.startsWith("WICKET_")) {
        className = className.substring(7);
      }
      return className.substring(0, className.indexOf("$$FastClassBy"));
    } else if (className.contains("$Ajc")) {
      return className.substring(0, className.indexOf("$Ajc"));
    } else if (className.contains("_hpp1x8_")) {
      return className.substring(0, className.indexOf("_hpp1x8_"));
    } else if (className.contains("_572cqm_")) {
      return className.substring(0, className.indexOf("_572cqm_"));
    } else if (className.contains("_mb1oz6_")) {
      return className.substring(0, className.indexOf("_mb1oz6_"));
    } else if (clazz.isInterface()) {
      Matcher matcher = Pattern.compile("(.*\\.)_([^.]*)_Remote").matcher(className);
      if (matcher.matches()) {
        return matcher.group(1) + matcher.group(2);
      } else {
        Matcher matcher1 = Pattern.compile("(.*\\.)__EJB31_Generated__([^.]*)__Intf__").matcher(className);
        if (matcher1.matches()) {
          return matcher1.group(1) + matcher1.group(2);
        }
      }
      return null;
    } else {
      return null;
    }
  }

  /**
   * Returns clazz when its name has no version suffix; otherwise the class loaded under the
   * stripped name by the same loader, which is null if none is loaded.
   */
  private static Class<?> resolveOriginClass(Class<?> clazz) {
    String className = clazz.getName();
    String originName = ModuleRegistry.stripVersionSuffix(className);
    if (className.equals(originName))
      return clazz;
    return ClassResolver.findLoaded(clazz.getClassLoader(), originName);
  }

  /**
   * Returns a copy made under the lock, so callers iterate without holding it; a class with no
   * entry yields an empty set.
   */
  private static Set<Class<?>> getDependents(Class<?> clazz) {
    final Map<Class<?>, Boolean> listeners;
    synchronized (dependents) {
      listeners = dependents.get(clazz);

      if (listeners == null)
        return Collections.emptySet();
      return new OrderedSet<Class<?>>(listeners.keySet());
    }
  }

  /**
   * Returns every class reachable through the record from the inputs, excluding the inputs.
   * Example: A has dependent B and B has dependent C; collectDependents({A}) returns C and B.
   */
  static Set<Class<?>> collectDependents(Set<Class<?>> clazzes) {
    Set<Class<?>> result = new OrderedSet<Class<?>>();
    collectDependentsInto(clazzes, result);
    result.removeAll(clazzes);
    return result;
  }

  /**
   * Dependents of dependents are gathered before the direct ones are added; a class already in
   * result is not expanded again.
   */
  private static void collectDependentsInto(Set<Class<?>> clazzes, Set<Class<?>> result) {
    for (Class<?> clazz : clazzes) {
      if (!result.contains(clazz)) {
        Set<Class<?>> classes = getDependents(clazz);
        collectDependentsInto(classes, result);

        result.addAll(classes);
      }
    }
  }

  /*
   * Finds the loaded base classes of the given classes.
   */
  static Set<Class<?>> findBaseClasses(Set<Class<?>> clazzes) {
    Set<Class<?>> result = new OrderedSet<Class<?>>();
    for (Class<?> clazz : clazzes) {
      String baseClassName = getBaseClassName(clazz);

      // Bootstrap classes and classes with no derived base name are skipped.
      if (baseClassName == null || clazz.getClassLoader() == null)
        continue;
      Class<?> loaded = ClassResolver.findLoaded(clazz.getClassLoader(), baseClassName);
      // If the class is not loaded by clazz's classloader or its parent, we do not want
      // to reload it.
      if (loaded == null && clazz.getClassLoader().getParent() != null)
        loaded = ClassResolver.findLoaded(clazz.getClassLoader().getParent(), baseClassName); // try parent
      // Base classes already among the inputs are not returned again.
      if (loaded != null && !clazzes.contains(loaded))
        result.add(loaded);
    }
    if (!result.isEmpty()) {// newly added can also have base classes
      OrderedSet<Class<?>> superlist = new OrderedSet<Class<?>>();
      for (Class<?> clazz : result) {
        // Each new base class's tracker in the current changeset fills superlist, which then joins
        // the result; a base class with no tracker adds nothing.
        ReloadTracker registry = ModuleRegistry.getCurrentChangeset().getTrackerFor(clazz);
        if (registry != null) {
          registry.collectClasses(superlist);
        }
      }
      result.addAll(superlist);
    }
    return result;
  }

}
