/*
 * Moves one reloadable object to the class version of a given module. reload chooses the path:
 * lambdas are recreated; instances of classes that were not reloaded are migrated and get field
 * initialization for newly added superclasses; other instances are looked up in the module or
 * replaced. Each new instance becomes the current one of its original and is registered with the
 * module. The ReloadState carries the highest module version already processed, which decides
 * which skipped modules still need handling.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.CompanionLoader;
import com.talnolio.javarebel.SimpleMap;
import com.talnolio.jrebelbase.BaseReloadable;
import com.talnolio.jrebelbase.ReloadableObject;
import com.talnolio.jrebelbase.VmAccess;
import com.talnolio.jrebelbase.facade.ReloadState;

import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Reload a specific {@link ReloadableObject} instance.
 */
public class ObjectReloader {

  private final ReloadModule versionChain;
  private final Class<?> targetClass;
  /**
   * Caches, per last-initialized module version, the superclasses whose initializers must run. It
   * is keyed this way because that set depends on the old type.
   */
  private final Map<Integer, Set<Class<?>>> moduleClasses = Collections.synchronizedMap(new SimpleMap<Integer, Set<Class<?>>>(1));

  public ObjectReloader(Class<?> targetClass, ReloadModule versionChain) {
    this.targetClass = targetClass;
    this.versionChain = versionChain;
  }

  private ReloadableObject reloadInstance(ReloadableObject current, ReloadState state) {
    ReloadableObject result = InstanceFactory.migrateInstance(current, versionChain, targetClass);
    replaceCurrent(current, result);
    applyVersionedInit(current, result, state);
    return result;
  }

  private static void replaceCurrent(ReloadableObject original, ReloadableObject current) {
    if (current != null) {
      // Swaps the current instance held by the original. The displaced instance is registered
      // again with its own module so it stays tracked there.
      final ReloadableObject longLived = original._jr$gOrg()._jr$gICu();
      original._jr$gOrg()._jr$sICu(current);
      if (longLived != null) {
        ReloadController.getModuleForInstance(longLived).register(longLived);
      }
    }
  }

  private void applyVersionedInit(ReloadableObject original, ReloadableObject current, ReloadState state) {
    if (current != null) {
      final ReloadableObject longLived = original._jr$gOrg()._jr$gICu();
      original._jr$gOrg()._jr$sICu(current);
      if (longLived != null) {
        ReloadController.getModuleForInstance(longLived).register(longLived);
      }

      // Read before createOrReuse raises the state's maximum, so this is the version the object
      // was last brought to. The new superclass initializers run only when that version is older
      // than this module.
      int lastInit = state.getMaxModuleVersion();
      if (lastInit < versionChain.getVersion()) {
        Set<Class<?>> parentClasses = moduleClasses.get(lastInit);
        if (parentClasses == null) {
          Class<?> oldType = versionChain.getContainer().getModuleForVersion(lastInit).resolveClass(targetClass);
          parentClasses = collectSuperclasses(targetClass, oldType);
          moduleClasses.put(lastInit, parentClasses);
        }
        runFieldInit(current, parentClasses);
      }
    }
  }

  private void runFieldInit(ReloadableObject target, Set<Class<?>> modulesToInvoke) {
    try {
      // Exceptions are only logged at debug level, so a failed initializer leaves the instance in
      // place; if the constructor call throws, _jr$init is skipped.
      CompanionLoader.invokeConstructor(target, modulesToInvoke);
      target._jr$init();
    } catch (Exception e) {
      if (LogHolder.log.isDebugEnabled()) {
        LogHolder.log.debug("error when running new field initialization for " + target, e);
      }
    }
  }

  private static Set<Class<?>> collectSuperclasses(Class<?> newType, Class<?> oldType) {
    // Keeps the superclasses of the new type that are not superclasses of the old type. Example: a
    // new C extends B extends A and an old C extends A give {B}, because the second loop removes
    // A.
    Set<Class<?>> parentClasses = new LinkedHashSet<Class<?>>();
    Class<?> forwardIter = newType.getSuperclass();
    Class<?> inverseIter = oldType.getSuperclass();
    do {
      parentClasses.add(forwardIter);
      forwardIter = forwardIter.getSuperclass();
    } while (!isBaseClass(forwardIter));
    do {
      parentClasses.remove(inverseIter);
      inverseIter = inverseIter.getSuperclass();
    } while (!isBaseClass(inverseIter));
    // An empty result becomes the shared empty set.
    if (parentClasses.isEmpty())
      return Collections.emptySet();

    return parentClasses;
  }

  private static boolean isBaseClass(Class<?> check) {
    return check == ReloadableObject.class || check == BaseReloadable.class || check == Object.class;
  }

  private ReloadableObject reloadIfConcrete(ReloadableObject current, ReloadState state) {
    // Abstract classes can't be instantiated, so no migrated instance is made and null is
    // returned.
    if (Modifier.isAbstract(targetClass.getModifiers())) {
      return null;
    }
    return reloadInstance(current, state);
  }

  private ReloadableObject copyReplacement(ReloadableObject current, ReloadState state) {
    ReloadableObject result = InstanceFactory.recreateInstance(current, versionChain);
    replaceCurrent(current, result);
    return result;
  }

  private ReloadableObject createOrReuse(ReloadableObject current, ReloadState state, ReloadModule lastProcessed) {
    ReloadableObject result;

    if (targetClass == null) {
      LogHolder.log.error("target class was null when attempting creation of " + current.getClass().getName(),
          new Exception("target class was null"));
      return null;
    }
    if (!VmAccess.isReloaded(targetClass)) {
      result = reloadIfConcrete(current, state);

      int startedLoop = state.getMaxModuleVersion();
      state.setMaxModuleVersion(Math.max(startedLoop, versionChain.getVersion()));

      // Example: with a state maximum of 2 and this module at 5, modules 4 and 3 are visited, and
      // each one holding an instance for the object gets it initialized and registered. The walk
      // stops at lastProcessed, at a null previous module, or at a module no newer than the state
      // maximum.
      if (startedLoop + 1 < versionChain.getVersion()) {
        // walk back through the skipped module versions down to the last processed one
        ReloadModule upward = versionChain;
        while (upward.getPrevious() != lastProcessed) {
          upward = upward.getPrevious();
          if (upward != null && startedLoop < upward.getVersion()) {
            ReloadableObject tmpResult = upward.findInstance(current, true);
            if (tmpResult != null) {
              tmpResult._jr$init();
              upward.register(tmpResult);
            }
          } else
            break;
        }
      }
      // The old instance stays registered with the last processed module.
      lastProcessed.register(current);
    } else {
      // look up the instance for the current value, falling back to a new replacement
      ReloadableObject originalValue = current._jr$gCur();
      result = versionChain.findInstance(originalValue, false);
      if (result == null) {
        result = InstanceFactory.replaceInstance(originalValue != null ? originalValue : current, versionChain, targetClass);
      }
    }
    return result;
  }

  ReloadableObject reload(ReloadableObject current, ReloadState state, ReloadModule lastProcessed) {
    ReloadableObject result;
    if (current._jr$iLam()) { // lambdas are recreated instead of reloaded
      result = copyReplacement(current, state);
    } else {
      result = createOrReuse(current, state, lastProcessed);
    }
    // Only non-null results are registered; null comes from an abstract target class, a null
    // target class, or a migration that produced nothing.
    if (result != null) {
      versionChain.register(result);
    }
    return result;
  }
}
