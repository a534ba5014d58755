package com.talnolio.reload;

import com.talnolio.javarebel.ClassChange;
import com.talnolio.javarebel.CollectionUtil;
import com.talnolio.javarebel.DefaultHashMap;
import com.talnolio.jrebelbase.facade.ReloadState;
import com.talnolio.jrebelbase.facade.VersionFacade;

import java.util.Map;

/**
 * This class stores information about the class hierarchy before a reload
 * and then verifies after reload that the hierarchy remained intact.
 * If hierarchy has changed, the class version is updated in the loader.
 */
class HierarchyMarker {
  /**
   * Keyed by class; verification removes the entry.
   */
  private static final Map<Class<?>, HierarchyMarker> snapshots = CollectionUtil.synchronizedMap(new DefaultHashMap<Class<?>, HierarchyMarker>());
  private final String hierarchyKey;
  private final MarkerContext owner;

  HierarchyMarker(String hierarchyKey, MarkerContext owner) {
    this.hierarchyKey = hierarchyKey;
    this.owner = owner;
  }

  /**
   * Record current hierarchy description before any hierarchy is reloaded.
   */
  static void record(Class<?> cls) {
    ReloadModuleGroup module = ReloadSupport.forClass(cls);

    ClassChange current = ClassChange.getClassInfo(VersionFacade.getCurrentClass(cls));
    ClassChange previous = module.getClassInfo(module.getVersionedInternalNameOf(cls));

    if (previous == null || current == null)
      return;

    String key = computeKey(current);
    // The key comes from the current info, the owner from the previous one.
    snapshots.put(cls, new HierarchyMarker(key, previous.getOwner()));
  }

  /**
   * Verify that the hierarchy after reloading has not changed for a specific class.
   */
  static void verify(Class<?> cls) {
    // verify does nothing while beforeReload returns true.
    if (ReloadState.beforeReload())
      return;

    if (ReloadSupport.getModule(cls) == null)
      return;

    HierarchyMarker marker = snapshots.get(cls);
    if (marker == null)
      return;

    // Only modules at least as new as the recorded owner trigger the comparison.
    if (ReloadSupport.getModule(cls).getModuleId() >= marker.owner.getModuleId()) {
      marker.reloadIfChanged(cls);
    }
  }

  private synchronized void reloadIfChanged(Class<?> cls) {
    String key2 = computeKey(ClassChange.getClassInfo(cls));
    if (!hierarchyKey.equals(key2)) {
      owner.getLoader().putLatestVersion(cls, owner);
    }
    // Removed whether or not the key changed, so each snapshot is checked once.
    snapshots.remove(cls);
  }

  /**
   * Returns a key that describes the class hierarchy.
   */
  private static String computeKey(ClassChange current) {
    String superclass = null;
    // Follows the superclass chain while infos have an owner; for A extends B extends C with C
    // unowned the key is B's superclass name, C. An unowned starting info gives null.
    for (ClassChange inter = current; inter != null; inter = ClassChange.getSuperClassInfo(inter)) {
      if (inter.getOwner() == null)
        break;
      superclass = inter.getSuperClassName();
    }
    return superclass;
  }
}
