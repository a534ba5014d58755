package com.talnolio.reload;

import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import com.talnolio.javarebel.CollectionUtil;
import com.talnolio.javarebel.ClassRetransformer;
import com.talnolio.javarebel.HashSetBase;
import com.talnolio.javarebel.WeakIdentityHashMap2;
import com.talnolio.jrebelbase.facade.ReflectionFacade;
import com.talnolio.jrebelbase.facade.ReloadState;
import com.talnolio.jrebelbase.facade.VersionFacade;

import java.util.Collection;
import java.util.Set;

class ClassReloader extends ReloadBase {

  public ClassReloader() {
    super(new ClassVersions());
  }

  /**
   * Core method for flipping based on the collected changes.
   */
  ClassVersions flipChanged(Collection<Class<?>> changed) {
    // prepareReload runs before expandClasses, so the generation is bumped and the retransformer
    // prepared before any bytes are cached for this reload.
    prepareReload();
    // The changed collection doubles as limitToHierarchies, so only classes added by expansion or
    // taken from pending are checked for missing resources.
    return flipClasses(expandClasses(changed), changed);
  }

  /**
   * Notify various subsystems of reload operation.
   */
  private void prepareReload() {
    // Incremented on every call, even when beforeReload returns false.
    ReloadSupport.reloadGeneration++;

    // afterReload is called only when beforeReload returned true, with prepareForReload between
    // them.
    if (ReloadState.beforeReload()) {
      ClassRetransformer.prepareForReload();
      ReloadState.afterReload();
    }
  }

  /**
   * Performs the flipping of the provided classes.
   */
  ClassVersions flipClasses(Collection<Class<?>> classes, Collection<Class<?>> limitToHierarchies) {
    // classes is extended in place with the pending classes, so it must be a mutable collection.
    ClassVersions flipper = this.flipper;

    // Take over the pending classes
    Set<Class<?>> collected;
    // Copy and clear happen in one block on the same monitor, so an add made by code holding that
    // monitor cannot fall between them.
    synchronized (pendingClasses) {
      collected = new HashSetBase<Class<?>>(pendingClasses);
      pendingClasses.clear();
    }

    // Remove duplicates from pending
    collected.removeAll(classes);

    // Add new classes to the collection
    classes.addAll(collected);

    // Pending classes were not expanded, so they are registered here; those also in classes were
    // removed above and are not registered twice.
    for (Class<?> cls : collected) {
      flipper.registerClass(cls);
    }

    // Cache the original bytes of the pending classes
    cacheClassBytes(collected);

    // Classes that are not part of the given hierarchies
    Set<Class<?>> newLoaded = new HashSetBase<Class<?>>(classes);
    // Classes from the caller's set are exempt from the resource checks below; only added classes
    // can be skipped.
    newLoaded.removeAll(limitToHierarchies);

    // Classes that must not be flipped
    Set<Class<?>> skipped = new HashSetBase<Class<?>>();

    Set<Class<?>> missing = filterUnresolved(newLoaded);
    for (Class<?> cls : missing) {
      flipper.release(cls);
      ModuleLog.log.debug("Class resource not found for '{}', skipping flipping.", cls.getName());
    }
    skipped.addAll(missing);

    // Collect classes with a missing resource in their hierarchy
    Set<Class<?>> parents = collectParents(newLoaded, limitToHierarchies, missing);
    // collectParents returns its result seeded with missing; removing them leaves only classes
    // with a missing ancestor, so none is released or logged twice.
    parents.removeAll(missing);
    for (Class<?> cls : parents) {
      flipper.release(cls);
      ModuleLog.log.debug("Class resource missing in hierarchy of '{}', skipping flipping.", cls.getName());
    }
    skipped.addAll(parents);

    // Receives only the missing and missing-ancestor classes; the generated types skipped next are
    // not passed.
    ReloadSupport.reloadClasses(skipped);

    // Generated types of skipped classes are skipped too, but only those present in classes.
    Collection<Class<?>> onlyOnce = retainFlippable(classes, skipped);
    for (Class<?> cls : onlyOnce) {
      flipper.release(cls);
      ModuleLog.log.debug("Containing class skipped for '{}', skipping flipping.", cls.getName());
    }
    skipped.addAll(onlyOnce);

    // Classes to flip
    Collection<Class<?>> unflipped = CollectionUtil.newSetFromMap(new WeakIdentityHashMap2<Class<?>, Boolean>());
    unflipped.addAll(classes);
    unflipped.removeAll(skipped);

    // Do the actual flipping
    Collection<Class<?>> flipped = ReloadSupport.flipClasses(unflipped, flipper);

    // Stamp as reloaded and refresh any members, then assign to change set
    synchronized (ReloadSupport.getLock()) {
      ReloadSupport.markReloadedAndRefresh(flipped);
      ReloadSupport.currentChangeSet = flipper;
    }

    ModuleLog.log.debug("Flipped " + flipped.size() + " classes");

    // An empty flip is only logged; the registry is still returned and already installed as the
    // current change set.
    if (flipped.size() == 0) {
      ModuleLog.log.info("Weird that no flipps: " + classes.size() + ", " + limitToHierarchies.size() + ", "
          + skipped.size() + ", " + MiscUtil.identityToString(flipper) + ", " + flipper.getInstanceId());
    }

    if (ReloadSupport.getReloadGeneration() == 2)
      IntermediateCollector.ensureStarted();
    return flipper;
  }

  /**
   * Returns the classes whose resource cannot be found.
   */
  private Set<Class<?>> filterUnresolved(Collection<Class<?>> collected) {
    Set<Class<?>> missing = new HashSetBase<Class<?>>();

    for (Class<?> cls : collected) {
      if (!ReflectionFacade.isVMAnonymousClass(cls) && findResource(cls) == null)
        missing.add(cls);
    }
    return missing;
  }

  /**
   * Returns the classes whose hierarchy contains a class without a resource.
   */
  private static Set<Class<?>> collectParents(Set<Class<?>> classes, Collection<Class<?>> limitHierarchy, Set<Class<?>> skipped) {
    // Classes already known to be missing are not walked again; they seed toAdd so any hierarchy
    // reaching them is flagged.
    Set<Class<?>> classesToCheck = new HashSetBase<Class<?>>(classes);
    classesToCheck.removeAll(skipped);

    // Types in limitHierarchy count as checked, so a walk reaching one stops there without looking
    // at its super types.
    Set<Class<?>> alreadyChecked = new HashSetBase<Class<?>>(limitHierarchy);
    Set<Class<?>> toAdd = new HashSetBase<Class<?>>(skipped);

    for (Class<?> cls : classesToCheck) {
      if (!ReflectionFacade.isVMAnonymousClass(cls)) {
        // The current version is walked, so super types come from the latest definition.
        isHierarchyMissing(VersionFacade.getCurrentClass(cls), alreadyChecked, toAdd);
      }
    }
    return toAdd;
  }

  /**
   * Checks whether the class or one of its super types is in the given set,
   * adding the class to it if so.
   */
  private static boolean isHierarchyMissing(Class<?> cls, Set<Class<?>> alreadyChecked, Set<Class<?>> toAdd) {
    // toAdd is tested before alreadyChecked, so a type flagged during an earlier walk still flags
    // later subtypes that reach it.
    if (toAdd.contains(cls))
      return true;
    if (alreadyChecked.contains(cls) || ReloadSupport.isUnmanaged(cls))
      return false;

    // Marked before recursing so a type shared by several hierarchies is walked once.
    alreadyChecked.add(cls);

    // Interfaces are tried before the superclass; the first flagged one ends the walk and flags
    // cls.
    for (Class<?> interf : cls.getInterfaces()) {
      if (isHierarchyMissing(interf, alreadyChecked, toAdd)) {
        toAdd.add(cls);
        return true;
      }
    }

    Class<?> superclass = cls.getSuperclass();
    // Object, interfaces and primitives have no superclass.
    if (superclass == null)
      return false;

    if (isHierarchyMissing(superclass, alreadyChecked, toAdd)) {
      toAdd.add(cls);
      return true;
    }

    return false;
  }

  /**
   * Returns the changed classes that are generated types of the skipped classes.
   */
  private static Collection<Class<?>> retainFlippable(Collection<Class<?>> changedClasses, Set<Class<?>> skipped) {
    Set<Class<?>> flippable = TypeHierarchy.getGeneratedTypes(skipped);
    Set<Class<?>> leaves = CollectionUtil.newSetFromMap(new WeakIdentityHashMap2<Class<?>, Boolean>());
    leaves.addAll(changedClasses);
    leaves.retainAll(flippable);
    return leaves;
  }
}
