/*
 * Resolves each type name met during a class's dependency walk, only for its side effects: every
 * path returns null, so nothing is renamed, and signatures pass through unchanged. visitedNames
 * keeps each name to one pass per walk. Types already loaded are flagged for a forced reload of
 * the current class. Unknown types are loaded with the same per-thread loading and checking maps
 * as ClassLoadUtil.
 */
package com.talnolio.javarebel;

import java.util.Map;
import java.util.Set;

import com.talnolio.reload.ClassReloader;
import com.talnolio.reload.ReloadModuleGroup;
import com.talnolio.reload.VersionRegistry;

class DependencyRemapper extends NameRemapper {

  ReloadModuleGroup context;
  VersionRegistry changeSet;
  String currentClass;
  Set<String> visitedNames;
  /**
   * Owner of the instruction being remapped, set and cleared by DependencyMethodVisitor; null
   * outside instructions.
   */
  String parentClass = null;

  DependencyRemapper(ReloadModuleGroup context, String currentClass, VersionRegistry changeSet,
      Set<String> visitedNames) {
    super(589824);
    this.context = context;
    this.currentClass = currentClass;
    this.changeSet = changeSet;
    this.visitedNames = visitedNames;
  }

  @Override
  public String map(String typeName) {
    if (typeName == null || visitedNames.contains(typeName))
      return null;
    if (NameUtil.isIgnoredName(typeName))
      return null;
    if (NameExclusions.isExcluded(typeName))
      return null;

    // Marked visited before loading, so a reference back to this name during its own load is
    // skipped.
    visitedNames.add(typeName);

    String normalizedName = typeName.replace('/', '.');
    Class<?> type = context.findLoadedClass(normalizedName);

    if (type != null) {
      ReloadModuleGroup.flagForcedReload(context.getClassLoader(), currentClass, type);
      return null;
    } else {

      Map<String, ClassLoader> loadingClasses = ClassLoadUtil.loadingClassLoaders.get();
      if (context.getClassLoader() == loadingClasses.get(typeName))
        throw new CyclicLoadException(typeName);
      ReloadModuleGroup groupToLoad = context.getGroup(typeName, com.talnolio.reload.ReloadSupport.getReloadGeneration());

      if (groupToLoad != null) {
        // It is already known which group holds this type
        ReloadModuleGroup.flagForcedReloadIn(context.getClassLoader(), currentClass, groupToLoad, normalizedName);
        return null;
      }

      // Prefer the class loader of the class that owns the referenced member, if known.
      ClassLoader loadFrom = context.getClassLoader();
      // The owner is used only when it differs from both the referenced type and the class being
      // scanned. Example: in class C, a call to D.m() that returns E maps E with parentClass D. E
      // is then loaded through D's loader if D is loaded, or else through D's group loader.
      if (parentClass != null && !typeName.equals(parentClass) && !currentClass.equals(parentClass)) {
        Class<?> parentClassInfo = context.findLoadedClass(parentClass.replace('/', '.'));

        if (parentClassInfo != null && parentClassInfo.getClassLoader() != null) {
          loadFrom = parentClassInfo.getClassLoader();
        } else { // try resolve class loader by its name
          ReloadModuleGroup classGroupInfo = context.getGroup(parentClass, com.talnolio.reload.ReloadSupport.getReloadGeneration());
          if (classGroupInfo != null) {
            loadFrom = classGroupInfo.getClassLoader();
          }
        }
      }

      boolean removeChecking = (ClassLoadUtil.checkingClassLoaders.get().put(typeName, loadFrom) == null);
      boolean removeReference = (loadingClasses.put(typeName, loadFrom) == null);

      try {
        Class<?> loaded = Class.forName(normalizedName, false, loadFrom);
        ReloadModuleGroup.flagForcedReload(loadFrom, currentClass, loaded);

        // Different loaders may resolve the name to different classes, so the context loader loads
        // and flags it too.
        if (context.getClassLoader() != loadFrom) {
          loaded = Class.forName(normalizedName, false, context.getClassLoader());
          ReloadModuleGroup.flagForcedReload(context.getClassLoader(), currentClass, loaded);
        }
      } catch (LinkageTypeException e) {
        // The exception carries the failing type's loader and bytes. That loader's group is
        // remembered for the name, the type is promoted if it has a reloaded supertype, and it is
        // flagged in both loaders.
        ReloadModuleGroup linked = ClassReloader.getRegistry(e.getLoader());

        if (linked != null) {
          context.putGroup(typeName, linked);

          if (ClassLoadUtil.hasReloadedSupertype(changeSet, e.getLoader(), e.getBytes())) {
            ClassLoadUtil.promoteDependency(changeSet, typeName, linked, e.getBytes());
          }
          ReloadModuleGroup.flagForcedReloadIn(context.getClassLoader(), currentClass, linked, normalizedName);

          if (context.getClassLoader() != loadFrom) {
            ReloadModuleGroup.flagForcedReloadIn(loadFrom, currentClass, linked, normalizedName);
          }
        }
        return null;
      } catch (ClassNotFoundException e) {
        return null;
      } catch (IllegalStateException e) {
        return null;
      } catch (LinkageError e) {
        return null;
      } finally {

        if (removeReference)
          loadingClasses.remove(typeName);

        if (removeChecking)
          ClassLoadUtil.checkingClassLoaders.get().remove(typeName);
      }
    }
    return null;
  }

  @Override
  public String mapSignature(String signature, boolean typeSignature) {
    return signature;
  }
}
