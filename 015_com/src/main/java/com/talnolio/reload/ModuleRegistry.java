/*
 * Keeps static registries that map class loaders to module groups, version prefixes to modules,
 * and class names to pending or tracked reloads, and decides how reloaded classes are flipped to
 * their versioned classes. A reload starts in one of two ways. Bulk reloads go through
 * reloadClassesWithListeners, which stores an open ReloadTransaction in currentReload. Single
 * classes go through reloadClass, which spreads a change across the class hierarchy when no
 * transaction is open. Both routes end in flipClasses, which invalidates caches and flips classes
 * to the versioned class of currentChangeset, and the name helpers strip or map the version suffix
 * back to origin names.
 */
package com.talnolio.reload;

import java.util.Collections;
import com.talnolio.javarebel.RebelFlags;
import com.talnolio.javarebel.SDKReloaderImpl;
import com.talnolio.javarebel.StringUtils;
import com.talnolio.javarebel.CacheTable;
import com.talnolio.javarebel.JRebelAgent;
import com.talnolio.javarebel.ClassNames;
import com.talnolio.javarebel.ReloadableClassTransformer;
import com.talnolio.javarebel.CopiedList;
import com.talnolio.javarebel.ClassLoadUtil;
import com.talnolio.javarebel.IdentityWeakMap;
import com.talnolio.javarebel.OrderedSet;
import com.talnolio.javarebel.WeakLoaderMap;
import com.talnolio.javarebel.ClassReloadInfo;
import com.talnolio.javarebel.MulticastRegistry;
import com.talnolio.javarebel.PerfTimer;
import com.talnolio.javarebel.ClassLoaderRegistry;
import com.talnolio.javarebel.ClassLoaderRegistration;
import com.talnolio.javarebel.DependencyLoader;
import com.talnolio.javarebel.RebelRuntimeException;
import com.talnolio.javarebel.ClassLoaderStore;
import com.talnolio.javarebel.MethodNames;
import com.talnolio.jrebelbase.ClassMeta;
import com.talnolio.jrebelbase.GetDefiningClass;
import com.talnolio.jrebelbase.VersionedObject;
import com.talnolio.jrebelbase.facade.ReloadState;
import com.talnolio.jrebelbase.facade.ReloadVersions;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.StopWatch;

public final class ModuleRegistry {

  /**
   * Separator that starts the version suffix; helpers treat everything from its last occurrence in
   * a name as that suffix.
   */
  public static final String VERSION_MARKER = "$$M$_jr_";

  /**
   * number of reload transactions started so far
   */
  static volatile int reloadCount = 0;

  /**
   * Values are held through WeakReference, so the registry alone does not keep a group reachable
   * and get() may yield null. Iteration still needs the map's own lock, as getAllModuleGroups and
   * findModuleByName take it.
   */
  private static final Map<ClassLoader, WeakReference<ReloadModuleGroup>> moduleGroups = Collections.synchronizedMap(new WeakLoaderMap<WeakReference<ReloadModuleGroup>>(32));
  /**
   * Keyed by the prefix from describeVersion; written by registerModule and read first by
   * findModuleByName.
   */
  private static final Map<String, WeakReference<ReloadModule>> modulesByName = Collections.synchronizedMap(new IdentityWeakMap<String, WeakReference<ReloadModule>>(32));

  /**
   * names of classes whose reload is handled once they get loaded
   */
  private static final Set<String> pendingReloads = Collections.synchronizedSet(new OrderedSet<String>());
  /**
   * Non-null only while reloadClassesWithListeners runs; readers copy it to a local before
   * testing, since it can be cleared between check and use.
   */
  private static volatile ReloadTransaction currentReload;
  /**
   * Tracker of the last finished transaction, published by ReloadTransaction.markForReload.
   */
  static volatile ReloadTracker currentChangeset;

  /**
   * Names are stored in slash form, so trackClass and isTrackedClass convert dots first.
   */
  private static final Set<String> trackedClassNames = Collections.synchronizedSet(new OrderedSet<String>());

  public static ReloadModuleGroup getModuleGroup(VersionedObject obj) {
    return obj == null ? null : getModuleGroup(obj.getClass().getClassLoader());
  }

  public static ReloadModuleGroup getModuleGroup(ClassLoader classLoader) {
    if (classLoader == null) {
      return null;
    }

    // Maps a versioned loader back to its origin, so all versions of a loader share one group.
    classLoader = (ClassLoader) ReloadVersions.getOrigin(classLoader);

    WeakReference<ReloadModuleGroup> weakRef = moduleGroups.get(classLoader);
    return weakRef == null ? null : weakRef.get();
  }

  public static Set<WeakReference<ReloadModuleGroup>> getAllModuleGroups() {
    // The copy is made under the map's lock, so callers iterate a snapshot whose references may
    // already be cleared.
    Set<WeakReference<ReloadModuleGroup>> result = new OrderedSet<WeakReference<ReloadModuleGroup>>();
    synchronized (moduleGroups) {
      result.addAll(moduleGroups.values());
    }
    return result;
  }

  /**
   * Plain means no module or the EMPTY sentinel; flipClasses skips such classes.
   */
  static boolean isPlainClass(Class cls) {
    ReloadModule module = getModuleForClass(cls);
    return module == null || ReloadModule.EMPTY == module;
  }

  /**
   * Registers a module under its version prefix.
   */
  static void registerModule(ReloadModule module) {
    // A later module with the same prefix replaces the earlier entry.
    modulesByName.put(module.describeVersion(), new WeakReference<ReloadModule>(module));
  }

  public static void reloadClass(Class<?> cls) {
    // Names queued by markPendingReload are handled once. Inside a transaction the class joins its
    // classSet, so that markForReload attaches the new tracker. Outside one, currentChangeset is
    // attached and the class is flipped at once. The name is then dequeued and the later steps are
    // skipped.
    if (pendingReloads.contains(cls.getName())) {
      ReloadDependencyTracker.checkReloaded(cls);

      ReloadTransaction transaction = currentReload;
      if (transaction != null) {
        transaction.classSet.add(cls);
      } else {
        // outside a reload transaction: apply the current changeset right away
        if (currentChangeset != null) {
          ModuleRegistry.getModuleGroup(cls.getClassLoader()).addChangeset(
                  ReloadVersions.getOriginClass(cls), currentChangeset);
          flipClasses(Collections.<Class<?>>singleton(cls));
        }
      }

      pendingReloads.remove(cls.getName());
      return;
    }

    ReloadModuleGroup group = getModuleGroup(cls.getClassLoader());

    // Read before any propagation, so a class whose origin an earlier changeset already flipped is
    // not propagated again.
    boolean changesetInProgress = GetDefiningClass.isReloaded(
        ReloadVersions.getOriginClass(cls));

    if (group != null && ReloadDependencyTracker.checkReloaded(cls)) {
      // Bulk reloads propagate through the transaction instead, so only a lone outside change is
      // spread here.
      if (currentReload == null && !changesetInProgress) {
        // not a bulk reload, process it as soon as we get it
        propagateReload(cls);
      }
    }

    // A class that is neither the current version of its origin nor flipped yet is flipped
    // directly; names carrying the marker skip cache invalidation first.
    if (ReloadVersions.getCurrentClass(ReloadVersions.getOriginClass(cls)) != cls
            && !GetDefiningClass.isReloaded(cls)) {

      ReloadLog.logger.info("Flipping special " + cls.getName());

      if (!cls.getName().contains(VERSION_MARKER)) {
        invalidateCaches(Collections.<Class<?>>singleton(cls));
      }
      GetDefiningClass.flipReloaded(cls);
    }

    // While the origin stays flipped, every call invalidates caches for cls again.
    if (GetDefiningClass.isReloaded(ReloadVersions.getOriginClass(cls))) {
      invalidateCaches(Collections.<Class<?>>singleton(cls));
    }
  }

  private static void propagateReload(Class<?> cls) {
    Set<Class<?>> classSet = new OrderedSet<Class<?>>();
    // Gathers cls together with all its superclasses and interfaces, so that changes applied to
    // any supertype carry over to cls.
    collectHierarchy(cls, classSet);

    Set<ReloadTracker> oldChanges = new OrderedSet<ReloadTracker>();
    for (Class<?> superCls : classSet) {
      if (GetDefiningClass.isReloaded(superCls)) {
        oldChanges.addAll(getModuleGroup(superCls.getClassLoader())
                .getChangesetList(superCls));
      }
    }

    // Copied to a list so it can be sorted; the set has already merged trackers shared by several
    // supertypes.
    List<ReloadTracker> changes = new CopiedList<ReloadTracker>(oldChanges);
    Collections.sort(changes, ReloadModuleGroup.changesetComparator);

    if (changes.isEmpty()) {
      // If no supertype was reloaded, the last finished changeset is used alone.
      changes.add(getLastChangeset());
    }

    // The tracker sorted last decides which classes depend on cls; every gathered tracker is then
    // attached to each of those classes.
    ReloadTracker newestChange = changes.get(changes.size() - 1);
    Set<Class<?>> reloadSet = new DependentClassResolver(newestChange).collectReloadSet(Collections.<Class<?>>singleton(cls));

    for (Class c : reloadSet) {
      for (ReloadTracker change : changes) {
        ModuleRegistry.getModuleGroup(c.getClassLoader()).addChangeset(c, change);
      }
    }

    flipClasses(reloadSet);
  }

  private static void collectHierarchy(Class<?> cls, Set<Class<?>> all) {
    // Depth-first walk stopping at null and Object; there is no visited check, so a shared
    // interface is walked again, though the set keeps one copy.
    if (cls == null || cls == Object.class) {
      return;
    }

    all.add(cls);

    collectHierarchy(cls.getSuperclass(), all);
    for (Class<?> iface : cls.getInterfaces()) {
      collectHierarchy(iface, all);
    }
  }

  public static ReloadModule getModule(Class<?> cls) {
    // Runs first so any pending flip of cls is applied before its module is read.
    reloadClass(cls);

    // register cls as 'loaded' by marking its module
    ReloadModule classModule = getModuleForClass(cls);
    if (classModule != null) {
      classModule.addReloadedClass(cls);
    }

    ReloadModuleGroup moduleGroup = getModuleGroup(cls.getClassLoader());

    // Versioned proxy classes get no group lookup: EMPTY once flipped, null before.
    if (cls.getName().contains("$Proxy") && cls.getName().contains(VERSION_MARKER)) {
      if (GetDefiningClass.isReloaded(cls)) {
        return ReloadModule.EMPTY;
      } else {
        return null;
      }
    } else if (moduleGroup != null) {
      ReloadModule mod = moduleGroup.reloadClass(cls);
      return mod;
    }

    return null;
  }

  public static ReloadModule getModuleForClass(Class<?> cls) {
    if (cls == null) {
      return null;
    }

    // Arrays resolve through their innermost component, so String[][] is looked up as String.
    while (cls.isArray()) {
      cls = cls.getComponentType();
    }

    ClassMeta classMeta = ClassMeta.forClass(cls);
    return classMeta.getLoader();
  }

  public static ReloadModule findModuleInternal(Class<?> cls) {
    StopWatch watch = PerfTimer.start("rmm#getModuleFromClassInternal");
    try {
      ReloadModuleGroup moduleGroup = getModuleGroup(cls.getClassLoader());
      // Null when the loader has no group; the lookup time is recorded under the PerfTimer label.
      return moduleGroup != null ? moduleGroup.findChangesetFor(cls) : null;
    } finally {
      watch.stop();
    }
  }

  public static int getReloadCount() {
    return reloadCount;
  }

  public static ReloadModule getModuleForObject(VersionedObject obj) {
    return obj == null ? null : getModuleForClass(obj.getClass());
  }

  static ReloadModuleGroup getOrCreateModuleGroup(ClassLoader classLoader) {
    // Check and create share one lock, so two threads cannot build two groups for one loader; a
    // new group is also stored in ClassLoaderStore and triggers one cache replacement when the
    // transformer is enabled.
    synchronized (moduleGroups) {
      ReloadModuleGroup module = getModuleGroup(classLoader);
      if (module == null) {
        module = new ReloadModuleGroup(classLoader);
        ClassLoaderStore.putValue(classLoader, "ReloadModuleGroup", module);
        moduleGroups.put(classLoader, new WeakReference<ReloadModuleGroup>(module));

        if (ReloadableClassTransformer.enabled) {
          CacheTable.replaceCaches(
                  classLoader);
        }
      }
      return module;
    }
  }

  public static String stripVersionSuffix(String name) {
    if (!name.contains(VERSION_MARKER)) {
      return name;
    }

    // An array descriptor such as "[La/Foo$$M$_jr_X;" loses its closing ';' with the suffix, so it
    // is added back: "[La/Foo;". "a/Foo$$M$_jr_X" becomes "a/Foo".
    if (name.charAt(0) == '[') {
      return name.substring(0, name.lastIndexOf(VERSION_MARKER)) + ";";
    }
    return name.substring(0, name.lastIndexOf(VERSION_MARKER));
  }

  public static String getUnversionedName(Class<?> cls) {
    return stripVersionSuffix(cls.getName());
  }

  public static void markChanged(ClassLoader classLoader, String name) {
    ReloadModuleGroup moduleGroup = getModuleGroup(classLoader);
    // Does nothing for a loader without a group.
    if (moduleGroup != null) {
      moduleGroup.registerVersion(name);
    }
  }

  public static ReloadModule findModuleByName(String name) {
    int idx = name.lastIndexOf(VERSION_MARKER);
    if (idx == -1) {
      return null;
    }
    String substr = name.substring(idx);
    // The key runs from the last marker up to and including the last underscore:
    // "a/Foo$$M$_jr_AB_7" gives "$$M$_jr_AB_".
    substr = substr.substring(0, substr.lastIndexOf('_') + 1);

    WeakReference<ReloadModule> result = modulesByName.get(substr);
    if (result != null) {
      return result.get();
    }

    // fall back to scanning the module groups for a matching prefix
    synchronized (moduleGroups) {
      for (WeakReference<ReloadModuleGroup> loaderModuleWeakReference : moduleGroups.values()) {
        ReloadModuleGroup module = loaderModuleWeakReference == null ? null : loaderModuleWeakReference.get();
        if (module != null && module.getModulePrefix().equals(substr)) {
          return module.getChangesetForName(name);
        }
      }
      return null;
    }
  }

  /**
   * Finding the changeset for a versioned class.
   *
   * @param cls the versioned class
   * @return changeset for cls, or null if cls doesn't have an associated changeset.
   */
  public static ReloadTracker getChangeset(Class<?> cls) {
    // Cached on the ClassMeta listener; on a miss the slash form of the name is resolved and the
    // result stored through setListener.
    ClassMeta classMeta = ClassMeta.forClass(cls);
    ReloadTracker result = classMeta.getListener();
    if (result == null) {
      result = findChangesetByName(cls.getName().replace('.', '/'));

      classMeta.setListener(result);
    }
    return result;
  }

  public static ReloadTracker findChangesetByName(String className) {
    // Only names with a method suffix are looked up, lambda names reduced first; such a name
    // without a tracker is logged with a new exception for its stack trace and yields null.
    if (MethodNames.hasMethodSuffix(className)) {
      ReloadTracker result = ReloadTracker.findByName(stripLambdaVersion(className));
      if (result != null) {
        return result;
      }

      if (ReloadLog.logger.isErrorEnabled()) {
        ReloadLog.logger.error("Discovered a versioned class name " + className + ", but no associated changeset!", new IllegalStateException());
      }
    }
    return null;
  }

  public static String stripLambdaVersion(String className) {
    // The result keeps the text before "$$Lambda$" and appends the part from the last marker up to
    // the next '/': "a/Foo$$Lambda$X$$M$_jr_V/9" becomes "a/Foo$$M$_jr_V".
    if (!className.contains("$$Lambda$")) {
      return className;
    }
    int idxOfLambda = className.lastIndexOf(VERSION_MARKER);
    if (idxOfLambda == -1) {
      return className;
    }
    String stripped = className.substring(idxOfLambda);
    stripped = StringUtils.substringBefore(stripped, "/");
    String prefix = className;
    prefix = StringUtils.substringBefore(prefix, "$$Lambda$");
    return prefix + stripped;
  }

  /**
   * Synchronized on the class, like reloadClassesWithListeners, so bulk reloads never overlap.
   */
  public static synchronized void reloadClasses(Set<Class<?>> classSet) {
    reloadClassesWithListeners(classSet, null);
  }

  public static synchronized void reloadClassesWithListeners(final Set<Class<?>> classSet, Set<ClassReloadInfo> changedClasses) {
    // Returns before any state changes when checkValidLicense rejects the request.
    if (!ReloadManager.checkValidLicense(classSet, changedClasses)) {
      return;
    }

    for (Class<?> cls : classSet) {
      ClassLoaderRegistration classInfo = ClassLoaderRegistry.getRuntime(cls.getClassLoader());
      if (classInfo != null) {
        // Starts the resource registry of each registered loader; the finally block stops the
        // multicast registry even when the reload throws.
        classInfo.getResourceRegistry().start();
      }
    }

    try {
      currentReload = new ReloadTransaction();
      // Must precede collection: it increments reloadCount and initializes facades before the
      // first reload.
      currentReload.prepareReload();

      Set<Class<?>> reloadSet = currentReload.collectReloadSet(classSet);
      currentReload.markForReload(reloadSet);

      // Cleared before listeners fire, so getCurrentChangeset inside listener code returns the
      // published currentChangeset; a listener failure is only logged.
      currentReload = null;

      try {
        SDKReloaderImpl.fireReloadListeners(classSet);
      } catch (Throwable e) {
        ReloadLog.logger.error(e);
      }
    } finally {
      currentReload = null;
      MulticastRegistry.getInstance().stop();
    }
  }

  static Set<Class<?>> loadDependentTypes(Set<Class<?>> classSet) {
    // loads the types referenced by the bytecode of each given class
    Set<Class<?>> result = new OrderedSet<Class<?>>();

    // Each class needs a registered loader and a readable class resource; its bytes are passed to
    // DependencyLoader.loadNestedTypes, and classes lacking either are skipped.
    for (Class<?> cls : classSet) {
      ClassLoaderRegistration moduleClassInfo = ClassLoaderRegistry.getRuntime(cls.getClassLoader());
      if (moduleClassInfo == null) {
        continue;
      }
      Resource resource = null;
      try {
        resource = moduleClassInfo.findResourceFor(cls.getName());
      } catch (RebelRuntimeException e) {
      }
      if (resource == null) {
        continue;
      }
      byte[] classData;
      try {
        classData = resource.getBytes();
      } catch (Exception e) {
        ReloadLog.logger.debug("Couldn't load dependent types for {}: {}", cls, e.getMessage());
        continue;
      }
      DependencyLoader.loadNestedTypes(cls.getClassLoader(), cls.getName().replace('.', '/'), classData);
    }

    return result;
  }

  static void flipClasses(Set<? extends Class<?>> reloadSet) {
    // Caches for the whole set are invalidated before any class is flipped.
    invalidateCaches(reloadSet);

    for (Class c : reloadSet) {

      if (isPlainClass(c)) {
        continue;
      }

      ReloadTransaction transaction = currentReload;

      // A class already flipped, or collected by the open transaction, is replaced by its
      // versioned class in currentChangeset; if that class is not present in the loader, nothing
      // is flipped for it.
      if (currentChangeset != null && (GetDefiningClass.isReloaded(c)
      || (transaction != null && transaction.classSet.contains(c)))) {
        // switch to the versioned class of the current changeset
        String versionedInternalName = currentChangeset.toInternalName(
                ReloadVersions.getOriginClass(c));

        c = ClassLoadUtil.loadClassIfPresent(c.getClassLoader(),
                versionedInternalName.replace('/', '.'));
      }

      if (c != null) {
        ReloadLog.logger.info("Flipping " + c.getName());
        GetDefiningClass.flipReloaded(c);
      }
    }
  }

  private static void collectHierarchyAndLoaders(Class<?> klass,
                                                 Set<Class<?>> classes,
                                                 Set<ClassLoader> classLoaders) {
    if (klass == Object.class || klass == null) {
      return;
    }
    // Every visited loader is recorded, but the walk goes deeper only the first time a class is
    // added; interfaces are followed only from Java 8 on.
    classLoaders.add(klass.getClassLoader());

    if (classes.add(klass)) { // false when we have been here before
      collectHierarchyAndLoaders(klass.getSuperclass(), classes, classLoaders);

      if (RebelFlags.getJavaVersion() >= 8) {
        for (Class<?> iface : klass.getInterfaces()) {
          collectHierarchyAndLoaders(iface, classes, classLoaders);
        }
      }
    }
  }

  private static void invalidateCaches(Set<? extends Class<?>> element) {
    // Without redefinition this does nothing; with it, all hierarchies are retransformed in one
    // call and caches are replaced once per distinct loader.
    if (RebelFlags.isRedefineClass()) {
      Set<Class<?>> classes = new OrderedSet<Class<?>>();
      Set<ClassLoader> classLoaders = new OrderedSet<ClassLoader>();

      for (Class<?> klass : element) {
        collectHierarchyAndLoaders(klass, classes, classLoaders);
      }

      JRebelAgent.retransformClasses(classes);

      if (ReloadableClassTransformer.enabled) {
        for (ClassLoader classLoader : classLoaders) {
          CacheTable.replaceCaches(classLoader);
        }
      }
    }
  }

  public static ReloadTracker getLastChangeset() {
    // Ignores any open transaction, unlike getCurrentChangeset below, which prefers the
    // transaction's tracker.
    return currentChangeset;
  }

  public static ReloadTracker getCurrentChangeset() {
    ReloadTransaction transaction = currentReload;
    return transaction != null ? transaction.registry : currentChangeset;
  }

  public static void registerRedefinition(Class<?> original, Class<?> newVersion) {
    // Also marks newVersion as dependent on original and on each interface it implements directly.
    getModuleGroup(original.getClassLoader()).addClassMapping(original, newVersion);
    ReloadDependencyTracker.markDependent(original, newVersion);
    for (Class<?> iface : newVersion.getInterfaces()) {
      ReloadDependencyTracker.markDependent(iface, newVersion);
    }
  }

  public static boolean isTrackedClass(String name) {
    // With the trigger-reload flag on, every name counts as tracked.
    if (RebelFlags.isTriggerReload()) {
      return true;
    }

    return trackedClassNames.contains(name.replace('.', '/'));
  }

  public static void trackClass(String name) {
    trackedClassNames.add(name.replace('.', '/'));
  }

  public static void markPendingReload(String name, ClassLoader classLoader, Class<?> originClass) {
    // Only the name is queued; reloadClass consumes it once.
    pendingReloads.add(name);
  }

  public static Class<?> resolveClass(Class<?> original) {
    return getModuleGroup(original.getClassLoader()).getClassMapping(original);
  }

  public static String getVersionedClassName(ClassLoader classLoader, String className) {
    // Already versioned names are rejected. Untracked names, no current changeset or a class
    // missing from the loader give the input back unchanged.
    if (MethodNames.hasMethodSuffix(className)) {
      throw new IllegalArgumentException("Excpected unversioned name: " + className);
    }
    if (!isTrackedClass(className)) {
      return className;
    }

    ReloadTracker change = getCurrentChangeset();
    if (change != null) {
      Class origin = ClassLoadUtil.loadClassIfPresent(classLoader, className.replace('/', '.'));
      if (origin == null) {
        return className;
      }

      return change.toInternalName(ReloadVersions.getOriginClass(origin));
    } else {
      return className;
    }
  }

  public static Class<?> loadClassFromModule(String name) {
    ReloadModule module = findModuleByName(name);
    if (module == null) {
      return null;
    }
    // loadClassByName is tried first, then loadNamed; a ClassNotFoundException leaves null.
    Class c = module.loadClassByName(name);

    if (c == null) {
      try {
        c = module.loadNamed(name);
      } catch (ClassNotFoundException ignored) {
      }
    }
    return c;
  }

  public static String rewriteDescriptor(String desc, ClassLoader classLoader) {
    // Unchanged before the first reload and for names that are not inner classes.
    if (ReloadState.beforeReload()) {
      return desc;
    }
    
    String internalName = ClassNames.toInternalName(desc);
    String origInternalName = ModuleRegistry.stripVersionSuffix(internalName);

    if (!ClassNames.isInnerClassName(origInternalName)) {
      return desc;
    }

    // An unversioned inner name is mapped back through the current changeset; a versioned one goes
    // through the tracker its name resolves to.
    if (internalName.equals(origInternalName) && (getCurrentChangeset() != null)) {
      String tempExternalName = getCurrentChangeset().mapNameReverse(origInternalName, classLoader);
      return ClassNames.toExternalName(tempExternalName);
    }

    ReloadTracker historyItem = ModuleRegistry.findChangesetByName(internalName);
    if (historyItem == null) {
      return desc;
    }

    String origExternalName = historyItem.mapNameReverse(origInternalName, classLoader);
    return ClassNames.toExternalName(origExternalName);
  }

}
