/*
 * Works out which classes a change affects, registers them with the shared ClassVersions flipper
 * and caches their original bytes and class info in their modules. The main path is expandClasses:
 * it maps the input to origin classes, registers and caches them, records hierarchy snapshots and
 * structure changes, optionally adds classes hit by member or signature changes, grows the set to
 * a fixed point over sub-, related and generated types, adds anonymous inner and renamed classes,
 * then registers, caches and invalidates again. Two tracking sets passed between the helpers
 * ensure that each class is registered and cached only once per call, except for inner classes
 * that are re-cached on purpose. collectRelated is a lighter path that only follows references and
 * the type closure.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.LoadedClassFinder;
import com.talnolio.javarebel.StringUtils;
import com.talnolio.javarebel.ClassChange;
import com.talnolio.javarebel.MemberInfo2;
import com.talnolio.javarebel.ResolvedMethod;
import com.talnolio.javarebel.ClassHashingService;
import com.talnolio.javarebel.CachedClassInfo;
import com.talnolio.javarebel.RenameResult;
import com.talnolio.javarebel.ReplacementClassFactory;
import com.talnolio.javarebel.ClassUtil;
import com.talnolio.javarebel.ClassInfoBuilder;
import com.talnolio.javarebel.CollectionUtil;
import com.talnolio.javarebel.DefaultHashMap;
import com.talnolio.javarebel.HashSetBase;
import com.talnolio.javarebel.WeakIdentityHashMap2;
import com.talnolio.javarebel.NavigableTreeSet;
import com.talnolio.javarebel.DependencyManager;
import com.talnolio.javarebel.MemberReferences;
import com.talnolio.javarebel.RebelFlags;
import com.talnolio.javarebel.ClassLoaderRegistry;
import com.talnolio.javarebel.ClassLoaderRegistration;
import com.talnolio.javarebel.ClassLoadingHooks;
import com.talnolio.javarebel.StacklessRuntimeException;
import com.talnolio.javarebel.NameUtil;
import com.talnolio.jrebelbase.facade.ReflectionFacade;
import com.talnolio.jrebelbase.facade.VersionFacade;

import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.util.RefreshableResource;

class ReloadBase {

  /**
   * Receives registrations and answers name mappings (forward, backward, hasBackward, resolveName)
   * for every step here; subclasses use the same instance.
   */
  protected final ClassVersions flipper;
  /**
   * Classes queued for the next flip; ClassReloader copies and clears it while holding the set's
   * monitor.
   */
  protected final Set<Class<?>> pendingClasses = CollectionUtil.synchronizedSet(new HashSetBase<Class<?>>());
  /**
   * Inner classes whose bytes cacheClassBytes stored; expandClasses uses it to choose which of
   * them to cache a second time.
   */
  private final Set<Class<?>> skippedClasses = new HashSetBase<Class<?>>();

  public ReloadBase(ClassVersions flipper) {
    this.flipper = flipper;
  }

  /**
   * Collect all connected classes directly related to the changed class.
   */
  protected Set<Class<?>> collectRelated(Class<?> cls) {
    // Starts from the origin class, the same normalisation expandClasses applies to its input.
    Set<Class<?>> toFlip = new HashSetBase<Class<?>>();
    toFlip.add(VersionFacade.getOriginClass(cls));

    // Also consider classes referencing this one
    if (RebelFlags.isDependencyReload()) {
      // Only consulted when dependency reload is enabled; a null result means no references are
      // recorded and nothing is added.
      MemberReferences refs = DependencyManager.getInstance().getClassReferences(cls);
      if (refs != null) {
        toFlip.addAll(refs.getAllReferencingClasses());
      }
    }
    // Grows toFlip in place until the type closure stops changing.
    expandClosure(toFlip);

    // Include generated classes
    Set<Class<?>> flipped = CollectionUtil.newSetFromMap(new WeakIdentityHashMap2<Class<?>, Boolean>());
    flipped.addAll(toFlip);
    // Generated types are taken after the closure, so generated types of related classes are
    // included too.
    flipped.addAll(TypeHierarchy.getGeneratedTypes(toFlip));

    return flipped;
  }

  /**
   * Expands the class collection to contain all recursively affected classes.
   */
  protected Set<Class<?>> expandClasses(Collection<Class<?>> classes) {
    // updated tracks classes already registered and tracked tracks classes already cached, so the
    // two rounds of addMissing and cacheNewClasses below each touch only classes that are new to
    // them.
    Set<Class<?>> updated = new HashSetBase<Class<?>>();
    Set<Class<?>> tracked = new HashSetBase<Class<?>>();
    Set<Class<?>> newLoaded = new HashSetBase<Class<?>>();
    for (Class<?> cls : classes)
      newLoaded.add(VersionFacade.getOriginClass(cls));

    // Registers the directly changed classes before any bytes or hierarchy info is read.
    addMissing(newLoaded, updated);
    // cacheClassBytes stores class info under the versioned internal name, which is what
    // HierarchyMarker.record and findStructureChanges read as the previous description, so this
    // must run before them.
    cacheNewClasses(newLoaded, tracked);

    // Snapshots and structure changes are taken on the initial set only, before the closure grows.
    snapshotHierarchy(newLoaded);
    Set<Class<?>> hierarchy = findStructureChanges(newLoaded);

    // Collect further method modifications from the closure
    if (RebelFlags.isDependencyReload())
      newLoaded.addAll(collectSignatureChanges(newLoaded));

    // Expand closure for changed dependencies (super types/superclass changes)
    expandClosure(newLoaded);

    // May remove classes merged into others from newLoaded and add replacement classes, so it runs
    // after the closure and before the second registration.
    addAnonymousClasses(newLoaded);
    // Include renamed classes as part of reload closure
    addRenamedClasses(newLoaded);
    // Make sure all dependent classes are invalidated
    addMissing(newLoaded, updated);

    // Skipped inner classes with a backward name get their bytes cached again
    for (Class<?> cls : skippedClasses) {
      // Inner classes whose stripped internal name has a backward mapping are dropped from
      // tracked, so the next cacheNewClasses caches their bytes again.
      String name = ReloadSupport.stripMarker(cls.getName()).replace('.', '/');
      if (flipper.hasBackward(name, cls.getClassLoader()))
        tracked.remove(cls);
    }

    // Caches classes added by the expansion steps plus the inner classes removed from tracked
    // above.
    cacheNewClasses(newLoaded, tracked);
    // Runs last so subclasses pulled in by the closure are also marked when a supertype's
    // hierarchy changed.
    invalidateHierarchy(newLoaded, hierarchy);

    // Include generated classes
    Set<Class<?>> flipped = CollectionUtil.newSetFromMap(new WeakIdentityHashMap2<Class<?>, Boolean>());
    flipped.addAll(newLoaded);
    flipped.addAll(TypeHierarchy.getGeneratedTypes(newLoaded));

    return flipped;
  }

  /**
   * Adapt given set of classes with new related classes.
   */
  private void expandClosure(Set<Class<?>> newLoaded) {
    // Kept across iterations so cacheDependentBytes handles each class only once.
    Set<Class<?>> prevDependent = new HashSetBase<Class<?>>();
    // Starting at 0 means an empty set skips the loop entirely.
    int lastSize = 0;
    // The set only grows, so an unchanged size means an iteration added nothing; e.g. {A} becomes
    // {A, B} when subtype B is found, and the next iteration, adding nothing, ends the loop.
    while (lastSize != newLoaded.size()) {
      // iterate until set no longer changes
      lastSize = newLoaded.size();
      cacheDependentBytes(newLoaded, prevDependent);
      newLoaded.addAll(TypeHierarchy.expandSubTypes(newLoaded));
      newLoaded.addAll(TypeHierarchy.getRelatedTypes(newLoaded));
      newLoaded.addAll(TypeHierarchy.expandSubTypes(TypeHierarchy.getGeneratedTypes(newLoaded)));
    }
  }

  private void cacheDependentBytes(Set<Class<?>> newLoaded, Set<Class<?>> prevDependent) {
    for (Class<?> clazz : newLoaded) {
      // add returns false for classes seen in an earlier iteration; VM anonymous classes have no
      // resource to read.
      if (prevDependent.add(clazz) && !ReflectionFacade.isVMAnonymousClass(clazz)) {
        Resource res = findResource(clazz);
        // Refreshable resources are skipped; only plain resources have their bytes read here.
        if (res != null && !(res instanceof RefreshableResource)) {
          byte[] origBytes;
          try {
            origBytes = res.getBytes();
          }
          catch (Exception e) {
            // A read failure only skips this class; the remaining classes are still processed.
            ModuleLog.log.trace("Couldn't load dependent types for {}: {}", clazz, e.getMessage());
            continue;
          }
          // Nested types are loaded from the resource bytes using the slash-separated internal
          // name.
          ClassLoadingHooks.loadNestedTypes(flipper, clazz.getClassLoader(), clazz.getName().replace('.', '/'), origBytes);
        }
      }
    }
  }

  /**
   * Find the resource containing the bytes of the provided class.
   */
  protected Resource findResource(Class<?> cls) {
    // Classes whose loader is not registered have no resource.
    ClassLoaderRegistration ctx = ClassLoaderRegistry.getRuntime(cls.getClassLoader());
    if (ctx == null)
      return null;

    try {
      // The runtime name is first resolved through the flipper's name mappings; a
      // StacklessRuntimeException is treated like a missing resource, which ClassReloader's
      // filterUnresolved turns into a skipped flip.
      String name = ReloadSupport.resolveName(cls.getName(), ctx.getClassLoader(), flipper);
      return ctx.lookupResource(NameUtil.normalize(name));
    }
    catch (StacklessRuntimeException ex) {
      return null;
    }
  }

  /**
   * Registers the classes that are not tracked yet for flipping.
   */
  private void addMissing(Set<Class<?>> classes, Set<Class<?>> tracked) {
    // Only classes not yet in tracked are registered and then added to it, so repeated calls with
    // the same tracked set register each class once.
    Set<Class<?>> leaves = new HashSetBase<Class<?>>(classes);
    leaves.removeAll(tracked);
    tracked.addAll(leaves);

    invalidateClasses(leaves);
  }

  /**
   * Register the managed classes for flipping.
   */
  void invalidateClasses(Set<Class<?>> classes) {
    for (Class<?> cls : classes) {
      // Unmanaged classes are left out of flipping.
      if (!ReloadSupport.isUnmanaged(cls)) {
        // Mark class bytes for flipping at next reload
        flipper.registerClass(cls);
      }
    }
  }

  /**
   * Discover changes in methods of collected classes.
   */
  private Set<Class<?>> collectSignatureChanges(Set<Class<?>> classes) {

    Set<Class<?>> changed = new HashSetBase<Class<?>>();
    for (Class<?> cls : classes) {
      ReloadModuleGroup module = ReloadSupport.forClass(cls);
      ClassChange current = ClassChange.getClassInfo(VersionFacade.getCurrentClass(cls));
      ClassChange previous = module.getClassInfo(module.getVersionedInternalNameOf(cls));

      // Without both the previous and current class info there is nothing to compare.
      if (previous == null || current == null)
        continue;

      // Throwable dependents are marked in addition to the checks below, not instead of them.
      if (Throwable.class.isAssignableFrom(cls)) {
        markThrowableDependents(cls, cls, classes, changed);
      }
      // A superclass change marks every referrer of the class and its subtypes, so the member diff
      // below is skipped by the continue.
      boolean superClassChanged = !current.getSuperClassName().equals(previous.getSuperClassName());
      if (superClassChanged) {
        markSuperDependents(cls, cls, classes, changed);
        continue;
      }
      // Only a change of the public bit marks dependents.
      int currentModifiers = current.getAccess();
      int previousModifiers = previous.getAccess();
      // Only a change of the public bit counts; e.g. protected to private with no public on either
      // side marks nothing.
      if (Modifier.isPublic(currentModifiers) != Modifier.isPublic(previousModifiers)) {
        markAccessDependents(cls, classes, changed);
      }

      // Both maps are keyed by name plus descriptor, e.g. a field count of type int gives the key
      // countI.
      Map<String, MemberInfo2> removedFields = new DefaultHashMap<String, MemberInfo2>();
      Map<String, ResolvedMethod> removedMethods = new DefaultHashMap<String, ResolvedMethod>();

      // Removed fields and methods
      Collection<MemberInfo2> allPreviousFields = new HashSetBase<MemberInfo2>(previous.getFields().getMethods());
      // The fields container holds both methods and fields, so both lists are merged and searched.
      allPreviousFields.addAll(previous.getFields().getFields());
      for (MemberInfo2 field : allPreviousFields) {
        // Non-private members present before but absent now, looked up in both the method and the
        // field list.
        if (!Modifier.isPrivate(field.access) &&
            current.getFields().findMethod(field.getName(), field.getDescriptor()) == null &&
            current.getFields().findField(field.getName(), field.getDescriptor()) == null) {
          // Include both static and non-static fields
          removedFields.put(field.getName() + field.getDescriptor(), field);
        }
      }

      // Added fields and methods
      Collection<MemberInfo2> allCurrentFields = new HashSetBase<MemberInfo2>(current.getFields().getMethods());
      allCurrentFields.addAll(current.getFields().getFields());
      for (MemberInfo2 field : allCurrentFields) {
        // Members that are new since the previous version go into the same removedFields map, so
        // additions mark dependents just like removals.
        if (!Modifier.isPrivate(field.access) &&
            previous.getFields().findMethod(field.getName(), field.getDescriptor()) == null &&
            previous.getFields().findField(field.getName(), field.getDescriptor()) == null) {
          // Include both static and non-static fields
          removedFields.put(field.getName() + field.getDescriptor(), field);
        }
      }

      // For methods only static, non-private ones other than the static initialiser that
      // disappeared are tracked; added methods are not.
      for (ResolvedMethod method : previous.getMethods().getMembers()) {
        if (Modifier.isStatic(method.access) &&
            !Modifier.isPrivate(method.access) &&
            !"<clinit>".equals(method.getName()) &&
            current.getMethods().findMember(method.getName(), method.getDescriptor()) == null) {
          // Only track static methods
          removedMethods.put(method.getName() + method.getDescriptor(), method);
        }
      }

      // No member differences means no dependents to mark for this class.
      if (removedFields.isEmpty() && removedMethods.isEmpty())
        continue;

      markDependents(cls, removedFields, removedMethods, classes, changed);
    }
    return changed;
  }

  /**
   * Marks all classes which use the given members.
   */
  private void markDependents(Class<?> cls, Map<String, MemberInfo2> removedFields,
                              Map<String, ResolvedMethod> removedMethods, Set<Class<?>> classes, Set<Class<?>> changed) {
    // Mark dependents for removed resources
    DependencyManager dm = DependencyManager.getInstance();
    // With no recorded references only the direct-use checks are skipped; subtypes are still
    // processed below.
    MemberReferences refs = dm.getClassReferences(cls);
    if (refs != null) {
      for (MemberInfo2 field : removedFields.values()) {
        for (Class<?> use : refs.getReferences(field.getName(), field.getDescriptor(), field.isStatic())) {
          // Classes already in the closure or already marked are skipped.
          if (classes.contains(use) || changed.contains(use))
            continue;

          ClassChange info = ClassChange.getClassInfo(VersionFacade.getCurrentClass(use));
          // A field user is marked only when its current class info reports the member through
          // isIncludedMethod.
          if (info == null || !info.isIncludedMethod(cls, field.getName(), field.getDescriptor(), field.isStatic()))
            continue;

          ModuleLog.log.debug("Reloading class '" + use + "' because it uses field " + field.getDescriptor() + " "
              + field.getName() + " from '" + cls + "'.");
          changed.add(use);
        }
      }
      for (ResolvedMethod method : removedMethods.values()) {
        for (Class<?> use : refs.getReferences(method.getName(), method.getDescriptor(), method.isStatic())) {
          if (classes.contains(use) || changed.contains(use))
            continue;

          ClassChange info = ClassChange.getClassInfo(VersionFacade.getCurrentClass(use));
          // A method user is marked only when its current class info reports the member through
          // isExcludedMethod.
          if (info == null || !info.isExcludedMethod(cls, method.getName(), method.getDescriptor(), method.isStatic()))
            continue;

          ModuleLog.log.debug("Reloading class '" + use + "' because it uses method " + method.getName()
              + method.getDescriptor() + " from '" + cls + "'.");
          changed.add(use);
        }
      }
    }

    // For subclasses
    for (Class<?> Str : dm.getSubtypes(cls)) {
      // Each subtype gets its own copies of the maps, minus the members it still declares, because
      // uses through the subtype resolve to those declarations.
      ClassChange info = ClassChange.getClassInfo(VersionFacade.getCurrentClass(Str));
      Map<String, MemberInfo2> userFields = new DefaultHashMap<String, MemberInfo2>(removedFields);
      Map<String, ResolvedMethod> userMethods = new DefaultHashMap<String, ResolvedMethod>(removedMethods);

      if (info != null) {
        // Purge members which may be still in the class
        for (Map.Entry<String, MemberInfo2> e : removedFields.entrySet()) {
          MemberInfo2 member = e.getValue();
          if (info.getFields().findMethod(member.getName(), member.getDescriptor()) != null ||
              info.getFields().findField(member.getName(), member.getDescriptor()) != null) {
            userFields.remove(e.getKey());
          }
        }
        for (Map.Entry<String, ResolvedMethod> e : removedMethods.entrySet()) {
          ResolvedMethod member = e.getValue();
          if (info.getMethods().findMember(member.getName(), member.getDescriptor()) != null) {
            userMethods.remove(e.getKey());
          }
        }
      }

      // Recursion stops at a subtype that still declares every member in the maps.
      if (userFields.isEmpty() && userMethods.isEmpty())
        continue;

      // Recurses down the subtype tree with the reduced maps.
      markDependents(Str, userFields, userMethods, classes, changed);
    }
  }

  /**
   * Marks all classes which depend on the class whose super class has changed.
   */
  private void markSuperDependents(Class<?> root, Class<?> cls, Set<Class<?>> classes, Set<Class<?>> changed) {
    // Mark dependents for removed resources
    DependencyManager dm = DependencyManager.getInstance();
    // Every referrer of the class and, recursively, of each subtype is marked; root is kept only
    // for the log message.
    MemberReferences refs = dm.getClassReferences(cls);
    if (refs != null) {
      for (Class<?> use : refs.getAllReferencingClasses()) {
        if (classes.contains(use) || changed.contains(use))
          continue;
        ModuleLog.log.debug("Reloading class '" + use + "' because it depends on '" + root + "' whose super class was changed.");
        changed.add(use);
      }
    }
    // For subclasses
    for (Class<?> Str : dm.getSubtypes(cls))
      markSuperDependents(root, Str, classes, changed);
  }

  /**
   * Marks all classes which depend on the class whose access modifiers have changed.
   */
  private void markAccessDependents(Class<?> root, Set<Class<?>> classes, Set<Class<?>> changed) {
    DependencyManager dm = DependencyManager.getInstance();
    // Mark all dependents which are not in the same classloader and outside its package
    MemberReferences ref = dm.getClassReferences(root);
    // Only the root's own referrers are checked, not those of its subtypes.
    if (ref == null)
      return;

    // Referrers in the same package and loader are skipped, since package access does not depend
    // on the public bit.
    for (Class<?> use : ref.getAllReferencingClasses()) {
      // It is in the same class loader and same package, skip it
      if (classes.contains(use) || changed.contains(use) || samePackage(root, use))
        continue;

      ModuleLog.log.debug("Reloading class '" + use + "' because it depends on '" + root + "' whose access modifers were changed.");
      changed.add(use);
    }
  }

  private static boolean samePackage(Class<?> class1, Class<?> class2) {
    if (class1 == class2)
      return true;
    // A runtime package is the package name together with the defining loader.
    return packageName(class1).equals(packageName(class2)) && class1.getClassLoader() == class2.getClassLoader();
  }

  private static String packageName(Class<?> cls) {
    String name = cls.getName();
    // In the default package the whole name is returned, e.g. Foo gives Foo, while com.x.Foo gives
    // com.x.
    if (name.indexOf('.') == -1)
      return name;
    return StringUtils.substringBeforeLast(name, ".");
  }

  /**
   * Marks all classes which depend on the throwable class.
   */
  private void markThrowableDependents(Class<?> root, Class<?> cls, Set<Class<?>> classes, Set<Class<?>> changed) {
    // Mark dependents for removed resources
    DependencyManager dm = DependencyManager.getInstance();
    MemberReferences refs = dm.getClassReferences(cls);
    if (refs != null) {
      // Uses getAllReferences, unlike the referencing-class lookups in the other mark methods.
      for (Class<?> use : refs.getAllReferences()) {
        if (classes.contains(use) || changed.contains(use))
          continue;
        ModuleLog.log.debug("Reloading class '" + use + "' because it depends on throwable '" + root + "'.");
        changed.add(use);
      }
    }
    // For subclasses
    for (Class<?> Str : dm.getSubtypes(cls))
      markThrowableDependents(root, Str, classes, changed);
  }

  /**
   * Caches the original bytes of the classes that are not tracked yet.
   */
  final void cacheNewClasses(Set<Class<?>> newLoaded, Set<Class<?>> tracked) {
    // Mark class bytes
    Set<Class<?>> leaves = new HashSetBase<Class<?>>(newLoaded);
    // Same dedup as addMissing, but caches bytes instead of registering.
    leaves.removeAll(tracked);
    tracked.addAll(leaves);
    cacheClassBytes(leaves);
  }

  /**
   * Records current superclass descriptions.
   */
  private void snapshotHierarchy(Set<Class<?>> newLoaded) {
    // record stores nothing for classes lacking previous or current class info.
    for (Class<?> cls : newLoaded)
      HierarchyMarker.record(cls);
  }

  /**
   * Go back in time to discover super class and interface changes.
   */
  private Set<Class<?>> findStructureChanges(Set<Class<?>> closure) {
    Set<Class<?>> modified = new HashSetBase<Class<?>>();

    for (Class<?> cls : closure) {
      // Query previous and current class hierarchy
      ReloadModuleGroup meta = ReloadSupport.forClass(cls);
      ClassChange current = ClassChange.getClassInfo(VersionFacade.getCurrentClass(cls));
      ClassChange previous = meta.getClassInfo(meta.getVersionedInternalNameOf(cls));

      if (previous == null || current == null)
        continue;

      // Any of the three differences counts, e.g. a class that gained an interface or turned into
      // an interface.
      boolean superClassChanged = !current.getSuperClassName().equals(previous.getSuperClassName());
      boolean interfacesChanged = !current.getInterfaceNames().equals(previous.getInterfaceNames());
      boolean interfaceFlagChanged = current.isInterface() != previous.isInterface();

      if (superClassChanged || interfacesChanged || interfaceFlagChanged) {
        modified.add(cls);
      }
    }
    return modified;
  }

  /**
   * Marks the modified classes and their subclasses in the closure as reloaded.
   */
  private void invalidateHierarchy(Set<Class<?>> closure, Set<Class<?>> modified) {

    // First mark any directly invalidated classes
    for (Class<?> cls : modified) {

      // Logged under the original name rather than a versioned one.
      ModuleLog.log.debug("Class hierarchy for '{}' has changed.", ReloadSupport.getOriginalName(cls));
      ReloadModuleGroup.markClassReloaded(cls);
    }

    // Then check if current closure has any sub-classes
    for (Class<?> cls : closure) {

      // Subclass checks compare current versions; a modified class is assignable from itself, so
      // it is marked here again.
      Class<?> current = VersionFacade.getCurrentClass(cls);
      for (Class<?> changed : modified) {
        Class<?> superclass = VersionFacade.getCurrentClass(changed);
        // E.g. if B extends A and A's superclass changed, B in the closure is marked reloaded.
        if (superclass.isAssignableFrom(current))
          ReloadModuleGroup.markClassReloaded(cls);
      }
    }
  }

  /**
   * Stores the original class bytes in the class modules.
   */
  protected void cacheClassBytes(Set<Class<?>> classes) {
    for (Class<?> cls : classes) {
      // VM anonymous classes have no resource to cache.
      if (ReflectionFacade.isVMAnonymousClass(cls))
        continue;

      String name = cls.getName().replace('.', '/');

      try {
        ClassLoader loader = cls.getClassLoader();
        // The backward name is the name the loader originally used, so bytes are stored under it.
        String internalName = flipper.getBackwardName(name, loader);
        String resourceName = internalName.replace('/', '.');
        ReloadModuleGroup module = ReloadSupport.forLoader(loader);

        // The old entry is dropped first, so a class whose bytes can no longer be found keeps no
        // cached entry.
        module.removeOriginalBytes(resourceName);

        ClassLoaderRegistration refreshableClassLoader = ClassLoaderRegistry.getRuntime(loader);
        Resource resource = refreshableClassLoader != null ? refreshableClassLoader.lookupResource(resourceName) : null;
        // Skip refreshable resources
        if (resource instanceof RefreshableResource) {
          // Refreshable resources are skipped after the old entry is removed.
          continue;
        }
        byte[] currentBytes = resource != null ? resource.getBytes() : null;

        if (currentBytes == null) {
          ModuleLog.log.warn("Failed building class info for {}, bytes not found!", cls);
          continue;
        }
        String versionedInternalName = module.getVersionedInternalNameOf(cls);

        // Remember inner classes
        if (ClassUtil.isInnerClassName(cls.getName())) {
          // Inner classes are remembered before their bytes are stored; expandClasses may cache
          // them again.
          skippedClasses.add(cls);
        }

        // Store current bytes for the module
        ClassInfoBuilder.resolveClassInfo(versionedInternalName, currentBytes, module);
        ModuleLog.log.debug("Caching original class bytes for {} (loaded from {})", resourceName, resource);
        module.addOriginalBytes(resourceName, currentBytes, resource);
      }
      catch (Exception e) {
        // Any failure is logged and the loop continues with the next class.
        if (ModuleLog.log.isWarnEnabled())
          ModuleLog.log.warn("Failed building class info for " + cls, e);
      }
    }
  }

  /**
   * Adds the classes loaded under the forward names of inner classes.
   */
  private void addRenamedClasses(Set<Class<?>> newLoaded) {
    // Found classes go into a separate set and are added after the loop, since newLoaded is being
    // iterated.
    Set<Class<?>> renamed = new HashSetBase<Class<?>>();
    for (Class<?> cls : newLoaded) {
      String name = cls.getName().replace('.', '/');

      // Process only inner classes
      if (!ClassUtil.isInnerClassName(name))
        continue;

      // Only inner classes whose forward name differs are handled; an already loaded class is
      // reused, otherwise a replacement is defined in the same loader.
      String realName = flipper.getForwardName(name, cls.getClassLoader());
      if (!realName.equals(name)) {
        Class<?> loaded = LoadedClassFinder.findLoadedClass(cls.getClassLoader(), realName.replace('/', '.'));
        if (loaded == null)
          loaded = ReplacementClassFactory.defineReplacement(realName.replace('/', '.'), cls.getClassLoader());
        if (loaded != null) {
          renamed.add(loaded);
        }
      }
    }
    newLoaded.addAll(renamed);
  }

  /**
   * Finds removed and added anonymous inner classes of the given classes.
   */
  private void addAnonymousClasses(Set<Class<?>> newLoaded) {

    Set<Class<?>> inners = new NavigableTreeSet<Class<?>>(new ClassNameComparator());
    // check if this class has inner which might be related

    for (Class<?> cls : newLoaded) {

      // Classes without class info are skipped.
      ClassChange classInfo = ClassChange.getClassInfo(cls);
      if (classInfo == null)
        // no longer valid class
        continue;

      String sourceFile = classInfo.getSourceFile();
      if (sourceFile == null)
        // can't verify outer names
        continue;

      // A class counts as an inner candidate when its original name equals the source file
      // recorded by some class in the set.
      for (Class<?> cls2 : newLoaded) {
        if (ReloadSupport.getOriginalName(cls2).equals(sourceFile))
          inners.add(cls2);
      }
    }

    // Classes removed from the set
    Set<Class<?>> mergedInto = new HashSetBase<Class<?>>();

    // We have proper list of inner classes, let's find removed anonymous inners.
    for (Iterator<Class<?>> i = inners.iterator(); i.hasNext(); ) {
      Class<?> innerCls = i.next();
      String name = innerCls.getName().replace('.', '/');
      // The marker is stripped before name lookups in the flipper.
      name = ReloadSupport.stripMarker(name);

      String dotcls = name;
      try {
        ReloadModuleGroup module = ReloadSupport.forClass(innerCls);
        // Classes already merged into another class are not processed again.
        if (module == null || mergedInto.contains(innerCls))
          continue;

        // When a backward mapping exists the bytes are read under the original name.
        if (flipper.hasBackward(name, innerCls.getClassLoader())) {
          dotcls = flipper.getBackwardName(name, innerCls.getClassLoader());
        }
        byte[] classbytes = ClassHashingService.readClassBytes(module, dotcls);
        if (classbytes == null)
          continue;

        List<CachedClassInfo> cached = ClassHashingService.collectInnerClasses(
            classbytes, dotcls, name, module.getVersionedInternalNameOf(innerCls), innerCls.getClassLoader());

        if (cached.isEmpty())
          continue;

        RenameResult result = ClassHashingService.resolveClassCache(
            cached, module, name, flipper.resolveName(VersionFacade.getOriginClass(innerCls)).replace('.', '/'), dotcls, flipper);

        // Nothing removed means nothing to merge or add.
        if (result.removed == null || result.removed.isEmpty())
          continue;

        // Each removed entry deletes the first class in newLoaded with the same loader and name
        // and records it in mergedInto.
        for (CachedClassInfo removed : result.removed) {
          String rname = removed.getName().replace('/', '.');
          for (Iterator<Class<?>> iterator = newLoaded.iterator(); iterator.hasNext(); ) {
            Class<?> toRemove = iterator.next();
            if (toRemove.getClassLoader() == module.getClassLoader()) {
              if (toRemove.getName().equals(rname)) {
                iterator.remove();
                mergedInto.add(toRemove);
                break;
              }
            }
          }
        }

        if (result.kept == null || result.kept.isEmpty())
          continue;

        for (CachedClassInfo compiled : result.kept) {
          String cname = compiled.getName();
          // A kept class whose backward name equals its own name already exists and reloads
          // normally; others get a replacement class defined and added to newLoaded.
          if (cname.equals(flipper.getBackwardName(cname, module.getClassLoader()))) {
            // if the names are the same, class exists and should be reloaded as normal
            continue;
          }
          Class<?> loaded = ReplacementClassFactory.defineReplacement(cname.replace('/', '.'), innerCls.getClassLoader());
          if (loaded != null) {
            newLoaded.add(loaded);
          }
        }
      }
      catch (Throwable e) {
        // Any Throwable is logged per inner class, so one failure does not stop the rest.
        if (ModuleLog.log.isErrorEnabled())
          ModuleLog.log.error("ERROR parsing bytes for anonymous inner classes", e);
      }
    }
  }
}
