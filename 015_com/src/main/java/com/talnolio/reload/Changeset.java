/*
 * Represents one numbered version inside a ReloadModuleGroup and translates markers and classes
 * from other versions into this one. getMarker and getMarkerForClass look for a match through the
 * marker's shared state and this changeset's shadow store. Only when asked to create one do they
 * call createMarkerIn, which locks the shared state and hands the work to a MarkerFactory cached
 * per marker class. Classes are found by versioned name through the owner, falling back to
 * hidden-class metadata, proxy generation or Class.forName.
 */
package com.talnolio.reload;

import java.util.Collections;
import com.talnolio.javarebel.CyclicLoadException;
import com.talnolio.javarebel.IdentityMap;
import com.talnolio.javarebel.LinkageTypeException;
import com.talnolio.javarebel.LoadedClassFinder;
import com.talnolio.javarebel.Logger2;
import com.talnolio.javarebel.ProxySupport;
import com.talnolio.jrebelbase.Marker;
import com.talnolio.jrebelbase.facade.HiddenClassCheck;
import com.talnolio.jrebelbase.facade.SharedMarkerState;
import com.talnolio.jrebelbase.meta.Meta;

import java.lang.ref.SoftReference;
import java.lang.reflect.Proxy;
import java.util.Map;

public final class Changeset {

  private final ReloadModuleGroup owner;

  private final int version;

  /**
   * Version tag from owner.withVersion; empty when there is no owner, so findCachedClass then
   * looks up the class's own name.
   */
  private final String suffix;

  private final ShadowRegistry markerStore = new ShadowRegistry();

  /**
   * Factories are held softly per marker class, so they can be dropped under memory pressure and
   * rebuilt by getFactory.
   */
  private final Map<Class<?>, SoftReference<MarkerFactory>> factories = Collections.synchronizedMap(new IdentityMap<Class<?>, SoftReference<MarkerFactory>>());

  private final int depth;

  /**
   * Volatile so a seal() on one thread is visible to isSealed() on others.
   */
  private volatile boolean sealed;

  Changeset(ReloadModuleGroup owner, int version, int depth) {
    this.owner = owner;
    this.suffix = owner == null ? "" : owner.withVersion(version);
    this.version = version;
    this.depth = depth;
  }

  public Changeset next() {
    return owner.getPrevious(this);
  }

  public Changeset previous() {
    return owner.getNext(this);
  }

  ShadowRegistry getMarkerStore() {
    return markerStore;
  }

  public void refreshMarker(Marker marker) {
    // Null markers and markers belonging to another changeset are ignored.
    if (marker != null && ClassReloader.getChangeset(marker) == this) {
      addMarker(marker);
    }
  }

  private final Map<Class<?>, Class<?>> classCache = Collections.synchronizedMap(new IdentityMap<Class<?>, Class<?>>());

  /**
   * Tries the class name plus this changeset's suffix first, then the full loadClassFor
   * resolution; the answer is cached by class identity.
   */
  private Class<?> findCachedClass(Class<?> c) {
    Class<?> var = classCache.get(c);
    if (var != null) {
      return var;
    }
    var = loadClass(c.getName() + suffix);
    if (var == null) {
      var = loadClassFor(c);
    }
    classCache.put(c, var);
    return var;
  }

  private Marker createMarkerIn(Marker previous, MarkerFactory factory) {
    // Locking the shared state serialises creation for markers that share it; the lookup is
    // repeated inside the lock with doCreate false, so a thread that waited can reuse a marker
    // another thread stored instead of creating a second one.
    SharedMarkerState shr = SharedMarkerState.ensureShared(previous);
    synchronized (shr) {
      Marker result = getMarkerFor(previous, factory, false);
      if (result == null) {
        if (factory == null) {
          factory = getFactory(previous);
        }
        result = factory.resolveMarker(previous, shr, ClassReloader.getChangeset(previous));
      }
      // A null result passes; a result from any other changeset is logged with both markers'
      // classes, hashes and changesets and then rejected.
      if (result != null && ClassReloader.getChangeset(result) != this) {
        ReloadLogs.log.warn(String.format("marker not in target module: Marker: %s@%08x {%s}, Result: %s@%08x {%s}, This: {%s}", previous.getClass().getName(), previous._jr$hash(), ClassReloader.getChangeset(previous), result.getClass().getName(), result._jr$hash(), ClassReloader.getChangeset(result), this));
        throw new IllegalStateException("marker not in target module");
      }
      return result;
    }
  }

  private MarkerFactory getFactory(Marker previous) {
    SoftReference<MarkerFactory> sr = factories.get(previous.getClass());
    MarkerFactory mf = sr != null ? sr.get() : null;
    if (mf == null) {
      if (!previous._jr$iLam()) {
        Class<?> cc = findCachedClass(previous.getClass());
        if (cc != null) {
          mf = Meta.getReloadableMeta(cc).getReloadableInfo();
        }
      }
      if (mf == null) {
        // A factory with no target class; for markers other than _jr$iLam ones its resolveMarker
        // yields null. It is cached like any other, so the warning repeats only after the soft
        // reference is cleared.
        mf = new MarkerFactory(null, this);
        ReloadLogs.log.warn(String.format("Will create empty mf from: Marker: %s@%08x {%s}, This: {%s}", previous.getClass().getName(), previous._jr$hash(), ClassReloader.getChangeset(previous), this));
      }
      factories.put(previous.getClass(), new SoftReference<MarkerFactory>(mf));
    }
    return mf;
  }

  /**
   * Returns the marker of this changeset matching the given marker. If none is found and doCreate
   * is true, the marker is created.
   */
  public Marker getMarker(Marker marker, boolean doCreate) {
    return getMarkerFor(marker, (MarkerFactory) null, doCreate);
  }

  public Marker getMarkerForClass(Marker marker, Class<?> clazz, boolean doCreate) {
    MarkerFactory mf = Meta.getReloadableMeta(clazz).getReloadableInfo();
    return getMarkerFor(marker, mf, doCreate);
  }

  /**
   * Order of resolution: prev itself when null or already here, then the shared origin, then the
   * shared current marker, then the shadow store, and finally creation when doCreate is set.
   */
  private Marker getMarkerFor(Marker prev, MarkerFactory factory, boolean doCreate) {
    Marker result = null;
    if (prev == null || ClassReloader.getChangeset(prev) == this) {
      return prev;
    }

    SharedMarkerState shared = prev._jr$gShr();
    if (shared != null) {
      Marker origin = shared.getOrigin();
      if (ClassReloader.getChangeset(origin) == this) {
        return origin;
      }

      Marker current = shared.getCurrent();
      if (ClassReloader.getChangeset(current) == this) {
        return current;
      }
      // the shadow store is only consulted when origin and current differ
      if (origin != current) {
        result = markerStore.getShadow(prev);
      }
    }
    if (result == null && doCreate) {
      result = createMarkerIn(prev, factory);
    }
    return result;
  }

  public Class<?> loadClass(String className) {
    return getLoader().findLoadedClass(className);
  }

  /**
   * Resolution order: the class itself if already in this module, hidden classes via their
   * metadata, an already loaded class under the versioned name, then a proxy or a named load;
   * failures return null.
   */
  public final Class<?> loadClassFor(Class<?> targetClass) {
    if (this == ClassReloader.getModule(targetClass)) {
      return targetClass;
    }
    if (HiddenClassCheck.isHiddenClass(targetClass)) {
      return Meta.getInheritedMeta(targetClass).getSlotCount().classFor(this);
    }
    String serionym = getClassName(targetClass);
    Class<?> clazz = loadClass(serionym);

    if (clazz == null) {
      clazz = LoadedClassFinder.findLoadedClass(getLoader().getClassLoader(), serionym);
    }
    if (clazz == null) {
      try {
        if (getVersionNumber() > 0 && Proxy.isProxyClass(targetClass)) {
          return ProxySupport.loadProxyClass(getLoader().getClassLoader(), serionym);
        } else {
          Logger2.getLogger("Core").warn("Backup load for {}", serionym);
          clazz = Class.forName(serionym, false, getLoader().getClassLoader());
        }
      } catch (ClassNotFoundException e) {
        return null;
      } catch(Error e) {
          if (! (e instanceof CyclicLoadException || e instanceof LinkageTypeException || e instanceof LinkageError)) {
              Logger2.getLogger("Core").debug("When loading '" + serionym + "' we got " + e, e);
          }
          return null;
      }
    }
    return clazz;

  }

  public boolean sameOwner(Changeset context) {
    final boolean result = context.owner == this.owner;
    return result;
  }

  @Override
  public String toString() {
    return String.format("%s(%s)", getClass().getSimpleName(), getVersionName());
  }

  /**
   * Adds a marker to the Changeset's store.
   */
  public void addMarker(Marker marker) {
    markerStore.add(marker);
  }

  public void removeMarker(Marker marker) {
    markerStore.remove(marker);
  }

  public ReloadModuleGroup getLoader() {
    return owner;
  }

  public String getClassName(Class<?> clazz) {
    return getVersionedClassName(clazz.getName());
  }

  public String getVersionedClassName(String className) {
    // The first changeset of the group uses the plain name with the marker stripped; later ones
    // get a versioned name from the owner.
    if (isBase()) {
      return ReloadSupport.stripMarker(className);
    }
    return getLoader().toVersionedName(className, getVersionNumber());
  }

  public boolean isBase() {
    return this.getLoader().getFirst() == this;
  }

  public int getVersionNumber() {
    return version;
  }

  public String getVersionName() {
    return getLoader().withVersion(getVersionNumber());
  }

  void seal() {
    sealed = true;
  }

  public boolean isSealed() {
    return sealed;
  }

  public int getDepth() {
    return depth;
  }

}
