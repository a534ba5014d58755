/*
 * Builds the full set of classes that must be reloaded when some classes change. collectReloadSet
 * starts from the origin versions of the given classes and, when redefinition is enabled, adds
 * classes affected by changed members, source files or throwables. It then repeatedly adds base
 * classes, module dependent types and recorded dependents until the set stops growing, and
 * reconciles anonymous inner and renamed classes at the end. Each newly seen class is handed once
 * to its module group's changeset and has its original bytes cached once, tracked by two sets that
 * live only for one call.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.RebelFlags;
import com.talnolio.javarebel.ClassHierarchyIndex;
import com.talnolio.javarebel.ClassHierarchyNode;
import com.talnolio.javarebel.ClassDescriptor;
import com.talnolio.javarebel.MethodInfo2;
import com.talnolio.javarebel.FieldInfo;
import com.talnolio.javarebel.ClassScanner;
import com.talnolio.javarebel.ClassDescriptor2;
import com.talnolio.javarebel.ChangeSet;
import com.talnolio.javarebel.ReplacementClassGenerator2;
import com.talnolio.javarebel.ClassNames;
import com.talnolio.javarebel.ClassBytesCache;
import com.talnolio.javarebel.ClassResolver;
import com.talnolio.javarebel.IdentityWeakMap;
import com.talnolio.javarebel.OrderedSet;
import com.talnolio.javarebel.SortedClassSet;
import com.talnolio.javarebel.ClassLoaderRegistry;
import com.talnolio.jrebelbase.facade.ReloadVersions;

import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Collections;

import org.zeroturnaround.javarebel.Resource;

/*
 * Collect recursively all classes which have to be reloaded because of some change in them.
 * For example, if parent has changed, then childs have to be reloaded also.
 */
class DependentClassResolver {

  /**
   * Tracker whose name mappings drive byte lookup, renamed-class resolution and inner-class
   * diffing; it is also passed to each module group when a class is marked.
   */
  protected final ReloadTracker registry;
  protected final Set<Class<?>> classSet = Collections.synchronizedSet(new OrderedSet<Class<?>>());

  public DependentClassResolver(ReloadTracker registry) {
    this.registry = registry;
  }

  /**
   * Returns the closure as a new set and only reads baseSet. The two local tracking sets make
   * marking and byte caching happen at most once per class within one call, even though both steps
   * run again after the set has grown.
   */
  protected Set<Class<?>> collectReloadSet(Set<Class<?>> baseSet) {
    OrderedSet<Class<?>> markedForReload = new OrderedSet<Class<?>>();
    OrderedSet<Class<?>> cachedBytes = new OrderedSet<Class<?>>();
    Set<Class<?>> result = new OrderedSet<Class<?>>();

    // Versioned classes are replaced by their origin class, so later lookups and de-duplication
    // work on one identity per class.
    for (Class<?> clazz : baseSet) {
      result.add(ReloadVersions.getOriginClass(clazz));
    }

    addAndMarkNew(result, markedForReload);
    addAndCacheBytes(result, cachedBytes);

    // Member-level diffing runs only with class redefinition enabled; the classes it finds join
    // the set before the growth loop, so their own bases and dependents are collected too.
    if (RebelFlags.isRedefineClass()) {
      Set<Class<?>> changed = findChangedDependents(result);
      result.addAll(changed);
    }

    // Each pass only adds, so the size never shrinks and the loop stops after the first pass that
    // adds nothing. Example: start {A}; pass one adds A's base B and dependent C (size 3); pass
    // two finds nothing new, size stays 3, loop ends. An empty start set skips the loop because 0
    // equals 0.
    int prevSize = 0;
    while (prevSize!= result.size()) {
      prevSize = result.size();
      // discover baseclasses
      Set<Class<?>> bases = ReloadDependencyTracker.findBaseClasses(result);
      result.addAll(bases);
      // Newly found base classes are marked at once, before dependent types are loaded for them.
      addAndMarkNew(result, markedForReload);

      Set<Class<?>> dependentTypes = ModuleRegistry.loadDependentTypes(result);
      result.addAll(dependentTypes);

      // Dependent types can bring their own base classes, so those are added in the same pass.
      result.addAll(ReloadDependencyTracker.findBaseClasses(dependentTypes));

      // discover dependent classes
      result.addAll(ReloadDependencyTracker.collectDependents(result));
    }

    // Runs after the loop, so classes added or removed here are not fed back through base and
    // dependent discovery; the final mark and cache steps still cover any added.
    updateAnonymousInnerClasses(result);
    addRenamedClasses(result);
    addAndMarkNew(result, markedForReload);

    // Only classes not already cached by the first call are read here.
    addAndCacheBytes(result, cachedBytes);
    return result;
  }

  /**
   * Marks the classes of add that are not yet in base and records them in base so later calls skip
   * them. Example: add {A, B, C} with base {A} marks B and C and leaves base {A, B, C}.
   */
  private void addAndMarkNew(Set<Class<?>> add, Set<Class<?>> base) {
    Set<Class<?>> toMark = new OrderedSet<Class<?>>(add);
    toMark.removeAll(base);
    base.addAll(toMark);
    markForReload(toMark);
  }

  private void markForReload(Set<Class<?>> classes) {
    for (Class<?> clazz : classes) {
      // Plain classes stay in the tracking set but are never handed to a module group.
      if (ModuleRegistry.isPlainClass(clazz))
        continue;
      ReloadModuleGroup moduleGroup = ModuleRegistry.getModuleGroup(clazz.getClassLoader());
      moduleGroup.addChangeset(clazz, registry);
    }
  }

  /**
   * Compares each class's current descriptor with the definition stored under its versioned name
   * and returns classes outside the changeset that must also reload. Classes lacking either
   * descriptor are skipped.
   */
  private Set<Class<?>> findChangedDependents(Set<Class<?>> changeset) {
    Set<Class<?>> markedClasses = new OrderedSet<Class<?>>();
    for (Class<?> clazz : changeset) {
      ReloadModuleGroup moduleGroup = ModuleRegistry.getModuleGroup(clazz.getClassLoader());

      Class<?> cc = ReloadVersions.getCurrentClass(clazz);
      ClassDescriptor current = ClassDescriptor.forClass(cc);
      ClassDescriptor original = moduleGroup.getDefinition(moduleGroup.getVersionedName(clazz));
      if (original == null || current == null)
        continue;

      // Throwable subclasses also pull in their throwable dependents, independent of the member
      // checks that follow.
      if (Throwable.class.isAssignableFrom(clazz)) {
        addThrowableDependents(clazz, clazz, changeset, markedClasses);
      }

      // A different source file replaces the member diff: all superclass dependents of the class
      // and its subclasses are taken, and the loop moves on.
      boolean classHasDiscardableMembers = !current.getSourceFile().equals(original.getSourceFile());
      if (classHasDiscardableMembers) {
        addSuperclassDependents(clazz, clazz, changeset, markedClasses);
        continue;
      }

      // Keys join descriptor and name for methods, and name and descriptor for fields.
      Map<String, MethodInfo2> removedMethods = new IdentityWeakMap<String, MethodInfo2>();
      Map<String, FieldInfo> removedFields = new IdentityWeakMap<String, FieldInfo>();

      // removed methods - listed in classDesc, if not in new file
      Collection<MethodInfo2> allMethods = new OrderedSet<MethodInfo2>(original.getMethods().getDeclared());
      allMethods.addAll(original.getMethods().getInherited());
      // A non-private method seen in the old version, declared or inherited, counts as removed
      // when the new version has no method with the same descriptor and name in either list.
      for (MethodInfo2 m : allMethods) {
        if (Modifier.isPrivate(m.access))
          continue;
        MethodInfo2 mi = current.getMethods().findDeclared(m.getDescriptor(), m.getName());
        if (mi == null)
          mi = current.getMethods().findInherited(m.getDescriptor(), m.getName());
        if (mi == null)
          removedMethods.put(m.getDescriptor() + m.getName(), m);
      }

      // added methods - listed in new file, if not in original classDesc
      Collection<MethodInfo2> newMethods = new OrderedSet<MethodInfo2>(current.getMethods().getDeclared());
      newMethods.addAll(current.getMethods().getInherited());
      // The reverse check: non-private methods present now but absent from the old version go into
      // the same map, so users of these signatures are examined as well.
      for (MethodInfo2 m : newMethods) {
        if (Modifier.isPrivate(m.access))
          continue;
        MethodInfo2 mi = original.getMethods().findDeclared(m.getDescriptor(), m.getName());
        if (mi == null)
          mi = original.getMethods().findInherited(m.getDescriptor(), m.getName());
        if (mi == null)
          removedMethods.put(m.getDescriptor() + m.getName(), m);
      }

      // removed fields - listed in classDesc, if not in new file
      for (FieldInfo f : original.getFields().getDeclared()) {
        // Only static, non-private fields declared by the old version are compared, and an entry
        // named <clinit> is skipped; one missing by name and descriptor from the new declared list
        // counts as removed.
        if (!Modifier.isStatic(f.access))
          continue;
        if (Modifier.isPrivate(f.access))
          continue;

        if ("<clinit>".equals(f.getName()))
          continue;

        FieldInfo fi = current.getFields().findDeclared(f.getName(), f.getDescriptor());
        if (fi == null)
          removedFields.put(f.getName() + f.getDescriptor(), f);
      }

      if (!removedMethods.isEmpty() || !removedFields.isEmpty())
        addMemberUsers(clazz, removedMethods, removedFields, changeset, markedClasses);
    }
    return markedClasses;
  }

  /**
   * Adds each user of a listed member of clazz that is outside changeset and not yet marked, when
   * the user's current descriptor confirms the reference. Then walks the subclass tree, dropping
   * members a subclass provides itself, and recurses while any remain. Example: with m and f
   * listed and subclass S declaring m, S is searched only for users of f.
   */
  private void addMemberUsers(Class<?> clazz, Map<String, MethodInfo2> removedMethods, Map<String, FieldInfo> removedFields,
                              Set<Class<?>> changeset, Set<Class<?>> markedClasses)
  {
    ClassHierarchyIndex cix = ClassHierarchyIndex.getInstance();
    ClassHierarchyNode node = cix.getNode(clazz);
    // Without a hierarchy node no user analysis is done for this class, but its subclasses are
    // still visited.
    if (node != null) {
      // method usage analysis
      for (MethodInfo2 m : removedMethods.values()) {
        for (Class<?> user : node.getMemberUsers(m.getDescriptor(), m.getName())) {
          // Skipping classes already in either set keeps each user from being logged and added
          // more than once.
          if (!changeset.contains(user) && !markedClasses.contains(user)) {
            Class<?> c = ReloadVersions.getCurrentClass(user);
            ClassDescriptor classDesc = ClassDescriptor.forClass(c);
            if (classDesc != null && classDesc.hasOverriddenMethod(clazz, m.getDescriptor(), m.getName())) {
              ReloadLog.logger.info("Reloading class '" + user + "' because it uses field " + m.getName() + " " + m.getDescriptor() + " from '"
                      + clazz + "'.");
              markedClasses.add(user);
            }
          }
        }
      }

      // field usage analysis
      for (FieldInfo f : removedFields.values()) {
        for (Class<?> user : node.getMemberUsers(f.getName(), f.getDescriptor())) {
          if (!changeset.contains(user) && !markedClasses.contains(user)) {
            Class<?> c = ReloadVersions.getCurrentClass(user);
            ClassDescriptor classDesc = ClassDescriptor.forClass(c);
            if (classDesc != null && classDesc.hasCalledMethod(clazz, f.getName(), f.getDescriptor())) {
              ReloadLog.logger.info("Reloading class '" + user + "' because it uses method " + f.getName() + f.getDescriptor() + " from '"
                      + clazz + "'.");
              markedClasses.add(user);
            }
          }
        }
      }
    }

    // check subclasses
    Set<Class<?>> subclasses = cix.getSubclasses(clazz);
    for (Class<?> subclass : subclasses) {
      ClassDescriptor classDesc = ClassDescriptor.forClass(ReloadVersions.getCurrentClass(subclass));
      // Copies let each subclass drop members without altering the maps shared with its sibling
      // subclasses.
      Map<String, MethodInfo2> subRemovedMethods = new IdentityWeakMap<String, MethodInfo2>(removedMethods);
      Map<String, FieldInfo> subRemovedFields = new IdentityWeakMap<String, FieldInfo>(removedFields);
      // When the subclass has no descriptor nothing is dropped and the full maps are passed down.
      if (classDesc != null) {
        for (Map.Entry<String, MethodInfo2> e : removedMethods.entrySet()) {
          MethodInfo2 m = e.getValue();
          MethodInfo2 mi = classDesc.getMethods().findDeclared(m.getDescriptor(), m.getName());
          if (mi == null)
            mi = classDesc.getMethods().findInherited(m.getDescriptor(), m.getName());
          if (mi != null)
            subRemovedMethods.remove(e.getKey());
        }

        for (Map.Entry<String, FieldInfo> e : removedFields.entrySet()) {
          FieldInfo f = e.getValue();
          FieldInfo fi = classDesc.getFields().findDeclared(f.getName(), f.getDescriptor());
          if (fi != null)
            subRemovedFields.remove(e.getKey());
        }
      }
      if (!subRemovedMethods.isEmpty() || !subRemovedFields.isEmpty())
        addMemberUsers(subclass, subRemovedMethods, subRemovedFields, changeset, markedClasses);
    }
  }

  /**
   * Marks every superclass dependent of clazz and, depth first, of each of its subclasses;
   * original only names the starting class in the log message.
   */
  private void addSuperclassDependents(Class<?> original, Class<?> clazz, Set<Class<?>> changeset, Set<Class<?>> markedClasses) {
    ClassHierarchyIndex cix = ClassHierarchyIndex.getInstance();
    ClassHierarchyNode node = cix.getNode(clazz);
    if (node != null) {
      // found interested listeners - dependents
      for (Class<?> dependent : node.getSuperclassDependents()) {
        if (!changeset.contains(dependent) && !markedClasses.contains(dependent)) {
          ReloadLog.logger.info("Reloading class '" + dependent + "' because it depends on '"
                  + original + "' whose super class was changed.");
          markedClasses.add(dependent);
        }
      }
    }

    // check subclasses
    Set<Class<?>> subclasses = cix.getSubclasses(clazz);
    for (Class<?> subclass : subclasses) {
      addSuperclassDependents(original, subclass, changeset, markedClasses);
    }
  }

  /**
   * Same depth-first walk as addSuperclassDependents, but collecting throwable dependents.
   */
  private void addThrowableDependents(Class<?> original, Class<?> clazz, Set<Class<?>> changeset, Set<Class<?>> markedClasses) {
    ClassHierarchyIndex cix = ClassHierarchyIndex.getInstance();
    ClassHierarchyNode node = cix.getNode(clazz);
    if (node != null) {
      // found interested listeners - dependents
      for (Class<?> dependent : node.getThrowableDependents()) {
        if (!changeset.contains(dependent) && !markedClasses.contains(dependent)) {
          ReloadLog.logger.info("Reloading class '" + dependent + "' because it depends on throwable '" + original + "'.");
          markedClasses.add(dependent);
        }
      }
    }

    // check subclasses
    Set<Class<?>> subclasses = cix.getSubclasses(clazz);
    for (Class<?> subclass : subclasses) {
      addThrowableDependents(original, subclass, changeset, markedClasses);
    }
  }

  /**
   * Same difference-then-record pattern as addAndMarkNew, tracking which classes already had their
   * bytes cached.
   */
  private void addAndCacheBytes(Set<Class<?>> adds, Set<Class<?>> markedClasses) {
    Set<Class<?>> toCache = new OrderedSet<Class<?>>(adds);
    toCache.removeAll(markedClasses);
    markedClasses.addAll(toCache);
    cacheOriginalBytes(toCache);
  }

  /**
   * Maps each class's internal name back through the tracker to the name its resource is found
   * under, then stores the bytes both in ClassBytesCache under the versioned path and in the
   * module group.
   */
  private void cacheOriginalBytes(Set<Class<?>> classes) {
    for (Class<?> clazz : classes) {
      String classRef = clazz.getName().replace('.', '/');
      try
      {
        ClassLoader loader = clazz.getClassLoader();
        String name = registry.mapNameReverse(classRef, loader).replace('/', '.');

        ReloadModuleGroup mg = ModuleRegistry.getModuleGroup(loader);
        // Old bytes are dropped before the lookup, so when no resource is found the group holds no
        // bytes for the name rather than an older copy.
        mg.removeClassBytes(name);

        Resource resource = ClassLoaderRegistry.getRuntime(loader).findResource(name);
        byte[] bytes = resource != null ? resource.getBytes() : null;
        if (bytes != null) {
          ClassBytesCache.store(mg.getVersionedPath(clazz), bytes, mg);

          ReloadLog.logger.info("Caching original class bytes for {} (loaded from {})", name, resource);

          mg.storeClassBytes(name, bytes, resource);
        } else if (ReloadLog.logger.isTraceEnabled()) {
          ReloadLog.logger.trace("Failed building class info for " + clazz + ", bytes not found!");
        }
      }
      catch (Exception e) {
        // Failures are per class: the exception is swallowed, logged only at trace level, and the
        // loop continues with the next class.
        if (ReloadLog.logger.isTraceEnabled())
          ReloadLog.logger.trace("Failed building class info for " + clazz, e);
      }
    }
  }

  /**
   * For each inner class whose name the tracker maps to another name, resolves the mapped class
   * and adds it. Example: if a/Outer$1 maps to a/Outer$2, a.Outer$2 is added. Tries an already
   * loaded class, then a generated replacement, then Class.forName without initialization; a class
   * none of these finds is left out.
   */
  private void addRenamedClasses(Set<Class<?>> baseSet) {
    Set<Class<?>> renamedClasses = new OrderedSet<Class<?>>();
    for (Class<?> clazz : baseSet) {
      String classRef = clazz.getName().replace('.', '/');
      if (ClassNames.isInnerClassName(classRef)) {
        String mapped = registry.mapName(classRef, clazz.getClassLoader());
        if (!mapped.equals(classRef)) {
          Class resolved = ClassResolver.findLoaded(clazz.getClassLoader(), mapped.replace('/', '.'));
          if (resolved == null) {
            resolved = ReplacementClassGenerator2.defineReplacementClass(mapped.replace('/', '.'), clazz.getClassLoader());
          }
          if (resolved == null) {
            try {
              resolved = Class.forName(mapped.replace('/', '.'), false, clazz.getClassLoader());
            } catch (ClassNotFoundException e) {
            }
          }
          if (resolved != null)
            renamedClasses.add(resolved);
        }
      }
    }
    // Added after the loop, so the set is not changed while it is being iterated.
    baseSet.addAll(renamedClasses);
  }

  /*
   * Finds anonymous inner classes in changed classes and adds(new one) or removes(no one) replacement classes.
   */
  private void updateAnonymousInnerClasses(Set<Class<?>> changeset) {
    // Collects the outer classes present in the changeset for members that have an outer name,
    // ordered by ClassNameComparator.
    Set<Class<?>> ordered = new SortedClassSet<Class<?>>(new ClassNameComparator());
    for (Class<?> clazz : changeset) {
      ClassDescriptor desc = ClassDescriptor.forClass(clazz);
      if (desc != null) {
        String outerName = desc.getOuterName();
        if (outerName != null) {
          // Outer names are compared with changeset class names after the version suffix is
          // stripped.
          for (Class<?> cc : changeset) {
            String ccn = ModuleRegistry.stripVersionSuffix(cc.getName());
            if (ccn.equals(outerName)) {
              ordered.add(cc);
            }
          }
        }
      }
    }

    // Iterates the separate ordered set, so adding to and removing from changeset below does not
    // disturb this loop.
    for (Class<?> clazz : ordered) {
      String classRef = clazz.getName().replace('.', '/');
      String name = ModuleRegistry.stripVersionSuffix(classRef);
      try {
        ReloadModuleGroup moduleGroup = ModuleRegistry.getModuleGroup(clazz.getClassLoader());
        if (moduleGroup == null)
          continue;

        // With a tracker mapping for the stripped name, the outer bytes are read under the mapped
        // name instead.
        if (registry.hasMapping(name, clazz.getClassLoader())) {
          classRef = registry.mapName(name, clazz.getClassLoader());
        }

        byte[] outerBytes = ClassScanner.readClassBytes(moduleGroup, classRef);
        if (outerBytes != null) {
          List innerClassNames = ClassScanner.readInnerClasses(outerBytes, classRef, name, moduleGroup.getVersionedPath(clazz), clazz.getClassLoader());
          if (!innerClassNames.isEmpty()) {
            // The returned diff holds removed and added inner class descriptors; either list may
            // be null.
            ChangeSet diff = ClassScanner.findClass(innerClassNames, moduleGroup, name, registry.toInternalName(ReloadVersions.getOriginClass(clazz)), registry);
            if (diff.removed != null && !diff.removed.isEmpty()) {
              // remove the classes which are no more dependent (no longer anonymous)
              for (ClassDescriptor2 desc : diff.removed) {
                // Only the first changeset class whose name matches the removed descriptor is
                // taken out.
                for (Iterator<Class<?>> iter = changeset.iterator(); iter.hasNext();) {
                  Class<?> cls = iter.next();
                  if (cls.getName().equals(desc.getOriginalName().replace('/', '.'))) {
                    iter.remove();
                    break;
                  }
                }
              }
            }
            if (diff.added != null && !diff.added.isEmpty()) {
              // add the classes which have been renamed
              for (ClassDescriptor2 desc : diff.added) {
                String added = desc.getOriginalName();
                String mapped = registry.mapNameReverse(added, moduleGroup.getClassLoader());
                // A replacement class is defined under the added name only when the tracker maps
                // that name to a different one.
                if (!added.equals(mapped)) {
                  Class<?> result = ReplacementClassGenerator2.defineReplacementClass(added.replace('/', '.'), clazz.getClassLoader());
                  if (result != null) {
                    changeset.add(result);
                  }
                }
              }
            }
          }
        }
      }
      catch (Throwable t) {
        // Any Throwable from one outer class is logged and processing continues with the next.
        if (ReloadLog.logger.isErrorEnabled())
          ReloadLog.logger.error("ERROR parsing bytes for anonymous inner classes", t);
      }
    }
  }

}
