/*
 * Static registry behind class reloading: it maps class loaders to ReloadModuleGroups, module
 * version strings to modules, and original base classes to their known subtypes, and it drives
 * each reload cycle. reloadClasses runs prepareReload (new pending change set), computeReloadSet
 * (expands the request to a fixed point and attaches the pending change set), then commitReload
 * (makes it the committed one and flips classes). Class-loading hooks onClassDefined and
 * onClassLoaded link new classes into the subtype map and, depending on whether a change set is
 * pending or committed, collect them or apply changes at once. The reload entry points are
 * synchronized on the class, while the maps and sets use their own synchronized wrappers or the sm
 * lock.
 */
package com.talnolio.javarebel;

import com.talnolio.GetDefiningClass;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zeroturnaround.javarebel.Resource;

public final class ReloadRegistry {

  /**
   * Created lazily by prepareReload, onClassLoaded and flipReloaded, so it can still be null in
   * paths that run before any of those.
   */
  private static CoreLogger logger;

  /**
   * Names containing this marker are versioned names; stripMarker cuts everything from its last
   * occurrence to get the original name.
   */
  public static final String MODULE_MARKER = "$$M$_jr_";

  /**
   * Raised once per prepareReload; 0 means nothing was reloaded yet, and the value 2 triggers
   * IntermediateCollector in commitReload.
   */
  private static volatile int reloadCount = 0;

  /**
   * Lookups go through getLoaderModule, which first maps a loader to its origin via
   * VersionResolver, while inserts and removals use the loader as given.
   */
  private static final Map<ClassLoader, ReloadModuleGroup> loaderModules = CollectionUtil.synchronizedMap(new WeakIdentityHashMap2<ClassLoader, ReloadModuleGroup>(32));

  /**
   * Values are WeakReferences, so findModuleForName can return null for a module that is no longer
   * reachable; entries are dropped in removeLoaderModule.
   */
  private static final Map<String, WeakReference<Module>> moduleById = CollectionUtil.synchronizedMap(new DefaultHashMap<String, WeakReference<Module>>(32));

  /**
   * Filled by addPendingName and consumed by onClassDefined or onClassLoaded once a class of that
   * name appears.
   */
  private static final Set<String> pendingNames = CollectionUtil.synchronizedSet(new HashSetBase<String>());

  /**
   * Classes seen while a change set is pending; commitReload adds them to the reload set, attaches
   * the change set to each and then clears this set.
   */
  private static final Set<Class<?>> pendingClasses = CollectionUtil.synchronizedSet(new HashSetBase<Class<?>>());

  public static ReloadModuleGroup getModuleForObject(Reloadable object) {
    return object == null ? null : getLoaderModule(object.getClass().getClassLoader());
  }

  public static ReloadModuleGroup getLoaderModule(final ClassLoader loader) {
    if(loader == null) {
      return null;
    }
    // Versioned loaders resolve to their origin loader here, so all of them share the origin's
    // module group.
    final ReloadModuleGroup module = loaderModules.get((ClassLoader) VersionResolver.getOrigin(loader));
    return module;
  }

  /**
   * Values are copied while holding the loaderModules monitor, the same one
   * getOrCreateLoaderModule and findModuleForName take, and only weak references are handed back
   * to the caller.
   */
  public static java.util.Set<java.lang.ref.WeakReference<ReloadModuleGroup>> getAllModules() {
    java.util.Set<java.lang.ref.WeakReference<ReloadModuleGroup>> out = new HashSetBase<java.lang.ref.WeakReference<ReloadModuleGroup>>();
    synchronized(loaderModules) {
      List<ReloadModuleGroup> values = new ArrayCollection<ReloadModuleGroup>(loaderModules.values());
      for (Iterator<ReloadModuleGroup> iterator = values.iterator(); iterator.hasNext();) {
        ReloadModuleGroup current = iterator.next();
        out.add(new WeakReference<ReloadModuleGroup>(current));
      }
    }
    return out;
  }

  /**
   * The count is raised before anything else so getReloadCount already reflects this reload;
   * creating pendingChangeSet last switches the class-loading hooks into collecting mode.
   */
  private static void prepareReload() {
    reloadCount ++;
    if(ReloadState.beforeReload()) {
      RetransformTransformer.retransformCore();
      ReloadState.afterReload();
    }
    if(logger == null) {
      logger = CoreLogger.getInstance("Modules");
    }
    pendingChangeSet = new ChangeSet();
  }

  /**
   * remove returns true only when the name was pending, so a pending class defined during an open
   * reload moves from pendingNames to pendingClasses exactly once.
   */
  public static void onClassDefined(Class<?> cls) {
    linkSupertypes(cls);
    if(pendingChangeSet != null) {
      if(pendingNames.remove(cls.getName())) {
        pendingClasses.add(cls);
      }
    }
  }

  /**
   * Maps an original base class to the subtypes linked to it; the Boolean values are always true,
   * so each inner map acts as a set. All access holds the sm monitor.
   */
  final static Map<Class<?>, java.util.Map<Class<?>, Boolean>> sm = new WeakIdentityHashMap2<Class<?>, Map<Class<?>,Boolean>>();

  /**
   * Set at the end of commitReload; remains null until the first reload completes.
   */
  private static ChangeSet committedChangeSet;
  /**
   * Non-null only between prepareReload and commitReload.
   */
  private static ChangeSet pendingChangeSet;

  /**
   * A class with no defining module, or defined by Module.root, gets no change sets and is never
   * flipped.
   */
  private static boolean isUnmanagedClass(final Class<?> cls) {
    Module definingModule = getDefiningModule(cls);
    return definingModule == null || definingModule == Module.root;
  }
  static void registerModule(Module module) {
    moduleById.put(module.getVersionString(), new WeakReference<Module>(module));
  }
  /**
   * A pending name is linked and either queued (reload open) or given the committed change set and
   * flipped at once. Any other class in a managed loader whose supertypes are reloaded inherits
   * their change sets, unless its origin is already reloaded. The final block flips a class that
   * is not the current version of its origin and not yet reloaded.
   */
  public static void onClassLoaded(final Class<?> cls) {
    if(pendingNames.contains(cls.getName())) {
      linkSupertypes(cls);
      if(pendingChangeSet != null) {
        pendingClasses.add(cls);
      } else if(committedChangeSet != null) {
        final ReloadModuleGroup loaderModule = getLoaderModule(cls.getClassLoader());
        Class<?> origin = VersionResolver.getOriginClass(cls);
        loaderModule.addChangeSet(origin, committedChangeSet);
        flipReloaded(CollectionUtil.singleton(cls));
      }
      // Runs in both pending and committed cases, so the same name is not handled again on a later
      // load.
      pendingNames.remove(cls.getName());
      return;
    }
    ReloadModuleGroup loaderModule = getLoaderModule(cls.getClassLoader());
    // When the origin class is already reloaded it already carries change sets, so propagating
    // those of its bases is skipped.
    boolean definedOnly = GetDefiningClass.isReloaded(VersionResolver.getOriginClass(cls));
    if(loaderModule != null && linkSupertypes(cls)) {
      if(pendingChangeSet == null && !definedOnly) {
        propagateChange(cls);
      }
    }
    if(VersionResolver.getCurrentClass(VersionResolver.getOriginClass(cls)) != cls  && !GetDefiningClass.isReloaded(cls)) {
      if(logger == null) {
        logger = CoreLogger.getInstance("Modules");
      }
      logger.info("Flipping special " +cls.getName());
      // Classes whose name carries the module marker are flipped without the retransform done by
      // clearTypeCaches.
      if(!cls.getName().contains(MODULE_MARKER)) {
        clearTypeCaches(CollectionUtil.singleton(cls));
      }
      GetDefiningClass.flipReloaded(cls);
    }
  }

  /**
   * Gathers the change sets of every reloaded type in the class's hierarchy (the class itself
   * included), drops duplicates through the set, sorts them with ReloadModuleGroup.COMP and
   * attaches them to the class in that order before flipping it.
   */
  private static void propagateChange(final Class<?> cls) {
    final Set<Class<?>> baseTypes = new HashSetBase<Class<?>>();
    collectHierarchy(cls, baseTypes);
    final Set<ChangeSet> baseChangeSets = new HashSetBase<ChangeSet>();
    for(final Class<?> baseCls: baseTypes) {
      if(GetDefiningClass.isReloaded(baseCls)) {
        ReloadModuleGroup loaderModule = getLoaderModule(baseCls.getClassLoader());
        baseChangeSets.addAll(loaderModule.getChangeSets(baseCls));
      }
    }

    ReloadModuleGroup loaderModule = getLoaderModule(cls.getClassLoader());
    List<ChangeSet> changeSets = new ArrayCollection<ChangeSet>(baseChangeSets);
    CollectionUtil.sort(changeSets, ReloadModuleGroup.COMP);
    for(final ChangeSet changeSet: changeSets) {
      loaderModule.addChangeSet(cls, changeSet);
    }
    flipReloaded(CollectionUtil.singleton(cls));
  }
  /**
   * Depth-first walk over superclasses and all interfaces; a type reached along several paths is
   * added once because baseTypes is a set. Interfaces have a null superclass, which ends that
   * branch.
   */
  private static void collectHierarchy(final Class<?> cls, final Set<Class<?>> baseTypes) {
    if(cls == null || cls == Object.class) {
      return;
    }
    baseTypes.add(cls);
    collectHierarchy(cls.getSuperclass(), baseTypes);
    for(final Class<?> iface: cls.getInterfaces()) {
      collectHierarchy(iface, baseTypes);
    }
  }
  /**
   * onClassLoaded runs first so the class is linked and, if needed, flipped before its module is
   * looked up.
   */
  public static Module getModuleForClass(Class<?> cls) {
    onClassLoaded(cls);
    ReloadModuleGroup loaderModule = getLoaderModule(cls.getClassLoader());
    // Classes whose name holds both "$Proxy" and the module marker bypass the group lookup: root
    // when reloaded, null otherwise.
    if(cls.getName().contains("$Proxy") && cls.getName().contains(MODULE_MARKER)) {
      if(GetDefiningClass.isReloaded(cls)) {
        return Module.root;
      } else {
        return null;
      }
    }
    if(loaderModule == null) {
      return null;
    }
    return loaderModule.getModuleFor(cls);
  }
  /**
   * Records the class's original as a subtype of its direct superclass, each direct interface and
   * the base named by getBaseClassName (found in the class's loader, else its parent). Returns
   * true when a direct supertype, or its origin, is reloaded; the base-class link does not change
   * the result.
   */
  private static boolean linkSupertypes(final Class<?> cls) {
    boolean superTypeChanged = false;
    final Class<?> origCls = getOriginalClass(cls);
    Class<?> superClass = cls.getSuperclass();
    final Class<?>[] interfaces = cls.getInterfaces();
    if(superClass != null) {
      superTypeChanged |= addSubtype(superClass, origCls);
      superTypeChanged |= GetDefiningClass.isReloaded(superClass);
    }

    Class<?> sCls;
    for(final Class<?> iface: interfaces) {
      superTypeChanged |= addSubtype(iface, origCls);
      superTypeChanged |= GetDefiningClass.isReloaded(iface);
    }
    final String sourceClass = getBaseClassName(cls);
    if(sourceClass != null) {
      sCls = ClassLoadingHooks.findLoadedClass(cls.getClassLoader(), sourceClass);
      if(sCls == null && cls.getClassLoader() != null && cls.getClassLoader().getParent() != null) {
        sCls = ClassLoadingHooks.findLoadedClass(cls.getClassLoader().getParent(), sourceClass);
      }
      if(sCls != null) {
        addSubtype(sCls, origCls);
      } else if(logger != null && logger.isErrorEnabled()) {
        logger.error("could not find base class: " + sourceClass + " for class: " +cls.getName() + " loaded by: " + cls.getClassLoader(), new IllegalStateException());
      }
    }
    return superTypeChanged;
  }
  /**
   * Resolution order: a LambdaRegistry descriptor name with slashes turned into dots, then the
   * prefix before a known generated-name marker, then two interface name patterns. For example
   * "WICKET_a.B$$FastClassByX" loses the prefix and yields "a.B".
   */
  private static String getBaseClassName(Class<?> cls) {
    final String clsName = cls.getName();
    LambdaRegistry descriptor = LambdaRegistry.forClass(cls);
    if(descriptor != null) {
      String sourceName = descriptor.getName();
      if(sourceName != null) {
        return sourceName.replace('/', '.');
      }
    }
    if(clsName.contains("$$FastClassBy")) {
      // special treatment for wicket
      String sourceClass = clsName;
      if(sourceClass.startsWith("WICKET_")) {
        sourceClass = sourceClass.substring("WICKET_".length());
      }
      return sourceClass.substring(0, sourceClass.indexOf("$$FastClassBy"));
    } else if(clsName.contains("$Ajc")) {
      // special treatment for aspectj
      return clsName.substring(0, clsName.indexOf("$Ajc"));
    } else if(clsName.contains("_hpp1x8_")) {
      return clsName.substring(0, clsName.indexOf("_hpp1x8_"));
    } else if(clsName.contains("_572cqm_")) {
      return clsName.substring(0, clsName.indexOf("_572cqm_"));
    } else if(clsName.contains("_mb1oz6_")) {
      return clsName.substring(0, clsName.indexOf("_mb1oz6_"));
    } else if(cls.isInterface()) {
      // For example "com.x._Foo_Remote" matches with group 1 "com.x." and group 2 "Foo", giving
      // "com.x.Foo".
      Pattern p = Pattern.compile("(.*\\.)_([^.]*)_Remote");
      Matcher m = p.matcher(clsName);
      if(m.matches()) {
        return m.group(1) + m.group(2);
      } else {
        // For example "com.x.__EJB31_Generated__Bar__Intf__" gives "com.x.Bar".
        p = Pattern.compile("(.*\\.)__EJB31_Generated__([^.]*)__Intf__");
        m = p.matcher(clsName);
        if(m.matches()) {
          return m.group(1) + m.group(2);
        }
      }
    }
    return null;
  }
  /**
   * Subtypes are keyed by the original base class, so every version of a base shares one subtype
   * map. The return value is whether the base's origin class is reloaded, which feeds
   * linkSupertypes' result.
   */
  private static boolean addSubtype(Class<?> baseClass, Class<?> subType) {
    if(baseClass == null) {
      return false;
    }
    Class<?> origBaseClass;
    synchronized (sm) {
      origBaseClass = getOriginalClass(baseClass);
      Map<Class<?>, Boolean> subtypes = sm.get(origBaseClass);
      if(subtypes == null) {
        subtypes = new WeakIdentityHashMap2<Class<?>, Boolean>();
        sm.put(origBaseClass, subtypes);
      }
      // A class listed as its own subtype is reported with a stack trace, but the entry is still
      // stored.
      if(subType.getName().equals(origBaseClass.getName())) {
        new Exception("Adding "+ subType.getName() + " as subtype of " + origBaseClass.getName()).printStackTrace(System.out);
      }
      subtypes.put(subType, true);
    }
    return GetDefiningClass.isReloaded(VersionResolver.getOriginClass(origBaseClass));
  }
  /**
   * Expects the original base class, since that is the key addSubtype uses; a copy is returned so
   * callers can iterate without holding sm.
   */
  public static java.util.Set<Class<?>> getSubtypes(Class<?> cls) {
    synchronized (sm) {
      Map<Class<?>, Boolean> subtypes = sm.get(cls);
      if(subtypes == null) {
        return CollectionUtil.<Class<?>>emptySet();
      }
      return new HashSetBase<Class<?>>(subtypes.keySet());
    }
  }
  /**
   * Names without the marker return the class itself; otherwise the original is looked up among
   * classes already loaded by the same loader, which can yield null when it is not loaded there.
   */
  public static Class<?> getOriginalClass(Class<?> cls) {
    String clsName = cls.getName();
    String originalName = stripMarker(clsName);
    if(clsName.equals(originalName)) {
      return cls;
    }
    return ClassLoadingHooks.findLoadedClass(cls.getClassLoader(), originalName);
  }

  public static Module getDefiningModule(final Class<?> cls) {
    if(cls == null) {
      return null;
    }
    // Array types are unwrapped to their element type, e.g. String[][] becomes String, before
    // asking for the defining module.
    Class<?> cur = cls;
    while(cur.isArray()) {
      cur = cur.getComponentType();
    }
    return GetDefiningClass.getDefiningReloadModule(cur);
  }
  /**
   * The probe is stopped in finally so timing ends on every return path; createStopWatch may
   * return null, hence the check.
   */
  public static Module getModuleInternal(final Class<?> cls) {
    PerfTimer probe = PerfTimer.createStopWatch("rmm#getModuleFromClassInternal");
    try {
      ReloadModuleGroup loaderModule = getLoaderModule(cls.getClassLoader());
      if(loaderModule != null) {
        return loaderModule.getModuleByName(cls.getName());
      }
      return null;
    } finally {
      if(probe != null) {
        probe.stop();
      }
    }
  }

  /**
   * pendingChangeSet is cleared first so classes defined from here on are no longer collected.
   * Pending classes join the reload set and get the change set, then classes are flipped while
   * committedChangeSet still holds the previous value, and only after that does the new one become
   * committed and caches get cleared.
   */
  private static void commitReload(Set<Class<?>> reloadSet) {
    ChangeSet changeSet = pendingChangeSet;
    pendingChangeSet = null;
    reloadSet.addAll(pendingClasses);
    for(final Class<?> cls: pendingClasses) {
      ReloadModuleGroup module = getLoaderModule(cls.getClassLoader());
      if(module != null) {
        module.addChangeSet(cls, changeSet);
      }
    }

    pendingClasses.clear();
    flipReloaded(reloadSet);
    committedChangeSet = changeSet;
    CacheClearManager.getInstance().clearAll();
    // Exact equality means this fires only on the second reload, not on later ones.
    if(getReloadCount() == 2) {
      IntermediateCollector.ensureStarted();
    }
  }
  public static int getReloadCount() {
    return reloadCount;
  }

  public static Module getDefiningModuleOf(Reloadable ctc) {
    return ctc == null ? null : getDefiningModule(ctc.getClass());
  }

  public static boolean isInitialState() {
    return ReloadRegistry.getReloadCount() == 0;
  }

  /**
   * Check and insert happen under one lock so two threads cannot create separate groups for the
   * same loader.
   */
  static ReloadModuleGroup getOrCreateLoaderModule(ClassLoader loader, String groupName) {
    synchronized(loaderModules) {
      ReloadModuleGroup loaderModule = getLoaderModule(loader);
      if(loaderModule == null) {
        loaderModule = new ReloadModuleGroup(loader, groupName);
        loaderModules.put(loader, loaderModule);
        if(ReloadableClassVisitor.IBM_VM) {
          SynchronizedHashtable.install(loader);
        }
      }
      return loaderModule;
    }
  }
  /**
   * Also drops the moduleById entry for each module of the removed group, so findModuleForName
   * cannot return them through that map.
   */
  static void removeLoaderModule(ReloadModuleGroup loaderModule, final ClassLoader loader) {
    if(loader != null) {
      ReloadModuleGroup removed = loaderModules.remove(loader);
      if(removed != null) {
        for(final Module module: removed.getModules()) {
          moduleById.remove(module.getVersionString());
        }
      }
    }
  }
  /**
   * For example "a.B$$M$_jr_ab_" becomes "a.B", and an array descriptor "[La.B$$M$_jr_ab_;"
   * becomes "[La.B;" because the trailing semicolon is re-added.
   */
  public static String stripMarker(String callingClass) {
    if (!callingClass.contains(MODULE_MARKER)) {
      return callingClass;
    }
    if(callingClass.charAt(0) == '[') {
      return callingClass.substring(0, callingClass.lastIndexOf(MODULE_MARKER)) + ";";
    }
    return callingClass.substring(0, callingClass.lastIndexOf(MODULE_MARKER));
  }
  public static String getOriginalName(Class<?> cls) {
    return stripMarker(cls.getName());
  }
  public static void notifyLoaderChange(java.lang.ClassLoader loader, String appName) {
    ReloadModuleGroup loaderModule = getLoaderModule(loader);
    if(loaderModule != null) {
      loaderModule.registerVersionName(appName);
    }
  }

  public static boolean isSystemClass(String className) {
    return className.startsWith("java.") || className.startsWith("javax.") || SystemClasses.isSystemClass(className.replace('.', '/'));
  }

  /**
   * The module id runs from the last marker up to and including the last underscore after it, e.g.
   * "a.B$$M$_jr_ab_7" gives "$$M$_jr_ab_". A map entry wins, even if its referent is gone;
   * otherwise the groups are scanned for a matching group name.
   */
  public static Module findModuleForName(String classNameOrPath) {
    int markerIdx = classNameOrPath.lastIndexOf(MODULE_MARKER);
    if(markerIdx == -1) {
      return null;
    }
    String substring = classNameOrPath.substring(markerIdx);
    int undIdx = substring.lastIndexOf('_');
    String modId = substring.substring(0, undIdx+1);
    WeakReference<Module> moduleRef = moduleById.get(modId);
    if(moduleRef != null) {
      return moduleRef.get();
    }
    synchronized (loaderModules) {
      for(ReloadModuleGroup loaderModule: loaderModules.values()) {
        if(loaderModule.getGroupName().equals(modId)) {
          return loaderModule.getModuleByName(classNameOrPath);
        }
      }
    }
    return null;
  }

  private static final java.util.Set<String> versionedClassNames = CollectionUtil.synchronizedSet(new HashSetBase<String>());

  /**
   * The result is cached on the class through GetDefiningClass and is stored even when the name
   * lookup yields null.
   */
  public static ChangeSet getClassChangeSet(Class<?> cls) {
    ChangeSet changeSet = GetDefiningClass.getChangeSet(cls);
    if(changeSet != null) {
      return changeSet;
    }
    changeSet = getChangeSetByName(cls.getName().replace('.', '/'));
    GetDefiningClass.setChangeSet(cls, changeSet);
    return changeSet;
  }

  /**
   * A name is resolved only after the first committed reload and only when it carries the magic
   * suffix; a suffixed name without a change set is logged as an error and returns null.
   */
  public static ChangeSet getChangeSetByName(String name) {
    if(committedChangeSet != null && MethodNameUtil.hasMagicSuffix(name)) {
      ChangeSet changeSet = ChangeSet.forName(name);
      if(changeSet != null) {
        return changeSet;
      } else {
        if(logger.isErrorEnabled()) {
          logger.error("Discovered a versioned class name " + name + ", but no associated changeset!", new IllegalStateException());
        }
        return null;
      }
    }
    return null;
  }

  /**
   * Both reload methods are static synchronized, so reloads run one at a time on the
   * ReloadRegistry class monitor.
   */
  public synchronized static void reload(Set<Class<?>> toReload) {
    reloadClasses(toReload, null);
  }

  /**
   * The license check returns before any state changes. The extra set is used only for that check,
   * and a failing listener is logged without undoing the commit.
   */
  public synchronized static void reloadClasses(Set<Class<?>> toReload, Set<ClassReloadInfo> extra) {
    if (!ReloadManager.checkValidLicense(toReload, extra)) return;
    prepareReload();
    Set<Class<?>> reloadTypes = computeReloadSet(toReload);
    commitReload(reloadTypes);
    try {
      SDKReloaderImpl.fireReloadListeners(toReload);
    } catch(Throwable t) {
      logger.error(t);
    }
  }

  /**
   * Loops until a pass adds nothing: for example {A} where B extends A gives {A, B} on pass one
   * (size 1 to 2) and stops after pass two finds no new class. The done set makes each managed
   * class receive the pending change set once.
   */
  private static Set<Class<?>> computeReloadSet(Set<Class<?>> reloaded) {
    final Set<Class<?>> reloadTypes = new HashSetBase<Class<?>>();
    for (Class<?> clz: reloaded) {
      reloadTypes.add(VersionResolver.getOriginClass(clz));
    }
    int prevSize = 0;
    Set<Class<?>> done = new HashSetBase<Class<?>>();
    while(prevSize != reloadTypes.size()) {
      prevSize = reloadTypes.size();
      // add base classes of generated classes
      reloadTypes.addAll(collectBaseChangeSets(reloadTypes));
      for(Class<?> cls: reloadTypes) {
        if(!done.contains(cls)) {
          if(!isUnmanagedClass(cls)) {
            ReloadModuleGroup module = ReloadRegistry.getLoaderModule(cls.getClassLoader());
            module.addChangeSet(cls, pendingChangeSet);
          }
          done.add(cls);
        }
      }
      // add classes that depend on reloaded classes
      Set<Class<?>> dependentTypes = collectDependentTypes(reloadTypes);
      reloadTypes.addAll(dependentTypes);
      reloadTypes.addAll(collectBaseChangeSets(dependentTypes));
      // add all known subtypes of the specified reloaded classes
      reloadTypes.addAll(collectSubtypes(reloadTypes));
    }
    // Classes added after the loop, by addRenamedClasses, still get the pending change set in the
    // loop below.
    removeAnonymousInner(reloadTypes);
    addRenamedClasses(reloadTypes);
    for(Class<?> cls: reloadTypes) {
      if(!done.contains(cls)) {
        if(!isUnmanagedClass(cls)) {
          ReloadModuleGroup module = ReloadRegistry.getLoaderModule(cls.getClassLoader());
          module.addChangeSet(cls, pendingChangeSet);
        }
        done.add(cls);
      }
    }
    done.clear();
    return reloadTypes;
  }

  /**
   * Returns the transitive subtypes only, with the input classes removed.
   */
  static Set<Class<?>> collectSubtypes(Set<Class<?>> reloadTypes) {
    Set<Class<?>> subtypes = new HashSetBase<Class<?>>();
    collectSubtypesInto(reloadTypes, subtypes);
    subtypes.removeAll(reloadTypes);
    return subtypes;
  }
  /**
   * add returning false stops recursion on classes already seen, which keeps cycles and shared
   * subtypes from being walked twice.
   */
  private static void collectSubtypesInto(Set<Class<?>> reloadTypes, Set<Class<?>> subtypes) {
    for(Class<?> cls: reloadTypes) {
      if(subtypes.add(cls)) {
        Set<Class<?>> classSubs = getSubtypes(cls);
        collectSubtypesInto(classSubs, subtypes);
      }
    }
  }

  /**
   * For generated classes, finds the base class in the same loader or its parent and, if not
   * already in the set, adds it along with every class of the base's change set.
   * getCurrentChangeSet is the pending one while a reload runs.
   */
  private static Set<Class<?>> collectBaseChangeSets(Set<Class<?>> reloadTypes) {
    final Set<Class<?>> baseTypes = new HashSetBase<Class<?>>();
    for(Class<?> cls: reloadTypes) {
      String baseClassName = getBaseClassName(cls);
      if(baseClassName != null && cls.getClassLoader() != null) {
        Class<?> baseType = ClassLoadingHooks.findLoadedClass(cls.getClassLoader(), baseClassName);
        if(baseType == null && cls.getClassLoader().getParent() != null) {
          baseType = ClassLoadingHooks.findLoadedClass(cls.getClassLoader().getParent(), baseClassName);
        }
        if(baseType != null && !reloadTypes.contains(baseType)) {
          baseTypes.add(baseType);
        }
      }
    }
    // collect base type's change sets as well
    if(!baseTypes.isEmpty()) {
      final Set<Class<?>> changeSets = new HashSetBase<Class<?>>();
      for(final Class<?> baseType: baseTypes) {
        final ChangeSet changeSet = getCurrentChangeSet().findChangeSet(baseType);
        if(changeSet != null) {
          changeSet.collectClasses(changeSets);
        }
      }
      baseTypes.addAll(changeSets);
    }
    return baseTypes;
  }

  /**
   * Re-reads each changed class's bytes through its loader's ResourceRuntime and asks
   * DependentTypeLoader for dependent resource paths with their errors. A class without a runtime,
   * resource or readable bytes is skipped, and read failures are logged at debug level.
   */
  private static Set<Class<?>> collectDependentTypes(final Set<Class<?>> changedTypes) {
    final Set<Class<?>> ret = new HashSetBase<Class<?>>();
    for(Class<?> reloadType: changedTypes) {
      ResourceRuntime rt = ClassLoaderRuntimeRegistry.getRuntime(reloadType.getClassLoader());
      if(rt == null) {
        continue;
      }
      Resource rsrc = rt.findResourceByPath(reloadType.getName());
      if(rsrc == null) {
        continue;
      }
      byte[] bytes;
      try {
        bytes = rsrc.getBytes();
      } catch(Exception e) {
        logger.debug("Couldn't load dependent types for {}: {}", reloadType, e.getMessage());
        continue;
      }
      Map<String, Throwable> dependedResources = DependentTypeLoader.loadDependentTypes(reloadType.getClassLoader(), reloadType.getName().replace('.', '/'), bytes, false);
      if(dependedResources.isEmpty()) {
        continue;
      }
      for (Map.Entry<String, Throwable> entry: dependedResources.entrySet()) {
        String depResourcePath = entry.getKey();
        ReloadModuleGroup depModule = getLoaderModule(reloadType.getClassLoader()).findGroupForResourcePath(depResourcePath);
        if(depModule == null) {
          continue;
        }
        Class<?> depClass = ClassLoadingHooks.findLoadedClass(depModule.getClassLoader(), depResourcePath.replace('/', '.'));
        // A dependent class not yet loaded is defined as a replacement only when its recorded
        // error is an IncompatibleClassChangeError or VerifyError.
        if(depClass == null && (entry.getValue() instanceof IncompatibleClassChangeError || entry.getValue() instanceof VerifyError)) {
          depClass = ReplacementClassDefiner.defineReplacementClass(depResourcePath, depModule.getClassLoader());
        }
        if(depClass != null) {
          ret.add(depClass);
        }
      }
    }
    return ret;
  }

  /**
   * Retransforms the whole batch before flipping, skips unmanaged classes and, for an already
   * reloaded or pending class, flips the class named by the committed change set for its origin
   * rather than the given one.
   */
  private static void flipReloaded(Set<? extends Class<?>> reloadTypes) {
    clearTypeCaches(reloadTypes);

    for(Class<?> cls: reloadTypes) {
      if(isUnmanagedClass(cls)) {
        continue;
      }
      if(GetDefiningClass.isReloaded(cls) && committedChangeSet != null || pendingClasses.contains(cls)) {
        String originalClassName = committedChangeSet.getClassName(VersionResolver.getOriginClass(cls));
        cls = ClassLoadingHooks.findLoadedClass(cls.getClassLoader(), originalClassName.replace('/', '.'));
      }
      if(cls != null) {
        if(logger ==  null)  {
          logger = CoreLogger.getInstance("Modules");
        }
        logger.info("Flipping " + cls.getName());
        GetDefiningClass.flipReloaded(cls);
      }
    }
  }

  /**
   * Does nothing unless class redefinition is enabled. Each class is batched with all its
   * superclasses short of Object, so shared superclasses are retransformed once, and on the IBM VM
   * each involved loader gets its table reinstalled.
   */
  private static void clearTypeCaches(Set<? extends Class<?>> toReload) {
    if(FeatureSettings.shouldRedefineClass()) {
      final java.util.Set<Class<?>> batch = new HashSetBase<Class<?>>();
      final java.util.Set<ClassLoader> loaders = new HashSetBase<ClassLoader>();
      for(Class<?> beanClass : toReload) {
        Class<?> cls = beanClass;
        while(cls != Object.class && cls != null) {
          batch.add(cls);
          loaders.add(cls.getClassLoader());
          cls = cls.getSuperclass();
        }
      }
      ClassRetransformer.retransform(batch);
      if(ReloadableClassVisitor.IBM_VM) {
        for(ClassLoader loader : loaders) {
          SynchronizedHashtable.install(loader);
        }
      }
    }
  }

  public static ChangeSet getCommittedChangeSet() {
    return committedChangeSet;
  }

  /**
   * The pending change set while a reload runs, otherwise the last committed one; null before the
   * first reload.
   */
  public static ChangeSet getCurrentChangeSet() {
    return pendingChangeSet != null ? pendingChangeSet : committedChangeSet;
  }

  /**
   * Precondition: the base class's loader already has a module group, since the origin pairing is
   * recorded there before the subtype link.
   */
  public static void linkSubtype(Class<?> base, Class<?> sub) {
    getLoaderModule(base.getClassLoader()).addOriginClass(base, sub);
    addSubtype(base, sub);
  }

  /**
   * Names are stored and compared in slash form, so "a.B" and "a/B" match the same entry.
   */
  public static boolean isVersionedName(String name) {
    return versionedClassNames.contains(name.replace('.', '/'));
  }

  static void addVersionedName(String name) {
    versionedClassNames.add(name.replace('.', '/'));
  }

  /**
   * onClassDefined and onClassLoaded compare entries with Class.getName(), so only dotted binary
   * names will match.
   */
  public static void addPendingName(String className, ClassLoader loader, Class<?> from) {
    pendingNames.add(className);
  }

  /**
   * For each anonymous inner class, asks the pending change set for its current name; a differing
   * name is resolved from loaded classes, then a replacement definition, then Class.forName
   * without initialization. Results are gathered separately so the loop does not change the set it
   * walks.
   */
  private static void addRenamedClasses(Set<Class<?>> reloadTypes) {
    Set<Class<?>> renamed = new HashSetBase<Class<?>>();
    for(Class<?> cls: reloadTypes) {
      String originalName = cls.getName().replace('.', '/');
      if(ClassHierarchyUtil.isAnonymousInner(originalName)) {
        String currentName = pendingChangeSet.getInnerRename(originalName, cls.getClassLoader());
        if(!currentName.equals(originalName)) {
          Class<?> currentClass = ClassLoadingHooks.findLoadedClass(cls.getClassLoader(), currentName.replace('/', '.'));
          if(currentClass == null) {
            currentClass = ReplacementClassDefiner.defineReplacementClass(currentName.replace('/', '.'), cls.getClassLoader());
          }
          if(currentClass == null) {
            try {
              currentClass = Class.forName(currentName.replace('/', '.'), false, cls.getClassLoader());
            } catch (ClassNotFoundException e) {}
          }
          if(currentClass != null) {
            renamed.add(currentClass);
          }
        }
      }
    }
    reloadTypes.addAll(renamed);
  }

  /**
   * First finds classes in the set that are the source named by a LambdaRegistry descriptor of
   * another class in the set. For each, it reads the bytes, derives the next version name from its
   * change set count, resolves its inner classes and removes the first reload entry with each
   * inner class's name. Failures are logged and the class is skipped.
   */
  private static void removeAnonymousInner(Set<Class<?>> reloadTypes) {
    Set<Class<?>> anon = new HashSetBase<Class<?>>();
    for(Class<?> cls: reloadTypes) {
      ReloadModuleGroup loaderModule = getLoaderModule(cls.getClassLoader());
      LambdaRegistry descriptor = loaderModule == null ? null : loaderModule.getDescriptor(cls.getName());
      if(descriptor != null) {
        String sourceName = descriptor.getName();
        if(sourceName != null) {
          for(Class<?> cls2: reloadTypes) {
            if(stripMarker(cls2.getName()).equals(sourceName)) {
              anon.add(cls2);
            }
          }
        }
      }
    }

    for(Class<?> cls: anon) {
      String clsName = cls.getName().replace('.', '/');
      try {
        ReloadModuleGroup loaderModule = getLoaderModule(cls.getClassLoader());
        byte[] clsbytes = InnerClassScanner.readClassBytes(loaderModule, clsName);
        if (clsbytes == null) continue;
        int version = loaderModule.getChangeSetCount(cls);

        List<ClassInfo4> innerClsNames = InnerClassScanner.collectInnerClasses(clsbytes, loaderModule.nextVersionName(MethodNameUtil.stripMagicSuffix(cls.getName()), version).replace('.', '/'), cls.getClassLoader(), false);
        if (innerClsNames.isEmpty()) continue;

        List<ClassInfo4> allClasses = InnerClassScanner.resolveInnerClasses(innerClsNames, loaderModule, stripMarker(clsName), pendingChangeSet.getClassName(VersionResolver.getOriginClass(cls)), pendingChangeSet);
        if (allClasses == null || allClasses.isEmpty()) continue;
        for(ClassInfo4 innerClass : allClasses) {
          Iterator<Class<?>> iter = reloadTypes.iterator();
          while(iter.hasNext()) {
            if (iter.next().getName().equals(innerClass.getClassName().replace('/', '.'))) {
              iter.remove();
              break;
            }
          }
        }

      } catch(Throwable t) {
        if(logger != null && logger.isErrorEnabled()) {
          logger.error("ERROR parsing bytes for anonymous inner classes", t);
        }
      }
    }
  }

  /**
   * Precondition: the class's loader has a module group.
   */
  public static Class<?> resolveClass(Class<?> cls) {
    return getLoaderModule(cls.getClassLoader()).getOriginClass(cls);
  }

  /**
   * Non-versioned names, or a versioned name without a loaded class or current change set, come
   * back unchanged; otherwise the change set's class name for the class's origin is returned.
   */
  public static String translateClassName(ClassLoader loader, String name) {
    if(!isVersionedName(name)) {
      return name;
    }
    
    ChangeSet changeSet = ReloadRegistry.getCurrentChangeSet();
    if(changeSet != null) {
      Class<?> cls = ClassLoadingHooks.findLoadedClass(loader, name.replace('/', '.'));
      return cls == null ? name : changeSet.getClassName(VersionResolver.getOriginClass(cls));
    }
    return name;
  }
  /**
   * The module's loader is tried first, then loadClass, and a ClassNotFoundException leaves the
   * result null.
   */
  public static Class<?> loadClassFromModule(String className) {
    Module cm = ReloadRegistry.findModuleForName(className);
    Class<?> cls = cm.loadFromLoader(className);
    if(cls == null) {
      try {
        cls = cm.loadClass(className);
      } catch(ClassNotFoundException e) {}
    }
    return cls;
  }

  /**
   * Names stay untouched while ReloadState.beforeReload() holds. Otherwise "a.B$1$$M$_x" splits
   * into "a.B$1" and "$$M$_x", and an anonymous inner name part is replaced by its rename from the
   * change set before the suffix is re-attached.
   */
  public static String translateName(String value, ClassLoader loader) {
    if(ReloadState.beforeReload()) {
      return value;
    }
    final int mIdx = value.indexOf("$$M$");
    if(mIdx != -1) {
      final String namePart = value.substring(0, mIdx);
      final String sitePart = value.substring(mIdx);
      if(ClassHierarchyUtil.isAnonymousInner(namePart)) {
        final ChangeSet cs = ReloadRegistry.getChangeSetByName(value.replace('.', '/'));
        return cs == null ? value : cs.getInnerRename(namePart.replace('.', '/'), loader).replace('/', '.') + sitePart;
      }
    }
    return value;
  }
  /**
   * True within 1000 ms of the current change set's creation: created at t, a call at t+999
   * returns true and at t+1000 returns false.
   */
  public static boolean isRecentlyReloaded() {
    ChangeSet changeSet = getCurrentChangeSet();
    if(changeSet == null) {
      return false;
    }
    return System.currentTimeMillis() < (changeSet.getCreatedAt() + 1000L);
  }
}
