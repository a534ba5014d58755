/*
 * Runs one bulk reload for ModuleRegistry around a fresh ReloadTracker: prepareReload must run
 * first, then markForReload attaches the tracker to the collected classes, flips them and
 * publishes it as currentChangeset.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.RetransformHelper;
import com.talnolio.jrebelbase.facade.ReloadState;

import java.util.Set;

class ReloadTransaction extends DependentClassResolver {

  public ReloadTransaction() {
    super(new ReloadTracker());
  }

  final void prepareReload() {
    ModuleRegistry.reloadCount++;
    if (ReloadState.beforeReload()) {
      RetransformHelper.initFacades();
      ReloadState.afterReload();
    }
  }

  final void markForReload(Set<Class<?>> reloadSet) {
    ReloadTracker registry = this.registry;

    // Classes that reloadClass added during the transaction are flipped too; clearing afterwards
    // keeps them from getting the tracker attached again.
    reloadSet.addAll(classSet);

    // attach the new changeset to classes collected during this transaction
    for (Class c : classSet) {
      ReloadModuleGroup group = ModuleRegistry.getModuleGroup(c.getClassLoader());
      if (group != null) {
        group.addChangeset(c, registry);
      }
    }
    classSet.clear();

    ModuleRegistry.flipClasses(reloadSet);

    ModuleRegistry.currentChangeset = registry;
    CacheManager.getInstance().clearAllCaches();

    // The collector is started only on the second transaction.
    if (ModuleRegistry.getReloadCount() == 2) {
      IntermediateCollector.ensureStarted();
    }
  }
}
