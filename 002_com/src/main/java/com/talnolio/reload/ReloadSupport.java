/*
 * Coordinates class reloading through static state. It maps classes and loaders to their
 * ReloadModuleGroup, caches MarkerContext modules by the marker suffix of versioned names, and
 * holds the change set (ClassVersions) now in force. reloadClasses and reloadOrigin set
 * activeReload while ClassReloader.flipChanged runs. Meanwhile reloadClass, called per class,
 * either queues a conflicting class into that active reload or promotes it straight into the
 * change set. promoteClass collects the related classes, registers them, filters them through
 * flipClasses, then marks them reloaded and publishes the change set under one lock. The remaining
 * helpers strip, insert and resolve the MARKER suffix carried by versioned class names.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.SDKReloaderImpl;
import com.talnolio.javarebel.ClassLoaderStoreImpl;
import com.talnolio.javarebel.ClassLoaderRegistry;
import com.talnolio.javarebel.ClassLoadingHooks;
import com.talnolio.javarebel.ClassChange;
import com.talnolio.javarebel.ClassReloadDto;
import com.talnolio.javarebel.ClassUtil;
import com.talnolio.javarebel.ArrayCollection;
import com.talnolio.javarebel.ClassRetransformer;
import com.talnolio.javarebel.CollectionUtil;
import com.talnolio.javarebel.DefaultHashMap;
import com.talnolio.javarebel.HashSetBase;
import com.talnolio.javarebel.PluginConfig;
import com.talnolio.javarebel.LicensingManager;
import com.talnolio.javarebel.LoadedClassFinder;
import com.talnolio.javarebel.NameUtil;
import com.talnolio.javarebel.NavigableTreeSet;
import com.talnolio.javarebel.RebelFlags;
import com.talnolio.javarebel.ClassLoaderRegistration;
import com.talnolio.javarebel.ReflectionCacheTable;
import com.talnolio.javarebel.ReplacementClassFactory;
import com.talnolio.javarebel.StringUtils;
import com.talnolio.javarebel.UnsafeHelper;
import com.talnolio.jrebelbase.VmAccess;
import com.talnolio.jrebelbase.facade.ReloadState;
import com.talnolio.jrebelbase.facade.ReflectionFacade;
import com.talnolio.jrebelbase.facade.LambdaFacade;
import com.talnolio.jrebelbase.facade.VersionFacade;
import com.talnolio.jrebelbase.meta.ClassMeta;
import com.talnolio.jrebelbase.Tagged;
import com.talnolio.jrebelbase.VersionedBase;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.util.RefreshableResource;
import org.zeroturnaround.javarebel.watcher.DirWatcherUtil;

public final class ReloadSupport {
  /**
   * Separator inside versioned class names: the text from its last occurrence onward is the module
   * key used by lookupModule, and stripMarker removes it.
   */
  public static final String MARKER = "$$M$_jr_";

  /**
   * Passed to createVersion when a loader is first registered; volatile so that reads outside the
   * lock see the latest write.
   */
  static volatile int reloadGeneration = 0;

  /**
   * Calling this forces class initialization, which runs the static block that registers the
   * ClassEventHandler.
   */
  public static void initialize() {}
  
  /**
   * Guards publication of currentChangeSet in promoteClass together with the reloaded marking, and
   * getChangeSet reads under it.
   */
  private static final Object lock = new Object();

  static Object getLock() {
    return lock;
  }
  
  /**
   * Every registration and scan of this set, in registerLoader and lookupModule, synchronizes on
   * the set itself.
   */
  private static final Collection<ReloadModuleGroup> weakManagers  = WeakUtil.createWeakIdentityHashSet(); 
  
  /**
   * Keyed by MarkerContext.describe(); lookupModule queries it with the marker suffix of a path.
   * Values are WeakReferences, so a hit can still yield null once the module is collected.
   */
  private static final Map<String,WeakReference<MarkerContext>> moduleCache = CollectionUtil.synchronizedMap(new DefaultHashMap<String, WeakReference<MarkerContext>>(32));

  /**
   * Non-null only while flipChanged runs inside reloadClasses or reloadOrigin; reloadClass and
   * flipClasses read it to detect an ongoing reload.
   */
  private static volatile ClassReloader activeReload;

  /**
   * Change set now in force; written in promoteClass under lock.
   */
  static volatile ClassVersions currentChangeSet;

  static {
    ReloaderFactory.getInstance().addClassReloadListener(new ClassEventHandler());
  }

  public static ReloadModuleGroup forObject(Object obj) {
    return obj == null ? null : forClass(obj.getClass());
  }

  public static ReloadModuleGroup forClass(Class<?> clazz) {
    return clazz == null ? null : forLoader(clazz.getClassLoader());
  }

  public static ReloadModuleGroup forLoader(ClassLoader cl) {
    // The bootstrap loader is reported as null, so classes it defines have no group and callers
    // treat them as unmanaged.
    if (cl == null) return null;
    
    return ClassLoaderStoreImpl.forLoader(cl).getReloader();
  }

  /**
   * Returns managers that are not garbage collected.
   */
  static Collection<ReloadModuleGroup> getManagers() {
    return weakManagers;
  }

  static boolean isUnmanaged(Class<?> clazz) {
    return getModule(clazz) == null;
  }

  static void registerModule(MarkerContext mod) {
    // A module with the same description replaces the earlier cache entry.
    moduleCache.put(mod.describe(), new WeakReference<MarkerContext>(mod));
  }

  public static void reloadClass(Class<?> clazz) {
    ReloadModuleGroup mgr = forClass(clazz);
    if (mgr == null) return;
    // Before the first reload, only the cached original bytes and subtype information are
    // refreshed; nothing is flipped or promoted.
    if (ReloadState.beforeReload()) {
      mgr.removeOriginalBytes(clazz.getName());
      TypeHierarchy.updateSubTypes(clazz);
      return ;
    }
    // True only for names without MARKER. It gates both the forced-flip path and the retransform
    // of special classes below.
    boolean reloadRequest = !clazz.getName().contains(MARKER);

    HierarchyMarker.verify(clazz);
    mgr.removeOriginalBytes(getOriginalName(clazz));
    mgr.isReloadPending(clazz);
    // Forced-flip path. During an active reload the class goes into pendingClasses, and
    // flipClasses later resolves it against the current change set. Otherwise it is promoted at
    // once. In both cases the force flag is cleared and the rest of the method is skipped.
    if (reloadRequest && mgr.isForceFlipped(clazz.getName())) {
      TypeHierarchy.updateSubTypes(clazz);
      ClassReloader activeReload = ReloadSupport.activeReload;
      if (activeReload != null) {
        ModuleLog.log.info("Super conflict found for {}", clazz.getName());
        activeReload.pendingClasses.add(clazz);
      } 
      else { 
        promoteClass(clazz);
      }
      mgr.unforceFlip(clazz.getName());
      return;
    }
    Class origin = VersionFacade.getOriginClass(clazz);
    // Captured before any promotion below, so the final retransform depends on the state the class
    // had on entry.
    boolean isReloaded = VmAccess.isReloaded(origin);    
        
      if (TypeHierarchy.updateSubTypes(clazz)) {
        // Promotion happens here only if subtypes changed, no reload is active, and the origin was
        // not already reloaded.
        if (ReloadSupport.activeReload == null && !isReloaded) {
          promoteClass(clazz);
        }
      } 
      // A version that is not the current one for its origin and is not yet marked reloaded is
      // marked directly. It is retransformed first only when the name carries no marker.
      if (VersionFacade.getCurrentClass(origin) != clazz && !VmAccess.isReloaded(clazz)) {
          ModuleLog.log.info("Flipping special {} for current {}", clazz.getName(), VersionFacade.getCurrentClass(origin).getName());
          if (reloadRequest)
            retransformClasses(CollectionUtil.singletonSet(clazz));
          VmAccess.flipReloaded(clazz);
      }
      
      if (isReloaded) {
        retransformClasses(CollectionUtil.singletonSet(clazz));
      }
  }

  private static void promoteClass(Class<?> clazz) {
    ClassVersions changeSet = getChangeSet();
    // Without a change set there is nothing to promote into.
    if (changeSet == null)
      return;
    ModuleLog.log.info("Promote {}", clazz.getName());
    // VM-anonymous classes are registered alone, with no related classes collected and nothing
    // flipped.
    if (ReflectionFacade.isVMAnonymousClass(clazz)) {
      changeSet.registerClass(clazz);
      return;
    }
    ReloadBase base = new ReloadBase(changeSet);
    Set<Class<?>> related = base.collectRelated(clazz);
    int flippedCount = 0;
    Class currentClass = VersionFacade.getOriginClass(clazz);
    // The count starts at one for the promoted class. Each related class with a different origin
    // adds one when that origin is already reloaded but not owned by the change set.
    flippedCount++;
    for (Class klass : related) {
      Class origin = VersionFacade.getOriginClass(klass);
      if (origin != currentClass) {
        // if is flipped and not in changeset
        if (VmAccess.isReloaded(origin) && !changeSet.isOwned(origin)) {
          flippedCount++;
        }
      }
    }
    // With four related classes, a count of 1 or 4 keeps the shared change set. A count of 2 or 3
    // registers into a fresh copy merged from it, leaving the shared set unchanged until it is
    // replaced below.
    if (flippedCount != 1 && flippedCount != related.size()) {
      ModuleLog.log.info("Create new changeset during promote of {} for {}", clazz.getName(), related);
      ClassVersions current = changeSet;
      changeSet = new ClassVersions();
      changeSet.mergeFrom(current);
    }
    for (Class klass : related) {
      changeSet.registerClass(klass);
    }
    // Collects the related classes whose manager holds ClassChange info under their versioned
    // internal name; cacheNewClasses receives these alongside the full related set.
    Set<Class<?>> known = new HashSetBase<Class<?>>();
    for (Class klass : related) {
      ReloadModuleGroup manager = forClass(klass);
      String pathCheck = manager.getVersionedInternalNameOf(klass);
      ClassChange classInfo = manager.getClassInfo(pathCheck);
      if (classInfo != null) {
        known.add(klass);
      }
    }
    base.cacheNewClasses(related, known);
    Collection<Class<?>> flipped = flipClasses((Collection) related, changeSet);
    
    // Marking and publishing happen under one lock, so a getChangeSet caller sees either the old
    // set or the new set with its classes already marked.
    synchronized (lock) {
      markReloadedAndRefresh(flipped);
      currentChangeSet = changeSet;
    }
  }

  public static void refresh(Class<?> clazz, boolean deleted) {
    ClassMeta meta = ClassMeta.forClass(clazz);
    // Flagged classes have their origin initialized in flipClasses before flipping.
    meta.markFlagged();
    ReloadModuleGroup mgr = forClass(clazz);
    if (deleted)
      mgr.recordVersionOf(clazz);        
    linkSuperModule(clazz);
  }
  
  private static void linkSuperModule(Class<?> clazz) {
    // Nothing is linked before the first reload or for interfaces.
    if (ReloadState.beforeReload() || clazz.isInterface())
      return;
    
    MarkerContext mod = getModule(clazz);
    ReloadModuleGroup mgr = mod.getLoader();
    // An unfrozen module always continues. A frozen one stops if its latest recorded version has a
    // module id equal to or newer than its own.
    if (!mod.isFrozen()) ;
    else {
      MarkerContext modLatest = mgr.getLatestVersion(clazz);
      if (modLatest != null && modLatest.getModuleId() >= mod.getModuleId()) {
        return;
      }
    }
    Class parent = clazz.getSuperclass();
    // getModule returns null for a null superclass, so a class with no superclass skips the
    // linking below.
    MarkerContext parentMod = getModule(parent);
    if (parentMod != null && parentMod.isFrozen()) {
      ReloadModuleGroup parentMgr = parentMod.getLoader();
      MarkerContext parentModLatest = parentMgr.getLatestVersion(parent);
      if (parentModLatest != null) {
        // The superclass's change set is rebuilt from the mangled name of its latest version. The
        // next version of clazz in that set then becomes clazz's latest module.
        ClassVersions changeSet = ClassVersions.createFromName(parentModLatest.getLoader(), parentModLatest.mangleClassName(parent));
        if (changeSet == null)
          throw new IllegalStateException("change set missing for " + parent.getName());
        String latestName = changeSet.findNext(clazz).resolveName(clazz);
        MarkerContext latestMod = lookupModule(latestName);
        if (latestMod != null) {
          mgr.putLatestVersion(clazz, latestMod);
        } else {
          ModuleLog.log.error("could not find module for '{}', '{}'.", latestName, clazz.getName());
          return;
        }
      }
    } 
    // Once a latest version is known, the module is frozen, so later calls go through the frozen
    // check above.
    if (!mod.isFrozen() && mgr.getLatestVersion(clazz) != null) {
      mod.freeze();
    }
  }

  public static MarkerContext getModule(Class<?> clazz) {
    // Null-safe; a null result is what isUnmanaged reports as unmanaged.
    return clazz == null ? null : ClassMeta.forClass(clazz).getReloadInfo();
  }
  
  public static MarkerContext findModule(Class<?> clazz) {
    ReloadModuleGroup mgr = forClass(clazz);
    MarkerContext result = mgr != null ? mgr.getVersionForName(clazz.getName()): null;
    // Only Tagged subtypes, not Tagged itself, must have a module; any other class simply gets
    // null.
    if (result == null && Tagged.class != clazz && Tagged.class.isAssignableFrom(clazz)) {
      throw new IllegalStateException("Module not found for updateable class " + clazz.getName());
    }
    return result;
  }

  public static int getReloadGeneration() {
    return reloadGeneration;
  }

  public static MarkerContext forVersioned(VersionedBase b) {
    return b == null ? null : getModule(b.getClass());
  }

  static void registerLoader(ClassLoader loader) {
    ClassLoaderStoreImpl storage = ClassLoaderStoreImpl.forLoader(loader);
    // The check and the set happen under the same lock, so concurrent calls for one loader create
    // a single group. That group starts with a version at the current generation.
    synchronized(weakManagers) {
      if (storage.getReloader() == null) {
        ReloadModuleGroup m = new ReloadModuleGroup(loader);
        storage.setReloader(m);
        weakManagers.add(m);
        if (PluginConfig.isActive()) {
          ReflectionCacheTable.replaceLoaderCaches(loader);
        }
        m.createVersion(getReloadGeneration());
      }
    }
  }

  /**
   * Removes change markers from class name.
   */
  public static String stripMarker(String name) {
    // Examples: "a/B$$M$_jr_X" becomes "a/B"; "a/B$$M$_jr_X/Inner" becomes "a/B/Inner";
    // "[La/B$$M$_jr_X;" becomes "[La/B;". Names without the marker are returned as they are.
    int i = name.lastIndexOf(MARKER);
    if (i == -1) return name;

    if (name.charAt(0) == '[') {
      return name.substring(0, i) + ";";
    }
    int j = name.indexOf("/", i);
    if (j != -1) {
      return name.substring(0, i) + name.substring(j);
    }
    else {
      return name.substring(0, i);
    }
  }
  
  public static String insertBeforeMarker(String name, String addition) {
    // Example: "a/B$$M$_jr_X" with "$1" becomes "a/B$1$$M$_jr_X"; a name without the marker just
    // gets the addition appended.
    if (name.contains(MARKER)) {
      int i = name.lastIndexOf(MARKER);
      return name.substring(0, i) + addition + name.substring(i);
    } else 
      return name + addition;
  }

  /**
   * Tries to return the original name for the class.
   */
  public static String getOriginalName(Class<?> clazz) {
    // VM-anonymous classes take the runtime class name from ClassMeta; all others have their
    // marker stripped.
    if (ReflectionFacade.isVMAnonymousClass(clazz)) 
      return ClassMeta.forClass(clazz).getRuntimeClass().getName();
    else
      return stripMarker(clazz.getName());
  }

  public static void forgetClass(ClassLoader cl, String mangledName) {
    ReloadModuleGroup mgr = forLoader(cl);
    if (mgr != null) {
      // A loader without a group makes this call a no-op.
      mgr.markUnversioned(mangledName);
    }
  }

  public static MarkerContext lookupModule(String path) {
    int idx = path.lastIndexOf(MARKER);
    if (idx == -1) return null;
    // The key is everything from the last marker to the end of the path, including any trailing
    // segments. A cached entry whose module was collected returns null without a scan of the
    // managers.
    String marker = path.substring(idx);
    WeakReference<MarkerContext> ref = moduleCache.get(marker);
    if (ref != null) {
      return ref.get();
    }
    // The prefix runs through the last '_'. For example, "$$M$_jr_ab_cd" gives "$$M$_jr_ab_". The
    // first manager with exactly that prefix resolves the full path.
    String prefix = marker.substring(0, marker.lastIndexOf('_') + 1);
    ReloadModuleGroup manager = null;
    synchronized(weakManagers) {
      for (ReloadModuleGroup eachManager : weakManagers) {
        if (eachManager != null && eachManager.getPrefix().equals(prefix)) {
          manager = eachManager;
          break;
        }
      }
    }
    return manager != null ? manager.getVersionForName(path) : null;
  }

  public static String normalizeLambdaName(String name) {
    // Non-lambda names, and lambda names without a marker, are returned unchanged. Otherwise the
    // text before "$$Lambda" is joined with the marker suffix, cut at its first '/'.
    if (!name.contains("$$Lambda"))
      return name;
    int idx = name.lastIndexOf(MARKER);
    if (idx == -1) {
      return name;
    }
    String marker = name.substring(idx);
    marker = StringUtils.substringBefore(marker, "/");
    String mainName = StringUtils.substringBefore(name, "$$Lambda");
    return mainName + marker;
  }

  /**
   * Both overloads and reloadOrigin are static synchronized, so only one reload runs at a time.
   */
  public synchronized static void reloadClasses(Set<Class<?>> classes) {
    reloadClasses(classes, null);
  }

  public synchronized static void reloadClasses(Set<Class<?>> classes, Set<ClassReloadDto> changed) {
    // When the licensing check fails, nothing is reloaded and no listeners fire.
    if (!LicensingManager.checkReloadable(changed)) {
      return;
    }
    long start = System.currentTimeMillis();
    // Only the kind of collection is chosen here; it starts empty and is filled by the loop below.
    Collection<Class<?>> changeCollection = createChangeCollection(classes);
    // Only classes whose loader has a live ClassLoaderRegistration are reloaded; their resource registries
    // are invalidated first.
    for (Class<?> klass : classes) {
      ClassLoaderRegistration context = ClassLoaderRegistry.getRuntime(klass.getClassLoader());
      if (context != null && !context.isDestroyed()) {
        context.getResourceRegistry().start();
        changeCollection.add(klass);
      }
       
    }
    // If no class has a live registration, the reload ends before activeReload is set.
    if (changeCollection.isEmpty()) return;

    activeReload = new ClassReloader();
    try {
      activeReload.flipChanged(changeCollection);
    } finally {
      // Cleared even if flipChanged throws, so reloadClass never queues into a finished reload.
      activeReload = null;
    }

    if (!PluginConfig.isDisableResolveUnresolved())
      ClassLoadingHooks.loadUnresolved();

    // The class files of the changed DTOs are gathered, without duplicates, for a single watcher
    // check.
    if (changed != null) {
      Collection<File> changedFiles = new HashSet<File>();
      for (ClassReloadDto dto : changed) {
        changedFiles.add(dto.classFile);
      }
      DirWatcherUtil.checkChangedAnyMaster(changedFiles);
    }

    // Listener failures are logged and not rethrown, so the timing line below is still written.
    try {
      SDKReloaderImpl.fireReloadListeners(changeCollection);
    } catch (Throwable ex) {
      ModuleLog.log.error(ex);
    }
    
    long end = System.currentTimeMillis();
    ModuleLog.log.info("End of reload '" + changeCollection + "', time=" + (end - start) + "ms");
  }

  private static Collection<Class<?>> createChangeCollection(Collection<Class<?>> classes) {
    // The reload-order flag is a comma list. Because "ordered" is checked first, it wins when both
    // values are present. For example, "reversed,x" sorts by reverse class name, and no flag gives
    // a hash set sized to the input.
    List<String> orderingParams = RebelFlags.getReloadOrder() != null ? Arrays.asList(RebelFlags.getReloadOrder().split(",")) : CollectionUtil.emptyList();
    if (orderingParams.contains("ordered"))
      return new NavigableTreeSet<Class<?>>(new ClassNameComparator());
    if (orderingParams.contains("reversed"))
      return new NavigableTreeSet<Class<?>>(CollectionUtil.reverseOrder(new ClassNameComparator()));
    return new HashSetBase<Class<?>>(classes.size()); 
  }

  public synchronized static void reloadOrigin(Class<?> clazz) {
    // The origin version is reloaded, whatever version was passed in.
    Set<Class<?>> forReload = CollectionUtil.singletonSet(VersionFacade.getOriginClass(clazz));
    activeReload = new ClassReloader();
    try {
      activeReload.flipChanged(forReload);
    } finally {
      activeReload = null;
    }
  }

  private static Class<?> resolveCurrentClass(ClassVersions current, Class<?> origClass) {
    Class<?> klass = VersionFacade.getOriginClass(origClass);
    ClassVersions next = ClassVersions.findNextOf(klass, current);
    if (next == null) {
      // With no later version, the origin is returned only if it is not yet reloaded; otherwise
      // the result is null. When a later version exists, the result is null if that class is not
      // loaded.
      return !VmAccess.isReloaded(klass) ? klass : null;
    } else {
      String name = next.resolveName(klass);
      return LoadedClassFinder.findLoadedClass(klass.getClassLoader(), name);
    }
  }

  static Collection<Class<?>> flipClasses(Collection<Class<?>> classes, ClassVersions changeSet) {
    // Retransforms every input first, which does nothing unless class redefinition is enabled. The
    // loop then only filters, and flipping is left to markReloadedAndRefresh. Survivors keep the
    // input order.
    retransformClasses(classes);
    Collection<Class<?>> changedClasses = new ArrayCollection<Class<?>>(classes.size());
    ClassReloader activeReload = ReloadSupport.activeReload;
    for (Class<?> eachClass : classes) {
      if (isUnmanaged(eachClass)) {
        ModuleLog.log.info("This is a system class '{}', skipping flipping.", eachClass.getName());
        continue;
      }
      // A VM-anonymous class that is already reloaded cannot be replaced by another version, so it
      // is dropped.
      if (ReflectionFacade.isVMAnonymousClass(eachClass) && VmAccess.isReloaded(eachClass)) {
        ModuleLog.log.info("Can't re-flipp '{}'.", eachClass.getName());
        continue;
      }
      if (!ReflectionFacade.isVMAnonymousClass(eachClass) && (
            VmAccess.isReloaded(eachClass)
          || activeReload != null && activeReload.pendingClasses.contains(eachClass))) {
        // Already reloaded classes and super conflicts are replaced by their version in the change
        // set now in force (the one this flip replaces).
        eachClass = resolveCurrentClass(currentChangeSet, eachClass);
      } 
      
      // A class is skipped when it could not be resolved, or when its name already equals its name
      // in the target change set.
      if (eachClass == null || !ReflectionFacade.isVMAnonymousClass(eachClass) && eachClass.getName().equals(changeSet.resolveName(eachClass))) {
        if (eachClass != null)
          ModuleLog.log.info("We are in the current changeset '{}', skipping flipping.", eachClass.getName());
        continue;
      }
      Class origClass = VersionFacade.getOriginClass(eachClass);
      // Classes flagged by refresh are initialized here before they are flipped.
      if (ClassMeta.forClass(origClass).isFlagged()) {
        UnsafeHelper.ensureInitialized(origClass);
      }
      ModuleLog.log.info("Flipping {}", eachClass.getName());
      changedClasses.add(eachClass);
    }
    return changedClasses;
  }
  
  static void markReloadedAndRefresh(Collection<? extends Class<?>> klasses) {
    for (Class<?> eachClass : klasses) {
      VmAccess.flipReloaded(eachClass);
      ClassLoaderRegistration context = ClassLoaderRegistry.getRuntime(eachClass.getClassLoader());
      // The cached resource is looked up by normalized class name and refreshed only when it
      // supports refresh requests.
      Resource resource = context != null ? context.getCachedResource(NameUtil.normalize(eachClass.getName())) : null;
      if (resource instanceof RefreshableResource) {
        ((RefreshableResource) resource).requestRefresh();
      }
    }
  }

  // only go up
  private static void collectHierarchy(Class<?> klass, Set<Class<?>> collector, Set<ClassLoader> loaders) {
    // Recursion stops at Object, null, classes in the com.talnolio.jrebelbase package tree, and
    // generated replacement classes. The false result of add on a repeat keeps shared interfaces
    // from being walked twice.
    if (klass == Object.class || klass == null || klass.getName().startsWith("com.talnolio.jrebelbase") || ReplacementClassFactory.isGenerated(klass))
      return;
    loaders.add(klass.getClassLoader());
    if (collector.add(klass)) {
      collectHierarchy(klass.getSuperclass(), collector, loaders);
      for (Class<?> each : klass.getInterfaces()) {
        collectHierarchy(each, collector, loaders);
      }
    }
  }

  private static void retransformClasses(Collection<? extends Class<?>> classes) {
    // Everything here depends on the redefine flag. Each class is expanded to all its superclasses
    // and interfaces before retransforming, and when PluginConfig is active the reflection caches
    // of every loader involved are replaced afterwards.
    if (RebelFlags.isRedefineClass()) {
      Set<Class<?>> expandedHierarchy = new HashSetBase<Class<?>>();
      Set<ClassLoader> involvedLoaders = new HashSetBase<ClassLoader>();
      for (Class<?> klass : classes) {
        collectHierarchy(klass, expandedHierarchy, involvedLoaders);
      }
      ModuleLog.log.info("Expand " + classes.size() + " to " + expandedHierarchy.size() + " for redefine");
      ClassRetransformer.retransform(expandedHierarchy);
      if (PluginConfig.isActive()) {
        for (ClassLoader loader : involvedLoaders) {
          ReflectionCacheTable.replaceLoaderCaches(loader);
        }
      }
    }
  }

  public static ClassVersions getChangeSet() {
    synchronized (lock) {
      return ReloadSupport.currentChangeSet;
    }
  }

  public static void onClassDefined(Class<?> loader, Class<?> klass) {
    // Here loader is the defining class: a lambda defined by an already reloaded class is marked
    // reloaded too. The new class is then recorded as a generated subtype of loader, of each
    // interface and of its superclass.
    if (LambdaFacade.isLambdaClass(klass) && VmAccess.isReloaded(loader)) {
      ModuleLog.log.info("Flipping special {}", klass.getName());
      VmAccess.flipReloaded(klass);
    }
    TypeHierarchy.addGeneratedType(loader, klass);
    for (Class each : klass.getInterfaces()) {
      TypeHierarchy.addGeneratedType(each, klass);
    }
    TypeHierarchy.addGeneratedType(klass.getSuperclass(), klass);
  }

  /**
   * Holds internal names in slash form; both accessors convert dots to slashes.
   */
  private static final Set<String> includedClasses = CollectionUtil.synchronizedSet(new HashSetBase<String>());

  public static boolean isIncluded(String internalName) {
    // When the trigger-reload flag is set, every name counts as included.
    if (RebelFlags.isTriggerReload()) 
      return true;
    return includedClasses.contains(internalName.replace('.', '/'));
  }

  public static void addIncluded(String internalName) {
    includedClasses.add(internalName.replace('.', '/'));
  }

  public static void markClassChanged(String internalName, ClassLoader defLoader) {
    ReloadModuleGroup toMark = forLoader(defLoader);
    if (toMark != null) {
      // Stored in dotted form, matching the getName() check in reloadClass.
      toMark.forceFlip(internalName.replace('/', '.'));
    }
  }
  
  public static String toVersionedName(ClassLoader aLoader, String className) {
    // Input must be unversioned. The name is returned unchanged when it is not included, when
    // there is no change set, or when the loader has not loaded it. Otherwise the loaded class's
    // origin is resolved in the change set and converted back to slash form.
    if (NameUtil.isVersionedName(className))
      throw new IllegalArgumentException("Excpected unversioned name: " + className);
      
    if (!isIncluded(className))
      return className;
      
    ClassVersions changeSet = getChangeSet();
    if (changeSet != null) {
        Class<?> mappedClass = LoadedClassFinder.findLoadedClass(aLoader, className.replace('/', '.'));
        if (mappedClass == null) return className;
        mappedClass = VersionFacade.getOriginClass(mappedClass);
        return changeSet.resolveName(mappedClass).replace('.', '/');
    }
    return className;
  }
  
  public static String resolveVersionedName(String className, ClassLoader aLoader) {
    // Before the first reload, names are never versioned.
    if (ReloadState.beforeReload()) return className;
    ClassVersions changeSet = getChangeSet();    
    return resolveName(className, aLoader, changeSet);
  }
  
  static String resolveName(String className, ClassLoader loader, ClassVersions changeSet) {
    String internalName = ClassUtil.toInternalName(className);
    String baseName = stripMarker(internalName);
    // Only inner-class names are resolved; all others are returned unchanged.
    if (!ClassUtil.isInnerClassName(baseName)) return className;
    // For an unversioned name, the change set is extended with the loader's class info when it has
    // no backward mapping for the name, keeping the old set if the merge returns null. A versioned
    // name gets a change set built from the name itself.
    if (internalName.equals(baseName) && changeSet != null) {
      if (!changeSet.hasBackward(internalName, loader)) {
        ClassVersions curr = changeSet.merge(forLoader(loader).loadClass(className));
        if (curr != null) {
          changeSet = curr;
        }
      }
    } else {
      changeSet = ClassVersions.createFromName(null, internalName);
    }
    if (changeSet == null) {
      return className;
    }
    // The backward name is looked up for the marker-free name and returned in binary (dotted)
    // form.
    return ClassUtil.toBinaryName(changeSet.getBackwardName(baseName, loader));
  }
}
