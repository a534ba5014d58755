/*
 * Static coordinator for class reloads: tracks per-loader ReloadModuleGroup registries, the latest
 * promoted VersionRegistry and changesets keyed by version name. reload builds a change set
 * through a ReloadSession held in currentBuilder only for the build, then notifies SDK listeners.
 * reloadClass handles one defined class: outside a build it promotes the class into the current
 * change set and flips classes through VmAccess. The name helpers strip, insert and resolve the
 * version marker. The lock field pairs flipping with publishing a new change set, while the reload
 * entry points synchronize on the class itself.
 */
package com.talnolio.reload;

import java.util.Collections;
import static com.talnolio.reload.ReloadLogs.log;

import com.talnolio.javarebel.SDKReloaderImpl;
import com.talnolio.javarebel.ClassLoaderRegistry;
import com.talnolio.javarebel.ClassLoaderLookup;
import com.talnolio.javarebel.DependencyInfo;
import com.talnolio.javarebel.StringUtil;
import com.talnolio.javarebel.ClassCacheUtil;
import com.talnolio.javarebel.SystemClassCheck;
import com.talnolio.javarebel.ClassRetransformer;
import com.talnolio.javarebel.IdentityCollection;
import com.talnolio.javarebel.IdentityMap;
import com.talnolio.javarebel.IdentitySet;
import com.talnolio.javarebel.NameProbe;
import com.talnolio.javarebel.OrderedClassSet;
import com.talnolio.javarebel.ReloadInit;
import com.talnolio.javarebel.Features;
import com.talnolio.javarebel.Settings;
import com.talnolio.javarebel.ConstructorFlags;
import com.talnolio.javarebel.ModuleChange;
import com.talnolio.javarebel.ReloadGuard;
import com.talnolio.javarebel.ResourceLocator;
import com.talnolio.javarebel.ResourceHolder;
import com.talnolio.javarebel.ClassLoadUtil;
import com.talnolio.javarebel.ClassNameUtil;
import com.talnolio.jrebelbase.VmAccess;
import com.talnolio.jrebelbase.ReloadableObject;
import com.talnolio.jrebelbase.Updateable;
import com.talnolio.jrebelbase.facade.ReloadPhase;
import com.talnolio.jrebelbase.facade.ClassFacade;
import com.talnolio.jrebelbase.facade.ClassKinds;
import com.talnolio.jrebelbase.facade.LambdaFacade;
import com.talnolio.jrebelbase.meta.Meta;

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

/**
 * Static class reloader.
 *
 * @see ClassReloader#reload(Set)
 */
public final class ClassReloader {

  /**
   * Splits a base name from its version suffix; stripMarker, insertBeforeMarker and
   * findModuleByName all act on its last occurrence.
   */
  public static final String MARKER = "$$M$_jr_";

  /**
   * Read through getReloadGeneration; initLoader uses it as the first version of each new loader
   * registry.
   */
  volatile static int reloadGeneration = 0;

  /**
   * getChangeSet reads under this monitor, and promoteClass flips classes and publishes the new
   * set under it, so a reader waits until those flips are done.
   */
  private static final Object lock = new Object();

  /**
   * Filled by initLoader; code that iterates it or adds to it synchronizes on the collection
   * itself.
   */
  private static final Collection<ReloadModuleGroup> registries = WeakUtil.createWeakIdentityHashSet();

  /**
   * Changesets by version name, held weakly; findModuleByName checks here before scanning
   * registries.
   */
  private static final Map<String, WeakReference<Changeset>> modulesByKey = Collections.synchronizedMap(new IdentityMap<String, WeakReference<Changeset>>(32));

  /**
   * Non-null only while reload or reloadOrigin is building a change set; reloadClass and
   * collectFlipClasses then defer flipped classes into the session.
   */
  private static volatile ReloadSession currentBuilder;

  /**
   * Written by promoteClass under lock and read through getChangeSet.
   */
  volatile static VersionRegistry currentChangeSet;

  // keys are normalized class names(internal java names)
  private static final Set<String> reloadableClassNames = Collections.synchronizedSet(new HashSet<String>());

  static {
    // Runs once when the class is first initialized, which is what calling init() forces.
    ReloaderFactory.getInstance().addClassReloadListener(new ClassEventHandler());
  }

  /**
   * Does nothing; calling it forces class initialization, which registers the reload listener.
   */
  public static void init() {
  }

  /**
   * The overloads chain object to class to loader; a null at any step, including a class with a
   * null loader, yields null.
   */
  public static ReloadModuleGroup getRegistry(Object o) {
    if (o == null) return null;
    return ClassReloader.getRegistry(o.getClass());
  }

  public static ReloadModuleGroup getRegistry(Class<?> clazz) {
    if (clazz == null) return null;
    return ClassReloader.getRegistry(clazz.getClassLoader());
  }

  public static ReloadModuleGroup getRegistry(ClassLoader loader) {
    if (loader == null) return null;
    // Null until initLoader has set a registry for this loader.
    return ClassLoaderRegistry.forLoader(loader).getRegistry();
  }

  static Collection<ReloadModuleGroup> getRegistries() {
    return registries;
  }

  /**
   * A class is unmanaged when its meta carries no Changeset.
   */
  private static boolean isUnmanaged(Class<?> clazz) {
    return getModule(clazz) == null;
  }

  /**
   * Keyed by version name, so a later changeset with the same name replaces the earlier entry.
   */
  static void registerModule(Changeset changeset) {
    modulesByKey.put(changeset.getVersionName(),
        new WeakReference<Changeset>(changeset));
  }

  /**
   * Classes without a registry are ignored. Before the reload phase, only cached bytes and the
   * hierarchy are refreshed. A forced flip takes its own branch and returns. Otherwise the class
   * is promoted when allowed, and it may also be flipped and retransformed.
   */
  public static void reloadClass(Class<?> clazz) {
    ReloadModuleGroup registry = getRegistry(clazz);
    if (registry == null) return;

    if (ReloadPhase.beforeReload()) {
      registry.removeClassBytes(clazz.getName());
      TypeHierarchy.buildHierarchy(clazz);
      return;
    }

    // Find out if we are rebuilding reloadable class
    boolean reloadableClass = !clazz.getName().contains(MARKER);

    // Bytes are dropped under the base name, e.g. "p.C$$M$_jr_5" drops the entry for "p.C".
    ClassReloadCache.checkReload(clazz);
    registry.removeClassBytes(ClassReloader.getBaseClassName(clazz));
    registry.updateClass(clazz);

    // Forced flips come from unloadClass. During a build the class is queued in the session's
    // flippedClasses; otherwise it is promoted at once if a change set exists. The flag is cleared
    // either way and the normal path is skipped.
    if (reloadableClass && registry.isFlipForced(clazz.getName())) {
      TypeHierarchy.buildHierarchy(clazz);
      ReloadSession builder = currentBuilder;
      if (builder != null) {
        log.debug("Super conflict found for {}", clazz.getName());
        builder.flippedClasses.add(clazz);
      }
      else {
        if (getChangeSet() != null) {
          promoteClass(clazz);
        }
      }
      registry.removeFlip(clazz.getName());
      return;
    }

    // originReload is captured before buildHierarchy runs for this class.
    Class<?> origin = ClassFacade.getOriginClass(clazz);
    boolean originReload = VmAccess.isReloaded(origin);
    final boolean reloadable = TypeHierarchy.buildHierarchy(clazz);

    // Promote only outside a build, once a change set exists, and when the origin has not already
    // been reloaded.
    if (reloadable && currentBuilder == null && getChangeSet() != null && !originReload) {
      promoteClass(clazz);
    }

    // If the origin now resolves to another class and this one is not yet flipped, it is flipped
    // here; only base-named classes are retransformed first.
    if (ClassFacade.getCurrentClass(origin) != clazz && !VmAccess.isReloaded(clazz)) {
      log.debug("Flipping special {} for current {}", clazz.getName(), ClassFacade.getCurrentClass(origin).getName());

      if (reloadableClass) {
        ClassReloader.retransformClasses(Collections.<Class<?>>singleton(clazz));
      }
      VmAccess.flipReloaded(clazz);
    }
    // A class whose origin was already reloaded is retransformed even when the branch above was
    // skipped.
    if (originReload) {
      ClassReloader.retransformClasses(Collections.<Class<?>>singleton(clazz));
    }
  }

  /**
   * Registers the class's hierarchy path in a change set, copying the set first for a partial
   * change. It then applies promotions and flips outdated classes. Finally it publishes the set as
   * currentChangeSet.
   */
  private static void promoteClass(Class<?> clazz) {
    log.debug("Promote {}", clazz.getName());

    VersionRegistry currentChangeSet = getChangeSet();

    // VM anonymous classes are only registered: no hierarchy walk, no flipping and no publication.
    if (ClassKinds.isVMAnonymousClass(clazz)) {
      currentChangeSet.registerClass(clazz);
      return;
    }

    ClassHierarchy hierarchy = new ClassHierarchy(currentChangeSet);
    Set<Class<?>> path = hierarchy.collectHierarchy(clazz);
    Class<?> clazzOrigin = ClassFacade.getOriginClass(clazz);

    // The 1 counts clazz's own origin; each other path entry whose origin is reloaded and changed
    // adds one.
    int promoted = 1;
    for (Class<?> cls : path) {
      Class<?> origin = ClassFacade.getOriginClass(cls);
      if (origin != clazzOrigin
          && VmAccess.isReloaded(origin)
          && !currentChangeSet.hasNoChange(origin)
          ) {
        promoted += 1;
      }
    }

    // With three classes in the path, promoted 1 (only clazz changed) or 3 (all changed) reuses
    // the current set. Promoted 2 registers into a fresh copy and leaves the previous set
    // unchanged.
    if (promoted != 1 && promoted != path.size()) {
      log.debug("Create new changeset during promote of {} for {}", clazz.getName(), path);
      VersionRegistry newChangeSet = new VersionRegistry();
      newChangeSet.mergeFrom(currentChangeSet);
      currentChangeSet = newChangeSet;
    }

    for (Class<?> cls : path) {
      currentChangeSet.registerClass(cls);
    }

    // Only classes whose registry has dependency info for their versioned path count as byte
    // sources.
    Set<Class<?>> byteSource = new IdentitySet<Class<?>>();
    for (Class<?> cls : path) {
      ReloadModuleGroup loader = ClassReloader.getRegistry(cls);
      DependencyInfo ci = loader.getClassInfo(loader.versionedPathOf(cls));
      if (ci != null) {
        byteSource.add(cls);
      }
    }

    hierarchy.applyPromotions(path, byteSource);

    // collectFlipClasses retransforms and may rerun static initializers outside the lock. Only the
    // flips and the swap of currentChangeSet happen under it.
    Collection<? extends Class<?>> reloads = ClassReloader.collectFlipClasses(path, currentChangeSet);
    synchronized (lock) {
      ClassReloader.flipClasses(reloads);
      ClassReloader.currentChangeSet = currentChangeSet;
    }
  }

  /**
   * The class is marked initialized before relinking. Its version is recorded in the registry only
   * when included is true.
   */
  public static void invalidateClass(Class<?> clazz, boolean included) {
    Meta.getMeta(clazz).markInitialized();

    ReloadModuleGroup reg = getRegistry(clazz);

    if (included) {
      reg.recordVersion(clazz);
    }

    relinkClass(clazz);
  }

  /**
   * Does nothing before the reload phase and for interfaces. Under a sealed superclass module, the
   * class is re-registered to the module named by the parent's change set. The class's own module
   * is sealed once the registry knows a latest version for it.
   */
  private static void relinkClass(Class<?> clazz) {
    if (ReloadPhase.beforeReload()) return;

    if (clazz.isInterface()) return;

    // The class must already carry a Changeset in its meta, since its loader is read right away.
    Changeset module = getModule(clazz);

    ReloadModuleGroup registry = module.getLoader();

    if (module.isSealed()) {
      Changeset i = registry.latestOf(clazz);
      // Example: a sealed module at version 3 whose latest registered version is 4 returns here
      // with nothing to relink.
      if (i != null && i.getVersionNumber() >= module.getVersionNumber())
        return;
    }

    Class<?> parent = clazz.getSuperclass();

    Changeset pModule = getModule(parent);

    if (pModule != null && pModule.isSealed()) {
      Changeset parentModule = pModule.getLoader().latestOf(parent);
      if (parentModule != null) {
        // The parent's change set picks the module for the child: its context for clazz yields the
        // versioned name, which findModuleByName resolves.
        VersionRegistry vs = VersionRegistry.forName(parentModule.getLoader(), parentModule.getClassName(parent));

        if (vs != null) {
          String modName = vs.contextFor(clazz).getVersionedName(clazz);
          Changeset m = findModuleByName(modName);
          if (m != null) {
            registry.register(clazz, m);
          } else {
            // An unknown module is logged and the method returns before the sealing step.
            log.warn("could not find module for '{}', '{}'.", modName, clazz.getName());
            return;
          }
        } else {
          // A sealed parent module with a latest version but no change set for that name is an
          // error.
          throw new IllegalStateException("change set missing for " + parent.getName());
        }
      }
    }

    // Sealing happens only once a latest version exists, so later calls take the version check
    // above.
    if (!module.isSealed() && registry.latestOf(clazz) != null) {
      module.seal();
    }
  }

  /**
   * Reads the changeset attached to the class's meta; findModule instead looks the class up by
   * name in its registry.
   */
  public static Changeset getModule(Class<?> target) {
    if (target == null) return null;

    Meta attachment = Meta.getMeta(target);
    return attachment.getReloadInfo();
  }

  public static Changeset findModule(Class<?> target) {
    Changeset module = null;

    ReloadModuleGroup registry = ClassReloader.getRegistry(target);
    if (registry != null) {
      module = registry.findVersion(target.getName());
    }

    // Every Updateable subtype, but not Updateable itself, must resolve to a module, or this
    // throws.
    if (module == null && Updateable.class != target && Updateable.class.isAssignableFrom(target)) {
      throw new IllegalStateException("Module not found for updateable class " + target.getName());
    }

    return module;
  }

  public static int getReloadGeneration() {
    return reloadGeneration;
  }

  public static Changeset getModule(ReloadableObject object) {
    if (object == null) return null;
    return getModule(object.getClass());
  }


  /**
   * The check and set run inside the registries monitor, so concurrent calls for one loader create
   * a single registry. The new registry starts at the current reload generation.
   */
  static void initLoader(ClassLoader loader) {
    ClassLoaderRegistry classLoaderRegistry = ClassLoaderRegistry.forLoader(loader);

    synchronized (registries) {
      if (classLoaderRegistry.getRegistry() == null) {
        ReloadModuleGroup registry = new ReloadModuleGroup(loader);
        classLoaderRegistry.setRegistry(registry);
        registries.add(registry);
        if (ConstructorFlags.isEnabled()) {
          ClassCacheUtil.clearCache(loader);
        }
        registry.createVersion(getReloadGeneration());
      }
    }
  }

  /**
   * Removes the last marker and the suffix up to the next '/'. Examples: "p.C$$M$_jr_5" gives
   * "p.C", "p/C$$M$_jr_5/x" gives "p/C/x", and array "[Lp.C$$M$_jr_5;" gives "[Lp.C;". A name
   * without the marker is returned as is.
   */
  public static String stripMarker(String classname) {
    int index = classname.lastIndexOf(MARKER);
    if (index == -1) return classname;

    if (classname.charAt(0) == '[') {
      return classname.substring(0, index) + ';';
    }

    int slash = classname.indexOf("/", index);
    if (slash != -1) {
      return classname.substring(0, index) + classname.substring(slash);
    } else {
      return classname.substring(0, index);
    }
  }

  /**
   * @param name   A type name (java.lang.String) or a VM anonymous class name
   * @param marker A marker inserted before the version marker, or appended if there is none
   */
  public static String insertBeforeMarker(String name, String marker) {
    // Example with marker "X": "p.C$$M$_jr_5" becomes "p.CX$$M$_jr_5", and "p.C" becomes "p.CX".
    if (name.contains(MARKER)) {
      int ix = name.lastIndexOf(MARKER);
      return name.substring(0, ix) + marker + name.substring(ix);
    } else {
      return name + marker;
    }
  }

  /**
   * For VM anonymous classes the base name is taken from the origin class recorded in meta rather
   * than by stripping.
   */
  public static String getBaseClassName(Class<?> clazz) {
    if (ClassKinds.isVMAnonymousClass(clazz)) {
      return Meta.getMeta(clazz).getOriginClass().getName();
    }

    return stripMarker(clazz.getName());
  }

  /**
   * Passes the name to the loader's registry; loaders without a registry are ignored.
   */
  public static void forgetClass(ClassLoader loader, String className) {
    ReloadModuleGroup registry = getRegistry(loader);
    if (registry != null) {
      registry.registerClass(className);
    }
  }

  /**
   * The lookup key is the suffix from the last marker to the end; names without the marker return
   * null.
   */
  public static Changeset findModuleByName(String versionedClassName) {
    int index = versionedClassName.lastIndexOf(MARKER);
    if (index == -1) return null;

    String module = versionedClassName.substring(index);
    final WeakReference<Changeset> reference = modulesByKey.get(module);
    // A present but cleared reference returns null without falling back to the registry scan.
    if (reference != null) {
      return reference.get();
    }

    // The registry is picked by the key's prefix up to and including its last '_', e.g.
    // "$$M$_jr_ab_3" matches prefix "$$M$_jr_ab_".
    String prefix = module.substring(0, module.lastIndexOf('_') + 1);

    ReloadModuleGroup m = null;
    synchronized (ClassReloader.registries) {
      for (ReloadModuleGroup reg : ClassReloader.registries) {
        if (reg != null && reg.getPrefix().equals(prefix)) {
          m = reg;
          break;
        }
      }
    }
    if (m == null) {
      return null;
    }

    return m.findVersion(versionedClassName);
  }

  /**
   * Names lacking "$$Lambda" or the marker come back unchanged. Otherwise the text before
   * "$$Lambda" is joined with the marker suffix, cut by StringUtil.cutAt at "/".
   */
  public static String stripLambdaSuffix(String className) {
    if (!className.contains("$$Lambda")) {
      return className;
    }

    int index = className.lastIndexOf(MARKER);
    if (index == -1) return className;

    String marker = StringUtil.cutAt(className.substring(index), "/");
    String tmp = StringUtil.cutAt(className, "$$Lambda");

    return tmp + marker;
  }

  /**
   * Both reload overloads and reloadOrigin share the class monitor, so only one build runs at a
   * time.
   */
  public static synchronized void reload(Set<Class<?>> references) {
    reload(references, null);
  }

  public static synchronized void reload(Set<Class<?>> initial, Set<ModuleChange> changes) {
    // A veto from ReloadGuard skips the whole reload, including listener notification.
    if (!ReloadGuard.isAllowed(changes)) {
      return;
    }

    long startTime = System.currentTimeMillis();
    // The collection starts empty; initial is used only for its size when no ordering feature is
    // set.
    Collection<Class<?>> queue = createOrderedCollection(initial);
    // A class is queued only when its loader has a resource holder that is not yet loaded, and
    // that holder's watcher is marked dirty first.
    for (Class<?> cls : initial) {
      ResourceHolder holder = ResourceLocator.findHolder(cls.getClassLoader());
      if (holder != null) {
        if (!holder.isLoaded()) {
          holder.getWatcher().markDirty();
          queue.add(cls);
        }
      }
    }

    // With nothing queued there is no session, change set or notification.
    if (queue.isEmpty()) return;

    // currentBuilder is cleared in finally, so a failed build leaves no session behind that would
    // make reloadClass defer flips.
    currentBuilder = new ReloadSession();
    VersionRegistry changeSet = null;
    try {
      changeSet = currentBuilder.buildChangeSet(queue);
    }
    finally {
      currentBuilder = null;
    }

    if (!Settings.isDeferred()) {
      ClassLoadUtil.loadUnresolvedTypes();
    }

    // Masters are collected into a set, so changes sharing a master trigger one check for it.
    if (changes != null) {
      Collection<ClassLoader> masters = new HashSet<ClassLoader>();
      for (ModuleChange ch : changes) {
        masters.add(ch.master);
      }

      DirWatcherUtil.checkChangedAnyMaster(masters);
    }

    // Listener failures are logged, not thrown, so the timing line still runs.
    try {
      SDKReloaderImpl.notifyReload(changeSet, queue);
    }
    catch (Throwable e) {
      log.logException(e);
    }

    log.debug("End of reload '" + queue + "', time=" + (System.currentTimeMillis() - startTime) + "ms");
  }

  /**
   * The ordering property is split on commas: "ordered" wins over "reversed", and without either
   * an identity set is used.
   */
  @SuppressWarnings("unchecked")
  private static Collection<Class<?>> createOrderedCollection(Collection<Class<?>> classes) {
    List<String> feature = Features.getOrderingProperty() != null
        ? Arrays.asList(Features.getOrderingProperty().split(","))
        : Collections.<String>emptyList();
    if (feature.contains("ordered")) {
      return new OrderedClassSet<Class<?>>(new NameOrderComparator(feature));
    }
    else if (feature.contains("reversed")) {
      return new OrderedClassSet<Class<?>>(Collections.reverseOrder(new NameOrderComparator(feature)));
    }
    else {
      return new IdentitySet<Class<?>>(classes.size());
    }
  }

  /**
   * Builds a change set for the origin class only; the result is dropped and no listeners are
   * notified.
   */
  public static synchronized void reloadOrigin(Class<?> clazz) {
    Set<Class<?>> queue = Collections.<Class<?>>singleton(ClassFacade.getOriginClass(clazz));
    currentBuilder = new ReloadSession();
    try {
      currentBuilder.buildChangeSet(queue);
    }
    finally {
      currentBuilder = null;
    }
  }

  /**
   * Returns the origin's class in the change set after vs. With no later set, it returns the
   * origin itself unless already reloaded, in which case null tells the caller to skip.
   */
  private static Class<?> resolveCurrentClass(VersionRegistry vs, Class<?> clazz) {
    Class<?> origin = ClassFacade.getOriginClass(clazz);
    VersionRegistry next = VersionRegistry.getNext(origin, vs);
    if (next == null) {
      return !VmAccess.isReloaded(origin) ? origin : null;
    }
    else {
      String current = next.getVersionedName(origin);
      return ClassLoaderLookup.find(origin.getClassLoader(), current);
    }
  }

  /**
   * Retransforms every input first, then keeps only classes that still need a flip. Outdated
   * classes are swapped for their current version. Each kept class's origin has its static
   * initializer rerun if it was initialized.
   */
  static Collection<Class<?>> collectFlipClasses(Collection<Class<?>> classes, VersionRegistry vs) {
    retransformClasses(classes);

    Collection<Class<?>> reloads = new IdentityCollection<Class<?>>(classes.size());
    ReloadSession currentBuilder = ClassReloader.currentBuilder;
    for (Class<?> clazz : classes) {
      if (isUnmanaged(clazz)) {
        log.debug("This is a system class '{}', skipping flipping.", clazz.getName());
        continue;
      }

      if (ClassKinds.isVMAnonymousClass(clazz)) {
        if (VmAccess.isReloaded(clazz)) {
          log.debug("Can't re-flipp '{}'.", clazz.getName());
          continue;
        }
      }
      else if (VmAccess.isReloaded(clazz)
          || currentBuilder != null && currentBuilder.flippedClasses.contains(clazz)) {
        // Reloaded classes, and those the running session marked as flipped, are replaced by their
        // current class, which may be null.
        clazz = resolveCurrentClass(vs, clazz);
      }

      // Because && binds tighter than ||, this skips a null class, or a non-anonymous class
      // already named as vs would name it.
      if (clazz == null
          || !ClassKinds.isVMAnonymousClass(clazz)
          && clazz.getName().equals(vs.getVersionedName(clazz))) {
        if (clazz != null) {
          log.debug("We are in the current changeset '{}', skipping flipping.", clazz.getName());
        }
        continue;
      }
      Class<?> clinitTarget = ClassFacade.getOriginClass(clazz);
      if (Meta.getMeta(clinitTarget).isInitialized()) {
        ReloadInit.rerunClinit(clinitTarget);
      }

      log.debug("Flipping {}", clazz.getName());

      reloads.add(clazz);
    }
    return reloads;
  }

  /**
   * Flips each class, then asks its loader's refreshable resource for the class file path to
   * refresh.
   */
  private static void flipClasses(Collection<? extends Class<?>> flips) {
    for (Class<?> cls : flips) {
      VmAccess.flipReloaded(cls);
      ResourceHolder holder = ResourceLocator.findHolder(cls.getClassLoader());
      // The resource path comes from the class name, and loaders without a holder are skipped.
      Resource res = holder != null ? holder.getResource(ClassNameUtil.toPath(cls.getName())) : null;
      if (res instanceof RefreshableResource) ((RefreshableResource) res).requestRefresh();
    }
  }

  /**
   * Stops at Object, null, jrebelbase classes and system classes. The loader is recorded before
   * the visited check.
   */
  private static void collectClassHierarchy(Class<?> clazz, Set<Class<?>> queue, Set<ClassLoader> loaders) {
    if (clazz == Object.class || clazz == null || clazz.getName().startsWith("com.talnolio.jrebelbase") || SystemClassCheck.isSystem(clazz)) return;

    loaders.add(clazz.getClassLoader());

    //
    // Recurse by hierarchy
    //
    if (queue.add(clazz)) {
      // Recursion happens only when queue.add reports a new class, so an interface reached along
      // several paths is walked once.
      collectClassHierarchy(clazz.getSuperclass(), queue, loaders);

      for (Class<?> c : clazz.getInterfaces()) {
        collectClassHierarchy(c, queue, loaders);
      }
    }
  }

  /**
   * The whole superclass and interface closure is retransformed, not just the given classes; with
   * the feature off nothing happens.
   */
  private static void retransformClasses(Collection<? extends Class<?>> classes) {
    if (!Features.isRetransformEnabled()) return;

    //
    // Gather complete closure of all classes in hierarchy and retransform them
    //
    Set<Class<?>> expanded = new IdentitySet<Class<?>>();
    Set<ClassLoader> loaders = new IdentitySet<ClassLoader>();
    for (Class<?> clazz : classes) {
      collectClassHierarchy(clazz, expanded, loaders);
    }

    log.debug("Expand " + classes.size() + " to " + expanded.size() + " for redefine");

    ClassRetransformer.retransform(expanded);

    if (ConstructorFlags.isEnabled()) {
      for (ClassLoader loader : loaders) {
        ClassCacheUtil.clearCache(loader);
      }
    }
  }

  /**
   * Reading under lock waits out a promotion that is flipping classes.
   */
  public static VersionRegistry getChangeSet() {
    synchronized (lock) {
      return currentChangeSet;
    }
  }

  /**
   * Lambda classes of an already reloaded original are flipped at once. cls is then recorded as an
   * implementor of the original, each direct interface and its superclass.
   */
  public static void registerClass(Class<?> original, Class<?> cls) {
    if (LambdaFacade.isLambdaClass(cls) && VmAccess.isReloaded(original)) {
      log.debug("Flipping special {}", cls.getName());
      VmAccess.flipReloaded(cls);
    }
    TypeHierarchy.addImplementor(original, cls);

    for (Class<?> intf : cls.getInterfaces()) {
      TypeHierarchy.addImplementor(intf, cls);
    }

    TypeHierarchy.addImplementor(cls.getSuperclass(), cls);
  }

  /**
   * Names are stored and looked up in slash form, so "p.C" and "p/C" match the same entry.
   */
  public static boolean isReloadable(String typename) {
    if (Features.isAllReloadable()) return true;

    return reloadableClassNames.contains(typename.replace('.', '/'));
  }

  public static void markReloadable(String type) {
    reloadableClassNames.add(type.replace('.', '/'));
  }

  /**
   * Only marks the class for a forced flip, stored under the dotted name; reloadClass acts on it
   * later.
   */
  public static void unloadClass(String className, ClassLoader loader) {
    ReloadModuleGroup registry = getRegistry(loader);
    if (registry == null) return;
    registry.forceFlip(className.replace('/', '.'));
  }

  /**
   * Versioned input throws. The name comes back unchanged when not reloadable, when there is no
   * change set, or when the loader has no such class. Otherwise the origin's versioned name is
   * returned in slash form.
   */
  public static String getCurrentName(ClassLoader loader, String className) {
    if (ClassNameUtil.isVersioned(className)) throw new IllegalArgumentException("Excpected unversioned name: " + className);
    if (!isReloadable(className)) return className;

    VersionRegistry changeSet = ClassReloader.getChangeSet();
    if (changeSet != null) {
      Class<?> cls = ClassLoaderLookup.find(loader, className.replace('/', '.'));
      if (cls == null) return className;

      cls = ClassFacade.getOriginClass(cls);
      return changeSet.getVersionedName(cls).replace('.', '/');
    }

    return className;
  }

  /**
   * Before the reload phase names are never rewritten.
   */
  public static String resolveName(String name, ClassLoader loader) {
    if (ReloadPhase.beforeReload()) {
      return name;
    }
    else {
      return resolveVersionedName(name, loader, ClassReloader.getChangeSet());
    }
  }

  /**
   * @param name   in any internal or external java name form
   * @param loader the loader the name is resolved in
   */
  static String resolveVersionedName(String name, ClassLoader loader, VersionRegistry changeSet) {
    // Names whose stripped form NameProbe does not treat as versioned come back unchanged.
    String normalized = NameProbe.normalize(name);
    String stripped = ClassReloader.stripMarker(normalized);

    if (!NameProbe.isVersioned(stripped)) return name;

    // An unmarked name with a change set may switch to the loaded class's context when the set has
    // no reverse mapping here. A marked name ignores the passed set and looks one up from the full
    // name.
    if (normalized.equals(stripped) && changeSet != null) {
      if (!changeSet.hasReverse(normalized, loader)) {
        ReloadModuleGroup registry = getRegistry(loader);
        VersionRegistry override = changeSet.contextFor(registry.findLoadedClass(name));
        if (override != null) {
          changeSet = override;
        }
      }
    } else {
      changeSet = VersionRegistry.forName(null, normalized);
    }

    if (changeSet == null) {
      return name;
    }

    // The stripped name is mapped back through the chosen set, then NameProbe restores the
    // caller's name form.
    String res = changeSet.mapReverse(stripped, loader);

    res = NameProbe.restore(res);

    return res;
  }

  /**
   * The same monitor used by getChangeSet and promoteClass.
   */
  static Object getLock() {
    return lock;
  }
}
