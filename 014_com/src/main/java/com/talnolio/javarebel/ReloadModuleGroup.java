/*
 * Keeps, for one class loader, a list of numbered module versions and the per-class records needed
 * to name, find and order reloaded class versions. Class names are normalised to dotted form with
 * ReloadRegistry.stripMarker applied. A versioned name is the base name plus this group's prefix
 * plus a version number, and parseVersion reads that number back to pick a Module by list index.
 * Groups are linked through mirrored dependency maps, filled from parent loaders and from the
 * superclass and interfaces of each registered class, and dispose unlinks them once the loader is
 * gone. Change sets are appended per class and searched by binary search on their ids.
 */
package com.talnolio.javarebel;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;

public final class ReloadModuleGroup {
  /**
   * Leading text of every per-group prefix built in the constructor; parseVersion only recognises
   * names that contain that full prefix.
   */
  private static final String VERSION_MARKER = "$$M$_jr_";

  /**
   * Shared by every group and filled by the first constructor call that finds it null; the trace
   * calls below check for null, but createModule does not.
   */
  public static CoreLogger log;

  /**
   * Maps a synthetic, versioned class to the non-synthetic class it stands for; entries are added
   * only through addOriginClass.
   */
  private final Map<Class<?>, Class<?>> origBySynth =
      CollectionUtil.synchronizedMap(new DefaultHashMap<Class<?>, Class<?>>());

  /**
   * Return the original (non-versioned) Class for a named mangled Class.
   *
   * @param mangledClass the possibly synthetic class
   * @return the non synthetic Class
   */
  public Class<?> getOriginClass(Class<?> mangledClass) {
    return origBySynth.get(mangledClass);
  }

  public void addOriginClass(Class<?> nonSynthetic, Class<?> synthetic) {
    // Registering the synthetic name first gives its marker-stripped base name a versionMap entry,
    // so hasName and findGroupForName claim it for this group from then on.
    registerVersionName(synthetic.getName());
    origBySynth.put(synthetic, nonSynthetic);
  }

  /**
   * Static, so shared by every group; entries are stored dotted and marker-stripped, and lookups
   * match by exact equality of the equally normalised name.
   */
  private static final Set<String> fixClasses =
      CollectionUtil.synchronizedSet(new HashSetBase<String>());

  /**
   * Register a name to be ignored for versioning.
   * 
   * @param packageName the name to register
   */
  public static void addPackage(String packageName) {
    packageName = ReloadRegistry.stripMarker(packageName).replace('/', '.');
    fixClasses.add(packageName);
  }

  public static boolean isRegisteredPackage(Class<?> c) {
    return isRegisteredPackageName(c.getName());
  }

  /**
   * Return true if the name should be ignored for versioning.
   * 
   * @param className the class name to check
   */
  public static boolean isRegisteredPackageName(String className) {
    className = ReloadRegistry.stripMarker(className).replace('/', '.');
    return fixClasses.contains(className);
  }

  /**
   * Per-group set holding the original names of classes from addIgnoredClass; isIgnoredName
   * normalises the queried name the same way before checking it.
   */
  private final Set<String> ignoredNames = CollectionUtil.synchronizedSet(new HashSetBase<String>());

  /**
   * Add a class name to be ignored for versioning.
   * 
   * @param c the class to ignore
   */
  public void addIgnoredClass(Class<?> c) {
    ignoredNames.add(ReloadRegistry.getOriginalName(c));
  }

  /**
   * Return true if the Class should be ignored for versioning.
   * 
   * @param c the class to check
   */
  public boolean isIgnored(Class<?> c) {
    return isIgnoredName(c.getName());
  }

  /**
   * Return true if the name should be ignored for versioning.
   * 
   * @param className the class name to check
   */
  public boolean isIgnoredName(String className) {
    className = ReloadRegistry.stripMarker(className).replace('/', '.');
    return ignoredNames.contains(className);
  }

  // MODULES
  private final GroupReference ref;
  private final String groupName;
  private final String versionSuffix;

  /**
   * Each createModule call increments this count under the moduleList lock, and it uses the old
   * value as the new module's version, so a module's version equals its index in moduleList.
   */
  private volatile int modCount = 0;
  private volatile Module latest = null;
  private final List<Module> moduleList = CollectionUtil.synchronizedList(new ArrayCollection<Module>());

  /**
   * Both maps are used as ordered sets whose values are always TRUE: X.addDependency(Y) puts Y in
   * X's dependencies and X in Y's reverseDeps, and dispose removes both sides.
   */
  private final Map<ReloadModuleGroup, Boolean> dependencies = CollectionUtil.synchronizedMap(new java.util.LinkedHashMap<ReloadModuleGroup, Boolean>());
  private final Map<ReloadModuleGroup, Boolean> reverseDeps = CollectionUtil.synchronizedMap(new java.util.LinkedHashMap<ReloadModuleGroup, Boolean>());

  /**
   * Marker-stripped base name to a count: registerVersionName seeds 0 and registerClass adds one
   * per registered class, so isShared treats a count above 1 as more than one loaded version.
   */
  private final Map<String, Integer> versionMap = CollectionUtil.synchronizedMap(new DefaultHashMap<String, Integer>());
  /**
   * Caches name resolution results: a key present at all means a result was recorded, and only a
   * TRUE value counts as a positive match for hasName.
   */
  private final Map<String, Boolean> checkedNames = CollectionUtil.synchronizedMap(new DefaultHashMap<String, Boolean>());
  /**
   * Caches one identity hash per original class name, so that every version of a class reports the
   * same identity once the first one has been computed.
   */
  private final Map<String, Integer> idMap = CollectionUtil.synchronizedMap(new DefaultHashMap<String, Integer>());

  /**
   * A plain map, so every read and write of it happens inside synchronized(pathRegistry).
   */
  private final Map<String, LambdaRegistry> pathRegistry = new DefaultHashMap<String, LambdaRegistry>();

  /**
   * Original class name to the newest module whose version of that class changed its
   * non-reloadable base superclass; held weakly so this map does not keep modules alive.
   */
  private final Map<String, WeakReference<Module>> lastMap = CollectionUtil.synchronizedMap(new DefaultHashMap<String, WeakReference<Module>>());
  /**
   * Keys are held weakly by identity. Each value holds weak references to the classes in the key's
   * superclass chain that its previous version's chain did not contain.
   */
  private final Map<Class<?>, Set<WeakReference<Class<?>>>> stackMap = CollectionUtil.synchronizedMap(new WeakIdentityHashMap2<Class<?>, Set<WeakReference<Class<?>>>>());

  /**
   * A plain LinkedHashMap. Every method that uses it synchronizes on it. Each list grows only by
   * appending in addChangeSet, and its position n-1 backs version n.
   */
  private final Map<Class<?>, List<ChangeSet>> changesets = new java.util.LinkedHashMap<Class<?>, List<ChangeSet>>();
  private final Map<String, List<ClassInfo4>> classCommandCache = CollectionUtil.synchronizedMap(new DefaultHashMap<String, List<ClassInfo4>>());

  /**
   * Orders change sets by ascending getId; all binary searches over the per-class lists use it.
   */
  static final Comparator<ChangeSet> COMP = new VersionComparator2();

  /**
   * Create a new ModuleGroup for a ClassLoader.
   * 
   * @param cl classLoader that is always strongly-reachable
   * @param groupName an identifier for this group (for debug purposes)
   */
  public ReloadModuleGroup(ClassLoader cl, String groupName) {
    super();

    if (log == null) {
      log = CoreLogger.getInstance("Modules");
    }

    // Only the weak reference holds the loader, and it is queued on collection so the timer poller
    // can call dispose on this group.
    this.ref = new GroupReference(cl, this);
    this.groupName = groupName;
    // The prefix is the marker, this object's hash as eight hex digits, the low 32 bits of
    // System.nanoTime as eight hex digits, and an underscore; for example, hash 0x1A2B and time
    // bits 0x00C0FFEE give "$$M$_jr_00001A2B00C0FFEE_", and version 3 then appends "3".
    this.versionSuffix = String.format("%s%08X%08X_", VERSION_MARKER, this.hashCode(), Long.valueOf(System.nanoTime() & 0xffffffffL));

    if (log != null && log.isTraceEnabled()) {
      log.trace("ReloadModuleGroup created for {}: {}", MiscUtil.identityToString(cl), this.toString());
    }

    // The groups of the parent loader and of the loader that defined this loader's class both take
    // this new group as a dependency, so getAllReachable from them reaches it.
    ReloadModuleGroup parent = ReloadRegistry.getLoaderModule(cl.getParent());
    if (parent != null) {
      parent.addDependency(this);
    }

    ReloadModuleGroup oldParent = ReloadRegistry.getLoaderModule(cl.getClass().getClassLoader());
    if (oldParent != null) {
      oldParent.addDependency(this);
    }
  }

  /**
   * Return the name of this ModuleGroup.
   * 
   * @return group name
   */
  public String getGroupName() {
    return groupName;
  }

  public String getVersionPrefix() {
    return versionSuffix;
  }

  /**
   * Appends the number after the prefix; for example, version 12 gives prefix + "12".
   */
  String versionSuffix(int version) {
    return getVersionPrefix() + Integer.toString(version);
  }

  /**
   * Return the ClassLoader associated with this ModuleGroup (may be null when it has been GCed).
   */
  public ClassLoader getClassLoader() {
    return ref.get();
  }

  /**
   * Return true if this ModuleGroup knows anything about this class name.
   * 
   * @param className the class name to check
   */
  public boolean hasName(String className) {
    String dottedName = className.replace('/', '.');
    String cleanName = ReloadRegistry.stripMarker(dottedName);
    // The base name counts if it has a versionMap entry; otherwise the exact dotted name counts
    // only if an earlier resolution stored TRUE for it.
    return versionMap.containsKey(cleanName) || isResolvedName(dottedName);
  }

  public boolean isKnownName(String name) {
    // Falls back to the costlier findGroupForName only when no resolution was recorded for the
    // name, so a stored FALSE result ends the search without repeating it.
    return hasName(name) || (!hasResolvedName(name) && findGroupForName(name) != null);
  }

  public boolean hasClassName(Class<?> c) {
    return hasName(c.getName());
  }

  public void registerVersionName(String className) {
    className = className.replace('/', '.');
    className = ReloadRegistry.stripMarker(className);
    Integer existing = versionMap.get(className);
    // Only a missing name is seeded with 0, so a later call never resets a count that
    // registerClass has already raised.
    if (existing == null) {
      versionMap.put(className, 0);
    }
  }

  /**
   * Picks the module from the version encoded in the class name and returns null for names this
   * group does not know. Otherwise it raises the name's count, caches the class in that module,
   * records the superclass hierarchy for non-interfaces, and links the groups of the superclass
   * and interfaces to this group.
   */
  Module registerClass(Class<?> cls) {
    Module m = getModuleByName(cls.getName());
    if (m != null) {
      String clazzName = ReloadRegistry.stripMarker(cls.getName());
      Integer count = versionMap.get(clazzName);
      versionMap.put(clazzName, (count +1));

      m.cacheClass(cls);

      if (!cls.isInterface()) {
        registerSuperclass(cls);
        ReloadModuleGroup superGroup = ReloadRegistry.getLoaderModule(cls.getSuperclass().getClassLoader());
        if ((superGroup != null) && (superGroup != this)) {
          superGroup.addDependency(this);
        }
      }

      Class<?>[] interfaces = cls.getInterfaces();
      if (interfaces != null) {
        Class<?>[] interfaceArray = interfaces;
        int j = interfaces.length;
        for (int k = 0; k < j; k++) {
          Class<?> interfaceClass = interfaceArray[k];
          ReloadModuleGroup interfaceGroup = ReloadRegistry.getLoaderModule(interfaceClass.getClassLoader());
          if ((interfaceGroup != null) && (interfaceGroup != this)) {
            interfaceGroup.addDependency(this);
          }
        }
      }
    }
    return m;
  }

  public int parseVersion(String name) {
    // Unversioned names return Integer.MIN_VALUE, which getModuleAt treats as the first module.
    // For example, "a.Foo" + prefix + "7/x" is cut at the slash to give 7. The last occurrence of
    // the prefix is used, and a non-numeric tail throws NumberFormatException from
    // Integer.parseInt.
    int version = Integer.MIN_VALUE;
    if (name.contains(getVersionPrefix())) {
      String suffix = name.substring(name.lastIndexOf(getVersionPrefix()) + getVersionPrefix().length());
      int index = suffix.indexOf('/');
      if (index != -1) {
        suffix = suffix.substring(0, index);
      }
      version = Integer.parseInt(suffix);
    }
    return version;
  }

  public Module getModuleByName(String className) {
    if (!hasName(className)) {
      return null;
    }
    return getModuleAt(parseVersion(className));
  }

  public String nextVersionName(String baseName, int version) {
    String suffixName = versionedName(baseName, version, false);
    // Only version 0 may legitimately return the clean name unchanged; any higher version
    // producing the same string means no suffix was added, and it is rejected.
    if (baseName.equals(suffixName) && (version > 0)) {
      throw new IllegalStateException("name for next version " + version + " is same as input name " + baseName);
    }
    return suffixName;
  }

  String versionedName(String baseName, int version, boolean force) {
    String cleanName = ReloadRegistry.stripMarker(baseName);

    // Version 0 without force yields the bare name, while force with version 0 appends prefix +
    // "0".
    if ((version == 0) && (force == false)) {
      return cleanName;
    } else if ((cleanName.charAt(0) == '[')) { // strip off trailing ';' for arrays
      // For a descriptor like "[Lcom.Foo;" at version 2, the ';' is removed, the suffix is
      // inserted, and ';' is put back: "[Lcom.Foo" + prefix + "2;".
      String baseName2 = cleanName.substring(0, cleanName.length() - 1);
      return baseName2 + versionSuffix(version) + ";";
    } else {
      return cleanName + versionSuffix(version);
    }
  }

  Module getModuleAt(int index) {
    Module m;
    synchronized (moduleList) {
      // An index past the end creates modules until one reaches it: with two modules and index 4,
      // versions 2, 3 and 4 are created and 4 is returned. An empty list with MIN_VALUE creates
      // just version 0.
      if (moduleList.isEmpty() || (index >= moduleList.size())) {
        Module last;
        while ((last = createModule()).getVersion() < index) {
          ; // spin
        }
        m = last;
      } else if (index <= 0) {
        m = (Module) moduleList.get(0);
      } else {
        m = (Module) moduleList.get(index);
      }
    }
    return m;
  }

  /**
   * Searches only the parents of the start module, not the start module itself, and returns the
   * first one whose cache holds the name mangled for it, or null if none does.
   */
  public Module findVersionOwner(String className, Module startModule) {
    Module owner = null;
    if (startModule == null) {
      startModule = getModuleByName(className);
    }
    className = className.replace('/', '.');

    Module parent = startModule.getParent();
    while (parent != null) {
      String searchName = parent.mangleName(className);
      Class<?> found = parent.getCachedClass(searchName);
      if (found != null) {
        owner = parent;
        break;
      }
      parent = parent.getParent();
    }
    return owner;
  }

  public Class<?> findLatestClass(Class<?> c) {
    Module definingModule = ReloadRegistry.getDefiningModule(c);
    return findClassIn(c, definingModule, true);
  }

  /**
   * Walks the same parent chain as findVersionOwner by the class's original name. With cachedOnly
   * it consults module caches; otherwise it asks each parent module's loader.
   */
  public Class<?> findClassIn(Class<?> start, Module definingModule, boolean cachedOnly) {
    if (definingModule == null) {
      return null;
    }

    String baseName = ReloadRegistry.getOriginalName(start);

    Module parent = definingModule.getParent();
    while (parent != null) {
      String searchName = parent.mangleName(baseName);
      Class<?> found = cachedOnly ? parent.getCachedClass(searchName) : parent.loadFromLoader(searchName);
      if (found != null) {
        return found;
      }
      parent = parent.getParent();
    }
    return null;
  }

  public Set<ReloadModuleGroup> getDependencies() {
    Set<ReloadModuleGroup> copy;
    synchronized (dependencies) {
      copy = new HashSetBase<ReloadModuleGroup>(dependencies.keySet());
    }
    return copy;
  }

  public Set<ReloadModuleGroup> getDependents() {
    Set<ReloadModuleGroup> copy;
    synchronized (reverseDeps) {
      copy = new HashSetBase<ReloadModuleGroup>(reverseDeps.keySet());
    }
    return copy;
  }

  public Set<ReloadModuleGroup> getAllReachable() {
    Set<ReloadModuleGroup> reachable = new HashSetBase<ReloadModuleGroup>();
    collectReachable(reachable, this);
    return reachable;
  }

  /**
   * Depth-first over dependency snapshots; the membership check both skips repeats and stops
   * cycles, and the starting group itself is always included.
   */
  private static void collectReachable(Set<ReloadModuleGroup> reachable, ReloadModuleGroup group) {
    if (!reachable.contains(group)) {
      reachable.add(group);
      for (ReloadModuleGroup dep : group.getDependencies()) {
        collectReachable(reachable, dep);
      }
    }
  }

  void addDependency(ReloadModuleGroup group) {
    // put returns the old value, so only a first link is logged; the reverse entry is written
    // every time, which keeps both maps mirrored without changing an existing entry.
    Boolean existing = dependencies.put(group, Boolean.TRUE);
    if (existing == null) {
      if (log != null && log.isTraceEnabled()) {
        log.trace("Adding group Dependency between '{}' and '{}'", this.toString(), group.toString());
      }
    }
    group.reverseDeps.put(this, Boolean.TRUE);
  }

  public boolean hasResolvedName(String className) {
    return checkedNames.containsKey(className);
  }

  public boolean isResolvedName(String className) {
    Boolean ret = checkedNames.get(className);
    return ret == Boolean.TRUE;
  }

  public void setResolved(String className, boolean matches) {
    checkedNames.put(className, matches);
  }

  void setLatest(Module latest, boolean yes) {
    // Only a true flag replaces the latest module; createModule is the only caller shown, and it
    // always passes true.
    if (yes) {
      this.latest = latest;
    }
  }

  /**
   * Free all references in the ModuleGroup. Used by classloader / group GC.
   */
  final void dispose() {
    // By the time the poller calls this the loader has normally been collected, so loader may be
    // null when handed to the registry.
    ClassLoader loader = ref.get();

    // remove the loader from the registry
    ReloadRegistry.removeLoaderModule(this, loader);

    // Snapshots are used here so that other groups stop pointing at this one before its own maps
    // are cleared; clearing first would leave the other groups' entries with nothing to find them
    // by.
    for (ReloadModuleGroup dep : getDependencies()) {
      dep.reverseDeps.remove(this);
    }
    for (ReloadModuleGroup rev : getDependents()) {
      rev.dependencies.remove(this);
    }

    this.dependencies.clear();
    this.reverseDeps.clear();
    this.moduleList.clear();
    this.stackMap.clear();
  }

  public Module getLatestModule() {
    return latest;
  }

  public Module getFirstModule() {
    return getModuleAt(0);
  }

  @Deprecated
  public List<Module> getModules() {
    List<Module> list;
    synchronized (moduleList) {
      list = java.util.Arrays.asList((Module[]) moduleList.toArray(new Module[moduleList.size()]));
    }
    return list;
  }

  public int getVersionCount() {
    return modCount;
  }

  public boolean hasMultipleVersions() {
    return modCount > 1;
  }

  public Module getPreviousModule(Module mod) {
    // Relies on a module's version being its list index: version 0 has no predecessor, and version
    // n maps to index n-1.
    int prev = mod.getVersion() - 1;
    if (prev < 0) {
      return null;
    }
    return moduleList.get(prev);
  }

  public Module getLatestFor(Class<?> cls) {
    WeakReference<Module> ref = lastMap.get(ReloadRegistry.getOriginalName(cls));
    return ref != null ? ref.get() : null;
  }

  private Class<?> findBaseSuperclass(Class<?> refClass) {
    Class<?> current = refClass.getSuperclass();
    // Climbs while each ancestor has a defining module, so it stops at the first ancestor that is
    // not versioned, or at Reloadable, Object or null.
    while ((current != null) && (current != Reloadable.class) && (current != Object.class) && (ReloadRegistry.getDefiningModule(current) != null)) {
      current = current.getSuperclass();
    }
    return current;
  }

  private void registerSuperclass(Class<?> refClass) {
    Module module = ReloadRegistry.getDefiningModule(refClass);
    // Loads the previous version of refClass through the parent modules' loaders; interfaces and
    // classes with no earlier version get no hierarchy record.
    Class<?> parent = findClassIn(refClass, module, false);
    if (parent != null && !parent.isInterface()) {
      updateSuperclassChain(refClass, parent);
      updateHierarchy(refClass, parent);
    }
  }

  private void updateSuperclassChain(Class<?> refClass, Class<?> matchedParent) {
    Class<?> baseParent = findBaseSuperclass(matchedParent);
    Class<?> baseRef = findBaseSuperclass(refClass);
    // When the first non-versioned ancestor differs between old and new versions, the superclass
    // chain has changed, so the new class's module is recorded as the latest for that name.
    if (baseParent != baseRef) {
      updateLatest(refClass, ReloadRegistry.getDefiningModule(refClass));
    }
  }

  private void updateLatest(Class<?> ref, Module definingModule) {
    Module currentLast = getLatestFor(ref);
    // Only a strictly newer module replaces the recorded one, and the module is frozen when it is
    // recorded.
    if ((currentLast == null) || (currentLast.getVersion() < definingModule.getVersion())) {
      lastMap.put(ReloadRegistry.getOriginalName(ref), new WeakReference<Module>(definingModule));
      definingModule.freeze();
    }
  }

  private void updateHierarchy(Class<?> refClass, Class<?> matchedParent) {
    List<Class<?>> superclassList = new ArrayList<Class<?>>();
    Class<?> current = refClass;
    // Collects refClass and its ancestors, stopping before Reloadable or Object, then removes
    // every class on the old version's chain. For example, new C extends B2 extends A and old C'
    // extends A gives [C, B2, A] minus [C', A], which is [C, B2].
    while (true) {
      superclassList.add(current);
      current = current.getSuperclass();
      if ((current == Reloadable.class) || (current == Object.class)) {
        break;
      }
    }
    do {
      superclassList.remove(matchedParent);
      matchedParent = matchedParent.getSuperclass();
    } while ((matchedParent != Reloadable.class) && (matchedParent != Object.class));

    storeHierarchy(refClass, superclassList);
  }

  private void storeHierarchy(Class<?> refClass, Collection<Class<?>> superclassList) {
    // An empty difference stores nothing, leaving any earlier entry for refClass in place.
    if (superclassList.isEmpty()) {
      return;
    }
    Set<WeakReference<Class<?>>> refs = new HashSetBase<WeakReference<Class<?>>>(superclassList.size());
    for (Class<?> sup : superclassList) {
      refs.add(new WeakReference<Class<?>>(sup));
    }
    stackMap.put(refClass, refs);
  }

  public Set<Class<?>> getHierarchyClasses(Class<?> orig) {
    Set<WeakReference<Class<?>>> refs = stackMap.get(orig);
    if (refs == null) {
      return CollectionUtil.emptySet();
    }
    Set<Class<?>> ret = new HashSetBase<Class<?>>(refs.size());
    // A reference cleared by the collector contributes null to the returned set.
    for (WeakReference<Class<?>> ref : refs) {
      ret.add(ref.get());
    }
    return ret;
  }

  /**
   * Locks both this group and the list, so the version taken from modCount, the append and the
   * increment happen together and versions stay equal to list indexes.
   */
  synchronized Module createModule() {
    Module module;
    synchronized (moduleList) {
      module = new Module(this, modCount);
      setLatest(module, true);
      moduleList.add(module);
      modCount++;

      ReloadRegistry.registerModule(module);

      if (log.isTraceEnabled()) {
        log.trace("Finalizing {}", module.toString());
      }
    }

    return module;
  }

  public int getClassIdentity(Class<?> clazz) {

    String className = ReloadRegistry.getOriginalName(clazz);
    Integer ret = idMap.get(className);
    if (ret == null) {
      // For a versioned class, the first module's loader is asked for the original class so every
      // version shares its identity hash; if that lookup fails, the versioned class's own hash is
      // cached instead.
      if (!className.equals(clazz.getName())) {
        Class<?> firstClass = getFirstModule().loadFromLoader(className);
        if (firstClass != null) {
          clazz = firstClass;
        }
      }

      ret = System.identityHashCode(clazz);
      idMap.put(className, ret);
    }
    return ret;
  }

  Module getModuleFor(Class<?> cls) {
    return hasClassName(cls) ? getModuleByName(cls.getName()) : null;
  }

  public boolean isShared(Class<?> cls) {
    // Nothing counts as shared in the registry's initial state; afterwards only a name registered
    // more than once does.
    if (ReloadRegistry.isInitialState()) {
      return false;
    }
    Integer verCount = versionMap.get(ReloadRegistry.getOriginalName(cls));
    if (verCount != null && verCount > 1) {
      return true;
    }
    return false;
  }

  public Class<?> findClassByName(String origName) {
    synchronized (moduleList) {
      // Scans from the newest module back to the first, returning the first class a module's
      // loader yields for its mangled form of the name.
      for (int i = moduleList.size() - 1; i >= 0; i--) {
        Module module = moduleList.get(i);
        String mangledName = module.mangleName(origName);
        Class<?> verClass = module.loadFromLoader(mangledName);
        if (verClass != null) {
          return verClass;
        }
      }
      return null;
    }
  }

  public ArrayCollection<Class<?>> getOtherClasses(Class<?> searchClass) {
    ArrayCollection<Class<?>> list = new ArrayCollection<Class<?>>();
    synchronized (moduleList) {
      for (Module m : moduleList) {
        String name = m.mangleClassName(searchClass);
        Class<?> c = m.getCachedClass(name);
        if (c != null && c != searchClass) {
          list.add(c);
        }
      }
    }
    return list;
  }

  public ArrayCollection<Reloadable> getOtherVersions(Reloadable r) {
    ArrayCollection<Reloadable> list = new ArrayCollection<Reloadable>();
    synchronized (moduleList) {
      for (Module m : moduleList) {
        Reloadable r2 = m.lookupTarget(r, false, false);
        if (r2 != null && r != r2) {
          list.add(r2);
        }
      }
    }
    return list;
  }

  public ReloadModuleGroup findGroupForName(String className) {
    String cleanName = ReloadRegistry.stripMarker(className.replace('/', '.'));

    // A name already counted in versionMap is owned here without any loading.
    if (versionMap.containsKey(cleanName)) {
      return this;
    }

    // Tries the name as resolved for the first module, then for the latest. A loaded non-interface
    // belongs here only if it implements ReloadMarker, and an interface belongs to its defining
    // module's group if that group knows the name.
    String myResult = resolveName(getFirstModule(), className);
    Class<?> myClass = getFirstModule().loadFromLoader(myResult);

    if (myClass == null) {
      myResult = resolveName(getLatestModule(), className);
      myClass = getLatestModule().loadFromLoader(myResult);
    }

    if (myClass != null) {
      if (!myClass.isInterface()) {
        return ReloadMarker.class.isAssignableFrom(myClass) ? this : null;
      } else {
        Module m = ReloadRegistry.getDefiningModule(myClass);
        if (m != null) {
          return m.getContainer().hasName(cleanName) ? m.getContainer() : null;
        }
      }
    }
    // FALSE is recorded only when no class was loaded or an interface had no defining module; the
    // other null returns above store nothing.
    setResolved(className.replace('/', '.'), false);
    return null;
  }

  public ReloadModuleGroup findGroupForResource(String resourceName) {
    resourceName = resourceName.replace('/', '.');
    if (ReloadRegistry.isSystemClass(resourceName)) {
      return null;
    }
    if (versionMap.containsKey(resourceName)) {
      return this;
    }
    ClassLoader cl = getClassLoader();
    // Considers only classes this loader has already loaded, so the lookup itself does not trigger
    // class loading.
    Class<?> c = ClassLoaderReflection.findLoadedClass(cl, resourceName);
    if (c == null) {
      return null;
    }
    Module m = ReloadRegistry.getDefiningModule(c);
    return m != null ? m.getContainer() : null;
  }

  public ReloadModuleGroup findGroupForResourcePath(final String origResource) {
    String resourceName = origResource.replace('/', '.');

    if (ReloadRegistry.isSystemClass(resourceName)) {
      return null;
    }

    ArrayCollection<ReloadModuleGroup> owners = new ArrayCollection<ReloadModuleGroup>();
    // Each reachable group whose runtime has the resource becomes an owner. A non-file URL drops
    // the group unless the rebel.packages property is set, and a ClassLoadingException adds it
    // only when that property is set.
    for (ReloadModuleGroup group : getAllReachable()) {
      ClassLoader moduleLoader = group.getClassLoader();
      ResourceRuntime agent = ClassLoaderRuntimeRegistry.getRuntime(moduleLoader);
      if (agent != null) {
        try {
          Resource entry = agent.getResourceByName(resourceName.replace('/', '.'));
          if (entry != null) {
            URL url = entry.toURL();
            if (!ResourceUtils.isFileURL(url) && System.getProperty("rebel.packages") == null) {
              owners.remove(group);
            } else {
              owners.add(group);
            }
          }
        } catch (ClassLoadingException e) {
          if (System.getProperty("rebel.packages") != null) {
            owners.add(group);
          }
        }
      }
    }

    if (owners.isEmpty()) {
      return null;
    }
    ReloadModuleGroup ret;
    if (owners.size() == 1) {
      ret = owners.get(0);
    } else {
      // prefer this group, then the others in discovery order
      java.util.Deque<ReloadModuleGroup> deq = new java.util.ArrayDeque<ReloadModuleGroup>();
      for (ReloadModuleGroup group : owners) {
        if (group == this) {
          deq.addFirst(group);
        } else {
          deq.addLast(group);
        }
      }
      ret = null;
      for (ReloadModuleGroup group : deq) {
        try {
          Class<?> result = Class.forName(resourceName.replace('/', '.'), false, group.getClassLoader());
          if (result != null) {
            ret = group;
            break;
          }
        } catch (Throwable ex) {
        }
      }
      if (ret == null) {
        ret = owners.get(0);
      }
    }
    return ret;
  }

  String resolveName(Module owner, String className) {
    className = ReloadRegistry.stripMarker(className);
    // When a group owns the name, the owner module's counterpart in that group supplies the
    // mangled name; otherwise the marker-stripped name is returned as is.
    ReloadModuleGroup group = findGroupForResource(className);
    if (group != null) {
      Module toModule = owner.migrateTo(group);
      return toModule.mangleName(className);
    }
    return className;
  }

  String resolveNameForChangeSet(Module owner, String className, ChangeSet changeSet) {
    if (changeSet == null) {
      return className;
    }
    className = ReloadRegistry.stripMarker(className);
    // Looks up the class in the owning group's first module, then names the version of it matching
    // the newest change set at or before the given one; with no match the plain name is returned.
    ReloadModuleGroup ret = findGroupForResourcePath(className);
    if (ret != null) {
      Class<?> foundClass = ret.getFirstModule().loadFromLoader(className);
      ChangeSet found = ret.findChangeSetAtOrBefore(foundClass, changeSet);
      if (found != null) {
        return found.getClassName(foundClass);
      }
      return className;
    }
    return className;
  }

  @Override
  public String toString() {
    return String.format("%s(%s)", getClass().getSimpleName(), this.getVersionPrefix());
  }

  public ClassInfo getSourceForName(String className) {
    LambdaRegistry path = getDescriptor(className);
    return path != null ? path.getClassInfo() : null;
  }

  public MethodInfos getResourceSourceForName(String className) {
    LambdaRegistry path = getDescriptor(className);
    return path != null ? path.getClassInfo2() : null;
  }

  public void registerDescriptor(String className, LambdaRegistry pe) {
    className = className.replace('/', '.');
    synchronized (pathRegistry) {
      // The first descriptor registered for a name is kept and later ones are ignored; a scan is
      // scheduled only for that first one, when the name has no magic suffix and the descriptor
      // lists member names.
      if (!pathRegistry.containsKey(className)) {
        pathRegistry.put(className, pe);
        if (!MethodNameUtil.hasMagicSuffix(className) && pe.hasMemberNames()) {
          InnerClassScanner.scheduleScan(this, pe);
        }
      }
    }
  }

  public LambdaRegistry getDescriptor(String className) {
    LambdaRegistry descriptor = null;
    className = className.replace('/', '.');
    synchronized (this.pathRegistry) {
      descriptor = this.pathRegistry.get(className);
    }
    return descriptor;
  }

  public boolean hasDependencyList(String className) {
    return classCommandCache.get(className) != null;
  }

  public void setDependencyList(String className, List<ClassInfo4> classCommands) {
    classCommandCache.put(className, classCommands);
  }

  public void addDependencyEntry(String superclassName, ClassInfo4 classCommand) {
    List<ClassInfo4> cmds = classCommandCache.get(superclassName);
    // Creates the list on first use, then appends the command and stores the list under the
    // superclass name.
    if (cmds == null) {
      cmds = new ArrayCollection<ClassInfo4>();
    }
    cmds.add(classCommand);
    classCommandCache.put(superclassName, cmds);
  }

  public List<ClassInfo4> getDependencyEntries(String className) {
    List<ClassInfo4> infos = classCommandCache.get(className);
    // On a cache miss, builds one entry per member name of the descriptor; a member without its
    // own descriptor gets an empty signature and the object class name. The result is cached even
    // when empty, so it is built once per name unless setDependencyList replaces it.
    if (infos == null) {
      infos = new ArrayCollection<ClassInfo4>();
      LambdaRegistry regPath = getDescriptor(className);
      if (regPath != null) {
        for (String superName : regPath.getMemberNames()) {
          LambdaRegistry superPath = getDescriptor(superName);
          if (superPath != null) {
            infos.add(new ClassInfo4(superPath.getSignature(), superPath.getSourceFile(), superName, superPath));
          } else {
            infos.add(new ClassInfo4("", ClassNameConstants.objectName, superName, superPath));
          }
        }
      }
      classCommandCache.put(className, infos);
    }

    return infos;
  }

  // changesets
  public int getChangeSetCount(Class<?> c) {
    int size = 0;
    synchronized (changesets) {
      List<ChangeSet> list = changesets.get(c);
      if (list != null) {
        size = list.size();
      }
    }
    return size;
  }

  
  /**
   * Returns the list size, which is the version number this change set now backs. For example,
   * with [a, b], adding b again returns 2 with no other effect, and adding c returns 3.
   */
  public int addChangeSet(Class<?> c, ChangeSet changeSet) {

    if (changeSet == null) {
      throw new RuntimeException("Assert changeset == null for " + c);
    }

    synchronized (changesets) {
      List<ChangeSet> list = changesets.get(c);
      if (list == null) {
        list = new ArrayCollection<ChangeSet>();
        changesets.put(c, list);
      }

      // the same change set is not added twice in a row
      if (!list.isEmpty() && list.get(list.size() - 1) == changeSet) {
        return list.size();
      }

      list.add(changeSet);

      ReloadRegistry.addVersionedName(ReloadRegistry.getOriginalName(c));

      changeSet.addKnownClass(c);

      return list.size();
    }
  }

  public ChangeSet getPreviousChangeSet(Class<?> c, ChangeSet changeSet) {
    synchronized (changesets) {
      List<ChangeSet> list = changesets.get(c);
      if (list == null) {
        return null;
      }
      // A match at index 0, or any negative result, means there is no earlier change set.
      int idx = CollectionUtil.binarySearch(list, changeSet, COMP);
      if (idx <= 0) {
        return null;
      }
      return list.get(idx - 1);
    }
  }

  public ChangeSet getFirstChangeSet(Class<?> c) {
    synchronized (changesets) {
      List<ChangeSet> list = changesets.get(c);
      if (list == null) {
        return null;
      }
      return list.get(0);
    }
  }
  
  public ChangeSet findChangeSetAtOrBefore(Class<?> gonnaUse, ChangeSet changeSet) {
    synchronized (changesets) {
      List<ChangeSet> list = changesets.get(gonnaUse);
      if (list == null)
        return null;
      // A negative result is read as -(insertion point) - 1, and the entry just before that point
      // is chosen. For example, with ids [3, 7, 9], searching 8 gives insertion point 2 and
      // returns id 7, while searching 2 gives -1 and returns null.
      int idx = CollectionUtil.binarySearch(list, changeSet, COMP);
      if (idx < 0) {
        int insertIdx = -(idx + 1);
        idx = insertIdx - 1;
      }
      return idx < 0 ? null : list.get(idx);
    }
  }

  public String getVersionNameFor(Class<?> clazz, ChangeSet changeSet) {
    synchronized (changesets) {
      List<ChangeSet> list = changesets.get(clazz);
      if (list == null) {
        return clazz.getName();
      }
      int idx = CollectionUtil.binarySearch(list, changeSet, COMP);
      if (idx < 0) {
        int insertIdx = -(idx + 1);
        idx = insertIdx - 1;
      }
      // The list index plus one is the version: with ids [3, 7, 9] and search id 8, index 1 gives
      // version 2, so the name gains prefix + "2".
      return idx < 0 ? clazz.getName() : nextVersionName(clazz.getName(), idx + 1);
    }
  }

  public Class<?> findClassForChangeSet(Class<?> clazz, ChangeSet changeSet) {
    String versionName = getVersionNameFor(clazz, changeSet);
    return findClassByName(versionName);
  }

  public ChangeSet getChangeSetForClass(Class<?> c) {
    return getChangeSetByName(c.getName(), VersionResolver.getOriginClass(c));
  }
  
  public ChangeSet getChangeSetForName(String className) {
    String cleanName = ReloadRegistry.stripMarker(className).replace('/', '.');
    // Uses the first module's cached class for the clean name, otherwise a class this loader has
    // already loaded, as the key for the change set lookup.
    Class<?> orig = getModuleAt(0).getCachedClass(cleanName);
    if (orig == null) {
      orig = ClassLoaderReflection.findLoadedClass(getClassLoader(), cleanName);
    }
    return getChangeSetByName(className, orig);
  }

  public ChangeSet getChangeSetByName(String className, Class<?> orig) {
    synchronized (changesets) {
      int version = parseVersion(className);
      List<ChangeSet> list = changesets.get(orig);
      // Version n maps to list entry n-1, as numbered by addChangeSet; unversioned names
      // (MIN_VALUE), version 0, or a version past the end return null.
      if (list == null || version <= 0 || version > list.size()) {
        return null;
      }
      return list.get(version - 1);
    }
  }

  public List<ChangeSet> getChangeSets(Class<?> clazz) {
    List<ChangeSet> list;
    synchronized (changesets) {
      List<ChangeSet> existing = changesets.get(clazz);
      // Returns a copy made under the lock, so callers may iterate it while other threads add
      // change sets.
      list = existing == null ? CollectionUtil.emptyList() : new ArrayCollection<ChangeSet>(existing);
    }
    return list;
  }
}
