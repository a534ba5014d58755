/*
 * Tracks reload state for the classes of one class loader. This state covers numbered Changeset
 * versions, the version each class was first bound to, cached loaded classes, dependency info,
 * original class bytes, inner-class entries and per-method flip records. Only createVersion
 * appends versions, numbering each by the current count, so list position equals version number,
 * which getVersionAt, getPrevious and getNext rely on. Versioned class names append the group's
 * unique prefix plus the version, and parseVersion reads that number back. Forced flips spread
 * from a class to direct subclasses and implementors through isForcedClass and markIfForced.
 */
package com.talnolio.reload;

import java.util.Collections;
import com.talnolio.javarebel.AccessFlags;
import com.talnolio.javarebel.DependencyInfo;
import com.talnolio.javarebel.ClassNameFilter;
import com.talnolio.javarebel.ClassNameUtil;
import com.talnolio.javarebel.Features;
import com.talnolio.javarebel.IdentityMap;
import com.talnolio.javarebel.LoadedDependencyInfo;
import com.talnolio.javarebel.ClassStructure;
import com.talnolio.javarebel.MethodInfo;
import com.talnolio.javarebel.DependencyScanner;
import com.talnolio.javarebel.InnerClassEntry;
import com.talnolio.javarebel.ClassExclusions;
import com.talnolio.javarebel.CompactList;
import com.talnolio.javarebel.ClassLoaderUtil;
import com.talnolio.javarebel.ClassMap;
import com.talnolio.javarebel.CachedResource;
import com.talnolio.jrebelbase.ReloadListener;
import com.talnolio.jrebelbase.VmAccess;
import com.talnolio.jrebelbase.facade.ReloadFacade;
import com.talnolio.jrebelbase.meta.Meta;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public final class ReloadModuleGroup
{
  /**
   * Shared by all groups. Names are stored with the marker stripped and in dot form, the same
   * normalization isExcluded applies before looking up.
   */
  private static final Set<String> excludedClasses = Collections.synchronizedSet(new HashSet());
  /**
   * Per-group exclusions, stored under the base class name, while isExcluded queries the stripped
   * dot name.
   */
  private final Set<String> excludedNames = Collections.synchronizedSet(new HashSet());

  public static void excludeClass(String name)
  {
    name = ClassReloader.stripMarker(name).replace('/', '.');
    excludedClasses.add(name);
  }

  public void exclude(Class<?> clazz)
  {
    this.excludedNames.add(ClassReloader.getBaseClassName(clazz));
  }

  /**
   * The group may be null, in which case only ClassExclusions and the global set decide. For
   * example, "com/x/Foo" is checked as "com.x.Foo".
   */
  public static boolean isExcluded(ReloadModuleGroup group, String name)
  {
    name = ClassReloader.stripMarker(name).replace('/', '.');
    return (ClassExclusions.isExcluded(name)) || (
      (group != null) && (group.excludedNames
      .contains(name))) || 
      (excludedClasses
      .contains(name));
  }

  /**
   * Number of versions created so far, and the number the next createVersion assigns, so
   * versions.get(n) holds the changeset numbered n.
   */
  private volatile int count = 0;
  /**
   * Volatile, so getLatest sees the last created changeset without taking the versions lock.
   */
  private volatile Changeset latest = null;
  private volatile boolean closed = false;
  private final ClassLoader classLoader;
  private final List<Changeset> versions = Collections.synchronizedList(new CompactList());
  private final Map<String, Class<?>> loadedClasses = Collections.synchronizedMap(new IdentityMap(128));
  /**
   * Maps a stripped base class name to the version it was first bound to. A value of -1 means
   * registered but not yet bound, and setVersion only overwrites a missing or -1 entry.
   */
  private final Map<String, Integer> classVersions = Collections.synchronizedMap(new IdentityMap());
  private final Set<String> pendingClasses = Collections.synchronizedSet(new HashSet());
  /**
   * Not a synchronized wrapper; putClassInfo and getClassInfo each wrap their access in
   * synchronized(classInfos).
   */
  private final Map<String, DependencyInfo> classInfos = new IdentityMap();
  private final Map<String, CachedResource> classBytes = Collections.synchronizedMap(new IdentityMap());
  private final Map<String, Changeset> latestByClass = Collections.synchronizedMap(new IdentityMap());
  private final String namePrefix;
  private final Map<String, List<InnerClassEntry>> innerClasses = Collections.synchronizedMap(new IdentityMap());

  private final Set<String> flipNames = Collections.synchronizedSet(new HashSet());
  private final Map<Class<?>, Map<String, Enum<?>>> enumValues = new IdentityMap();
  private final Map<Class<?>, Class<?>> classMappings = Collections.synchronizedMap(new ClassMap());

  public ReloadModuleGroup(ClassLoader loader)
  {
    this.classLoader = loader;
    // The fixed leading text is followed by the identity hash and the low 32 bits of nanoTime,
    // each as eight hex digits. For example, hash 0x1A2B and time bits 0x12345678 give the leading
    // text plus "00001A2B12345678_". The time part keeps two groups with equal hash codes from
    // sharing a prefix in practice.
    this.namePrefix = String.format("%s%08X%08X_", new Object[] { "$$M$_jr_", Integer.valueOf(hashCode()), 
      Long.valueOf(System.nanoTime() & 0xFFFFFFFFL) });

    if (ReloadLogs.log.isTraceEnabled())
      ReloadLogs.log.trace("ReloadModuleGroup created for {}: {}", new Object[] { MiscUtil.identityToString(loader), toString() });
  }

  public String getPrefix()
  {
    return this.namePrefix;
  }
  
  /**
   * For example, withVersion(3) is the prefix followed by "3".
   */
  String withVersion(int version) {
    return getPrefix() + version;
  }

  public ClassLoader getClassLoader() {
    return this.classLoader;
  }

  public void addPending(String name)
  {
    this.pendingClasses.add(name);
  }

  public void forceFlip(String name)
  {
    ReloadLogs.log.info("Will force flip {}", new Object[] { name });
    this.flipNames.add(name);
  }

  public boolean isFlipForced(String name)
  {
    return this.flipNames.contains(name);
  }

  public boolean removeFlip(String name)
  {
    return this.flipNames.remove(name);
  }

  public Map<Class<?>, Map<String, Enum<?>>> getEnumValues()
  {
    return this.enumValues;
  }

  public Map<Class<?>, Class<?>> getClassMappings()
  {
    return this.classMappings;
  }

  /**
   * Copies under the list lock so callers can iterate while new versions are appended.
   */
  public List<Changeset> getVersions()
  {
    CompactList list;
    synchronized (this.versions) {
      list = new CompactList(this.versions);
    }

    return list;
  }

  public int getCount()
  {
    return this.count;
  }

  /**
   * True once any version beyond version 0 exists.
   */
  public boolean hasReloads()
  {
    return this.count > 1;
  }

  public Changeset getPrevious(Changeset current)
  {
    // Relies on position equalling version number; for version 0 it returns null.
    int i = current.getVersionNumber() - 1;
    return i < 0 ? null : (Changeset)this.versions.get(i);
  }

  public Changeset getNext(Changeset current)
  {
    int i = current.getVersionNumber() + 1;
    return i >= this.versions.size() ? null : (Changeset)this.versions.get(i);
  }

  public Changeset getLatest() {
    return this.latest;
  }

  public Changeset getFirst()
  {
    return getVersionAt(0);
  }

  public void registerClass(String name)
  {
    name = ClassReloader.stripMarker(name);
    // Adds the -1 placeholder only when the name is absent, so a class already bound to a version
    // keeps it.
    synchronized (this.classVersions) {
      Integer oldVersion = (Integer)this.classVersions.get(name);
      if (oldVersion == null)
        this.classVersions.put(name, Integer.valueOf(-1));
    }
  }

  void recordVersion(Class<?> clazz)
  {
    // Classes without reload info are rejected here, before any version is stored.
    Changeset changeset = Meta.getMeta(clazz).getReloadInfo();
    if (changeset == null) {
      throw new IllegalStateException("expected updateable class " + clazz.getName());
    }
    setVersion(clazz, changeset.getVersionNumber());
  }

  /**
   * Only the first binding counts; once a name holds a real version, later calls leave it
   * unchanged.
   */
  private void setVersion(Class<?> clazz, int version) {
    String name = ClassReloader.getBaseClassName(clazz);
    synchronized (this.classVersions) {
      Integer oldVersion = (Integer)this.classVersions.get(name);
      if ((oldVersion == null) || (oldVersion.intValue() == -1))
        this.classVersions.put(name, Integer.valueOf(version));
    }
  }

  private int versionOf(Class<?> clazz)
  {
    return versionOfName(ClassReloader.getBaseClassName(clazz));
  }

  private int versionOfName(String name) {
    synchronized (this.classVersions) {
      Integer version = (Integer)this.classVersions.get(name);
      return version == null ? -1 : version.intValue();
    }
  }
  
  // Reads the version number that follows the group prefix; MIN_VALUE if the name has no prefix
  public int parseVersion(String className) {
    // Takes the text after the last prefix occurrence and cuts it at the first slash, then at the
    // first dot. For example, Foo + prefix + "12.Bar" yields 12. A name without the prefix returns
    // MIN_VALUE; leftover non-digit text makes parseInt throw NumberFormatException.
    int version = -2147483648;

    if (className.contains(this.namePrefix)) {
      String suffix = className.substring(className.lastIndexOf(this.namePrefix) +
        this.namePrefix.length());

      int slashIdx = suffix.indexOf('/');
      if (slashIdx != -1) {
        suffix = suffix.substring(0, slashIdx);
      }
      int dotIdx = suffix.indexOf('.');
      if (dotIdx != -1) {
        suffix = suffix.substring(0, dotIdx);
      }

      version = Integer.parseInt(suffix);
    }

    return version;
  }

  public Changeset findVersion(String className)
  {
    String baseName = ClassReloader.stripMarker(ClassReloader.stripLambdaSuffix(className));
    // Names this group has neither registered, marked pending, nor recognizes as generated return
    // null instead of creating versions.
    if ((!this.classVersions.containsKey(baseName)) && (!this.pendingClasses.contains(baseName)) && (!ClassNameUtil.isGeneratedName(baseName))) {
      return null;
    }

    // An unprefixed name parses to MIN_VALUE, which getVersionAt resolves to version 0 whether or
    // not the list is empty.
    int version = parseVersion(ClassReloader.stripLambdaSuffix(className));
    
    return getVersionAt(version);
  }
  
  public String toVersionedName(String className, int version) {
    className = ClassReloader.stripMarker(className);
    // Version 0 keeps the plain, unversioned name.
    if (version == 0)
      return className;
    // For an array descriptor such as "[Lcom/x/Foo;" at version 2, the trailing ';' is dropped and
    // then restored after the suffix: "[Lcom/x/Foo" + prefix + "2;".
    if (className.charAt(0) == '[') {
      return className.substring(0, className.length() - 1) + 
        withVersion(version) + ";";
    }
    return className + withVersion(version);
  }

  public String versionedName(String className)
  {
    int version = VersionRegistry.getVersionByName(this, className);
    return toVersionedName(className, version);
  }

  public String versionedNameOf(Class<?> clazz)
  {
    return versionedName(clazz.getName());
  }

  public String versionedInternalName(String className)
  {
    return versionedName(className).replace('.', '/');
  }

  public String versionedInternalNameOf(Class<?> clazz)
  {
    return versionedInternalName(clazz.getName());
  }

  // Creates new versions until the requested one exists
  Changeset getVersionAt(int version)
  {
    // On an empty list or a version past the end, changesets are created one by one until the
    // requested number exists. For example, an empty list asked for version 2 creates 0, 1 and 2
    // and returns 2. Zero or negative requests on a non-empty list return version 0.
    synchronized (this.versions) {
      if ((this.versions.isEmpty()) || (version >= this.versions.size())) {
        Changeset changeset = createVersion(ClassReloader.getReloadGeneration());

        for (; changeset.getVersionNumber() < version; changeset = createVersion(ClassReloader.getReloadGeneration()));
        return changeset;
      }
      if (version <= 0) {
        return (Changeset)this.versions.get(0);
      }
      return (Changeset)this.versions.get(version);
    }
  }

  public boolean isOutdated(Class<?> clazz) {
    // While a reload is in progress, no class is reported outdated.
    if (ReloadFacade.beforeReload())
    {
      return false;
    }
    // A name that is unregistered or still at -1 is never outdated; otherwise the bound version is
    // compared with the class's own changeset number.
    int oldVersion = versionOf(clazz);
    if (oldVersion != -1) {
      return oldVersion != Meta.getMeta(clazz).getReloadInfo().getVersionNumber();
    }
    return false;
  }

  public List<ReloadListener> collectFromVersions(ReloadListener listener)
  {
    List result = new CompactList();
    synchronized (this.versions) {
      for (Changeset changeset : this.versions) {
        // Changesets with no marker, or whose marker is the listener itself, add nothing.
        ReloadListener marker = changeset.getMarkerFor(listener, false);
        if ((marker != null) && (listener != marker)) {
          result.add(marker);
        }
      }
    }
    return result;
  }

  public final Class<?> findLoadedClass(String className)
  {
    // Normalizes to dot form so both name styles share cache entries. Only hits are cached, so a
    // class loaded after a miss is found on the next call.
    className = className.replace('/', '.');
    Class clazz = (Class)this.loadedClasses.get(className);
    if (clazz != null) {
      return clazz;
    }
    clazz = ClassLoaderUtil.lookupClass(this.classLoader, className);
    if (clazz != null) {
      this.loadedClasses.put(className, clazz);
    }
    return clazz;
  }

  void register(Class<?> clazz, Changeset changeset)
  {
    Changeset oldChangeset = latestOf(clazz);
    // Only a strictly newer changeset replaces the stored one and is sealed; equal or older ones
    // leave the entry and are not sealed.
    if ((oldChangeset == null) || (oldChangeset.getVersionNumber() < changeset.getVersionNumber())) {
      this.latestByClass.put(ClassReloader.getBaseClassName(clazz), changeset);
      changeset.seal();
    }
  }

  public Changeset latestOf(Class<?> clazz) {
    return (Changeset)this.latestByClass.get(ClassReloader.getBaseClassName(clazz));
  }

  /**
   * Holds both the group lock and the list lock, so numbering, appending and incrementing count
   * happen together and the list size stays equal to count. registerModule runs while both locks
   * are held.
   */
  synchronized Changeset createVersion(int generation) 
  {
    synchronized (this.versions) {
      Changeset changeset = new Changeset(this, this.count, generation);
      this.latest = changeset;
      this.versions.add(changeset);
      this.count += 1;

      ClassReloader.registerModule(changeset);

      if (ReloadLogs.log.isTraceEnabled()) {
        ReloadLogs.log.trace("Finalizing {}", new Object[] { changeset
          .toString() });
      }
      return changeset;
    }
  }

  public ReloadModuleGroup groupFor(String name)
  {
    // Resolution order: system classes give null; names with a version entry here give this group;
    // an already loaded class gives its registry; otherwise the group stored by putGroup under the
    // internal name, accepting any reference whose generation is at least -1.
    name = name.replace('/', '.');

    if (isSystemClass(name))
    {
      return null;
    }

    if (this.classVersions.containsKey(name)) {
      return this;
    }

    Class clazz = findLoadedClass(name);
    if (clazz != null) {
      return ClassReloader.getRegistry(clazz);
    }

    return getGroup(name.replace('.', '/'), -1);
  }

  private static boolean isSystemClass(String name) {
    // The boot-class filter takes internal, slash-separated names.
    return (name.startsWith("java.")) || (ClassNameFilter.isBootClass(name.replace('.', '/')));
  }

  public String toString()
  {
    return String.format("%s(%s)", new Object[] { getClass()
      .getSimpleName(), getPrefix() });
  }

  public ClassStructure getClassData(String className)
  {
    DependencyInfo info = getClassInfo(className);
    return info != null ? info.getClassStructure() : null;
  }

  public void putClassInfo(String className, LoadedDependencyInfo info)
  {
    className = className.replace('/', '.');
    // The put is done under the lock, but the scan runs outside it. Only the first info stored for
    // a name triggers a scan, and only if it has dependencies and the name is not generated.
    DependencyInfo dependencyInfo;
    synchronized (this.classInfos) {
      dependencyInfo = (DependencyInfo)this.classInfos.put(className, info);
    }

    if ((dependencyInfo == null) && 
      (info.hasDependencies()) && (!ClassNameUtil.isGeneratedName(className))) {
      DependencyScanner.scan(this, info);
    }
  }

  public DependencyInfo getClassInfo(String className)
  {
    className = className.replace('/', '.');
    synchronized (this.classInfos) {
      return (DependencyInfo)this.classInfos.get(className);
    }
  }

  public boolean hasInnerClasses(String className) {
    // Inner-class entries are keyed by the name exactly as given, with no slash or dot
    // normalization, unlike classInfos.
    return this.innerClasses.get(className) != null;
  }

  public void putInnerClasses(String className, List<InnerClassEntry> classes) {
    this.innerClasses.put(className, classes);
  }

  public void addInnerClass(String className, InnerClassEntry cls) {
    // The lock makes the read, create and put one step, so two concurrent adds for the same class
    // cannot each start a separate list.
    synchronized (this.innerClasses) {
      List classes = (List)this.innerClasses.get(className);
      if (classes == null) {
        classes = new CompactList();
      }
      classes.add(cls);
      this.innerClasses.put(className, classes);
    }
  }

  public List<InnerClassEntry> getInnerClasses(String className) {
    synchronized (this.innerClasses) {
      List result = (List)this.innerClasses.get(className);
      // In strict mode a missing entry for a class whose dependency info names inner classes
      // throws; otherwise null is returned.
      if ((result == null) && (Features.isStrictMode())) {
        DependencyInfo info = getClassInfo(className);
        if ((info != null) && (!info.getInnerClassNames().isEmpty())) {
          throw new IllegalStateException("inner class info missing for " + className);
        }
      }

      return result;
    }
  }

  /**
   * A plain map returned as is, with no wrapper or copy.
   */
  private final Map<String, ReloadHandler> handlers = new IdentityMap();

  Map<String, ReloadHandler> getHandlers() {
    return this.handlers;
  }

  private final Map<String, ModuleGroupRef> groupRefs = Collections.synchronizedMap(new IdentityMap());

  public void putGroup(String name, ReloadModuleGroup group)
  {
    this.groupRefs.put(name, new ModuleGroupRef(group));
  }

  public ReloadModuleGroup getGroup(String name, int version) {
    ModuleGroupRef groupRef = (ModuleGroupRef)this.groupRefs.get(name);
    if (groupRef == null) {
      return null;
    }
    // A reference created in a generation at or after the requested one is returned; an older one
    // gives null.
    return groupRef.generation >= version ? groupRef.group : null;
  }

  private final Set<String> reloadMarks = Collections.synchronizedSet(new HashSet());

  public void markReloaded(String className)
  {
    // The reload mark is stored in slash form while the pending entry keeps the name as given.
    // isReloaded does no conversion, so markReloaded("com.x.Foo") makes isReloaded("com/x/Foo")
    // true but isReloaded("com.x.Foo") false.
    String internalName = className.replace('.', '/');

    this.reloadMarks.add(internalName);
    addPending(className);
  }
  
  public boolean isReloaded(String className) {
    return this.reloadMarks.contains(className);
  }

  public void markClosed() {
    this.closed = true;
  }

  public boolean isClosed() {
    // A null loader also counts as closed.
    return (this.closed) || (getClassLoader() == null);
  }

  public void putClassBytes(String className, byte[] bytes, Resource resource)
  {
    // A resource that is already a CachedResource is stored as is; any other one is wrapped
    // together with the bytes.
    this.classBytes.put(className, 
      (resource instanceof CachedResource) ? (CachedResource)resource : new CachedResource(bytes, resource));
  }

  public CachedResource getClassBytes(String className) {
    return (CachedResource)this.classBytes.get(className);
  }

  public void removeClassBytes(String className) {
    if (this.classBytes.remove(className) != null)
      ReloadLogs.log.info("Removed original class bytes for {} from cache", new Object[] { className });
  }

  /**
   * Returns false when the class's changeset is older than the version bound for its name.
   * Otherwise it first snapshots the methods of the bound version, then records a flip at the new
   * version for the method getMethod returns for classVersion, returning whether that flip is
   * allowed.
   */
  public static boolean redefine(Class<?> clazz, int classVersion)
  {
    Changeset module = ClassReloader.getModule(clazz);
    if (module == null) {
      throw new IllegalStateException("should be called with updateable class");
    }
    ReloadModuleGroup group = module.getLoader();
    int oldVersion = group.versionOf(clazz);
    int newVersion = module.getVersionNumber();
    if (oldVersion > newVersion) {
      return false;
    }

    DependencyInfo info = DependencyInfo.forClass(clazz);
    String name = ClassReloader.getBaseClassName(clazz).replace('/', '.');

    group.recordMethods(name, clazz, oldVersion);

    MethodInfo changeset = info.getClassStructure().getMethod(classVersion);
    return group.recordFlip(name, newVersion, changeset
      .getName(), changeset.getDescriptor(), changeset.isReflected());
  }

  private void recordMethods(String name, Class<?> oldClass, int oldVersion) {
    // Unbound names, with a negative version, have nothing to snapshot. An existing record set for
    // the name also ends the call, so only the first snapshot is kept; each method is then
    // recorded at the old version as not reflected.
    if (oldVersion < 0)
    {
      return;
    }
    synchronized (this.flipRecords) {
      if (this.flipRecords.get(name) != null) {
        return;
      }
      Changeset stagedVersion = (Changeset)this.versions.get(oldVersion);

      Class oldVersionClass = stagedVersion.loadClassFor(oldClass);
      Meta meta = Meta.getReloadableMeta(oldVersionClass);
      for (MethodInfo methodData : meta.getDependencyInfo().getClassStructure().getMethods())
        recordFlip(name, oldVersion, methodData.getName(), methodData.getDescriptor(), false);
    }
  }

  private Map<String, VersionGate> getFlipRecords(String name)
  {
    // Gets or creates a class's map, keyed by method name plus descriptor, under the outer lock so
    // two callers cannot create separate maps.
    synchronized (this.flipRecords) {
      Map map = (Map)this.flipRecords.get(name);
      if (map == null) {
        map = Collections.synchronizedMap(new IdentityMap());
        this.flipRecords.put(name, map);
      }
      return map;
    }
  }

  private boolean recordFlip(String name, int version, String methodName, String methodDesc, boolean reflected)
  {
    Map flipRecords = getFlipRecords(name);
    // For example, method run with descriptor ()V gives the key "run()V".
    String key = methodName + methodDesc;
    VersionGate flip = (VersionGate)flipRecords.get(key);
    // Outcomes: no gate yet stores a new gate at this version and allows the flip. A gate with the
    // same minimum version allows it. A reflected method whose gate is applicable replaces it and
    // allows it. Anything else refuses.
    if (flip == null) {
      flipRecords.put(key, new VersionGate(version));
      return true;
    }
    if (flip.minVersion == version)
    {
      return true;
    }

    if ((reflected) && (flip.isApplicable(version)))
    {
      flipRecords.put(key, new VersionGate(version));
      return true;
    }

    return false;
  }

  private boolean canFlip(String name, int version, MethodInfo methodData)
  {
    // With no records for the class or the method, flipping is allowed; otherwise only reflected
    // methods whose gate is applicable may flip.
    Map flipRecords = (Map)this.flipRecords.get(name);
    if (flipRecords == null) {
      return true;
    }

    VersionGate record = (VersionGate)flipRecords.get(methodData.getName() + methodData.getDescriptor());
    if (record == null) {
      return true;
    }

    return (methodData.isReflected()) && (record.isApplicable(version));
  }

  private void updateFlip(String name, int version, String methodName, String methodDesc)
  {
    Map flipRecords = (Map)this.flipRecords.get(name);
    if (flipRecords == null) {
      return;
    }
    // Only an existing gate gets its applied version set; no new record is created here.
    VersionGate record = (VersionGate)flipRecords.get(methodName + methodDesc);
    if (record != null)
      record.setAppliedVersion(version);
  }

  public boolean canRedefine(DependencyInfo info, MethodInfo methodData)
  {
    Changeset changeset = info.getChangeset();
    int version = changeset.getVersionNumber();
    Changeset nextVersion = changeset.next();
    // With no next changeset, redefinition is refused. If the next version's structure is not
    // known yet, or it drops this method, redefinition is allowed; a dropped method also has its
    // gate marked applied at the current version. Otherwise canFlip decides.
    if (nextVersion == null) {
      return false;
    }

    String nextVersionName = nextVersion.getVersionedClassName(info.getClassName());

    ClassStructure nextInfo = getClassData(nextVersionName);
    if (nextInfo == null)
    {
      return true;
    }
    if (nextInfo.findMethod(methodData.getName(), methodData.getDescriptor()) == null) {
      updateFlip(info.getClassName(), version, methodData.getName(), methodData.getDescriptor());
      return true;
    }

    if (canFlip(info.getClassName(), version, methodData)) {
      return true;
    }
    return false;
  }

  /**
   * The per-class maps inside are synchronized as well; getFlipRecords and recordMethods
   * additionally lock the outer map for their check-then-put steps.
   */
  private final Map<String, Map<String, VersionGate>> flipRecords = Collections.synchronizedMap(new IdentityMap(1));
  private Set<String> forcedFlips = Collections.synchronizedSet(new HashSet());

  public static void markForcedClass(Class<?> javaClass)
  {
    Changeset changeset = ClassReloader.getModule(javaClass);
    if (changeset == null) {
      throw new IllegalStateException("should be called with updateable class");
    }
    ReloadModuleGroup moduleGroup = changeset.getLoader();

    String className = ClassReloader.getBaseClassName(javaClass);
    moduleGroup.forcedFlips.add(className);
  }

  public void addForced(String name)
  {
    this.forcedFlips.add(name);
  }

  /**
   * Checks the class's own name first, then its direct superclass, then its direct interfaces,
   * each in the parent's own group. A forced parent causes the name to be stored, so later calls
   * return at the first check.
   */
  boolean isForcedClass(Class<?> javaClass)
  {
    String name = ClassReloader.getBaseClassName(javaClass);
    if (this.forcedFlips.contains(name))
      return true;
    if (isForcedInGroup(javaClass.getSuperclass())) {
      addForced(name);
      return true;
    }

    for (Class intfc : javaClass.getInterfaces()) {
      if (isForcedInGroup(intfc)) {
        addForced(name);
        return true;
      }
    }
    return false;
  }

  public static void markIfForced(ReloadModuleGroup group, DependencyInfo info)
  {
    // Applies the same propagation as isForcedClass but from dependency-info names, resolving each
    // parent through groupFor; a class already forced is left as is.
    String className = info.getClassName().replace('/', '.');
    if (group.isForced(className)) {
      return;
    }
    if (isForcedBy(group, info, info.getSuperName())) {
      group.forcedFlips.add(className);
      return;
    }
    for (String intf : info.getInterfaceNames()) {
      if (isForcedBy(group, info, intf)) {
        group.forcedFlips.add(className);
        return;
      }
    }
  }

  private static boolean isForcedBy(ReloadModuleGroup group, DependencyInfo child, String parentName)
  {
    if (parentName == null) {
      return false;
    }
    parentName = parentName.replace('/', '.');
    ReloadModuleGroup parentGroup = group.groupFor(parentName);
    if (parentGroup == null) {
      return false;
    }
    if (parentGroup.isForced(parentName)) {
      return true;
    }

    DependencyInfo parent = parentGroup.getClassInfo(parentName);
    Class parentClass = parentGroup.findLoadedClass(parentName);
    // Only a parent with dependency info, a loaded class and a reloaded state in the VM can force
    // its children.
    if ((parent == null) || (parentClass == null) || 
      (!VmAccess.isReloaded(parentClass))) {
      return false;
    }

    // A reloaded interface always forces its implementors. A package-private parent forces only a
    // child in another loader or another package.
    if (AccessFlags.isInterface(parent.getAccess())) return true;
    if ((AccessFlags.isPackagePrivate(parent.getAccess())) && 
      (!sameModuleSignature(child, parent))) return true;

    return false;
  }

  private static boolean sameModuleSignature(DependencyInfo child, DependencyInfo parent)
  {
    // Loader keys are compared by reference, not with equals.
    return (child.getLoaderKey() == parent.getLoaderKey()) && 
      (parentPath(child.getInternalName()).equals(parentPath(parent.getInternalName())));
  }

  private static String parentPath(String name) {
    int slash = name.lastIndexOf('/');
    // For example, "com/x/Foo" gives "com/x", and a name in the default package gives "".
    return slash == -1 ? "" : name.substring(0, slash);
  }

  private static boolean isForcedInGroup(Class<?> javaClass)
  {
    Changeset changeset = ClassReloader.getModule(javaClass);
    if (changeset == null)
      return false;
    return changeset.getLoader().isForced(ClassReloader.getBaseClassName(javaClass));
  }

  private boolean isForced(String name) {
    return this.forcedFlips.contains(name);
  }

  public static void flagForcedReload(ClassLoader cl, String forcedName, Class<?> javaClass)
  {
    flagForcedReloadIn(cl, forcedName, ClassReloader.getRegistry(javaClass), ClassReloader.getBaseClassName(javaClass));
  }

  public static void flagForcedReloadIn(ClassLoader cl, String forcedName, ReloadModuleGroup group, String lookupName)
  {
    if (group == null) {
      return;
    }
    // Names that carry a marker are ignored; only an unchanged name proceeds. If lookupName is
    // forced in the given group, the registry for the loader cl is asked to force a flip of the
    // dot-form name.
    String strippedName = ClassReloader.stripMarker(forcedName);
    if (!strippedName.equals(forcedName)) {
      return;
    }
    if (group.isForced(lookupName)) {
      ReloadModuleGroup newGroup = ClassReloader.getRegistry(cl);
      if (newGroup != null)
        newGroup.forceFlip(strippedName.replace('/', '.'));
    }
  }
}
