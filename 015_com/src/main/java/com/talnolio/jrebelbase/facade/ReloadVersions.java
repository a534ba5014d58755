/*
 * Answers version questions about reloadable classes and their instances: whether they are
 * current, what their origin is, and how to reach the current instance. Class lookups go through
 * ClassMeta, and for arrays they recurse into the component type and rebuild an empty array's
 * class from the mapped component. getCurrentClass and getOriginClass return their input unchanged
 * while ReloadState.beforeReload() is true.
 */
package com.talnolio.jrebelbase.facade;

import com.talnolio.jrebelbase.ClassMeta;
import com.talnolio.jrebelbase.GetDefiningClass;
import com.talnolio.jrebelbase.VersionedObject;
import com.talnolio.reload.ModuleRegistry;
import com.talnolio.reload.ReloadModule;
import com.talnolio.reload.ReloadTracker;

import java.lang.reflect.Array;

public class ReloadVersions {
  /**
   * Current here means that GetDefiningClass does not report the class as reloaded.
   */
  public static boolean isCurrentStatic(VersionedObject marker) {
    return !GetDefiningClass.isReloaded(marker.getClass());
  }

  public static boolean isCurrentClass(Class<?> cl) {
    return !GetDefiningClass.isReloaded(cl);
  }

  public static Object getCurrentInstance(Object arg) {
    if (arg instanceof VersionedObject) {
      return getCurrentVersion((VersionedObject) arg);
    }
    return arg;
  }

  /**
   * Null and objects with _jr$iCur() true come back as is. So do objects without _jr$iUpd() and
   * objects of a non-reloaded class. Next the _jr$gICu() object is used if it is current.
   * Otherwise the marker is looked up in the module named by the latest changeset's internal name
   * for the origin class, and with no changeset arg is returned.
   */
  public static VersionedObject getCurrentVersion(VersionedObject arg) {
    if (arg == null) {
      return arg;
    }
    // we are the current version
    if (arg._jr$iCur()) {
      return arg;
    }
    // check for update
    if (!arg._jr$iUpd() || !GetDefiningClass.isReloaded(arg.getClass())) {
      return arg;
    }
    if (arg._jr$gICu()._jr$iCur()) {
      return arg._jr$gICu();
    }
    ReloadTracker newest = ModuleRegistry.getLastChangeset();
    if (newest == null) {
      return arg;
    }
    String name = newest.toInternalName(getOriginClass(arg.getClass()));
    arg = ModuleRegistry.findModuleByName(name).findMarker(arg, true, false);
    return arg;
  }

  public static Object getOriginOrClass(Object arg) {
    if (arg instanceof Class<?>) {
      return getOriginClass((Class<?>) arg);
    } else {
      return getOrigin(arg);
    }
  }

  public static Object getOrigin(Object arg) {
    if (arg instanceof VersionedObject) {
      return ((VersionedObject) arg)._jr$gOrg();
    }
    return arg;
  }

  /**
   * There is no instanceof check, so a non-VersionedObject argument throws ClassCastException.
   */
  public static Object getOriginFast(Object arg) {
    return ((VersionedObject) arg)._jr$gOrg();
  }

  /**
   * Returns the marker for toGet from the module preceding its own, or null when either module is
   * absent.
   */
  public static VersionedObject getPreviousObject(VersionedObject toGet) {
    ReloadModule module = ModuleRegistry.getModuleForObject(toGet);
    if (module != null) {
      module = module.getPrevious();
      if (module != null) {
        return module.findMarker(toGet, true, false);
      }
    }
    return null;
  }

  /**
   * For example, Foo[] becomes an array class of Foo's current version; null stays null.
   */
  public static Class<?> getCurrentClass(Class<?> cl) {
    if (ReloadState.beforeReload() || cl == null) {
      return cl;
    }
    if (cl.isArray()) {
      return arrayCurrentClass(cl);
    }
    return ClassMeta.forClass(cl).getCurrentClass();
  }

  private static Class<?> arrayCurrentClass(Class<?> cl) {
    Class<?> component = cl.getComponentType();
    return Array.newInstance(getCurrentClass(component), 0).getClass();
  }

  /**
   * The origin is the runtime class recorded by ClassMeta; arrays map their component in the same
   * way.
   */
  public static Class<?> getOriginClass(Class<?> cl) {
    if (ReloadState.beforeReload()) {
      return cl;
    }
    if (cl.isArray()) {
      return arrayOriginClass(cl);
    }
    return ClassMeta.forClass(cl).getRuntimeClass();
  }

  private static Class<?> arrayOriginClass(Class<?> cl) {
    Class<?> component = cl.getComponentType();
    return Array.newInstance(getOriginClass(component), 0).getClass();
  }
}
