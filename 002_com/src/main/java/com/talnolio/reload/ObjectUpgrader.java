/*
 * Moves versioned instances to a target class version within one MarkerContext. The entry point,
 * upgrade, either clones or migrates the instance, then registers any result with the chain. For a
 * target the VM has not reloaded, migration builds a new instance, repoints the shared origin's
 * current instance and initializes superclasses added since the origin's last module version. For
 * a reloaded target it reuses or shares a marker instead.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.CompanionLoader;
import com.talnolio.javarebel.DefaultHashMap;
import com.talnolio.jrebelbase.SharedStateObject;
import com.talnolio.jrebelbase.VersionedBase;
import com.talnolio.jrebelbase.VmAccess;
import com.talnolio.jrebelbase.facade.SharedOrigin;

import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Upgrades instances to the version of the target class.
 */
public class ObjectUpgrader {

  private final MarkerContext chain;
  private final Class<?> targetClass;
  /**
   * Module version mapped to the superclasses of targetClass that were absent at that version;
   * applyVersion fills it lazily.
   */
  private final Map<Integer, Set<Class<?>>> moduleVersionSets;

  public ObjectUpgrader(Class<?> target, MarkerContext chain) {
    this.moduleVersionSets = Collections.synchronizedMap(new DefaultHashMap<Integer, Set<Class<?>>>(1));
    this.targetClass = target;
    this.chain = chain;
  }

  private VersionedBase upgradeInstance(VersionedBase instance, SharedOrigin org) {
    VersionedBase target = InstanceFactory.createTarget(instance, chain, this.targetClass);
    swapCurrent(instance, target);
    applyVersion(instance, target, org);
    return target;
  }

  /**
   * A null target leaves the origin as it was. The replaced current instance, if any, is
   * registered as a marker with the context ReloadSupport assigns it.
   */
  private static void swapCurrent(VersionedBase instance, VersionedBase target) {
    if (target != null) {
      VersionedBase last = instance._jr$gOrg()._jr$gICu();
      instance._jr$gOrg()._jr$sICu(target);
      if (last != null) {
        ReloadSupport.forVersioned(last).registerMarker(last);
      }
    }
  }

  private void applyVersion(VersionedBase instance, VersionedBase target, SharedOrigin org) {
    if (target != null) {
      VersionedBase last = instance._jr$gOrg()._jr$gICu();
      instance._jr$gOrg()._jr$sICu(target);
      if (last != null) {
        ReloadSupport.forVersioned(last).registerMarker(last);
      }
      // Fields need initializing only when the origin last saw an older module than the chain's.
      // For example, origin 2 and chain 4 uses the superclass set computed against version 2 of
      // the target class.
      int current = org.getMaxModuleVersion();
      if (current < this.chain.getModuleId()) {
        Set<Class<?>> init = this.moduleVersionSets.get(current);
        if (init == null) {
          Class<?> cls = this.chain.getLoader().getVersion(current).resolveClass(this.targetClass);
          init = superclassDiff(this.targetClass, cls);
          this.moduleVersionSets.put(current, init);
        }
        initNewFields(target, init);
      }
    }
  }

  /**
   * Exceptions from either call are caught and reported only when trace logging is on; the target
   * is kept either way.
   */
  private void initNewFields(VersionedBase target, Set<Class<?>> init) {
    try {
      CompanionLoader.invokeConstructor(target, init);
      target._jr$init();
    } catch (Exception e) {
      if (Log.logger.isTraceEnabled()) {
        Log.logger.errorToConsole("error when running new field initialization for " + target, e);
      }
    }
  }

  /**
   * Walks both superclass chains up to a root class, which is never kept, and keeps the target's
   * superclasses that are missing from the original's. For example, if target extends B extends A
   * and original extends A, the result is {B}.
   */
  private static Set<Class<?>> superclassDiff(Class<?> target, Class<?> original) {
    Set<Class<?>> result = new LinkedHashSet<Class<?>>();
    Class<?> current = target.getSuperclass();
    Class<?> past = original.getSuperclass();
    while (!isRootClass(current)) {
      result.add(current);
      current = current.getSuperclass();
    }
    do {
      result.remove(past);
      past = past.getSuperclass();
    } while (!isRootClass(past));
    if (result.isEmpty()) {
      return Collections.emptySet();
    }
    return result;
  }

  private static boolean isRootClass(Class<?> cls) {
    return cls == VersionedBase.class || cls == SharedStateObject.class || cls == Object.class;
  }

  /**
   * Abstract targets cannot be instantiated, so null is returned.
   */
  private VersionedBase createIfConcrete(VersionedBase instance, SharedOrigin org) {
    if (Modifier.isAbstract(targetClass.getModifiers())) {
      return null;
    }
    return upgradeInstance(instance, org);
  }

  /**
   * The origin is repointed only when a clone was produced.
   */
  private VersionedBase replaceIfChanged(VersionedBase instance, SharedOrigin org) {
    VersionedBase clone = InstanceFactory.cloneInstance(instance, chain);
    if (clone != null) {
      swapCurrent(instance, clone);
    }
    return clone;
  }

  private VersionedBase migrateInstance(VersionedBase instance, SharedOrigin org, MarkerContext source) {
    if (targetClass == null) {
      Log.logger.info("target class was null when attempting creation of " + instance.getClass().getName(),
              new Exception("target class was null"));
      return null;
    }
    VersionedBase upgraded;
    if (!VmAccess.isReloaded(this.targetClass)) {
      upgraded = createIfConcrete(instance, org);
      // Read after createIfConcrete, so applyVersion saw the old value. The origin then records
      // the chain's id unless it already had a higher one.
      int last = org.getMaxModuleVersion();
      org.setMaxModuleVersion(Math.max(last, chain.getModuleId()));
      // A gap of more than one version sends a walk up from chain, stopping before source, at the
      // top, or at a parent whose id is at or below last. For example, with last 2, a parent with
      // id 3 is handled and one with id 2 ends the walk.
      if ((last + 1) < chain.getModuleId()) {
        MarkerContext parent = chain;
        while (parent.getParent() != source) {
          parent = parent.getParent();
          if (parent == null || last >= parent.getModuleId()) {
            break;
          }
          VersionedBase marker = parent.findMarker(instance, true);
          if (marker != null) {
            marker._jr$init();
            parent.registerMarker(marker);
          }
        }
      }
      source.registerMarker(instance);
    } else {
      // Reuses chain's marker of the current instance, else shares one from the current instance,
      // or from instance itself when it has none.
      VersionedBase current = instance._jr$gCur();
      upgraded = chain.findMarker(current, false);
      if (upgraded == null) {
        upgraded = InstanceFactory.shareInstance(current == null ? instance : current, chain, targetClass);
      }
    }
    return upgraded;
  }

  VersionedBase upgrade(VersionedBase instance, SharedOrigin org, MarkerContext source) {
    VersionedBase upgraded;
    if (instance._jr$iLam()) {
      upgraded = replaceIfChanged(instance, org);
    } else {
      upgraded = migrateInstance(instance, org, source);
    }
    // Null means no upgraded instance was made, so nothing is registered.
    if (upgraded != null) {
      chain.registerMarker(upgraded);
    }
    return upgraded;
  }
}
