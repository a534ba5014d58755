/*
 * Coordinates class reloading through static state: a reload group per class loader, modules by
 * version id, the current change set and the running reload batch. reloadClassSet and reloadSingle
 * run a ReloadBatch while currentReload is set. Single class events go through reloadClass, which
 * either queues the class in that batch or promotes it. Promotion builds a dependency set, decides
 * whether a fresh change set is needed, and retransforms and flips the classes. The name helpers
 * convert between names carrying VERSION_MARKER and plain names. Loading this class registers
 * ClassReloadListener, so init() exists only to trigger that.
 */
package com.talnolio.reload;

import java.util.Collections;
import com.talnolio.javarebel.RebelFlags;
import com.talnolio.javarebel.SDKReloaderImpl;
import com.talnolio.javarebel.AccessChecker;
import com.talnolio.javarebel.ClassContext;
import com.talnolio.javarebel.LoaderAttachment;
import com.talnolio.javarebel.LoadedClassFinder;
import com.talnolio.javarebel.StringUtil;
import com.talnolio.javarebel.LoaderHooks;
import com.talnolio.javarebel.SystemClassFilter;
import com.talnolio.javarebel.ReloadableClassVisitor;
import com.talnolio.javarebel.Retransformer;
import com.talnolio.javarebel.BoundedList;
import com.talnolio.javarebel.JvmVersion;
import com.talnolio.javarebel.NameCache;
import com.talnolio.javarebel.OrderedSet;
import com.talnolio.javarebel.RebelSettings;
import com.talnolio.javarebel.SortedList;
import com.talnolio.javarebel.ClassInitializer;
import com.talnolio.javarebel.LoaderCache;
import com.talnolio.javarebel.ReloadSource;
import com.talnolio.javarebel.LoaderResources;
import com.talnolio.javarebel.ClassLoadHelper;
import com.talnolio.javarebel.UnresolvedClasses;
import com.talnolio.javarebel.NameFilter;
import com.talnolio.jrebelbase.VersionedObject;
import com.talnolio.jrebelbase.Updateable;
import com.talnolio.jrebelbase.VmAccess;
import com.talnolio.jrebelbase.facade.ClassAssignability;
import com.talnolio.jrebelbase.facade.ClassFacade;
import com.talnolio.jrebelbase.facade.LambdaDetector;
import com.talnolio.jrebelbase.facade.ReloadState;
import com.talnolio.jrebelbase.meta.ClassMeta;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.util.RefreshableResource;

/**
 * Helper class group that contain the class reloading logic.
 */
public final class ReloadController {

  /**
   * Versioned class names carry this marker followed by a version id; the helpers below split
   * names at its last occurrence.
   */
  public static final String VERSION_MARKER = "$$M$_jr_";

  static volatile int reloadGeneration = 0;
  /**
   * Guards reads of currentChangeSet in getCurrentChangeSet, and promoteClass's flips together
   * with its change set write, so a reader never sees the new set before its classes are flipped.
   */
  private static final Object lock = new Object();

  /**
   * Weak values let a group be collected; iteration must still hold the map's monitor, as
   * Collections.synchronizedMap requires, which getReloaders and findModuleByName do.
   */
  private static final Map<ClassLoader, WeakReference<ReloadModuleGroup>> reloadersByLoader =
      Collections.synchronizedMap(new LoaderCache<WeakReference<ReloadModuleGroup>>(32));
  /**
   * Keyed by ReloadModule.describeVersion(); findModuleByName looks names up here by the suffix
   * starting at the version marker.
   */
  private static final Map<String, WeakReference<ReloadModule>> modulesById =
      Collections.synchronizedMap(new NameCache<WeakReference<ReloadModule>>(32));

  /**
   * Non-null only while reloadClassSet or reloadSingle runs a batch; during that time reloadClass
   * adds classes to the batch's pending set instead of promoting them.
   */
  private static volatile ReloadBatch currentReload;
  static volatile ClassVersion currentChangeSet;

  /**
   * Names are stored in slash form; isTracked and trackClass both convert dots to slashes, so
   * "a.B" and "a/B" match.
   */
  private static final Set<String> trackedClassNames = Collections.synchronizedSet(new OrderedSet<String>());

  static {
    ReloaderFactory.getInstance().addClassReloadListener(new ClassReloadListener());
  }

  /**
   * Empty on purpose: calling it forces static initialization, which registers the class reload
   * listener.
   */
  public static void init() {
  }

  public static ReloadModuleGroup getReloaderForObject(Object any) {
    return any == null ? null : getReloaderForClass(any.getClass());
  }

  public static ReloadModuleGroup getReloaderForClass(Class<?> cls) {
    if (cls == null) return null;
    return getReloaderForLoader(cls.getClassLoader());
  }

  public static ReloadModuleGroup getReloaderForLoader(ClassLoader cl) {
    if (cl == null) return null;
    // The group lives on the loader's attachment and stays null until initLoader creates it.
    ReloadModuleGroup r = LoaderAttachment.forLoader(cl).getReloader();

    return r;
  }

  public static Set<WeakReference<ReloadModuleGroup>> getReloaders() {
    synchronized (reloadersByLoader) {
      // Copies under the map's monitor; entries may still hold cleared references.
      return new OrderedSet<WeakReference<ReloadModuleGroup>>(reloadersByLoader.values());
    }
  }

  private static boolean hasNoModule(Class<?> clazz) {
    return getModuleFor(clazz) == null;
  }

  static void registerModule(ReloadModule module) {
    modulesById.put(module.describeVersion(), new WeakReference<ReloadModule>(module));
  }

  public static void reloadClass(Class<?> clazz) {
    ReloadModuleGroup reloader = getReloaderForClass(clazz);
    if (reloader == null) return;

    // A name without the version marker belongs to an original class rather than a renamed
    // version.
    boolean isPlainClass = !clazz.getName().contains(VERSION_MARKER);

    // Caches, stored bytes and the updated mark are cleared or set before any branch, so even the
    // ignored-name path below leaves them refreshed.
    ClassCache.invalidate(clazz);

    reloader.removeClassBytes(getVersionedName(clazz));

    ReloadModuleGroup.markUpdatedClass(clazz);

    // A name added by notifyClassChanged is queued in a running batch or promoted at once when a
    // change set exists; it is then dropped from the ignored names so the next event takes the
    // normal path.
    if (isPlainClass &&
        reloader.isIgnored(clazz.getName())) {
      SealedTracker.isSealed(clazz);
      ReloadBatch batch = currentReload;
      if (batch != null) {
        batch.pending.add(clazz);
      } else if (getCurrentChangeSet() != null) {
        promoteClass(clazz);
      }
      reloader.removeIgnored(clazz.getName());
      return;
    }

    // Captured before promotion, which can flip the origin; the check below uses the state from
    // before this call.
    boolean flipped = VmAccess.isReloaded(ClassFacade.getOriginClass(clazz));

    // Promote only a sealed class, outside a batch, once a change set exists, whose origin has not
    // been reloaded yet.
    if (SealedTracker.isSealed(clazz) && currentReload == null &&
        getCurrentChangeSet() != null && !flipped) {
      promoteClass(clazz);
    }

    // The class is not the current version of its origin and not yet reloaded, so it is flipped
    // here directly; only plain classes are retransformed first.
    if (ClassFacade.getCurrentClass(ClassFacade.getOriginClass(clazz)) != clazz &&
        !VmAccess.isReloaded(clazz)) {
      RebelLog.log.debug("Flipping special {} for current {}", clazz.getName(), ClassFacade
          .getCurrentClass(ClassFacade.getOriginClass(clazz)).getName());
      if (isPlainClass) {
        retransformClasses(Collections.<Class<?>>singleton(clazz));
      }
      VmAccess.flipReloaded(clazz);
    }

    if (VmAccess.isReloaded(ClassFacade.getOriginClass(clazz))) {
      retransformClasses(Collections.<Class<?>>singleton(clazz));
    }
  }

  /**
   * Promote a class including dependencies.
   */
  private static void promoteClass(Class<?> clazz) {
    RebelLog.log.debug("Promote {}", clazz.getName());
    ClassVersion set = getCurrentChangeSet();

    // VM anonymous classes are only invalidated in the set; they get no dependency walk or flip.
    if (ClassAssignability.isVMAnonymousClass(clazz)) {
      set.invalidateClass(clazz);
      return;
    }

    HierarchyCollector collector = new HierarchyCollector(set);
    Set<Class<?>> dependencies = collector.collect(clazz);

    Class<?> origin = ClassFacade.getOriginClass(clazz);

    // Starts at 1 for the class itself and adds one for each dependency with another origin that
    // is already reloaded but not registered in the set.
    int reloadCount = 1;
    for (Class<?> dep : dependencies) {
      Class<?> depOrigin = ClassFacade.getOriginClass(dep);
      if (depOrigin != origin && VmAccess.isReloaded(depOrigin) && !set.isRegistered(depOrigin)) {
        reloadCount += 1;
      }
    }

    // A mixed state gets a fresh set copied from the old one. Example: 4 dependencies with 2
    // qualifying give a count of 3, which is neither 1 nor 4, so a new set is made; a count of 1
    // or 4 reuses the current set.
    if (reloadCount != 1 && reloadCount != dependencies.size()) {
      // not all have been created in the current change set
      RebelLog.log.debug("Create new changeset during promote of {} for {}", clazz.getName(),
        dependencies);
      ClassVersion old = set;
      set = new ClassVersion();
      set.mergeFrom(old);
    }

    for (Class<?> dep : dependencies) {
      set.invalidateClass(dep);
    }

    // Only dependencies with stored ClassContext under their versioned internal name count as
    // changed for markChanged.
    Set<Class<?>> changed = new OrderedSet<Class<?>>();
    for (Class<?> dep : dependencies) {
      ReloadModuleGroup reloader = getReloaderForClass(dep);
      ClassContext info = reloader.getInfo(reloader.versionedInternalClassName(dep));
      if (info != null) {
        changed.add(dep);
      }
    }

    collector.markChanged(dependencies, changed);

    Collection<Class<?>> changedClasses = flipClasses(dependencies, set);

    // The new set is published only after its classes are flipped; both happen under the same
    // lock.
    synchronized (lock) {
      flipAndRefresh(changedClasses);

      currentChangeSet = set;
    }
  }

  public static void reloadAndUpdate(Class<?> klass, boolean record) {
    // The metadata is marked stale before the module update, so later lookups rebuild it.
    ClassMeta.of(klass).markStale();
    ReloadModuleGroup reloader = getReloaderForClass(klass);

    if (record) {
      reloader.recordVersion(klass);
    }

    updateModule(klass);
  }

  private static void updateModule(Class<?> klass) {
    // Nothing happens before the first reload, and interfaces never get a module from their
    // superclass.
    if (ReloadState.beforeReload() || klass.isInterface()) {
      return;
    }

    ReloadModule module = getModuleFor(klass);
    ReloadModuleGroup reloader = module.getContainer();
    // A loaded module that already has a class module at the same or a newer version needs no
    // update.
    if (module.isLoaded()) {
      ReloadModule cm = reloader.getClassModule(klass);
      if (cm != null && cm.getVersion() >= module.getVersion()) {
        return;
      }
    }

    Class<?> superClass = klass.getSuperclass();
    ReloadModule ancestorModule = getModuleFor(superClass);
    String targetName = null;

    // The target module comes from the superclass's change set: the set after it for this class if
    // there is one, otherwise that set itself. A missing set is an error, and a missing target
    // module only logs a warning.
    if (ancestorModule != null && ancestorModule.isLoaded()) {
      ReloadModule parentModule = ancestorModule.getContainer().getClassModule(superClass);
      if (parentModule != null) {
        ClassVersion set = ClassVersion.forClassName(parentModule.toRenamedName(superClass));
        if (set == null) {
          throw new IllegalStateException("change set missing for " + superClass.getName());
        }
        ClassVersion next = set.findNext(klass);
        targetName = (next != null ? next : set).getClassNameFor(klass);

        ReloadModule target = findModuleByName(targetName);
        if (target == null) {
          RebelLog.log.warn("could not find module for '{}', '{}'.", targetName, klass.getName());
          return;
        } else {
          reloader.registerModule(klass, target);
        }
      }
    }

    // A module that is not loaded but is already registered for the class is marked stale.
    if (!module.isLoaded() && reloader.getClassModule(klass) != null) {
      module.markStale();
    }
  }

  public static ReloadModule getModuleFor(Class<?> klass) {
    if (klass == null) return null;
    return ClassMeta.of(klass).getModule();
  }

  public static ReloadModule findModule(Class<?> klass) {
    ReloadModuleGroup reloader = getReloaderForClass(klass);
    ReloadModule module = reloader != null ? reloader.findModuleFor(klass.getName()) : null;
    // A missing module is an error only for classes implementing Updateable, not Updateable
    // itself; other classes get null.
    if (module == null &&
        Updateable.class != klass &&
        Updateable.class.isAssignableFrom(klass)) {
      throw new IllegalStateException("Module not found for updateable class " + klass.getName());
    }
    return module;
  }

  public static int getReloadGeneration() {
    return reloadGeneration;
  }

  public static ReloadModule getModuleForInstance(VersionedObject r) {
    return r == null ? null : getModuleFor(r.getClass());
  }

  static void initLoader(ClassLoader loader) {
    // The map's monitor makes check-and-create atomic, so each loader gets at most one group,
    // which starts a module at the current reload generation.
    synchronized (reloadersByLoader) {
      LoaderAttachment attachment = LoaderAttachment.forLoader(loader);
      if (attachment.getReloader() == null) {
        ReloadModuleGroup group = new ReloadModuleGroup(loader);
        attachment.setReloader(group);
        reloadersByLoader.put(loader, new WeakReference<ReloadModuleGroup>(group));
        if (ReloadableClassVisitor.debug) {
          LoaderHooks.refreshLoader(loader);
        }
        group.createModule(getReloadGeneration());
      }
    }
  }

  public static String stripVersion(String className) {
    // Examples, with M for the marker: "a/B" M "7/C" becomes "a/B/C"; "a.B" M "7" becomes "a.B";
    // an array name "[La/B" M "7;" becomes "[La/B;". Names without the marker come back unchanged.
    int idx = className.lastIndexOf(VERSION_MARKER);
    if (idx == -1) {
      return className;
    }

    if (className.charAt(0) == '[') {
      // array type
      return className.substring(0, idx) + ";";
    }

    int endIndex = className.indexOf("/", idx);
    if (endIndex != -1) {
      String start = className.substring(0, idx);
      String end = className.substring(endIndex);
      return start + end;
    }

    return className.substring(0, idx);
  }

  /**
   * With M for the marker, "p.A" M "3" plus "$x" gives "p.A$x" M "3"; a name without the marker
   * just gets the addition appended.
   */
  public static String insertBeforeMarker(String className, String addition) {
    if (className.contains(VERSION_MARKER)) {
      int idx = className.lastIndexOf(VERSION_MARKER);
      String start = className.substring(0, idx);
      String end = className.substring(idx);
      return start + addition + end;
    }
    return className + addition;
  }

  /**
   * Returns the class name without version marker; VM anonymous classes use the enclosing
   * class name.
   */
  public static String getVersionedName(Class<?> clazz) {
    if (ClassAssignability.isVMAnonymousClass(clazz)) {
      ClassMeta anon = ClassMeta.of(clazz);
      return anon.getEnclosingClass().getName();
    }

    return stripVersion(clazz.getName());
  }

  public static void registerUnversionedName(ClassLoader loader, String className) {
    ReloadModuleGroup reloader = getReloaderForLoader(loader);

    if (reloader != null) {
      reloader.registerUnversioned(className);
    }
  }

  public static ReloadModule findModuleByName(String className) {
    // sort of heavy, but works
    int lastIndex = className.lastIndexOf(VERSION_MARKER);
    if (lastIndex == -1) {
      return null;
    }

    // The id runs from the last marker to the end of the name. A cached but cleared reference
    // yields null without trying the fallback scan.
    String id = className.substring(lastIndex);
    WeakReference<ReloadModule> ref = modulesById.get(id);
    if (ref != null) {
      return ref.get();
    }

    // Cuts the id after its last underscore; the first group whose marker equals that prefix
    // resolves the full name.
    String marker = id.substring(0, id.lastIndexOf('_') + 1);

    // just pick first available
    ReloadModuleGroup foundReloader = null;

    synchronized (reloadersByLoader) {
      for (WeakReference<ReloadModuleGroup> wref : reloadersByLoader.values()) {
        ReloadModuleGroup reloader = wref == null ? null : wref.get();
        if (reloader != null && reloader.getMarker().equals(marker)) {
          foundReloader = reloader;
          break;
        }
      }
    }

    return foundReloader != null ? foundReloader.findModuleFor(className) : null;
  }

  public static String stripLambdaVersion(String name) {
    // Only lambda names that also carry the version marker are rewritten; the result joins
    // StringUtil.substringFrom of the whole name with that of the part from the marker.
    if (!name.contains("$$Lambda$")) {
      return name;
    }

    int lastIndex = name.lastIndexOf(VERSION_MARKER);
    if (lastIndex == -1) {
      return name;
    }

    String remainder = StringUtil.substringFrom(name.substring(lastIndex), "/");
    String start = StringUtil.substringFrom(name, "$$Lambda$");
    String result = start + remainder;
    return result;
  }

  /**
   * Both entry points are synchronized on the class, so they never overlap with each other or with
   * reloadSingle.
   */
  public static synchronized void reloadClasses(Set<Class<?>> classes) {
    reloadClassSet(classes, null);
  }

  public static synchronized void reloadClassSet(Set<Class<?>> classes,
      Set<ReloadSource> sources) {
    // Without a valid license the call returns before any cache or state changes.
    if (!ReloadManager.checkValidLicense(classes, sources)) {
      return;
    }
    long start = System.currentTimeMillis();

    // Returns an empty, ordered container; only classes whose loader still has live resources are
    // added, after their resource cache is cleared.
    Collection<Class<?>> set = orderClasses(classes);

    for (Class<?> clazz : classes) {
      LoaderResources resources = ClassLoadHelper.findResources(clazz.getClassLoader());
      if (resources != null && !resources.isDisposed()) {
        resources.getCache().clear();
        set.add(clazz);
      }
    }

    if (set.isEmpty()) {
      return; // no classes to reload
    }

    // The batch is visible to reloadClass while it runs and is cleared in finally, even if run
    // throws.
    currentReload = new ReloadBatch();
    try {
      currentReload.run(set);
    } finally {
      currentReload = null;
    }

    if (!RebelSettings.isDisableResolveUnresolved()) {
      UnresolvedClasses.loadUnresolved();
    }

    // Listener failures are logged and not rethrown, so the timing log still runs.
    try {
      SDKReloaderImpl.fireReloadListeners(set);
    } catch (Throwable t) {
      RebelLog.log.warn(t);
    }

    RebelLog.log.debug("End of reload '" + set + "', time=" +
        (System.currentTimeMillis() - start) + "ms");
  }

  private static Collection<Class<?>> orderClasses(Collection<Class<?>> classes) {

    // Order filters are read only when a reload order flag is set; "ordered" sorts, "reversed"
    // sorts in reverse, and otherwise insertion order is kept. The input classes only size the
    // container.
    List<String> filters = RebelFlags.getReloadOrder() != null ? Arrays.asList(JvmVersion
        .getOrderSpec().split(",")) : Collections.<String>emptyList();

    if (filters.contains("ordered")) {
      return new SortedList<Class<?>>(new ClassOrderComparator(filters));
    } else if (filters.contains("reversed")) {
      return new SortedList<Class<?>>(Collections.reverseOrder(new ClassOrderComparator(filters)));
    } else {
      // prevent order changes
      return new OrderedSet<Class<?>>(classes.size());
    }
  }

  /**
   * Reloads the origin class with no license check, resource clearing, unresolved-class loading or
   * listener calls.
   */
  public static synchronized void reloadSingle(Class<?> clazz) {
    Set<Class<?>> set = Collections.<Class<?>>singleton(ClassFacade.getOriginClass(clazz));
    currentReload = new ReloadBatch();
    try {
      currentReload.run(set);
    } finally {
      currentReload = null;
    }
  }

  @Nullable
  private static Class<?> resolveCurrentClass(ClassVersion changeSet, Class<?> clazz) {
    Class<?> origin = ClassFacade.getOriginClass(clazz);
    // With no version attached, the origin is returned only if it has not been reloaded. Otherwise
    // the class loaded under the set's name is returned, or null if it is not loaded.
    ClassVersion set = ClassVersion.attachVersion(origin, changeSet);
    if (set == null) {
      return !VmAccess.isReloaded(origin) ? origin : null;
    }

    String name = set.getClassNameFor(origin);

    return LoadedClassFinder.findLoadedClass(origin.getClassLoader(), name);
  }

  static Collection<Class<?>> flipClasses(Collection<Class<?>> classes, ClassVersion changeSet) {

    // Retransformation runs before any flip decision, on all input classes, including ones skipped
    // below.
    retransformClasses(classes);

    Collection<Class<?>> flipped = new BoundedList<Class<?>>(classes.size());
    ReloadBatch b = currentReload;
    for (Class<?> rawClass : classes) {
      if (hasNoModule(rawClass)) {
        continue;
      }

      if (ClassAssignability.isVMAnonymousClass(rawClass) && VmAccess.isReloaded(rawClass)) {
        continue;
      }

      Class<?> clazz;
      // Reloaded or batch-pending classes are replaced by their current version in the change set;
      // VM anonymous classes are used as given.
      if (!ClassAssignability.isVMAnonymousClass(rawClass) &&
          (VmAccess.isReloaded(rawClass) || (b != null && b.pending.contains(rawClass)))) {
        clazz = resolveCurrentClass(changeSet, rawClass);
      } else {
        clazz = rawClass;
      }

      // A class is flipped if it is VM anonymous or its name differs from the change set's name
      // for it; its origin's initializer is rerun first if the metadata asks for it. Flipping
      // itself is left to the caller.
      if (clazz != null &&
          (ClassAssignability.isVMAnonymousClass(clazz) || !clazz.getName().equals(
            changeSet.getClassNameFor(clazz)))) {
        Class<?> current = ClassFacade.getOriginClass(clazz);

        ClassMeta meta = ClassMeta.of(current);
        if (meta.needsReinit()) {
          ClassInitializer.rerunClinit(current);
        }

        RebelLog.log.debug("Flipping {}", clazz.getName());
        flipped.add(clazz);
      }
    }
    return flipped;
  }

  /**
   * Each flip is followed by a refresh request for the class's resource when its loader exposes
   * one that supports refreshing.
   */
  private static void flipAndRefresh(Collection<? extends Class<?>> flipped) {
    for (Class<?> clazz : flipped) {
      VmAccess.flipReloaded(clazz);

      LoaderResources source = ClassLoadHelper.findResources(clazz.getClassLoader());
      Resource res = source != null ?
          source.findResource(NameFilter.toResourcePath(clazz.getName())) : null;
      if (res instanceof RefreshableResource) {
        ((RefreshableResource) res).requestRefresh();
      }
    }
  }

  private static void collectHierarchy(Class<?> clazz, Set<Class<?>> classes,
      Set<ClassLoader> loaders) {

    // The walk stops at Object, null, the jrebelbase packages and classes excluded by
    // SystemClassFilter.
    if (clazz == Object.class || clazz == null ||
        clazz.getName().startsWith("com.talnolio.jrebelbase") ||
        SystemClassFilter.isExcluded(clazz)) {
      return;
    }

    // Loaders are recorded even for classes already seen; the add check keeps shared supertypes
    // from being walked twice.
    loaders.add(clazz.getClassLoader());

    if (classes.add(clazz)) {
      collectHierarchy(clazz.getSuperclass(), classes, loaders);
      for (Class<?> iface : clazz.getInterfaces()) {
        collectHierarchy(iface, classes, loaders);
      }
    }
  }

  private static void retransformClasses(Collection<? extends Class<?>> classes) {

    // Without retransform support, nothing is redefined; otherwise supertypes are added so the
    // whole hierarchy is redefined together.
    if (JvmVersion.isRetransformSupported()) {
      // add supers
      Set<Class<?>> expandedClasses = new OrderedSet<Class<?>>();
      Set<ClassLoader> loaders = new OrderedSet<ClassLoader>();
      for (Class<?> clazz : classes) {
        collectHierarchy(clazz, expandedClasses, loaders);
      }

      RebelLog.log.debug("Expand " + classes.size() + " to " + expandedClasses.size() +
          " for redefine");

      Retransformer.retransform(expandedClasses);

      if (ReloadableClassVisitor.debug) {
        for (ClassLoader loader : loaders) {
          LoaderHooks.refreshLoader(loader);
        }
      }
    }
  }

  public static ClassVersion getCurrentChangeSet() {
    synchronized (lock) {
      return currentChangeSet;
    }
  }

  public static void registerClassHierarchy(Class<?> child, Class<?> implClass) {
    // A lambda class is flipped at once when the child class is already reloaded; its child,
    // interfaces and superclass are then all recorded as supertypes.
    if (LambdaDetector.isLambdaClass(implClass) && VmAccess.isReloaded(child)) {
      RebelLog.log.debug("Flipping special {}", implClass.getName());
      VmAccess.flipReloaded(implClass);
    }

    SealedTracker.trackSuperType(child, implClass);
    for (Class<?> iface : implClass.getInterfaces()) {
      SealedTracker.trackSuperType(iface, implClass);
    }
    Class<?> superClass = implClass.getSuperclass();
    SealedTracker.trackSuperType(superClass, implClass);
  }

  public static boolean isTracked(String internalName) {

    // In permissive mode every name counts as tracked.
    if (JvmVersion.isPermissive()) {
      return true;
    } else {
      return trackedClassNames.contains(internalName.replace('.', '/'));
    }
  }

  public static void trackClass(String intName) {
    trackedClassNames.add(intName.replace('.', '/'));
  }

  /**
   * Marks the class name as ignored in the reloader of the given loader.
   *
   * @param className class name, slashes are converted to dots
   * @param loader defining loader
   */
  public static void notifyClassChanged(String className, ClassLoader loader) {
    ReloadModuleGroup reloader = getReloaderForLoader(loader);

    if (reloader != null) {
      // Stored in dotted form; reloadClass checks and removes this name when the class's event
      // arrives.
      reloader.addIgnoredName(className.replace('/', '.'));
    }
  }

  public static String getCurrentName(ClassLoader loader, String name) {
    // Only unversioned names are accepted; untracked names, a missing change set or a class not
    // yet loaded return the name unchanged.
    if (NameFilter.isVersioned(name)) {
      throw new IllegalArgumentException("Excpected unversioned name: " + name);
    }

    if (!isTracked(name)) {
      return name;
    }

    ClassVersion set = getCurrentChangeSet();
    if (set != null) {
      String jrName = name.replace('/', '.');
      Class<?> current = LoadedClassFinder.findLoadedClass(loader, jrName);
      if (current == null) {
        return name;
      } else {
        // Returns the change set's name for the loaded class's origin, converted to slash form.
        return set.getClassNameFor(ClassFacade.getOriginClass(current)).replace('.', '/');
      }
    } else {
      return name;
    }
  }

  public static String resolveName(String name, ClassLoader loader) {
    // Before the first reload, names pass through unchanged.
    if (ReloadState.beforeReload()) {
      return name;
    }
    ClassVersion set = getCurrentChangeSet();
    return resolveNameIn(name, loader, set);
  }

  /**
   * Map the name to the name in the matching change set.
   */
  static String resolveNameIn(String name, ClassLoader loader, ClassVersion changeset) {
    String intName = AccessChecker.normalize(name);
    String className = ReloadController.stripVersion(intName);

    if (!AccessChecker.isReloadable(className)) {
      return name;
    }

    ClassVersion set;
    // A plain name uses the given set if it holds a reverse mapping for it. Otherwise the old
    // class is loaded through the loader's group and the set after it is used when one exists.
    // Versioned names look up their own set by name.
    if (intName.equals(className) && changeset != null) {
      if (changeset.hasReverse(intName, loader)) {
        set = changeset;
      } else {
        Class<?> oldClass = getReloaderForLoader(loader).loadClass(name);
        ClassVersion next = changeset.findNext(oldClass);
        set = next != null ? next : changeset;
      }
    } else {
      set = ClassVersion.forClassName(intName);
    }

    if (set == null) {
      return name;
    } else {
      // The plain name is mapped back through the chosen set and returned in the input's naming
      // form.
      return AccessChecker.denormalize(set.mapReverse(className, loader));
    }
  }
}
