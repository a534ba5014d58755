/*
 * Keeps per-class-loader bookkeeping for hot reloading: a growing list of numbered MarkerContext
 * versions whose class names carry a prefix unique to this group, the module id each class was
 * last recorded at, cached class metadata, original bytes and inner-class lists. Versioned names
 * are built by appending the prefix and version number to the stripped class name, and
 * parseVersion reads that number back. Per-class method slots, keyed by name plus descriptor,
 * record which module owns each method; tryUpdateClass and canUpdate consult them before a patch
 * is applied. A reloaded-classes set passes the need to reload from supertypes to subtypes through
 * flagForReload and isReloadPending, and notifyReload asks the referencing loader to force a flip.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.AccessFlags;
import com.talnolio.javarebel.BootstrapFilter;
import com.talnolio.javarebel.CachedClassInfo;
import com.talnolio.javarebel.CachedResource;
import com.talnolio.javarebel.ClassHashingService;
import com.talnolio.javarebel.ClassDefiner;
import com.talnolio.javarebel.ClassChange;
import com.talnolio.javarebel.ClassInfoImpl;
import com.talnolio.javarebel.WeakIdentityHashMap2;
import com.talnolio.javarebel.DefaultHashMap;
import com.talnolio.javarebel.ArrayCollection;
import com.talnolio.javarebel.RebelFlags;
import com.talnolio.javarebel.MemberInfo2;
import com.talnolio.javarebel.MemberTable;
import com.talnolio.javarebel.NameUtil;
import com.talnolio.javarebel.ReInitMode;
import com.talnolio.javarebel.CollectionUtil;
import com.talnolio.jrebelbase.VersionedBase;
import com.talnolio.jrebelbase.VmAccess;
import com.talnolio.jrebelbase.facade.ReloadState;
import com.talnolio.jrebelbase.meta.ClassMeta;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * Tracks module versions, class metadata and reload state for one class loader.
 */
public final class ReloadModuleGroup {

  /**
   * Names excluded across every group, stored with the marker stripped and in dotted form, so
   * isExcluded must normalize its argument the same way before looking it up.
   */
  private static final Set<String> excludedClasses = CollectionUtil.synchronizedSet(new HashSet<String>());

  public static void excludeClass(String cls) {
    cls = ReloadSupport.stripMarker(cls).replace('/', '.');
    excludedClasses.add(cls);
  }

  private final Set<String> ignoredClasses = CollectionUtil.synchronizedSet(new HashSet<String>());

  public void ignoreClass(Class<?> clazz) {
    ignoredClasses.add(ReloadSupport.getOriginalName(clazz));
  }

  /**
   * A name counts as excluded if ReInitMode forces its static initializer, if this group ignores
   * it, or if it is globally excluded; with a null group only the ReInitMode and global checks
   * apply.
   */
  public static boolean isExcluded(ReloadModuleGroup mg, String originalName) {
    originalName = ReloadSupport.stripMarker(originalName).replace('/', '.');
    return ReInitMode.shouldForceClinit(originalName) || (mg != null && mg.ignoredClasses.contains(originalName)) || excludedClasses.contains(originalName);
  }
  private final ClassLoader classLoader;
  private final String prefix;
  /**
   * Equals versions.size() and is written only inside createVersion; it is volatile so
   * getVersionCount and hasMultipleVersions can read it without locking.
   */
  private volatile int count = 0;
  private volatile MarkerContext latest = null;
  private volatile boolean disposed = false;
  private final List<MarkerContext> versions = CollectionUtil.synchronizedList(new ArrayCollection<MarkerContext>());
  private final Map<String, Class<?>> loadedClasses = CollectionUtil.synchronizedMap(new DefaultHashMap<String, Class<?>>(128));
  /**
   * Maps an original class name to its recorded module id; -1 marks a class as unversioned, and a
   * missing entry is also read as -1.
   */
  private final Map<String, Integer> classVersions = CollectionUtil.synchronizedMap(new DefaultHashMap<String, Integer>());
  private final Set<String> registeredClasses = CollectionUtil.synchronizedSet(new HashSet<String>());
  private final Map<String, ClassChange> classInfos = new DefaultHashMap<String, ClassChange>();
  private final Map<String, CachedResource> originalClassBytes = CollectionUtil.synchronizedMap(new DefaultHashMap<String, CachedResource>());
  private final Map<String, MarkerContext> lastVersionByClass = CollectionUtil.synchronizedMap(new DefaultHashMap<String, MarkerContext>());
  private final Map<String, List<CachedClassInfo>> innerClasses = CollectionUtil.synchronizedMap(new DefaultHashMap<String, List<CachedClassInfo>>());
  private final Set<String> forcedFlips = CollectionUtil.synchronizedSet(new HashSet<String>());
  private final Map<Class<?>, Map<String, Enum<?>>> enumConstants = new DefaultHashMap<Class<?>, Map<String, Enum<?>>>();
  private final Map<Class<?>, Class<?>> classReplacements = CollectionUtil.synchronizedMap(new WeakIdentityHashMap2());
  
  public ReloadModuleGroup(ClassLoader classLoader) {
     this.classLoader = classLoader;
     // The low 32 bits of nanoTime together with the identity hash keep prefixes of different
     // groups apart; for example hashCode 0x1A2B and serial 0xC0FFEE give
     // "$$M$_jr_00001A2B00C0FFEE_".
     final long serial = System.nanoTime() & 0xffffffffL;
     prefix = String.format("%s%08X%08X_", "$$M$_jr_", hashCode(), serial);
     if(ModuleLog.log.isTraceEnabled())
       ModuleLog.log.trace("ReloadModuleGroup created for {}: {}", MiscUtil.identityToString(classLoader), this.toString());
  }

  public String getPrefix() {
    return prefix;
  }

  /**
   * For example, version 3 yields the prefix followed by "3".
   */
  String getVersionMarker(int version) {
    return getPrefix() + version;
  }

  public ClassLoader getClassLoader() {
    return classLoader;
  }

  public void registerClass(String name) {
    registeredClasses.add(name);
  }
  
  public void forceFlip(String name) {
    ModuleLog.log.info("Will force flip {}", name);
    forcedFlips.add(name);
  }
  
  public boolean isForceFlipped(String name) {
    return forcedFlips.contains(name);
  }
  
  public boolean unforceFlip(String name) {
    return forcedFlips.remove(name);
  }
  
  public Map<Class<?>, Map<String, Enum<?>>> getEnumConstants() {
    return enumConstants;
  }
  
  public Map<Class<?>, Class<?>> getClassReplacements() {
    return classReplacements;
  }
  
  public List<MarkerContext> getVersions() {
    // Copying under the list's own lock lets callers iterate the result without holding that lock.
    synchronized (versions)  {
      return new ArrayCollection<MarkerContext>(versions);
    }
  }

  public int getVersionCount() {
    return count;
  }
  
  public boolean hasMultipleVersions() {
    return count > 1;
  }

  public MarkerContext getPreviousVersion(MarkerContext currentVersion) {
    // Relies on each module id matching its index in versions, which holds because createVersion
    // uses count as the id and is the only place that appends; the first version has no
    // predecessor.
    int prevVersionNumber = currentVersion.getModuleId()-1;
    if(prevVersionNumber < 0) return null;
    else return versions.get(prevVersionNumber);
  }

  public MarkerContext getNextVersion(MarkerContext currentVersion) {
    int nextVersionNumber = currentVersion.getModuleId()+1;
    if(nextVersionNumber >= versions.size()) return null;
    else return versions.get(nextVersionNumber);
  }

  public MarkerContext getLatest() {
    return latest;
  }

  public MarkerContext getFirstVersion() {
    return getVersion(0);
  }

  public void markUnversioned(String name) {
    name = ReloadSupport.stripMarker(name);
    synchronized(classVersions) {
      Integer iv = classVersions.get(name);
      // Writes -1 only when no entry exists, so a version already recorded for the class is never
      // overwritten.
      if(iv == null) {
        classVersions.put(name, -1);
      }
    }
  }

  void recordVersionOf(Class<?> cls) {
    MarkerContext latestVersion = ClassMeta.forClass(cls).getReloadInfo();
    // Only classes that carry reload info can have their version recorded.
    if (latestVersion == null) throw new IllegalStateException("expected updateable class " + cls.getName());
    putClassVersion(cls, latestVersion.getModuleId());
  }

  private void putClassVersion(Class<?> cls, int version) {
    String name = ReloadSupport.getOriginalName(cls);
    synchronized(classVersions) {
      Integer ev = classVersions.get(name);
      // A -1 placeholder or an empty slot is filled, but a real version stays once recorded: after
      // -1 then 2 the entry is 2, and a later 3 is ignored.
      if(ev == null || ev == -1) {
        classVersions.put(name, version);
      }
    }
  }

  private int getClassVersion(Class<?> cls) {
    return getClassVersionByName(ReloadSupport.getOriginalName(cls));
  }

  private int getClassVersionByName(String name) {
    synchronized(classVersions) {
      Integer iv = classVersions.get(name);
      return iv == null ? -1 : iv;
    }
  }

  /**
   * Takes the text after the last occurrence of the prefix and cuts it at the first '/' or '.', so
   * "com.Foo" + prefix + "2" gives 2; names without the prefix give Integer.MIN_VALUE, and a
   * non-numeric remainder makes parseInt throw NumberFormatException.
   */
  public int parseVersion(String name) {
    int ver = Integer.MIN_VALUE;
    if(name.contains(prefix)) {
      name = name.substring(name.lastIndexOf(prefix) + prefix.length());
      int si = name.indexOf('/');
      if(si != -1) name = name.substring(0, si);
      si = name.indexOf('.');
      if(si != -1) name = name.substring(0, si);
      ver = Integer.parseInt(name);
    }
    return ver;
  }

  /**
   * Tries to find a MarkerContext for the supplied class name.
   */
  public MarkerContext getVersionForName(String className) {
    String originalName = ReloadSupport.stripMarker(ReloadSupport.normalizeLambdaName(className));
    // A name unknown to this group by recorded version or registration, and not an excluded name,
    // gets no version here.
    if(!classVersions.containsKey(originalName) && !registeredClasses.contains(originalName) && !NameUtil.isExcludedName(originalName)) {
      return null;
    }
    // A name without the prefix parses to Integer.MIN_VALUE, which getVersion maps to the first
    // version.
    int version = parseVersion(className);
    return getVersion(version);
  }

  public String getVersionedName(String className, int version) {
    className = ReloadSupport.stripMarker(className);
    // Version 0 is the plain name; an array descriptor keeps its trailing ';' after the marker, so
    // "[Lcom.Foo;" at version 2 becomes "[Lcom.Foo" + prefix + "2;".
    if(version == 0) {
      return className;
    }

    if(className.charAt(0) == '[') {
      return className.substring(0, className.length() - 1) + getVersionMarker(version) + ";";
    } else {
      return className + getVersionMarker(version);
    }

  }

  public String getVersionedClassName(String className) {
    final int version = ClassVersions.getVersionByName(this, className);
    return getVersionedName(className, version);
  }

  public String getVersionedClassNameOf(Class<?> cls) {
    return getVersionedClassName(cls.getName());
  }

  public String getVersionedInternalName(String className) {
    return getVersionedClassName(className).replace('.', '/');
  }

  public String getVersionedInternalNameOf(Class<?> cls) {
    return getVersionedInternalName(cls.getName());
  }

  /**
   * Requests past the end create versions one at a time with the current reload generation until
   * the id reaches the requested number: on an empty list, getVersion(3) creates ids 0 to 3 and
   * returns 3. Requests at or below zero, including Integer.MIN_VALUE, return the first version,
   * creating it if none exist.
   */
  MarkerContext getVersion(int version) {
    synchronized(versions) {
      if(versions.isEmpty() || version >= versions.size()) {
        MarkerContext v;
        do {
          v = createVersion(ReloadSupport.getReloadGeneration());
        } while(v.getModuleId() < version);
        return v;
      } else if(version <= 0) {
        return versions.get(0);
      } else {
        return versions.get(version);
      }
    }
  }

  /**
   * Returns whether the recorded version of the class differs from its current one,
   * or false if reloading hasn't been started yet or the class is unversioned.
   */
  public boolean isStale(Class<?> cls) {
    if(ReloadState.beforeReload()) return false;
    int v = getClassVersion(cls);
    if(v == -1) return false;
    // Compares the recorded id with the id of the module the class belongs to now.
    int v2 = ClassMeta.forClass(cls).getReloadInfo().getModuleId();
    return v != v2;
  }

  /**
   * Returns all versions of a class found in all modules
   * except the one that the argument is the same instance from.
   */
  public List<VersionedBase> findAllVersions(VersionedBase base) {
    // Walks every version under the list's lock and compares by identity, so only the argument
    // object itself is left out of the result.
    List<VersionedBase> foundMarkers = new ArrayCollection<VersionedBase>();
    synchronized (versions) {
      for (MarkerContext module : versions) {
        VersionedBase modulesBase = module.findMarker(base, false);
        if (modulesBase != null) {
          if (base != modulesBase) {
            foundMarkers.add(modulesBase);
          }
        }
      }
    }
    return foundMarkers;
  }

  /**
   * Successful lookups are cached under the dotted name; a failed lookup is not cached and will be
   * tried again on the next call.
   */
  public final Class<?> loadClass(String name) {
    name = name.replace('/', '.');
    Class<?> loaded = loadedClasses.get(name);
    if(loaded != null) return loaded;
    loaded = ClassDefiner.tryLoad(classLoader, name);
    if(loaded != null) loadedClasses.put(name, loaded);
    return loaded;
  }
 
  void putLatestVersion(Class<?> cls, MarkerContext lastVersion) {

    MarkerContext current = getLatestVersion(cls);
    // only allow updates to newer versions
    if (current == null || current.getModuleId() < lastVersion.getModuleId()) {
      String name = ReloadSupport.getOriginalName(cls);
      lastVersionByClass.put(name, lastVersion);
      lastVersion.freeze();
    }
  }

  public MarkerContext getLatestVersion(Class<?> cls) {
    return lastVersionByClass.get(ReloadSupport.getOriginalName(cls));
  }

  /**
   * The new id is the count before the increment, so ids run 0, 1, 2 and match list indexes;
   * latest is set before the module is registered with ReloadSupport.
   */
  synchronized MarkerContext createVersion(int generation) {
    MarkerContext result;
    synchronized (versions) {
      result = new MarkerContext(this, count, generation);
      latest = result;
      versions.add(result);
      count = count + 1;
      ReloadSupport.registerModule(result);
      if(ModuleLog.log.isTraceEnabled()) ModuleLog.log.trace("Finalizing {}", result.toString());
      return result;
    }
  }
  
  /**
   * Resolves in order: system classes give null, a class with a recorded version belongs here, a
   * class this loader can load gives its own group, and otherwise registrations by internal name
   * are tried with minimum version -1.
   */
  public ReloadModuleGroup findModuleGroup(String refName) {
    refName = refName.replace('/', '.');
    if(isSystemClass(refName)) {
      return null; // looking for modules of system classes makes no sense
    }

    if(classVersions.containsKey(refName)) {
      return this;
    }

    Class<?> c = loadClass(refName);
    if (c != null) {
      return ReloadSupport.forClass(c);
    }

    // fall back to groups registered by name
    return getModuleGroup(refName.replace('.', '/'), -1);
  }

  private static boolean isSystemClass(String refName) {
    // BootstrapFilter takes the slash-separated internal name.
    return refName.startsWith("java.") || BootstrapFilter.isJavaBootClass(refName.replace('.', '/'));
  }

  @Override
  public String toString() {
    return String.format("%s(%s)", getClass().getSimpleName(), getPrefix());
  }

  public MemberTable getClassPatches(String name) {
    ClassChange classInfo = getClassInfo(name);
    return classInfo != null ? classInfo.getFields() : null;
  }

  public void addClassInfo(String name, ClassInfoImpl ci) {
    name = name.replace('/', '.');
    ClassChange prev;
    synchronized (classInfos) {
      prev = classInfos.put(name, ci);
    }
    // Hashing is scheduled only the first time a name receives class info, and only if that info
    // has a signature and the name isn't excluded; replacing existing info schedules nothing.
    if (prev == null && ci.hasSignature() && !NameUtil.isExcludedName(name)) {
      ClassHashingService.scheduleHashing(this, ci);
    }
  }

  public ClassChange getClassInfo(String name) {
    name = name.replace('/', '.');
    synchronized (classInfos) {
      return classInfos.get(name);
    }
  }

  public boolean hasInnerClasses(String name) {
    return innerClasses.get(name) != null;
  }
  
  public void setInnerClasses(String name, List<CachedClassInfo> cis) {
    innerClasses.put(name, cis);
  }

  public void addInnerClass(String name, CachedClassInfo inner) {
    // The whole read-modify-write runs under the map's lock so concurrent adds for the same name
    // don't lose entries; the list is created on first add.
    synchronized (innerClasses) {
      List<CachedClassInfo> ici = innerClasses.get(name);
      if (ici == null) {
        ici = new ArrayCollection<CachedClassInfo>();
      }
      ici.add(inner);
      innerClasses.put(name, ici);
    }
  }

  public List<CachedClassInfo> getInnerClasses(String name) {
    synchronized(innerClasses) {
      List<CachedClassInfo> inClasses = innerClasses.get(name);
      // Under the Java 9 flag, a missing list is an error when class info for the name exists and
      // reports a non-empty exceptions list; otherwise null is returned.
      if(inClasses == null && RebelFlags.isJava9Flag()) {
        ClassChange ci = getClassInfo(name);
        if(ci != null && !ci.getExceptions().isEmpty()) {
          throw new IllegalStateException("inner class info missing for " + name);
        }
      }
      return inClasses;
    }
  }

  private final Map<String, SortedItemList> handlersByName = new DefaultHashMap<String, SortedItemList>();

  Map<String, SortedItemList> getHandlers() {
    return handlersByName;
  }

  private final Map<String, VmClasses> moduleGroups = CollectionUtil.synchronizedMap(new DefaultHashMap<String, VmClasses>());

  public void addModuleGroup(String name, ReloadModuleGroup mg) {
    moduleGroups.put(name, new VmClasses(mg));
  }

  public ReloadModuleGroup getModuleGroup(String name, int version) {

    VmClasses ctx = moduleGroups.get(name);
    if(ctx == null) return null;

    // A registration is returned only when its stored version is at least the requested one;
    // findModuleGroup passes -1 so any registration qualifies.
    return ctx != null && ctx.version >= version ? ctx.group : null;
  }
  
  private final Set<String> explicitClasses = CollectionUtil.synchronizedSet(new HashSet<String>());
  
  public void addExplicitClass(String className) {
    // The explicit set holds the slash-separated form, so isExplicit expects that form, while
    // registerClass receives the name as given.
    String internalName = className.replace('.', '/');
    explicitClasses.add(internalName);
    registerClass(className);
  }
  
  public boolean isExplicit(String className) {
    return explicitClasses.contains(className);
  }

  public void dispose() {
    disposed = true;
  }

  public boolean isDisposed() {
    // A group whose class loader is null also counts as disposed.
    return disposed || getClassLoader() == null;
  }

  public void addOriginalBytes(String oldName, byte[] originalBytes, Resource cachedResource) {
    // An existing CachedResource is reused as is; any other resource is wrapped together with the
    // supplied bytes.
    CachedResource cr = (cachedResource instanceof CachedResource) ? (CachedResource) cachedResource : new CachedResource(originalBytes, cachedResource);
    originalClassBytes.put(oldName, cr);
  }

  public CachedResource getOriginalBytes(String oldName) {
    return originalClassBytes.get(oldName);
  }

  public void removeOriginalBytes(String oldName) {
    CachedResource oldBytes = originalClassBytes.remove(oldName);
    if (oldBytes != null) {
      ModuleLog.log.info("Removed original class bytes for {} from cache", oldName);
    }
  }

  /**
   * Refuses when a newer module is already recorded for the class than the one it belongs to, e.g.
   * recorded 2 while the class is in module 1. Otherwise seeds the slot table from the last
   * recorded version and tries to claim the slot of the method at index requestedVersion for the
   * class's module, with override set by that method's reloadable flag.
   */
  public static boolean tryUpdateClass(Class<?> cls, int requestedVersion) {
    MarkerContext ctx = ReloadSupport.getModule(cls);
    if (ctx == null) {
      throw new IllegalStateException("should be called with updateable class");
    }
    ReloadModuleGroup mg = ctx.getLoader();
    int lastClassVersion = mg.getClassVersion(cls);
    int requestedModuleId = ctx.getModuleId();
    if (lastClassVersion > requestedModuleId) {
      return false;
    }
    
    ClassChange ci = ClassChange.getClassInfo(cls);
    String coreKey = ReloadSupport.getOriginalName(cls).replace('/', '.');
    mg.ensureClassSlots(coreKey, cls, lastClassVersion);
    MemberInfo2 mi = ci.getFields().getMethod(requestedVersion);
    return mg.recordSlot(coreKey, requestedModuleId, mi.getName(), mi.getDescriptor(), mi.isReloadable());
  }
  
  /**
   * Seeds a class's slots once: a negative version, meaning unversioned or unrecorded, adds
   * nothing; otherwise each method of the class, as resolved in that version, gets a slot owned by
   * that version, without override. Holding the classSlots lock makes the check and fill atomic.
   */
  private void ensureClassSlots(String className, Class<?> lastVersionOfClass, int lastVersion) {
    if (lastVersion < 0) {
      return;
    }

    synchronized (classSlots) {
      Map<String, SlotEntry> cs = classSlots.get(className);
      if (cs != null) {
        return;
      }
      for (MemberInfo2 mi : ClassMeta.asReloadable(versions.get(lastVersion).resolveClass(lastVersionOfClass)).getClassInfo().getFields().getMethods()) {
        recordSlot(className, lastVersion, mi.getName(), mi.getDescriptor(), false);
      }
    }
  }
  
  private Map<String, SlotEntry> getClassSlots(String className) {
    synchronized (classSlots) {
      Map<String, SlotEntry> cs = classSlots.get(className);
      if (cs == null) {
        cs = CollectionUtil.synchronizedMap(new DefaultHashMap<String, SlotEntry>());
        classSlots.put(className, cs);
      }
      return cs;      
    }
  }
  
  /**
   * The slot key is name plus descriptor, e.g. "run()V". An empty slot is claimed; a claim by the
   * owning module succeeds again; another module takes the slot only with override and when the
   * existing entry is compatible with it; otherwise false.
   */
  private boolean recordSlot(String className, int module, String methodName, String descriptor, boolean override) {
    Map<String, SlotEntry> ss = getClassSlots(className);
    String slot = methodName + descriptor;
    SlotEntry se = ss.get(slot);
    if (se == null) {
      ss.put(slot, new SlotEntry(module));
      return true;
    } else {
      if (se.version == module) {
        return true;
      } else if (override && se.isCompatibleWith(module)) {
        ss.put(slot, new SlotEntry(module));
        return true;
      } else {
        return false;
      }
    }
  }
  
  /**
   * Read-only counterpart of recordSlot: no table or no entry means free, and an occupied slot is
   * free only for a reloadable patch whose module the entry is compatible with.
   */
  private boolean isSlotFree(String className, int module, MemberInfo2 patch) {
    Map<String, SlotEntry> ss = classSlots.get(className);
    if (ss == null) {
      return true;
    }
    String slot = patch.getName() + patch.getDescriptor();
    SlotEntry se = ss.get(slot);
    if (se == null) {
      return true;
    } else {
      if (patch.isReloadable() && se.isCompatibleWith(module)) {
        return true;
      }
      return false;
    }
  }
  
  /**
   * Only moves an existing entry to the new module and never creates one.
   */
  private void updateSlot(String className, int module, String methodName, String descriptor) {
    Map<String, SlotEntry> ss = classSlots.get(className);
    if (ss == null) {
      return;
    }
    String slot = methodName + descriptor;
    SlotEntry se = ss.get(slot);
    if (se == null) {
      return;
    }
    se.setVersion(module);
  }

  /**
   * A module without a parent can't take patches. If the parent has no patch table for the class,
   * the patch is allowed; if the parent's table lacks this method, the patch is new and any
   * existing slot passes to the requesting module; otherwise isSlotFree decides.
   */
  public boolean canUpdate(ClassChange ci, MemberInfo2 patch) {
    MarkerContext owner = ci.getOwner();
    int requestedModule = owner.getModuleId();
    MarkerContext parent = owner.getParent();
    if (parent == null) {
      return false;
    }
    MemberTable pf = getClassPatches(parent.mangleName(ci.getPackagePath()));
    if (pf == null) {
      return true;  
    } else if (pf.findMethod(patch.getName(), patch.getDescriptor()) == null) {
      updateSlot(ci.getPackagePath().replace('/', '.'), requestedModule, patch.getName(), patch.getDescriptor());      
      return true;
    } else {
      return isSlotFree(ci.getPackagePath().replace('/', '.'), requestedModule, patch);
    }
  }
  
  /**
   * Dotted class name mapped to slot key (method name plus descriptor) mapped to the entry of the
   * owning module.
   */
  private final Map<String, Map<String, SlotEntry>> classSlots = CollectionUtil.synchronizedMap(new DefaultHashMap<String, Map<String,SlotEntry>>(1));
  
  private Set<String> reloadedClasses = CollectionUtil.synchronizedSet(new HashSet<String>());

  public static void markClassReloaded(Class<?> cls) {
    MarkerContext ctx = ReloadSupport.getModule(cls);
    if (ctx == null) {
      throw new IllegalStateException("should be called with updateable class");
    }
    ctx.getLoader().reloadedClasses.add(ReloadSupport.getOriginalName(cls));
  }

  public void markReloaded(String name) {
    reloadedClasses.add(name);
  }
  
  /**
   * Besides its own mark, a class is pending when its direct superclass or a direct interface was
   * reloaded in that type's own group; that supertype is then marked too. Only direct supertypes
   * are checked, stopping at the first match.
   */
  boolean isReloadPending(Class<?> cls) {
    if (reloadedClasses.contains(ReloadSupport.getOriginalName(cls))) {
      return true;
    }

    // check superclass
    if (isReloadRequested(cls.getSuperclass())) {
      markClassReloaded(cls.getSuperclass());
      return true;
    }

    // check superinterfaces
    for (Class<?> iface : cls.getInterfaces()) {
      if (isReloadRequested(iface)) {
        markClassReloaded(iface);
        return true;
      }
    }
    return false;
  }

  private static boolean isReloadRequested(Class<?> cls) {
    // Asks the group that owns cls; a class with no module never counts as requested.
    MarkerContext ctx = ReloadSupport.getModule(cls);
    if (ctx == null) {
      return false;
    }
    ReloadModuleGroup mg = ctx.getLoader();
    return mg.hasReloaded(ReloadSupport.getOriginalName(cls));
  }

  private boolean hasReloaded(String name) {
    return reloadedClasses.contains(name);
  }

  private static String getPackageName(String className) {
    int i = className.lastIndexOf('/');
    return (i == -1) ? "" : className.substring(0, i);
  }

  private static boolean isCompatible(ClassChange ci0, ClassChange ci1) {
    // Compatible means the same reload cache and the same package, the part of the slash-separated
    // name before the last '/'.
    return ci0.getReloadCache() == ci1.getReloadCache() && getPackageName(ci0.getName()).equals(getPackageName(ci1.getName()));
  }

  /**
   * Marks the class once, on the first superclass or interface that triggers a reload; a class
   * already marked is skipped.
   */
  public static void flagForReload(ReloadModuleGroup mg, ClassChange ci) {
    String ckey = ci.getPackagePath().replace('/', '.');
    if (mg.hasReloaded(ckey)) {
      return;
    }
    if (isReloadTriggered(mg, ci, ci.getSuperClassName())) {
      mg.reloadedClasses.add(ckey);
      return;
    }
    for (String intf : ci.getInterfaceNames()) {
      if (isReloadTriggered(mg, ci, intf)) {
        mg.reloadedClasses.add(ckey);
        return;
      }
    }
  }
  
  
  /**
   * Triggers when the referenced type is already marked in its own group, or when it has been
   * reloaded in the VM and its flags from getVersion mark it final, or package-private while ci is
   * not compatible with it; names with no group don't trigger.
   */
  private static boolean isReloadTriggered(ReloadModuleGroup mg, ClassChange ci, String refName) {
    if (refName == null) {
      return false;
    }
    String rkey = refName.replace('/', '.');
    ReloadModuleGroup parent = mg.findModuleGroup(rkey);    
    if (parent == null) {
      return false;
    }
    if (parent.hasReloaded(rkey)) {
      return true;
    } else {
      ClassChange rci = parent.getClassInfo(rkey);
      Class<?> realParent = parent.loadClass(rkey);
      if (rci != null && realParent != null && VmAccess.isReloaded(realParent)) {
        if (AccessFlags.isFinal(rci.getVersion())) {
          return true;
        } else if (AccessFlags.isPackagePrivate(rci.getVersion()) && (!isCompatible(ci, rci))) {
          return true;
        }
      }
    }
    return false;
  }
  

  public static void notifyLoader(ClassLoader cl, String oldClass, Class<?> newClass) {
    notifyReload(cl, oldClass, ReloadSupport.forClass(newClass), ReloadSupport.getOriginalName(newClass));    
  }  
  
  /**
   * Acts only when the new class has a group, the old name carries no version marker (stripping
   * leaves it unchanged), and that group has the defined class marked reloaded; then the group of
   * cl, if any, force-flips the old class under its dotted name.
   */
  public static void notifyReload(ClassLoader cl, String oldClass, ReloadModuleGroup mgOfNewClass, String nameOfDefinedClass) {
    if (mgOfNewClass == null) {
      return;
    }

    String oldClassName = ReloadSupport.stripMarker(oldClass);
    if (!oldClassName.equals(oldClass)) {
      return;
    }

    if (!mgOfNewClass.hasReloaded(nameOfDefinedClass)) {
      return;
    }
    
    ReloadModuleGroup refLoader = ReloadSupport.forLoader(cl);
    if (refLoader != null) {
      refLoader.forceFlip(oldClassName.replace('/', '.'));
    }
  }
}
