/*
 * Keeps, for one class loader, the numbered ReloadModule versions, per-class registration counts
 * and flags, binding tables, rename sets and the change sets recorded per class. A versioned name
 * is the base name plus the group's prefix and a four-digit version. findModule and
 * getVersionedChangeSet parse that number back from the text after the last prefix. Groups are
 * linked through the paired dependencies and dependents maps: the constructor links the groups of
 * the parent and defining loaders, and registerClass links the groups of supertypes. When the
 * loader is collected, its GroupReference is queued and dispose calls ReloadRegistry.removeModule
 * and unlinks the group.
 */
package com.talnolio.javarebel;

import java.util.HashMap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;

/**
 * Keeps track of the reload modules of one class loader, their versions and the dependencies
 * between groups.
 */

public final class ReloadModuleGroup {

  /**
   * Shared by all groups and set by the first constructor call, so code that runs before any group
   * exists sees null.
   */
  public static RebelLogger logger;

  private final Map<String, ChangeSet> changeSetsByName =
      CollectionUtil.synchronizedMap(new HashMap());

  /**
   * Stores the change set that ReloadRegistry associates with clazz under the versioned name; a
   * second put for the same name replaces the first.
   */
  public void putChangeSet(Class<?> clazz, String versionedClassName) {
    ChangeSet changeSet = ReloadRegistry.getChangeSet(clazz);
    changeSetsByName.put(versionedClassName, changeSet);
  }

  public ChangeSet getChangeSet(String versionedClassName) {
    return changeSetsByName.get(versionedClassName);
  }

  /**
   * Weak link to the loader that also carries this group, so the cleanup task can reach dispose
   * once the loader is gone.
   */
  private final GroupReference loaderReference;
  private final String name;
  /**
   * Marker unique to this group; versionSuffix appends it, and the version parsers search for its
   * last occurrence.
   */
  private final String prefix;
  /**
   * Next version number: createModule gives it to the new module and then increments it, and
   * dispose does not reset it.
   */
  private volatile int count = 0;
  /**
   * Most recently created module; volatile so that readers see it without taking the modules lock.
   */
  private volatile ReloadModule latestModule = null;
  /**
   * Modules in creation order. Each is appended with version equal to count, so the list index
   * matches the version until dispose clears the list.
   */
  private final List<ReloadModule> modules =
      CollectionUtil.synchronizedList(new ArrayList<ReloadModule>());
  /**
   * Used as a set: only Boolean.TRUE is ever stored, and addDependency always writes the matching
   * entry into the other group's dependents.
   */
  private final Map<ReloadModuleGroup, Boolean> dependencies =
      CollectionUtil.synchronizedMap(new DefaultHashMap());
  private final Map<ReloadModuleGroup, Boolean> dependents =
      CollectionUtil.synchronizedMap(new DefaultHashMap());
  /**
   * Keyed by dotted base name with the marker stripped: initClassCount puts 0, each registerClass
   * adds one, and any key makes containsClassName true.
   */
  private final Map<String, Integer> classCounts =
      CollectionUtil.synchronizedMap(new HashMap());
  /**
   * Per-name state: true makes the name count as contained, while the false that findGroupFor
   * stores makes canResolve skip another search.
   */
  private final Map<String, Boolean> flags = CollectionUtil.synchronizedMap(new HashMap());
  /**
   * Caches one identity hash per base name, so every version of a class reports the same value.
   */
  private final Map<String, Integer> identityHashes =
      CollectionUtil.synchronizedMap(new HashMap());
  /**
   * Plain maps; every access below locks the map itself.
   */
  private final Map<String, MemberTable> classBindings = new HashMap<>();
  private final Map<String, FieldTable> fieldBindings = new HashMap<>();
  private final Map<String, ClassNameHolder> methodBindings = new HashMap<>();
  /**
   * Newest module per base name, held weakly and written only by cacheModule.
   */
  private final Map<String, WeakReference<ReloadModule>> moduleByClassName =
      CollectionUtil.synchronizedMap(new HashMap());
  /**
   * Class to weak references of the hierarchy classes that differ from its previous version,
   * written by storeSubclassChain.
   */
  private final Map<Class<?>, Set<WeakReference<Class<?>>>> linkedSubclasses =
      CollectionUtil.synchronizedMap(new DefaultHashMap());
  /**
   * Origin class to its change sets in insertion order. The binary searches below assume ascending
   * id, and the position plus one is the version number.
   */
  private final Map<Class<?>, List<ChangeSet>> changeSetsByClass = new DefaultHashMap<>();
  private final Map<String, Set<MemberRef>> renameSets =
      CollectionUtil.synchronizedMap(new HashMap());

  public ReloadModuleGroup(ClassLoader loader, String name) {
    if (logger == null) logger = RebelLogger.getInstance("Modules");
    // Passing this lets the cleanup task dispose the group after the loader is collected; the
    // loader itself is held only weakly.
    this.loaderReference = new GroupReference(loader, this);
    this.name = name;
    // Example: hashCode 0x1A2B and nanoTime low bits 0x00C0FFEE give the literal marker followed
    // by 00001A2B00C0FFEE and an underscore; masking to 32 bits keeps %08X at eight digits.
    this.prefix = String.format("%s%08X%08X_", "$$M$_jr_", this.hashCode(),
        System.nanoTime() & 0xFFFFFFFFL);
    if (logger != null && logger.isTraceEnabled()) logger
        .trace("ReloadModuleGroup created for {}: {}", MiscUtil.identityToString(loader),
            this.toString());
    /*
     * Following lines register a dependency between the new ReloadModuleGroup and the groups of
     * its parent loader and of the loader that loaded its class loader.
     */
    ReloadModuleGroup parentModule = ReloadRegistry.getModule(loader.getParent());
    if (parentModule != null) {
      // The parent's group records this group among its dependencies, and this group records the
      // parent's group among its dependents, so getTransitiveGroups from here reaches ancestor
      // groups.
      parentModule.addDependency(this);
    }
    ReloadModuleGroup loaderModule = ReloadRegistry.getModule(loader.getClass().getClassLoader());
    if (loaderModule != null) {
      // Same link for the loader that defined this loader's class, which need not be the parent.
      loaderModule.addDependency(this);
    }
  }

  public String getName() {
    return name;
  }

  public String getPrefix() {
    return prefix;
  }

  /**
   * Example: version 3 gives the prefix plus 0003; %04d pads but does not truncate, so version
   * 12345 gives five digits.
   */
  String versionSuffix(int version) {
    return String.format("%s%04d", getPrefix(), version);
  }

  /**
   * Returns null once the loader has been garbage collected.
   */
  public ClassLoader getClassLoader2() {
    return loaderReference.get();
  }

  public boolean hasFlag(String className) {
    // True for any recorded state, including false, unlike isFlagSet.
    return flags.containsKey(className);
  }

  public boolean isFlagSet(String className) {
    Boolean state = flags.get(className);
    // Identity comparison works because setFlag autoboxes through Boolean.valueOf, which returns
    // the canonical TRUE; a missing key gives null and so false.
    return (state == Boolean.TRUE);
  }

  public void setFlag(String className, boolean value) {
    flags.put(className, value);
  }

  void setLatestModule(ReloadModule module, boolean lightweightUpdate) {
    // A call with lightweightUpdate false changes nothing.
    if (lightweightUpdate) {
      latestModule = module;
    }
  }

  @Deprecated
  public List<ReloadModule> getModules() {
    // Copies the list into a new array while holding the lock, so later createModule or dispose
    // calls do not show in the result.
    synchronized (modules) {
      return ArrayUtil.asList(modules.toArray(new ReloadModule[modules.size()]));
    }
  }

  public int getCount() {
    return count;
  }

  public boolean hasMultipleModules() {
    // True once createModule has run at least twice.
    return count > 1;
  }

  public ReloadModule getPreviousModule(ReloadModule newModule) {
    // Relies on the list index equalling the version: version 0 gives -1 and so null, and version
    // 3 returns modules.get(2).
    int previousIndex = newModule.getVersion() - 1;
    return previousIndex < 0 ? null : modules.get(previousIndex);
  }

  void addDependency(ReloadModuleGroup group) {
    // put returns the previous value, so the trace is logged only the first time a pair is linked.
    Boolean old = dependencies.put(group, Boolean.TRUE);
    if (old == null && logger != null && logger.isTraceEnabled()) {
      logger.trace("Adding group Dependency between '{}' and '{}'", toString(), group.toString());
    }
    // Completes the two-way link: group's dependents now hold this group.
    group.dependents.put(this, Boolean.TRUE);
  }

  final void dispose() {
    // Unlinks this group from every neighbour, iterating the copies that the getters return, and
    // then clears its own link, module and subclass maps.
    ReloadRegistry.removeModule(this, loaderReference.get());
    for (ReloadModuleGroup dependency : getDependencies()) {
      dependency.dependents.remove(this);
    }
    for (ReloadModuleGroup dependent : getDependents()) {
      dependent.dependencies.remove(this);
    }
    dependencies.clear();
    dependents.clear();
    modules.clear();
    linkedSubclasses.clear();
  }

  public ReloadModule getLatestModule() {
    return latestModule;
  }

  public ReloadModule getFirstModule() {
    // getModuleAt(0) creates version 0 when no module exists yet, so the first module is always
    // available.
    return getModuleAt(0);
  }

  public void initClassCount(String className) {
    // Normalizes slashes and strips the marker, then registers the base name with count 0 unless
    // it is already present, so a repeated call keeps the existing count.
    className = className.replace('/', '.');
    className = ReloadRegistry.stripMarker(className);
    if (classCounts.get(className) == null) {
      classCounts.put(className, 0);
    }
  }

  ReloadModule registerClass(Class<?> clazz) {
    // Only names this group contains get a module; for other classes nothing is recorded and null
    // is returned.
    ReloadModule module = findModule(clazz.getName());
    if (module != null) {
      String className = ReloadRegistry.stripMarker(clazz.getName());
      // Bumps the per-name count that hasMultipleVersions compares against 1.
      int curCount = classCounts.get(className);
      classCounts.put(className, curCount + 1);
      module.addClass(clazz);
      // Interfaces are excluded here because Class.getSuperclass returns null for them.
      if (!clazz.isInterface()) {
        linkSuperclass(clazz);
        // The group of the superclass's loader records this group among its dependencies, unless
        // it is this group.
        ReloadModuleGroup module2 = ReloadRegistry.getModule(clazz.getSuperclass().getClassLoader());
        if (module2 != null && module2 != this) {
          module2.addDependency(this);
        }
      }
      // Same linking for each directly implemented interface whose loader has a different group.
      Class<?>[] itfs = clazz.getInterfaces();
      if (itfs != null) {
        for (Class<?> itf : itfs) {
          ReloadModuleGroup module2 = ReloadRegistry.getModule(itf.getClassLoader());
          if (module2 != null && module2 != this) {
            module2.addDependency(this);
          }
        }
      }
    }
    return module;
  }

  /**
   * Parses the digits after the last prefix. Example: a name ending in the prefix plus 0007
   * returns version 7, creating versions up to 7 if they are missing.
   */
  public ReloadModule findModule(String versionedClassName) {
    if (!containsClassName(versionedClassName)) {
      return null;
    }
    // Names without the prefix keep MIN_VALUE, which getModuleAt maps to version 0.
    int version = Integer.MIN_VALUE;
    if (versionedClassName.contains(prefix)) {
      version = Integer
          .parseInt(versionedClassName.substring(versionedClassName.lastIndexOf(prefix) + prefix
              .length()));
    }
    return getModuleAt(version);
  }

  public String getVersionedName(String className, int versionId) {
    // Version 0 yields the unversioned name, and any positive version must produce a different
    // name or an exception is thrown.
    String newName = buildVersionedName(className, versionId, false);
    if (className.equals(newName) && versionId > 0) {
      throw new IllegalStateException("name for next version " + versionId
          + " is same as input name " + className);
    }
    return newName;
  }

  String buildVersionedName(String className, int versionId, boolean classNameChange) {
    String internalName = ReloadRegistry.stripMarker(className);

    // Version 0 adds a suffix only when classNameChange is true.
    if (versionId == 0 && !classNameChange) return internalName;

    // Array descriptors keep their trailing ';' after the version suffix
    if (internalName.charAt(0) == '[') {
      // Example: [La.B; at version 1 becomes [La.B, then the prefix and 0001, then ;.
      return internalName.substring(0, internalName.length() - 1) + versionSuffix(versionId) + ";";
    } else {
      return internalName + versionSuffix(versionId);
    }
  }

  ReloadModule getModuleAt(int i) {
    // Runs under the modules lock, so concurrent callers cannot both create the same version.
    synchronized (modules) {
      // An index past the end creates modules until one reaches version i. Example: with two
      // modules and i = 4, versions 2, 3 and 4 are created and version 4 is returned.
      if (modules.isEmpty() || i >= modules.size()) {
        ReloadModule module = createModule();
        while (module.getVersion() < i) {
          module = createModule();
        }
        return module;
      } else {
        // A negative index, including MIN_VALUE, returns version 0.
        return (i <= 0 ? modules.get(0) : modules.get(i));
      }
    }
  }

  public boolean containsClassName(String name) {
    name = name.replace('/', '.');
    // The count map is keyed by the stripped name, but the flag is checked under the dotted name
    // as given.
    return classCounts.containsKey(ReloadRegistry.stripMarker(name)) || isFlagSet(name);
  }

  public boolean canResolve(String name) {
    // A name with any flag, including the cached false, skips the costly findGroupFor search.
    return containsClassName(name) || (!hasFlag(name) && findGroupFor(name) != null);
  }

  /**
   * Tries the first module and then the latest, resolving the name through each. A non-interface
   * class belongs here only if it implements ReloadMarker; an interface belongs to its defining
   * module's group if that group knows the base name.
   */
  public ReloadModuleGroup findGroupFor(String className) {
    String baseName = ReloadRegistry.stripMarker(className.replace('/', '.'));
    // If same group is asked return itself
    if (classCounts.containsKey(baseName)) {
      return this;
    }

    //Search the loadedClass of the group
    String name = resolveName(getFirstModule(), className);
    // getFirstModule creates a module when none exists, and createModule sets latestModule, so the
    // second lookup always has a module to ask.
    Class<?> clazz = getFirstModule().findClass(name);
    if (clazz == null) {
      name = resolveName(getLatestModule(), className);
      clazz = getLatestModule().findClass(name);
    }

    if (clazz != null) {
      if (!clazz.isInterface()) {
        if (ReloadMarker.class.isAssignableFrom(clazz)) {
          return this;
        } else {
          return null;
        }
      }
      ReloadModule definingModule = ReloadRegistry.getDefiningModule(clazz);
      if (definingModule != null) {
        return definingModule.getGroup().containsClassName(baseName) ?
            definingModule.getGroup() : null;
      }
    }
    // Reached only when no class was found or an interface has no defining module; the earlier
    // null returns cache nothing.
    setFlag(className.replace('/', '.'), false);
    return null;
  }

  public boolean containsClass(Class<?> clazz) {
    return containsClassName(clazz.getName());
  }

  public boolean hasMultipleVersions(Class<?> clazz) {
    // Always false while the registry reports its initial state, whatever the counts.
    if (ReloadRegistry.isInitialState()) {
      return false;
    }
    Integer count = classCounts.get(ReloadRegistry.stripMarkerFromClass(clazz));
    // Needs at least two registerClass calls for the base name.
    return count != null && count > 1;
  }

  public ArrayList<Class<?>> getVersionsOf(Class<?> clazz) {
    ArrayList<Class<?>> versions = new ArrayList<Class<?>>();
    synchronized (modules) {
      // Asks each module, in version order, for its version of clazz and skips clazz itself.
      for (ReloadModule module : modules) {
        Class<?> version = module.lookupClass(module.getVersionedClassName(clazz));
        if (version != null && version != clazz) {
          versions.add(version);
        }
      }
    }
    return versions;
  }

  public ArrayList<Reloadable> getVersions(Reloadable object) {
    ArrayList<Reloadable> versions = new ArrayList<Reloadable>();
    synchronized (modules) {
      for (ReloadModule module : modules) {
        // Same walk for instances: each module's version of object, excluding object itself.
        Reloadable version = module.findVersion(object, false, false);
        if (version != null && object != version) {
          versions.add(version);
        }
      }
    }
    return versions;
  }

  /**
   * Walks back from newModule, or from the module parsed from the name, and returns the newest
   * earlier module that already holds a loaded class for the name. newModule itself is never
   * checked.
   */
  public ReloadModule findOwningModule(String className, ReloadModule newModule) {
    className = className.replace('/', '.');
    if (newModule == null) {
      newModule = findModule(className);
    }
    ReloadModule prev = newModule.getPrevious();
    while (prev != null) {
      if (prev.lookupClass(prev.getVersionedName(className)) != null) {
        return prev;
      }
      prev = prev.getPrevious();
    }
    return null;
  }

  public Class<?> getPreviousClass(Class<?> clazz) {
    // Uses lookupClass, since checkInit is true; linkSuperclass passes false and so uses
    // findClass.
    return findClassIn(clazz, ReloadRegistry.getDefiningModule(clazz), true);
  }

  /**
   * Same backward walk as findOwningModule, but it returns the class found, or null when module is
   * null or no earlier module has one.
   */
  public Class<?> findClassIn(Class<?> clazz, ReloadModule module, boolean checkInit) {
    if (module == null) {
      return null;
    }
    String name = ReloadRegistry.stripMarkerFromClass(clazz);
    ReloadModule prev = module.getPrevious();
    while (prev != null) {
      String prevName = prev.getVersionedName(name);
      Class<?> prevClass = checkInit ? prev.lookupClass(prevName) : prev.findClass(prevName);
      if (prevClass != null) {
        return prevClass;
      }
      prev = prev.getPrevious();
    }
    return null;
  }

  public Set<ReloadModuleGroup> getDependencies() {
    // Copies the keys under the map's lock, so callers can iterate while links change.
    synchronized (dependencies) {
      return new HashSetBase<>(dependencies.keySet());
    }
  }

  public Set<ReloadModuleGroup> getDependents() {
    synchronized (dependents) {
      return new HashSetBase<>(dependents.keySet());
    }
  }

  private static void collectDependents(Set<ReloadModuleGroup> set, ReloadModuleGroup dependent) {
    // Visits each group only once, so cycles in the dependents links end the recursion.
    if (!set.contains(dependent)) {
      set.add(dependent);
      for (ReloadModuleGroup next : dependent.getDependents()) {
        collectDependents(set, next);
      }
    }
  }

  /**
   * Includes this group plus everything reachable through dependents, which covers the groups of
   * parent loaders and of supertype loaders.
   */
  public Set<ReloadModuleGroup> getTransitiveGroups() {
    Set<ReloadModuleGroup> set = new HashSetBase<>();
    collectDependents(set, this);
    return set;
  }

  public Class<?> findLoadedClass(String name) {
    synchronized (modules) {
      int mc = modules.size();
      // Newest module first, so the latest loaded version of the name wins.
      for (int i = mc - 1; i >= 0; i--) {
        ReloadModule module = modules.get(i);
        Class<?> result = module.findClass(module.getVersionedName(name));
        if (result != null) {
          return result;
        }
      }
      return null;
    }
  }

  private void cacheModule(Class<?> clazz, ReloadModule module) {
    ReloadModule cache = getCachedModule(clazz);
    // Replaces the entry only when nothing is cached, the cached module was collected, or the new
    // version is higher; an equal or older version leaves both the cache and the module untouched.
    if (cache == null || cache.getVersion() < module.getVersion()) {
      moduleByClassName
          .put(ReloadRegistry.stripMarkerFromClass(clazz), new WeakReference<ReloadModule>(module));
      module.markUpdated();
    }
  }

  public ReloadModule getCachedModule(Class<?> clazz) {
    WeakReference<ReloadModule> ref = moduleByClassName.get(ReloadRegistry.stripMarkerFromClass(clazz));
    // Null when nothing is cached or the weakly held module has been collected.
    return ref != null ? ref.get() : null;
  }

  /**
   * Climbs past ancestors that belong to a reload module. Stops at the first that does not, or at
   * Reloadable or Object.
   */
  private Class<?> getRootSuperclass(Class<?> clazz) {
    // Starts at the superclass, so clazz itself is never returned.
    clazz = clazz.getSuperclass();
    while (clazz != null && clazz != Reloadable.class && clazz != Object.class &&
        ReloadRegistry.getDefiningModule(clazz) != null) {
      clazz = clazz.getSuperclass();
    }
    return clazz;
  }

  private void linkSuperclass(Class<?> clazz) {
    // Finds the nearest earlier loaded version of clazz itself, not its superclass, and compares
    // the hierarchies of the two versions.
    Class<?> superclass = findClassIn(clazz, ReloadRegistry.getDefiningModule(clazz), false);
    if (superclass == null || superclass.isInterface()) {
      return;
    }
    updateSuperclassLink(clazz, superclass);
    recordHierarchy(clazz, superclass);
  }

  private void updateSuperclassLink(Class<?> clazz, Class<?> superclass) {
    // When the first ancestor outside every reload module differs between the versions, the
    // class's module cache is refreshed.
    Class<?> s1 = getRootSuperclass(superclass);
    Class<?> s2 = getRootSuperclass(clazz);
    if (s1 != s2) {
      // It is important to update class cache, when parent was changed
      cacheModule(clazz, ReloadRegistry.getDefiningModule(clazz));
    }
  }

  /**
   * Lists clazz and its ancestors up to Reloadable or Object, then removes those in the other
   * version's chain. Example: new C extends B2 extends A, and old C extends B extends A, so [C,
   * B2, A] minus [oldC, B, A] leaves [C, B2].
   */
  private void recordHierarchy(Class<?> clazz, Class<?> superclass) {
    List<Class<?>> linkedSubclazzes = new ArrayList<Class<?>>();
    Class<?> base = clazz;
    do {
      linkedSubclazzes.add(base);
      base = base.getSuperclass();
    }
    while (base != Reloadable.class && base != Object.class);
    base = superclass;
    do {
      linkedSubclazzes.remove(base);
      base = base.getSuperclass();
    }
    while (base != Reloadable.class && base != Object.class);
    storeSubclassChain(clazz, linkedSubclazzes);
  }

  private void storeSubclassChain(Class<?> clazz, Collection<Class<?>> linkedSubclazzes) {
    // An empty difference leaves any earlier chain for clazz in place; a non-empty one replaces
    // it.
    if (linkedSubclazzes.isEmpty()) {
      return;
    }
    Set<WeakReference<Class<?>>> s = new HashSetBase<>(linkedSubclazzes.size());
    for (Class<?> subclass : linkedSubclazzes) {
      s.add(new WeakReference<Class<?>>(subclass));
    }
    linkedSubclasses.put(clazz, s);
  }

  public Set<Class<?>> getSubclassChain(Class<?> clazz) {
    Set<WeakReference<Class<?>>> s = linkedSubclasses.get(clazz);
    if (s == null) {
      return CollectionUtil.emptySet();
    }
    // A class whose weak reference has been cleared adds a null element to the returned set.
    Set<Class<?>> cached = new HashSetBase<>(s.size());
    for (WeakReference<Class<?>> r : s) {
      cached.add(r.get());
    }
    return cached;
  }

  synchronized ReloadModule createModule() {
    // Locks both the group and the list, passes count twice to the module, makes it latest,
    // appends it and then increments count, so the list index and the version stay in step.
    synchronized (modules) {
      ReloadModule module = new ReloadModule(this, count, count);
      setLatestModule(module, true);
      modules.add(module);
      count++;
      if (logger.isTraceEnabled()) logger.trace("Finalizing {}", module.toString());
      return module;
    }
  }

  /**
   * Only the first request for a base name computes the hash, and later calls reuse it. When clazz
   * is a versioned copy, the class the first module finds under the base name is hashed instead,
   * so every version reports the original's hash.
   */
  public int getIdentityHash(Class<?> clazz) {
    String className = ReloadRegistry.stripMarkerFromClass(clazz);
    Integer found = identityHashes.get(className);
    if (found == null) {
      if (!className.equals(clazz.getName())) {
        Class<?> original = getFirstModule().findClass(className);
        if (original != null) {
          clazz = original;
        }
      }
      found = System.identityHashCode(clazz);
      identityHashes.put(className, found);
    }
    return found;
  }

  ReloadModule getOwnModule(Class<?> clazz) {
    // findModule can create modules up to the parsed version as a side effect.
    if (containsClass(clazz)) {
      return findModule(clazz.getName());
    }
    return null;
  }

  /**
   * System classes never belong to a group. Registered names answer directly, using the name as
   * given without stripping the marker. Otherwise the defining module of the class already loaded
   * by this group's loader decides.
   */
  public ReloadModuleGroup findGroupByClassName(String className) {
    className = className.replace('/', '.');
    if (ReloadRegistry.isSystemClass(className)) {
      return null;
    }
    if (classCounts.containsKey(className)) {
      return this;
    }
    Class clazz = ClassDefiner3.loadedClassOf(getClassLoader2(), className);
    if (clazz == null) {
      return null;
    }
    ReloadModule module = ReloadRegistry.getDefiningModule(clazz);
    if (module != null) {
      return module.getGroup();
    }
    return null;
  }

  /**
   * Collects the candidates among this group and its transitive groups whose loaders have a
   * context. A group counts when its resource is a file URL, or when the rebel.packages system
   * property is set, even if the lookup threw.
   */
  public ReloadModuleGroup findVisibleGroup(String className) {
    className = className.replace('/', '.');
    if (ReloadRegistry.isSystemClass(className)) {
      return null;
    }

    List<ReloadModuleGroup> results = new ArrayList<ReloadModuleGroup>();
    Set<ReloadModuleGroup> groups = getTransitiveGroups();
    for (ReloadModuleGroup group : groups) {
      ClassLoaderContext context = ContextRegistry.getContext(group.getClassLoader2());
      if (context == null) {
        continue;
      }
      try {
        Resource resource = context.findResource(className.replace('/', '.'));
        if (resource != null) {
          if (ResourceUtils.isFileURL(resource.toURL())
              || System.getProperty("rebel.packages") != null) {
            results.add(group);
          } else {
            results.remove(group);
          }
        }
      } catch (ResourceNotFoundException e) {
        if (System.getProperty("rebel.packages") != null) {
          results.add(group);
        }
      }
    }

    // No candidate gives null and a single candidate is returned as is; only a tie goes on to the
    // loading check.
    if (results.isEmpty()) {
      return null;

    } else if (results.size() == 1) {
      return results.get(0);
    }

    // This group is tried first, the other candidates after it
    DequeList<ReloadModuleGroup> order = new DequeList<ReloadModuleGroup>();
    for (ReloadModuleGroup group : results) {
      if (group == this) {
        order.addFirst(group);
      } else {
        order.addLast(group);
      }
    }
    // Class.forName with initialize false; the first loader that can load the class wins, and if
    // none can, the first candidate found is returned.
    for (ReloadModuleGroup group : order) {
      try {
        if (Class.forName(className.replace('/', '.'), false, group.getClassLoader2()) != null) {
          return group;
        }
      } catch (Throwable e) {
        // Resource found, but class is not found
      }
    }
    return results.get(0);
  }

  /**
   * Strips the marker and, when some group claims the name, versions it for that group through
   * module.forGroup; otherwise the stripped name comes back.
   */
  String resolveName(ReloadModule module, String className) {
    className = ReloadRegistry.stripMarker(className);
    ReloadModuleGroup group = findGroupByClassName(className);
    if (group != null) {
      return module.forGroup(group).getVersionedName(className);
    }
    return className;
  }

  /**
   * A null change set returns the name untouched. Otherwise the visible group's original class
   * selects the newest change set at or before changeSet, and that change set supplies the
   * versioned name.
   */
  String resolveName(ReloadModule module, String className, ChangeSet changeSet) {
    if (changeSet == null) {
      return className;
    }
    className = ReloadRegistry.stripMarker(className);
    ReloadModuleGroup group = findVisibleGroup(className);
    if (group != null) {
      Class<?> loaded = group.getFirstModule().findClass(className);
      ChangeSet loadedChanges = group.findChangeSet(loaded, changeSet);
      if (loadedChanges != null) {
        return loadedChanges.getVersionedName(loaded);
      } else {
        return className;
      }
    }
    return className;
  }

  @Override
  public String toString() {
    return String.format("%s(%s)", getClass().getSimpleName(), getPrefix());
  }

  /**
   * The first binding stored for a name wins, and later calls for it are ignored. If the previous
   * version stored an equal table, that instance is reused, so versions 2 and 3 can share one
   * object.
   */
  public void putClassBinding(String versionedName, MemberTable binding) {
    versionedName = versionedName.replace('/', '.');
    synchronized (classBindings) {
      if (classBindings.containsKey(versionedName)) {
        return;
      }
      ReloadModule module = findModule(versionedName);
      if (module == null || module.isInitial()) {
        // no earlier version to share the binding with
      } else {
        String previousName = getVersionedName(versionedName, module.getVersion() - 1);
        MemberTable previous = getClassBinding(previousName);
        if (previous != null && previous.equals(binding)) {
          binding = previous;
        }
      }
      classBindings.put(versionedName, binding);
    }
  }

  public MemberTable getClassBinding(String versionedName) {
    synchronized (classBindings) {
      return classBindings.get(versionedName.replace('/', '.'));
    }
  }

  /**
   * Unlike class bindings, field and method bindings overwrite any earlier entry.
   */
  public void putFieldBinding(String className, FieldTable binding) {
    className = className.replace('/', '.');
    synchronized (fieldBindings) {
      fieldBindings.put(className, binding);
    }
  }

  public FieldTable getFieldBinding(String className) {
    synchronized (fieldBindings) {
      return fieldBindings.get(className.replace('/', '.'));
    }
  }

  public void putMethodBinding(String className, ClassNameHolder binding) {
    className = className.replace('/', '.');
    synchronized (methodBindings) {
      methodBindings.put(className, binding);
    }
  }

  public ClassNameHolder getMethodBinding(String className) {
    synchronized (methodBindings) {
      return methodBindings.get(className.replace('/', '.'));
    }
  }

  /**
   * The change set comes from the registry by name, or else must be the current one and match the
   * name, or an exception is thrown. The method returns early when the change set reports this
   * name and loader as already processed.
   */
  public void renameClass(String className, MemberRef existingType, MemberRef renamingType,
      ClassLoader cl) {
    ChangeSet changeSet = ReloadRegistry.getChangeSetByName(className);
    if (changeSet == null) {
      changeSet = ReloadRegistry.getCurrentChangeSet();
      if (ChangeSet.forName(className) != changeSet) {
        throw new IllegalStateException(
            "current reloading change set did not contain versioned class name " + className);
      }
    }
    className = ReloadRegistry.stripMarker(className);
    if (changeSet.isProcessed(className, cl)) {
      return; // Repeated execution
    }
    Set<MemberRef> set;
    // Creates the per-name set under the map lock, so concurrent callers share one set.
    synchronized (renameSets) {
      set = renameSets.get(className);
      if (set == null) {
        set = new HashSetBase<>();
        renameSets.put(className, set);
      }
    }
    if (existingType == null) {
      // With no existing entry, the text after the last $ is replaced by the set size plus one.
      // Example: Foo$7 with two entries already in the set becomes Foo$3, and that rename is
      // recorded.
      int next = set.size();
      String prefix = renamingType.getDescriptor()
          .substring(0, renamingType.getDescriptor().lastIndexOf("$"));
      String renamed = prefix + "$" + (++next);
      changeSet.addRename(renamingType.getDescriptor(), renamed, cl);
      renamingType.setDescriptor(renamed);
      set.add(renamingType);
    } else {
      // An existing entry takes over the renaming type's owner and name, and a rename is recorded
      // only when the descriptors differ.
      existingType.setOwner(renamingType.getOwner());
      existingType.setName(renamingType.getName());
      if (!existingType.getDescriptor().equals(renamingType.getDescriptor())) {
        changeSet.addRename(renamingType.getDescriptor(), existingType.getDescriptor(), cl);
      }
    }
  }

  public boolean hasRenameSet(String className) {
    return renameSets.containsKey(className);
  }

  public void putRenameSet(String className, Set<MemberRef> set) {
    // Replaces any set that renameClass built for the name.
    renameSets.put(className, set);
  }

  public Set<MemberRef> getRenameSet(String className) {
    return renameSets.get(className);
  }

  /**
   * The binary searches below need each per-class list to be sorted by ascending id.
   */
  static final Comparator<ChangeSet> changeSetOrder = new VersionComparator();

  public int getChangeSetCount(Class clazz) {
    synchronized (changeSetsByClass) {
      List<ChangeSet> changeSets = changeSetsByClass.get(clazz);
      return (changeSets == null ? 0 : changeSets.size());
    }
  }

  /**
   * Appends only when changeSet differs from the last entry, so an immediate repeat is ignored. It
   * returns the list size, which is the version number: the first change set gives 1.
   */
  public int addChangeSet(Class clazz, ChangeSet changeSet) {
    if (changeSet == null) {
      throw new RuntimeException(
          "Assert changeset == null for " + clazz);
    }
    synchronized (changeSetsByClass) {
      List<ChangeSet> changeSets = changeSetsByClass.get(clazz);
      if (changeSets == null) {
        changeSets = new ArrayList<ChangeSet>();
        changeSetsByClass.put(clazz, changeSets);
      }
      if (changeSets.isEmpty() || changeSets.get(changeSets.size() - 1) != changeSet) {
        changeSets.add(changeSet);
        ReloadRegistry.addSpecialClass(ReloadRegistry.stripMarkerFromClass(clazz));
        changeSet.addClass(clazz);
      }
      return changeSets.size();
    }
  }

  /**
   * Only an exact match counts. Example: ids [3,5,9] and id 5 return id 3, while id 3 at index 0
   * or a missing id gives null.
   */
  public ChangeSet findPreviousChangeSet(Class<?> clazz, ChangeSet changeSet) {
    synchronized (changeSetsByClass) {
      List<ChangeSet> changeSets = changeSetsByClass.get(clazz);
      if (changeSets == null) {
        return null;
      }
      int result = CollectionUtil.binarySearch(changeSets, changeSet, changeSetOrder);
      if (result <= 0) {
        return null;
      }
      return changeSets.get(result - 1);
    }
  }

  /**
   * A list never exists empty, since addChangeSet appends right after creating it.
   */
  public ChangeSet getFirstChangeSet(Class<?> clazz) {
    synchronized (changeSetsByClass) {
      List<ChangeSet> changeSets = changeSetsByClass.get(clazz);
      if (changeSets == null) {
        return null;
      }
      return changeSets.get(0);
    }
  }

  /**
   * Returns the exact match or the newest older entry, decoding the negative insertion-point
   * result. Example: ids [3,5,9] and id 7 give -3, then 2, then 1, which is id 5; id 2 gives -1,
   * so null.
   */
  public ChangeSet findChangeSet(Class<?> clazz, ChangeSet changeSet) {
    synchronized (changeSetsByClass) {
      List<ChangeSet> changeSets = changeSetsByClass.get(clazz);
      if (changeSets == null) {
        return null;
      }
      int result = CollectionUtil.binarySearch(changeSets, changeSet, changeSetOrder);
      if (result < 0) {
        result = -(result + 1);
        result--;
      }
      if (result < 0) {
        return null;
      }
      return changeSets.get(result);
    }
  }

  /**
   * Same search, but position maps to version as index plus one. Example: ids [3,5,9] and id 7
   * give index 1, so version 2. A class with no change sets, or a change set older than all of
   * them, keeps the plain name.
   */
  public String getVersionedClassName(Class<?> clazz, ChangeSet changeSet) {
    synchronized (changeSetsByClass) {
      List<ChangeSet> changeSets = changeSetsByClass.get(clazz);
      if (changeSets == null) {
        return clazz.getName();
      }
      int result = CollectionUtil.binarySearch(changeSets, changeSet, changeSetOrder);
      if (result < 0) {
        result = -(result + 1);
        result--;
      }
      if (result < 0) {
        return clazz.getName();
      }
      return getVersionedName(clazz.getName(), result + 1);
    }
  }

  public Class<?> findVersionedClass(Class<?> clazz, ChangeSet changeSet) {
    // Builds the name for changeSet's version and searches the modules newest first.
    return findLoadedClass(getVersionedClassName(clazz, changeSet));
  }

  public ChangeSet getChangeSetOf(Class<?> clazz) {
    // Reads the version from clazz's own name but indexes the change sets of its origin class.
    return getVersionedChangeSet(clazz.getName(), VersionUtils.getOriginClass(clazz));
  }

  public ChangeSet getChangeSetByName(String className) {
    String baseName = ReloadRegistry.stripMarker(className);
    // Finds the class this group's loader has loaded under the base name; the version still comes
    // from the full name.
    Class<?> clazz = ClassDefiner3
        .loadedClassOf(getClassLoader2(), baseName.replace('/', '.'));
    return getVersionedChangeSet(className, clazz);
  }

  /**
   * Version n maps to index n-1, the inverse of getVersionedClassName. Unversioned names, version
   * 0 and versions past the list give null. Example: suffix 0002 with three change sets returns
   * the second.
   */
  public ChangeSet getVersionedChangeSet(String fullVersionedName, Class<?> originClass) {
    synchronized (changeSetsByClass) {
      int version = Integer.MIN_VALUE;
      if (fullVersionedName.contains(prefix)) {
        version = Integer.parseInt(fullVersionedName
            .substring(fullVersionedName.lastIndexOf(prefix) + prefix.length()));
      }
      List<ChangeSet> changeSets = changeSetsByClass.get(originClass);
      if (changeSets == null || version <= 0 || version > changeSets.size()) {
        return null;
      }
      return changeSets.get(version - 1);
    }
  }

  public List<ChangeSet> getChangeSets(Class<?> clazz) {
    synchronized (changeSetsByClass) {
      List<ChangeSet> source = changeSetsByClass.get(clazz);
      // Copies the list under the lock, so callers get a snapshot.
      return (source == null ? CollectionUtil.emptyList() : new ArrayList<ChangeSet>(source));
    }
  }
}
