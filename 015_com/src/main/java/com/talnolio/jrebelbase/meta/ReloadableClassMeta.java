/*
 * Meta for a class whose versions can be swapped at reload. getResolved caches the class this one
 * currently resolves to and re-resolves when the cache is empty or its class was itself reloaded.
 * resolve follows the newest changeset to the versioned class name and loads that class. Origin
 * lookup follows currentMeta to the base class. Dependency info, call-site slot count, method
 * handle table and interface impl class are computed lazily and cached in volatile fields.
 */
package com.talnolio.jrebelbase.meta;

import com.talnolio.javarebel.CallSiteTable;
import com.talnolio.javarebel.ClassLoaderLookup;
import com.talnolio.javarebel.NameUtil;
import com.talnolio.javarebel.DependencyInfo;
import com.talnolio.javarebel.InterfaceImpls;
import com.talnolio.jrebelbase.VmAccess;
import com.talnolio.jrebelbase.facade.MethodHandleEntry;
import com.talnolio.jrebelbase.facade.ReloadState;
import com.talnolio.reload.ClassReloader;
import com.talnolio.reload.MarkerFactory;
import com.talnolio.reload.VersionRegistry;
import com.talnolio.reload.Changeset;

public class ReloadableClassMeta extends ClassMeta {
  private final MarkerFactory markerFactory;
  protected volatile Meta currentMeta;

  protected volatile ResolvedClass resolvedCache;
  private volatile VersionRegistry changeset;
  private volatile int slotCount = -1;
  private volatile Class<?> implClass;
  private final ReloadableClassMeta parentMeta;

  ReloadableClassMeta(Class<?> type, Changeset reloadInfo) {
    super(type, reloadInfo);
    markerFactory = new MarkerFactory(type, reloadInfo);
    // Before any reload this meta is its own current meta; otherwise resolveCurrentMeta fills it
    // in later.
    if (ReloadState.beforeReload()) {
      currentMeta = this;
    }
    Class<?> parent = null;
    // A name containing $$D$ is linked to the class named without that marker, found through the
    // same loader, e.g. A$$D$B maps to AB. resolve then reuses that class's resolution.
    if (type.getName().contains("$$D$")) {
      String s = type.getName().replace("$$D$", "");
      parent = ClassLoaderLookup.findClass(type.getClassLoader(), s);
    }

    parentMeta = parent != null ? getReloadableMeta(parent) : null;
  }

  private volatile DependencyInfo classEntry;
  public DependencyInfo findClassEntry() {
    if (reloadInfo == null) {
      return null;
    }
    if (classEntry == null) {
      classEntry = reloadInfo.getLoader().getDependencyInfo(type.getName());
    }
    return classEntry;
  }

  public MarkerFactory getReloadableInfo() {
    return markerFactory;
  }

  private int getSlotCount() {
    // A value of -1 marks the count as not yet computed; a class with no call-site table gets 0
    // slots.
    if (slotCount < 0) {
       CallSiteTable classRec = CallSiteTable.forClass(type);
       slotCount = classRec != null ? classRec.getSlotCount() : 0;
    }
    return slotCount;
  }

  protected ResolvedClass resolve() {
    // A linked parent's resolved class and changeset are reused, with this class's own slot count.
    if (parentMeta != null) {
      IndexedCache parentResolved = (IndexedCache)parentMeta.getResolved();
      return createResolved(parentResolved.info, parentResolved.resolvedClass);
    }
    // A class that was never reloaded resolves to itself.
    if (!VmAccess.isReloaded(type)) {
      return createResolved(reloadInfo, type);
    }
    VersionRegistry newest = ClassReloader.getChangeSet();
    // Finds the changeset covering the origin class, then the versioned name and its module; if
    // either is missing, resolve throws with the changeset ids in the message.
    VersionRegistry context = newest.contextFor(getOriginClass());
    if (context == null) {
      throw new IllegalStateException("failed to find changeset for '" + getOriginClass().getName() + "' newest=" + newest.getId());
    }
    String name = context.getVersionedName(getOriginClass());
    Changeset targetInfo = ClassReloader.findModuleByName(name);
    if (targetInfo == null) {
      throw new IllegalStateException("failed to build info for '" + type.getName() +
          "' newest=" + newest.getId() + " target=" + context.getId() + " target name is '" + name + "'");
    }
    // First tries the mapped class name, and if that loads nothing, retries with the Class itself.
    // The guard makes a nested resolve of this same meta on this thread skip the retry instead of
    // recursing.
    Class<?> c = targetInfo.loadClassFor(targetInfo.getClassName(type));
    if (c == null && !RecursionGuard.contains(this)) {
      try {
        RecursionGuard.add(this);
        c = targetInfo.loadClassFor(type);
      } finally {
        RecursionGuard.remove(this);
      }
    }
    // If no version could be loaded, the class resolves to itself with its original changeset.
    if (c == null) {
      return createResolved(reloadInfo, type);
    }
    return createResolved(targetInfo, c);
  }

  protected ResolvedClass createResolved(Changeset info, Class<?> c) {
    return new IndexedCache(info, c, getSlotCount());
  }

  @Override
  public ResolvedClass getResolved() {
    // A cached class that has since been reloaded is stale, so resolution restarts from the newest
    // changeset.
    if (resolvedCache == null || resolvedCache.getResolvedClass() == null || VmAccess.isReloaded(resolvedCache.getResolvedClass())) {
      resolvedCache = resolve();
    }
    return resolvedCache;
  }

  @Override
  public Class<?> getOriginClass() {
    return resolveCurrentMeta().type;
  }

  @Override
  public Class<?> getCurrentClass() {
    // A class that was never reloaded answers itself without touching the resolved cache.
    if (!VmAccess.isReloaded(type)) {
      return type;
    }
    return getResolved().getResolvedClass();
  }

  @Override
  public boolean isReloadable() {
    return true;
  }

  private Meta resolveCurrentMeta() {
    if (currentMeta == null) {
      // With no changeset, a base changeset or an ignored name, this meta is current. Otherwise
      // the Meta of the loader's base class for this type is used, so getOriginClass returns that
      // base class.
      if (reloadInfo == null || reloadInfo.isBase() || NameUtil.isIgnoredName(type.getName())) {
        currentMeta = this;
      } else {
        currentMeta = getMeta(reloadInfo.getLoader().getVersionMapper().getBaseClass(type));
      }
    }
    return currentMeta;
  }

  public VersionRegistry getChangeset() {
    return changeset;
  }

  public void setChangeset(VersionRegistry changeset) {
    this.changeset = changeset;
  }

  private volatile HandleCache handleCache;
  public MethodHandleEntry getMethodHandle(int i) {
    // The handle table is rebuilt whenever the class it was built for has been reloaded, which
    // discards every cached entry.
    if (handleCache == null || handleCache.current == null || VmAccess.isReloaded(handleCache.current)) {
      handleCache = new HandleCache(type, getCurrentClass());
    }
    return handleCache.get(i);
  }

  public Class<?> getImplClass() {
    // Classes that need no impl class return themselves; otherwise the impl class is looked up
    // once and kept.
    if (!InterfaceImpls.requiresImplClass(type.isInterface(), type.getModifiers())) {
      return type;
    }
    if (implClass == null) {
      implClass = InterfaceImpls.getImplClass(type);
    }
    return implClass;
  }
}
