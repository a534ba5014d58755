package com.talnolio.reload;

import com.talnolio.javarebel.ClassLoaderRegistry;
import com.talnolio.javarebel.ClassNames;
import com.talnolio.javarebel.LoadedClassFinder;
import com.talnolio.javarebel.IdentityWeakMap;
import com.talnolio.javarebel.MethodNames;
import com.talnolio.javarebel.OrderedSet;
import com.talnolio.javarebel.StringUtils;
import com.talnolio.jrebelbase.GetDefiningClass;
import com.talnolio.jrebelbase.VersionedObject;
import com.talnolio.jrebelbase.facade.SharedObjectState;

import java.util.Map;
import java.util.Set;
import java.util.Collections;

/**
 * <p>
 * One version of a {@link ReloadModuleGroup}, holding its cached classes, name mappings and instance markers.
 *
 */
public final class ReloadModule {

  /**
   * EMPTY has no container, version 0 and an empty suffix; only methods that do not go through the
   * container can be used on it.
   */
  public static final ReloadModule EMPTY = new ReloadModule(null, 0);

  // The group holding all versions
  private final ReloadModuleGroup container;
  private final int version;

  // The name suffix for the classes defined in this module
  private final String suffix;

  private final OriginCurrentMap markers = new OriginCurrentMap();

  // Classes cached by name for this module.
  private final Map<String, Class<?>> classCache =
      Collections.synchronizedMap(new IdentityWeakMap<String, Class<?>>(128));

  private final Set<Class<?>> reloadedClasses = Collections.synchronizedSet(new OrderedSet<Class<?>>(128));

  // those store mappings between renamed and original names
  private final Map<String, String> renamedToOriginal =
      Collections.synchronizedMap(new IdentityWeakMap<String, String>());
  private final Map<String, String> originalToRenamed =
      Collections.synchronizedMap(new IdentityWeakMap<String, String>());

  /**
   * Set once by seal(); nothing in this class clears it.
   */
  private boolean sealed;

  // 'package' visible constructor
  ReloadModule(ReloadModuleGroup container, int version) {
    this.container = container;
    this.suffix = (container == null) ? "" : container.getPrefixedIndex(version);
    this.version = version;
  }

  public ReloadModule getPrevious() {
    return container.getPreviousChangeset(this);
  }

  public ReloadModule getNext() {
    return container.getNextChangeset(this);
  }

  OriginCurrentMap getMarkers() {
    return markers;
  }

  public void refreshMarker(VersionedObject o) {
    if (o != null && ModuleRegistry.getModuleForObject(o) == this) {
      addMarker(o);
    }
  }

  public Class<?> resolveClass(Class<?> source) {
    // The cache is probed with the class name plus this module's suffix, while cacheClass stores
    // under the class's own name, so hits need names that already carry the suffix.
    Class<?> target = getCachedClass(source.getName() + suffix);

    if (target == null) {
      target = resolveTarget(source);
    }

    return target;
  }

  private VersionedObject createMarker(final VersionedObject o, boolean hiddenInstantiation) {

    // first lock on the SharedObjectState
    SharedObjectState shared = o._jr$gShr();
    // The shared state is the lock object, so it must exist before locking.
    if (shared == null) {
      shared = SharedObjectState.create(o);
    }

    synchronized (shared) {

      // Recheck the markers under lock in case another thread has created the object while we were
      // waiting for the lock
      VersionedObject n = findMarker(o, false, false);
      if (n == null) {
        // The source object is registered with its own module before a new version of it is made.
        final ReloadModule oldLoader = ModuleRegistry.getModuleForObject(o);
        oldLoader.addMarker(o);

        // Get the new version of this instance's class

        Class<?> newClass = resolveClass(o.getClass());

        boolean isObsoleteObject = false;

        // When _jr$iLam is true, the instance is created directly, without the null target and
        // obsolete checks below.
        if (o._jr$iLam()) {

          n = InstanceFactory.createNewInstance(o, this, newClass);
        } else {

          if (newClass == null) {
            ReloadLog.logger.info("target class was null when attempting creation of " + o.getClass().getName(), new Exception("target class was null"));

            return null;
          }

          // True when the class of o is not a reloaded class.
          boolean oldBaseReloaded = !GetDefiningClass.isReloaded(o.getClass());

          isObsoleteObject = !GetDefiningClass.isReloaded(newClass);

          if (isObsoleteObject) {
            // Moving an object whose original class is not reloaded from a later version to an
            // earlier one goes through createAndMaybeInit.
            if (oldBaseReloaded && oldLoader.getVersion() > this.getVersion()) {
              n = InstanceFactory.createAndMaybeInit(o, this, hiddenInstantiation, newClass);
            } else {
              n = InstanceFactory.createNewInstance(o, this, newClass);

              ReloadModule last = this;
              int max = shared.getMaxModuleVersion();
              // Versions skipped by the object get markers, walking back from this module.
              // Example: max 2, this version 5, old module at version 1 gives markers at 4 and 3;
              // the walk stops at the old module, at null, or at a version not above max.
              if (max + 1 < this.getVersion()) {
                while (last.getPrevious() != oldLoader) {
                  // this instance was missing some modules and requires initialization for those modules
                  last = last.getPrevious();
                  if (last == null || max >= last.getVersion()) {
                    break;
                  }
                  try {
                    // A failure in one intermediate version is ignored so that older versions are
                    // still processed.
                    last.findMarker(o, true, true); // automatically adds created marker to now correct state
                  } catch (Throwable t) {
                    // ignored
                  }
                }
              }
              // The recorded maximum version never decreases.
              shared.setMaxModuleVersion(Math.max(max, this.getVersion()));
            }
            oldLoader.addMarker(o); // update the old class's marker state
          } else {
            n = InstanceFactory.createAndMaybeInit(o, this, hiddenInstantiation, newClass);
          }
        }
        if (n != null) {
          addMarker(n);

          if (isObsoleteObject) {
            try {
              // Only obsolete objects get javeleon$$updated, and any Throwable from it is ignored.
              n.javeleon$$updated();
            } catch (Throwable t) {
            }
          }
        }
      }

      // Rule: the returned marker must belong to this module; otherwise both objects are logged
      // and an IllegalStateException is thrown.
      if (n != null && ModuleRegistry.getModuleForObject(n) != this) {
        ReloadLog.logger.info(String.format("marker not in target module: Marker: %s@%08x {%s}, Result: %s@%08x {%s}, This: {%s}",
            o.getClass().getName(), o._jr$hash(), ModuleRegistry.getModuleForObject(o),
            n.getClass().getName(), n._jr$hash(), ModuleRegistry.getModuleForObject(n), this));
        throw new IllegalStateException("marker not in target module");
      }

      return n;
    }
  }

  /**
   * Returns the marker of o for this module, creating one if requested and none is found.
   * 
   * @param createIfMissing - true if a new marker should be created when none is found
   * @param hidden - passed on to the instance creation as the hidden instantiation flag
   */
  public VersionedObject findMarker(final VersionedObject o, boolean createIfMissing, boolean hidden) {

    if (o == null)
      return o;

    // no need to update if we're already up-to-date
    if (ModuleRegistry.getModuleForObject(o) == this) return o;

    final SharedObjectState shared = o._jr$gShr();
    if (shared != null) {

      VersionedObject origin = shared.getOrigin();
      if (ModuleRegistry.getModuleForObject(origin) == this) return origin;

      VersionedObject current = shared.getCurrent();
      if (ModuleRegistry.getModuleForObject(current) == this) return current;

      // looking up the marker is only needed if the origin and current markers differ
      if (origin != current) {
        VersionedObject n = markers.lookup(o);
        if (n != null) return n;
      }
    }

    if (createIfMissing) {
      return createMarker(o, hidden);
    }
    return null;
  }

  public final ReloadModule getLatestChangeset() {
    return container.getLatestChangeset();
  }

  /**
   * Load named class using the module bound class loader (not caching the result).
   * @param name - class name to be loaded
   * @return - loaded class, or null if there is no class loader
   * @throws ClassNotFoundException
   */
  public Class<?> loadNamed(String name) throws ClassNotFoundException {
    ClassLoader cl = getContainer().getClassLoader();
    if (cl == null) {
      return null;
    }

    return cl.loadClass(name);
  }

  private Class<?> loadQuietly(String name) {
    ClassLoader cl = getContainer().getClassLoader();
    if (cl == null) {
      return null;
    }

    try {
      // initialize is false, so static initializers do not run here; if that fails loadClass is
      // tried, and any Throwable from it yields null.
      return Class.forName(name, false, cl);
    } catch (Throwable e) {
      try {
        return cl.loadClass(name);
      } catch (Throwable e1) {
        return null;
      }
    }
  }

  /**
   * Looks up an already defined class with the given name in the module's class loader.
   * 
   * @param name class name; '/' separators are converted to '.'.
   * @return the class, or null if not found
   */
  public final Class<?> loadClassByName(String name) {
    ClassLoader cl = getContainer().getClassLoader();

    if (cl == null) {
      // Unlike loadNamed and loadQuietly, a missing class loader is an error here.
      throw new IllegalStateException("class loader may not be null");
    }

    return LoadedClassFinder.findLoadedClass(cl, name.replace('/', '.'));
  }

  /**
   * Find the target for the class in this module.
   * Uses an already defined or cached class if present, otherwise loads the renamed class from the module's class loader.
   * 
   * @param oldCls - class from another module
   * @return Target class for instance upgrade, or null if it cannot be found
   */
  public final Class<?> resolveTarget(Class<?> oldCls) {
    ReloadModule oldLoader = ModuleRegistry.getModuleForClass(oldCls);
    // A class that already belongs to this module is its own target.
    if (this == oldLoader) {
      return oldCls;
    }

    String name = toRenamedName(oldCls);

    // Try the already defined class first.
    Class<?> nativeClass = loadClassByName(name);

    // try to get cached redefined version
    if (nativeClass == null) nativeClass = ClassBytesCache.findClass(getContainer().getClassLoader(), name);

    if (nativeClass == null && MethodNames.hasMethodSuffix(name)
        && ClassLoaderRegistry.getRuntime(oldLoader.getContainer().getClassLoader()) != null) {
      // for inner classes, try to load the outer class version first
      String unversionedName = ModuleRegistry.getUnversionedName(oldCls);

      if (ClassNames.isInnerClassName(unversionedName)) {
        // Example: "a/b/Outer$Inner" gives "a.b.Outer", which is then renamed for this module's
        // version.
        String outerClassName = StringUtils.substringBeforeLast(unversionedName, "$").replace('/', '.');

        outerClassName = renameName(outerClassName);

        // The outer class is loaded only if not yet defined; its result is ignored.
        if (loadClassByName(outerClassName) == null) {
          loadQuietly(outerClassName);
        }
      }
    }

    Class<?> newCls = nativeClass;

    if (newCls == null) {
      try {

        // Array names such as "[La.B;" go through Class.forName, because ClassLoader.loadClass
        // does not accept array descriptors.
        if (name.startsWith("[")) {
          newCls = Class.forName(name, false, this.getContainer().getClassLoader());
        } else {
          newCls = loadNamed(name);
        }

      } catch (ClassNotFoundException e) {
        // A ClassNotFoundException yields null; other errors propagate.
        return null;
      }
    }

    return newCls;
  }

  public Class<?> getCachedClass(String versionedName) {
    return classCache.get(versionedName);
  }

  public boolean sharesContainer(final ReloadModule module) {
    // Containers are compared by identity.
    return module.container == container;
  }

  @Deprecated
  public final ReloadModule moveTo(ReloadModuleGroup g) {
    // Returns the module with the same version number in g, or this one when it is already in g.
    return (getContainer() == g) ? this : g.getChangesetAt(getVersion());
  }

  @Override
  public String toString() {
    return String.format("%s(%s)", getClass().getSimpleName(), describeVersion());
  }

  public void addMarker(VersionedObject o) {
    markers.register(o);
  }

  public void removeMarker(VersionedObject o) {
    markers.unregister(o);

  }

  public void cacheClass(Class<?> cls) {
    classCache.put(cls.getName(), cls);
  }

  public ReloadModuleGroup getContainer() {
    return container;
  }

  public String toRenamedName(Class<?> oldCls) {
    return renameName(oldCls.getName());
  }

  public String renameName(String oldName) {
    // The root version keeps the plain name with any version suffix stripped.
    if (isRoot()) { // the original version keeps the plain name
      return ModuleRegistry.stripVersionSuffix(oldName);
    }

    return getContainer().versionedName(oldName, getVersion());
  }

  public String toContainerName(String oldName) {
    String renamedName = renamedNameOf(oldName);

    return getContainer().resolveName(this, renamedName);
  }

  public boolean isRoot() {
    return getContainer().getOriginalChangeset() == this;
  }

  public int getVersion() {
    return version;
  }

  public String describeVersion() {
    return getContainer().getPrefixedIndex(getVersion());
  }

  public void addRename(final String origin, final String dest) {
    renamedToOriginal.put(dest, origin);
    originalToRenamed.put(origin, dest);

    ReloadModule cs = getPrevious();
    // Insert the reverse name mapping into all previous modules
    while (cs != null) {
      cs.renamedToOriginal.put(origin, dest);
      cs.originalToRenamed.put(dest, origin);
      cs = cs.getPrevious();
    }
  }

  public String originalNameOf(String className) {
    // Unmapped names are returned unchanged.
    return (renamedToOriginal.containsKey(className)) ? renamedToOriginal.get(className) : className;
  }

  public String renamedNameOf(String className) {
    return (originalToRenamed.containsKey(className)) ? originalToRenamed.get(className) : className;
  }

  void seal() {
    sealed = true;
  }

  public boolean isSealed() {
    return sealed;
  }

  public void addReloadedClass(final Class<?> clazz) {
    reloadedClasses.add(clazz);
  }

  public boolean isReloadedClass(final Class<?> clazz) {
    return reloadedClasses.contains(clazz);
  }

}
