/*
 * Resolves each type name met while visiting a class body on behalf of a reload group, and returns
 * null for it. Each name is handled once. A class the group already loads is reported through
 * onClassRedefined, and one owned by a linked group through checkGroupChange. Any other is loaded
 * without initialization, through the loader of the current instruction owner when
 * OwnerMethodAdapter has set one. A load that its loader defers links the name to the deferring
 * group and may promote it into the change set.
 */
package com.talnolio.javarebel;

import com.talnolio.reload.ReloadModuleGroup;

import java.util.Map;
import java.util.Set;

class DependencyLoadingVisitor extends NameMapper {

  ReloadModuleGroup loaderState;
  com.talnolio.reload.ClassVersion changeSet;
  String targetName;
  Set<String> visitedNames;
  String currentName = null;

  DependencyLoadingVisitor(com.talnolio.reload.ReloadModuleGroup loaderState, String targetName, com.talnolio.reload.ClassVersion changeSet, Set<String> visitedNames) {
    this.loaderState = loaderState;
    this.targetName = targetName;
    this.changeSet = changeSet;
    this.visitedNames = visitedNames;
  }

  @Override
  public String map(String v) {
    if (v == null || visitedNames.contains(v)) {
      return null;
    }

    if (ClassNameUtils.isIgnored(v)) {
      return null;
    }

    if (TypeExclusions.isExcluded(v)) {
      return null;
    }

    // Marked before loading, so a name met again during or after this load returns at once.
    visitedNames.add(v);

    String ctName = v.replace('/', '.');

    Class<?> loaded = loaderState.loadClass(ctName);
    if (loaded != null) {
      ReloadModuleGroup.onClassRedefined(loaderState.getLoader(), targetName, loaded);
      return null;
    }

    // The group's own loader already loading this name on this thread means recursion; throwing
    // before any registration ends the cycle.
    Map<String, ClassLoader> cv = ClassLoadHelper.loadingLoaders.get();
    if (loaderState.getLoader() == cv.get(v)) {
      throw new RecursiveLoadException(v);
    }

    // Look for linked loaders
    ReloadModuleGroup otherLoader = loaderState.findLinkedGroup(v, com.talnolio.reload.ReloadController.getReloadGeneration());
    if (otherLoader != null) {
      ReloadModuleGroup.checkGroupChange(loaderState.getLoader(), targetName, otherLoader, ctName);
      return null;
    }

    ClassLoader cl = loaderState.getLoader();

    // Example: while visiting target a/T, a call on b/O sets currentName to b/O, so names mapped
    // meanwhile load through O's loader, or through a linked group's loader when O is
    // bootstrap-loaded or not found.
    if (currentName != null && !v.equals(currentName) && !targetName.equals(currentName)) {
      // Resolve through the loader of the type currently being referenced.
      Class<?> bridge = loaderState.loadClass(currentName.replace('/', '.'));
      if (bridge != null && bridge.getClassLoader() != null) {
        cl = bridge.getClassLoader();
      } else {
        ReloadModuleGroup loaderBridge = loaderState.findLinkedGroup(currentName, com.talnolio.reload.ReloadController.getReloadGeneration());
        if (loaderBridge != null) {
          cl = loaderBridge.getLoader();
        }
      }
    }

    boolean mutated_2 = (ClassLoadHelper.nestedLoaders.get().put(v, cl) == null);
    boolean mutated_1 = (cv.put(v, cl) == null);
    try {
      Class<?> clz = Class.forName(ctName, false, cl);

      ReloadModuleGroup.onClassRedefined(cl, targetName, clz);

      if (loaderState.getLoader() != cl) {
        // Also resolve the class through the group's own loader.
        clz = Class.forName(ctName, false, loaderState.getLoader());
        ReloadModuleGroup.onClassRedefined(loaderState.getLoader(), targetName, clz);
      }
    } catch (DeferredLoadException clfe) {
      ReloadModuleGroup reloader_1 = com.talnolio.reload.ReloadController.getReloaderForLoader(clfe.getLoader());
      if (reloader_1 != null) {
        loaderState.linkGroup(v, reloader_1);
        if (ClassLoadHelper.hasReloadedSuperType(changeSet, clfe.getLoader(), clfe.getBytes())) {
          ClassLoadHelper.promoteDependency(changeSet, v, reloader_1, clfe.getBytes());
        }
        ReloadModuleGroup.checkGroupChange(loaderState.getLoader(), targetName, reloader_1, ctName);
        if (loaderState.getLoader() != cl) {
          ReloadModuleGroup.checkGroupChange(cl, targetName, reloader_1, ctName);
        }
      }
    } catch (ClassNotFoundException | IllegalStateException | LinkageError e) {
    } finally {
      if (mutated_1) {
        cv.remove(v);
      }
      if (mutated_2) {
        ClassLoadHelper.nestedLoaders.get().remove(v);
      }
    }

    return null;
  }

  @Override
  public String mapName(String className, boolean static_) {
    return className;
  }
}
