/*
 * Meta for a class that belongs to a family of versions. Construction registers the meta with
 * VmAccess and shares the family primary's current meta. It may also push its own resolved view
 * into the primary's cache. It then records the class in the registry and marks it loaded. For a
 * reloaded class, resolve defers to the current meta's resolution.
 */
package com.talnolio.jrebelbase.meta;

import com.talnolio.javarebel.ClassFamily;
import com.talnolio.jrebelbase.VmAccess;
import com.talnolio.reload.VersionRegistry;
import com.talnolio.reload.Changeset;

public class InheritedMeta extends ReloadableClassMeta {
  private final ClassFamily superInfo;
  InheritedMeta(Class<?> type, Changeset reloadInfo, VersionRegistry registry, ClassFamily superInfo) {
    super(type, reloadInfo);
    VmAccess.registerMeta(type, this);
    this.superInfo = superInfo;
    // A class that is not the family's primary adopts the primary's currentMeta. The primary's
    // resolved cache is replaced when it is empty or when this version number is higher, e.g.
    // version 3 replaces a cache resolved to version 2.
    if (superInfo != null && superInfo.getPrimaryClass() != type) {
      InheritedMeta superMeta = getInheritedMeta(superInfo.getPrimaryClass());
      currentMeta = superMeta.currentMeta;
      if (superMeta.resolvedCache == null || reloadInfo.getVersionNumber() > getMeta(superMeta.resolvedCache.getResolvedClass()).getReloadInfo().getVersionNumber()) {
        superMeta.resolvedCache = getResolved();
      }
    } else {
      currentMeta = this;
    }
    // Classes from a base changeset are not recorded in the registry.
    if (registry != null && !reloadInfo.isBase()) {
      registry.registerClass(type);
      setChangeset(registry);
    }
    reloadInfo.getLoader().markLoaded(type.getName());
  }

  public static void register(Class<?> type, Changeset reloadInfo, VersionRegistry registry, ClassFamily superInfo) {
    new InheritedMeta(type, reloadInfo, registry, superInfo);
  }

  public ClassFamily getSuperInfo() {
    return superInfo;
  }

  @Override
  protected ResolvedClass resolve() {
    if (!VmAccess.isReloaded(type)) {
      return createResolved(reloadInfo, type);
    }
    // Looks up the Meta of the family's class for the loader's current version, creating and
    // registering it if absent, before reading the current meta's resolution.
    getInheritedMeta(superInfo.getClassForVersion(reloadInfo.getLoader().getCurrentVersion()));
    resolvedCache = ((ReloadableClassMeta) currentMeta).getResolved();
    return resolvedCache;
  }
}
