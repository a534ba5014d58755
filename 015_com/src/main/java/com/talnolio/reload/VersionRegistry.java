/*
 * Numbered context that claims class names through per-name VersionHolder objects kept in each
 * ReloadModuleGroup's handler map. A holder's count and this context's index in it become version
 * numbers and versioned names. The static lookups run the other way, from a class or versioned
 * name back to its context. Each instance also caches resolved reloaded classes and keeps forward
 * and reverse class rename maps per class loader, the latter guarded by this instance's lock.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.ClassCacheMap;
import com.talnolio.javarebel.NameUtil;
import com.talnolio.javarebel.DependencyInfo;
import com.talnolio.jrebelbase.VmAccess;
import com.talnolio.jrebelbase.meta.Meta;
import com.talnolio.jrebelbase.meta.ReloadableClassMeta;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.Collections;
import com.talnolio.javarebel.IdentityWeakMap;

public final class VersionRegistry {
  private final static AtomicInteger counter = new AtomicInteger();

  /**
   * Distinct per instance, counting up from 1.
   */
  private final int id = counter.incrementAndGet();

  /**
   * Weak values, so a resolved class can be collected; resolveReloaded then resolves it again.
   */
  private final Map<Class<?>, WeakReference<Class<?>>> weakClassCache = Collections.synchronizedMap(new ClassCacheMap());

  VersionRegistry() {
    // do nothing
  }

  public int getId() {
    return this.id;
  }

  private static VersionHolder findHolder(Class<?> clazz) {
    return findHolderByName(ClassReloader.getRegistry(clazz), ClassReloader.getBaseClassName(clazz));
  }

  private static VersionHolder findHolderByName(ReloadModuleGroup reloader, String name) {
    // The handler map is locked on itself for every read and write in this class.
    Map<String, VersionHolder> cache = reloader.getHandlers();
    synchronized (cache) {
      return cache.get(name);
    }
  }

  private static VersionHolder getOrCreateHolder(ReloadModuleGroup reloader, String name) {
    // Keys are stored in dot form; findHolderByName uses the name as given, so its callers must
    // pass dot names to match.
    name = toDotName(name);
    Map<String, VersionHolder> cache = reloader.getHandlers();
    synchronized (cache) {
      VersionHolder registry = cache.get(name);
      if (registry == null) {
        registry = new VersionHolder();
        cache.put(name, registry);
      }
      return registry;
    }
  }

  private static String toDotName(String name) {
    return name.replace('/', '.');
  }

  public void registerClass(Class<?> clazz) {
    registerName(ClassReloader.getRegistry(clazz), clazz.getName());
  }

  public void registerName(ReloadModuleGroup reloader, String name) {
    name = toDotName(ReloadSupport.stripMarker(name));
    VersionHolder holder = getOrCreateHolder(reloader, name);
    // Only a successful claim marks the name reloadable.
    if (holder.claim(this)) {
      ClassReloader.markReloadable(name);
    }
  }

  public void unregisterClass(Class<?> clazz) {
    VersionHolder holder = findHolder(clazz);
    if (holder != null) {
      holder.release(this);
    }
  }

  public boolean hasNoChange(Class<?> clazz) {
    VersionHolder holder = findHolder(clazz);
    // No holder counts as unchanged.
    return holder != null ? holder.isFree(this) : true;
  }

  public static int getVersion(Class<?> clazz) {
    VersionHolder holder = findHolder(clazz);
    return holder != null ? holder.getCount() : 0;
  }

  public static int getVersionByName(ReloadModuleGroup reloader, String name) {
    VersionHolder holder = findHolderByName(reloader, name);
    return holder != null ? holder.getCount() : 0;
  }

  public static VersionRegistry getContextByName(ReloadModuleGroup reloader, String name) {
    VersionHolder holder = findHolderByName(reloader, name);
    return holder != null ? holder.owner() : null;
  }

  public static VersionRegistry forClass(Class<?> clazz, DependencyInfo usedBy) {
    // When usedBy describes the class itself, the context comes from its metadata; otherwise it is
    // looked up by the using class's group and name.
    if (DependencyInfo.of(clazz) == usedBy) return contextOf(clazz);
    return forName(usedBy.getModuleGroup(), usedBy.getClassName());
  }

  public static VersionRegistry contextOf(Class<?> clazz) {
    final Meta meta = Meta.getMeta(clazz);
    if (!meta.isReloadable()) return null;

    ReloadableClassMeta rm = meta.asReloadable();
    VersionRegistry context = rm.getChangeset();
    if (context == null) {
      // An origin class without a stored changeset has no context; other classes are looked up by
      // slash-form name and the result is kept in their metadata.
      if (meta.getOriginClass() == clazz) {
        return null;
      }
      context = forName(meta.getReloadInfo().getLoader(), clazz.getName().replace('.', '/'));
      rm.setChangeset(context);
    }
    return context;
  }

  public static VersionRegistry forName(ReloadModuleGroup reloader, String name) {
    // Only versioned names are resolved; the $$C$ and $$D$ markers and any lambda suffix are
    // removed first, and without a group one is taken from the module found under the dot name.
    if (!NameUtil.isVersionedName(name)) return null;

    name = name.replace("$$C$", "").replace("$$D$", "");
    name = ClassReloader.stripLambdaSuffix(name);
    String dname = name.replace('/', '.');
    if (reloader == null) {
      Changeset loader = ClassReloader.findModuleByName(dname);
      reloader = loader != null ? loader.getLoader() : null;
    }
    VersionRegistry context = reloader != null ? lookupContext(dname, reloader) : null;
    if (context != null) return context;

    // The stack trace is built only when debug logging is on.
    if (ReloadLogs.log.isDebugEnabled()) {
      ReloadLogs.log.debug("Discovered a versioned class name " + name + ", but no associated changeset!", new IllegalStateException());
    }
    return null;
  }

  public String getVersionedName(Class<?> clazz) {
    Changeset module = Meta.getMeta(clazz).getReloadInfo();
    if (module == null) {
      return clazz.getName();
    }

    return versionedName(clazz.getName(), module.getLoader());
  }

  public String versionedName(String className, ReloadModuleGroup reloader) {
    // Without a group the name is returned unchanged.
    return reloader != null ? resolveVersionedName(className, reloader, this) : className;
  }

  public Class<?> resolveReloaded(Class<?> clazz) {
    final Class<?> originClass = Meta.getMeta(clazz).getOriginClass();

    // Classes that are not reloaded resolve to their origin without touching the cache.
    if (!VmAccess.isReloaded(originClass)) {
      return originClass;
    }

    WeakReference<Class<?>> wr = weakClassCache.get(originClass);

    if (wr != null && wr.get() != null) {
      return wr.get();
    }
    final String classNameToResolve = getVersionedName(originClass);

    // The module is found by the versioned name, and the class it resolves is cached weakly under
    // the origin class.
    Changeset module = ClassReloader.findModuleByName(classNameToResolve);
    if (module != null) {
      Class<?> resolved = module.loadClassFor(originClass);
      weakClassCache.put(originClass, new WeakReference<Class<?>>(resolved));
      return resolved;
    }
    return originClass;
  }

  public VersionRegistry contextFor(Class<?> clazz) {
    if (clazz == null) return null;

    Meta meta = Meta.getMeta(clazz);
    Changeset info = meta.getReloadInfo();
    // Binding happens only for classes with reload info; others get null.
    return info != null ? bindContext(clazz, this) : null;
  }

  public static VersionRegistry getLatest(Class<?> clazz) {
    VersionHolder holder = findHolder(clazz);
    return holder != null ? holder.latest() : null;
  }

  public static VersionRegistry getNext(Class<?> clazz, VersionRegistry finished) {
    VersionHolder holder = findHolder(clazz);
    return holder != null ? holder.next(finished) : null;
  }

  public static VersionRegistry getPending(Class<?> clazz) {
    Meta meta = Meta.getMeta(clazz);
    if (!meta.hasReloadInfo()) return null;

    VersionRegistry c = contextOf(clazz);
    VersionHolder holder = findHolder(clazz);
    return holder != null ? holder.pending(c) : null;
  }

  private static VersionRegistry bindContext(Class<?> clazz, VersionRegistry ctx) {
    VersionHolder holder = findHolder(clazz);
    return holder != null ? holder.bind(ctx) : null;
  }

  private static String resolveVersionedName(String className, ReloadModuleGroup reloader, VersionRegistry ctx) {
    className = ReloadSupport.stripMarker(className);
    VersionHolder holder = findHolderByName(reloader, className);
    if (holder != null) {
      // Holder indexes start at 0 and version numbers at 1, so index 2 gives version 3; a context
      // the holder does not know keeps the plain name.
      int version = holder.indexOf(ctx);
      if (version >= 0) {
        return reloader.toVersionedName(className, version + 1);
      }
    }
    return className;
  }

  private static VersionRegistry lookupContext(String dname, ReloadModuleGroup reloader) {
    VersionHolder holder = findHolderByName(reloader, ReloadSupport.stripMarker(dname));
    // The version number parsed from the name picks the context.
    return holder != null ? holder.byVersion(reloader.parseVersion(dname)) : null;
  }

  public static boolean isCurrent(String className, ReloadModuleGroup reloader) {
    VersionHolder holder = findHolderByName(reloader, ReloadSupport.stripMarker(className).replace('/', '.'));
    if (holder != null) {
      int version = reloader.parseVersion(className);
      // A name is current when its parsed version equals the holder's count; names without a
      // holder count as current.
      return version == holder.getCount();
    }
    return true;
  }

  public static boolean hasVersion(ReloadModuleGroup reloader, String className) {
    VersionHolder holder = findHolderByName(reloader, className);
    return holder != null ? holder.getCount() != 0 : false;
  }

  /**
   * Per class loader, forwardNames maps original to new names and reverseNames holds the inverse,
   * each in an IdentityWeakMap keyed on the loader.
   */
  private final Map<ClassLoader, Map<String, String>> forwardNames = Collections.synchronizedMap(new IdentityWeakMap<ClassLoader, Map<String, String>>());

  private final Map<ClassLoader, Map<String, String>> reverseNames = Collections.synchronizedMap(new IdentityWeakMap<ClassLoader, Map<String, String>>());

  public void addRename(String originalName, String newName, ClassLoader originLoader) {
    // Identical names are not recorded, since lookups already return unmapped names unchanged.
    if (originalName.equals(newName)) return;
    putMapping(forwardNames, originLoader, originalName, newName);
    putMapping(reverseNames, originLoader, newName, originalName);
  }

  private synchronized void putMapping(Map<ClassLoader, Map<String, String>> mapping, ClassLoader loader, String originalName, String newName) {
    Map<String, String> classNames = mapping.get(loader);
    if (classNames == null) {
      classNames = new IdentityWeakMap<String, String>();
      mapping.put(loader, classNames);
    }
    classNames.put(originalName, newName);
  }

  public String mapForward(String className, ClassLoader loader) {
    return lookupMapping(className, loader, forwardNames);
  }

  public String mapReverse(String className, ClassLoader loader) {
    return lookupMapping(className, loader, reverseNames);
  }

  /**
   * The marker is stripped before lookup, but an unmapped name comes back exactly as passed,
   * unstripped.
   */
  private synchronized String lookupMapping(String className, ClassLoader loader, Map<ClassLoader, Map<String, String>> mapping) {
    String strippedName = ReloadSupport.stripMarker(className);

    Map<String,String> classNames = mapping.get(loader);
    if (classNames != null) {
      String newName = classNames.get(strippedName);
      if (newName != null) return newName;
    }

    return className;
  }

  /**
   * Unlike the lookups, the name is checked as given, without stripping the marker.
   */
  synchronized boolean hasForward(String className, ClassLoader loader) {
    Map<String,String> classNames = forwardNames.get(loader);
    if (classNames != null) {
      return classNames.containsKey(className);
    }
    return false;
  }

  synchronized boolean hasReverse(String className, ClassLoader loader) {
    Map<String,String> classNames = reverseNames.get(loader);
    if (classNames != null) {
      return classNames.containsKey(className);
    }
    return false;
  }

  /**
   * Entries for a loader present in both are replaced by baseCtx's; only this instance's lock is
   * held.
   */
  synchronized void mergeFrom(VersionRegistry baseCtx) {
    // the per-loader maps end up shared with baseCtx
    this.forwardNames.putAll(baseCtx.forwardNames);
    this.reverseNames.putAll(baseCtx.reverseNames);
  }

}
