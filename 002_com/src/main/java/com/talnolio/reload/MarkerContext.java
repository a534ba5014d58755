/*
 * Stands for one version of a module, with a module id and a revision, inside a ReloadModuleGroup,
 * and maps objects and classes from other versions onto their counterparts in this version.
 * lookupMarker tries cheap answers first: the instance itself, then the SharedOrigin's origin and
 * current, then the marker registry. Only when ensureExists is set does resolveMarker build a
 * counterpart through an ObjectUpgrader, holding the SharedOrigin's lock while it does so. Classes
 * are found by appending this version's suffix to the class name or through resolveClass, and the
 * results are cached in classMapping. Upgraders are cached per source class under soft references.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.ClassDefinitionError;
import com.talnolio.javarebel.DefaultHashMap;
import com.talnolio.javarebel.Logger2;
import com.talnolio.javarebel.CollectionUtil;
import com.talnolio.javarebel.RebelClassLoadingError;
import com.talnolio.javarebel.ReloadableProxies;
import com.talnolio.jrebelbase.VersionedBase;
import com.talnolio.jrebelbase.facade.HiddenClassHandler;
import com.talnolio.jrebelbase.facade.SharedOrigin;
import com.talnolio.jrebelbase.meta.ClassMeta;

import java.lang.ref.SoftReference;
import java.lang.reflect.Proxy;
import java.util.Map;

public final class MarkerContext {

  /**
   * The constructor accepts null here and then uses an empty suffix.
   */
  private final ReloadModuleGroup loader;

  private final int moduleId;

  /**
   * Appended to a class name in resolveMarkerClass to name that class's variant in this version.
   */
  private final String classNameSuffix;

  private final ReloadObjectMap markerRegistry = new ReloadObjectMap();

  /**
   * Soft references let the collector reclaim an upgrader under memory pressure; metaFactoryFor
   * rebuilds it when get() returns null.
   */
  private final Map<Class<?>, SoftReference<ObjectUpgrader>> metaFactoryCache = CollectionUtil.synchronizedMap(new DefaultHashMap());

  MarkerContext(ReloadModuleGroup loader, int moduleId, int revision) {
    this.loader = loader;
    classNameSuffix = loader == null ? "" : loader.getVersionMarker(moduleId);
    this.moduleId = moduleId;
    this.revision = revision;
  }

  public MarkerContext getParent() {
    return loader.getPreviousVersion(this);
  }

  public MarkerContext getChild() {
    return loader.getNextVersion(this);
  }

  ReloadObjectMap getMarkerRegistry() {
    return markerRegistry;
  }

  /**
   * Objects that belong to a different context are silently ignored.
   */
  public void registerIfOwned(VersionedBase object) {
    if (object != null && ReloadSupport.forVersioned(object) == this) {
      registerMarker(object);
    }
  }

  private final Map<Class<?>, Class<?>> classMapping = CollectionUtil.synchronizedMap(new DefaultHashMap());

  /**
   * With suffix S, class a.Foo is first looked up as "a.FooS"; when that yields null, resolveClass
   * decides. Either result is cached.
   */
  private Class<?> resolveMarkerClass(Class<?> clazz) {
    Class<?> mapping = classMapping.get(clazz);

    if (mapping != null) {
      return mapping;
    }

    mapping = loadClass(clazz.getName() + classNameSuffix);
    if (mapping == null) {
      mapping = resolveClass(clazz);
    }

    classMapping.put(clazz, mapping);
    return mapping;
  }

  /**
   * Locking the SharedOrigin makes creation for one origin happen one thread at a time. The lookup
   * is repeated inside the lock with ensureExists false, so a marker that another thread made in
   * the meantime is returned, and the call does not recurse back into this method.
   */
  private VersionedBase resolveMarker(VersionedBase source, ObjectUpgrader metaFactory) {
    SharedOrigin shared = SharedOrigin.ensureShared(source);

    synchronized (shared) {
      VersionedBase result = lookupMarker(source, metaFactory, false);

      if (result == null) {
        if (metaFactory == null) {
          metaFactory = metaFactoryFor(source);
        }

        result = metaFactory.upgrade(source, shared, ReloadSupport.forVersioned(source));
      }

      // A marker built for the wrong context is logged with both identities and then rejected with
      // an IllegalStateException.
      if (result != null && ReloadSupport.forVersioned(result) != this) {

        ModuleLog.log.warn(
            String.format(
                "marker not in target module: " +
                    "Marker: %s@%08x {%s}, " +
                    "Result: %s@%08x {%s}, " +
                    "This: {%s}",
                source.getClass().getName(),
                source._jr$hash(),
                ReloadSupport.forVersioned(source),
                result.getClass().getName(),
                result._jr$hash(),
                ReloadSupport.forVersioned(result),
                this
            )
        );

        throw new IllegalStateException("marker not in target module");
      }

      return result;
    }
  }

  private ObjectUpgrader metaFactoryFor(VersionedBase source) {
    SoftReference<ObjectUpgrader> metaFactoryRef = metaFactoryCache.get(source.getClass());

    ObjectUpgrader result = metaFactoryRef != null ? metaFactoryRef.get() : null;

    if (result == null) {
      // Class resolution is skipped whenever _jr$iLam() returns true, which leads straight to the
      // fallback upgrader.
      if (!source._jr$iLam()) {
        Class<?> clazz = resolveMarkerClass(source.getClass());

        if (clazz != null) {
          result = ClassMeta.asReloadable(clazz).getReloadState();
        }
      }

      if (result == null) {
        // The fallback upgrader has no class state; it is still cached below, so the warning
        // appears once per source class until the soft reference is cleared.
        result = new ObjectUpgrader(null, this);

        ModuleLog.log.warn(
            String.format(
                "Will create empty mf from: " +
                    "Marker: %s@%08x {%s}, " +
                    "This: {%s}",
                source.getClass().getName(),
                source._jr$hash(),
                ReloadSupport.forVersioned(source),
                this
            )
        );
      }

      metaFactoryCache.put(source.getClass(), new SoftReference<ObjectUpgrader>(result));
    }

    return result;
  }

  public VersionedBase findMarker(VersionedBase source, boolean ensureExists) {
    return lookupMarker(source, (ObjectUpgrader) null, ensureExists);
  }

  public VersionedBase findMarkerByClass(VersionedBase source, Class<?> clazz, boolean ensureExists) {
    return lookupMarker(source, ClassMeta.asReloadable(clazz).getReloadState(), ensureExists);
  }

  /**
   * Tried in order: null or already-owned instance, shared origin, shared current, and the
   * registry only when origin and current differ. Creation happens only if ensureExists is true;
   * otherwise the result may be null.
   */
  private VersionedBase lookupMarker(VersionedBase instance, ObjectUpgrader metaFactory, boolean ensureExists) {
    if (instance == null || ReloadSupport.forVersioned(instance) == this) {
      return instance;
    }

    SharedOrigin shared = instance._jr$gShr();

    VersionedBase result = null;

    if (shared != null) {
      VersionedBase origin = shared.getOrigin();

      if (ReloadSupport.forVersioned(origin) == this) {
        return origin;
      }

      VersionedBase current = shared.getCurrent();

      if (ReloadSupport.forVersioned(current) == this) {
        return current;
      }

      if (origin != current) {
        result = markerRegistry.lookup(instance);
      }
    }

    if (result == null && ensureExists) {
      result = resolveMarker(instance, metaFactory);
    }

    return result;
  }

  public Class<?> loadClass(String name) {
    return getLoader().loadClass(name);
  }

  /**
   * Tried in order: a class already in this module, hidden-class definition, loading the mangled
   * name, the byte cache, proxy lookup, and finally Class.forName without initialization. Null
   * means nothing was found.
   */
  public final Class<?> resolveClass(Class<?> clazz) {
    if (this == ReloadSupport.getModule(clazz)) {
      return clazz;
    }

    if (HiddenClassHandler.isHiddenClass(clazz)) {
      return ClassMeta.asVersioned(clazz).getVersionInfo().getOrDefine(this);
    }

    String name = mangleClassName(clazz);

    Class<?> result = loadClass(name);

    if (result == null) {
      result = ClassBytesCache.findClass(getLoader().getClassLoader(), name);
    }

    if (result == null) {
      try {
        // The proxy path is used only for module ids above zero; its result is returned as it is,
        // even when null.
        if (getModuleId() > 0 && Proxy.isProxyClass(clazz)) {
          return ReloadableProxies.findProxyClass(getLoader().getClassLoader(), name);
        }

        Logger2.getLogger("Core").info("Backup load for {}", name);

        result = Class.forName(name, false, getLoader().getClassLoader());
      } catch (ClassNotFoundException e) {
        return null;
      } catch (Error e) {
        // Errors of these three types return null without logging; any other Error is logged and
        // then also returns null.
        if (!(e instanceof RebelClassLoadingError) && !(e instanceof ClassDefinitionError) && !(e instanceof LinkageError)) {
          Logger2.getLogger("Core")
              .error("When loading '" + name + "' we got " + e, e);
        }
        return null;
      }
    }

    return result;
  }


  /**
   * Compares group identity, not equality.
   */
  public boolean sharesLoaderWith(MarkerContext module) {
    return module.loader == this.loader;
  }

  @Override
  public String toString() {
    return String.format("%s(%s)", getClass().getSimpleName(), describe());
  }

  public void registerMarker(VersionedBase marker) {
    markerRegistry.register(marker);
  }

  public void unregisterMarker(VersionedBase marker) {
    markerRegistry.remove(marker);
  }

  public ReloadModuleGroup getLoader() {
    return loader;
  }

  public String mangleClassName(Class<?> clazz) {
    return mangleName(clazz.getName());
  }

  public String mangleName(String name) {
    // The root version strips the marker from the name; every other version asks the group for a
    // name that carries its module id.
    if (isRoot()) {
      return ReloadSupport.stripMarker(name);
    }

    return getLoader().getVersionedName(name, getModuleId());
  }

  public boolean isRoot() {
    return getLoader().getFirstVersion() == this;
  }

  public int getModuleId() {
    return moduleId;
  }

  public String describe() {
    return getLoader().getVersionMarker(getModuleId());
  }

  void freeze() {
    frozen = true;
  }

  /**
   * Volatile, so a freeze() in one thread is seen by isFrozen() in other threads.
   */
  private volatile boolean frozen;

  public boolean isFrozen() {
    return frozen;
  }

  public int getRevision() {
    return revision;
  }

  private final int revision;
}
