package com.talnolio.javarebel;

import com.talnolio.GetDefiningClass;

import java.util.HashSet;
import java.util.Set;

public class ObjectConverter {

  /**
   * Null, or any value before boot, is returned untouched. Outside the initial reload state, a
   * result that is still not an instance of type throws ClassCastException, using the type's
   * original name.
   */
  public static Object convertForCastInternal(Object obj, Class<?> type) {
    // Nothing to convert before boot has finished
    if (obj == null || !BootState.booted) return obj;

    Object newObj = convertArgument(obj, type);

    if (!ReloadRegistry.isInitialState() && !type.isInstance(newObj)) {
      // Log exceptions that will be thrown
      checkClassCastException(type, obj);
      throw new ClassCastException(obj.getClass().getName() + " cannot be cast to " + ReloadRegistry.getOriginalName(type));
    }
    return newObj;
  }

  public static Object convertForCast(Object obj, Class<?> type) {
    return convertForCastInternal(obj, type);
  }

  /**
   * When type itself is not reloaded, obj is only brought to its current version, whatever type
   * is.
   */
  public static Object convertForInstanceOf(Object obj, Class<?> type) {
    if (!BootState.booted)
      return obj;
      
    if (!GetDefiningClass.isReloaded(type))
      return VersionResolver.getCurrentInstance(obj);
      
    return convertArgument(obj, type);
  }

  /**
   * The array is returned unchanged unless its innermost element class maps to a different module
   * in a shared container, is not from the boot loader, is reloadable-marked or an interface, and
   * is not a com.sun. or sun. class. Otherwise an array in objType's module is returned.
   */
  private static Object convertArray(Object obj, Class<?> type) {
    if (type.isInstance(obj)) {
      return obj;
    }

    // Find the innermost component types of the array and of the target type
    Class<?> objCls = obj.getClass().getComponentType();
    while (objCls.isArray())
      objCls = objCls.getComponentType();

    Class<?> convertedType = type;
    while (convertedType.isArray())
      convertedType = convertedType.getComponentType();

    convertedType = convertClass(objCls, convertedType);
    if (objCls == convertedType) {
      // Nothing to do
      return obj;
    }

    Module objModule = ReloadRegistry.getDefiningModule(obj.getClass());

    Module objType = ReloadRegistry.getDefiningModule(convertedType);

    // Check that the module of the object actually can see the class of the target module (from the target reloaded container)
    if (objModule == null || objType == null || objModule == objType || !objModule.sharesContainer(objType))
      return obj;

    // Classes of the boot loader, primitives and classes that are neither reloadable nor interfaces are returned as they are,
    // since the converted value might cause class cast exceptions when assigned to a method that
    // returns that type or passed to a method that expects this type

    String className = objCls.getName();
    if (objCls.getClassLoader() == null || objCls.isPrimitive() || !(ReloadMarker.class.isAssignableFrom(objCls) || objCls.isInterface()))
      return obj;

    if (className.startsWith("com.sun.") || className.startsWith("sun.")) {
      // Class is something that can be safely returned
      return obj;
    }

    // At this point we are sure that the actual type is a versioned type
    // We will return a new array since this new array will be used instead in all versions
    return ArrayRedirector.arrayZeroCopy((Object[]) obj, objType);
  }

  /**
   * Returns args itself when it is empty or the lengths differ. Otherwise a new array is built and
   * args is left unchanged.
   */
  static Object[] convertArguments(Object[] args, Class<?>[] formals) {
    if (args == null || args.length == 0 || formals == null || formals.length != args.length)
      return args;

    Object[] result = new Object[args.length];
    for (int i = 0; i < args.length; i++) {
      Class<?> formal = formals[i];
      result[i] = convertArgument(args[i], formal);
    }
    return result;
  }

  /**
   * Each formal is first mapped into type's version. formals must be non-null and at least as long
   * as args.
   */
  static Object[] convertArgumentsFor(Object[] args, Class<?>[] formals, Class<?> type) {
    if (args == null || args.length == 0 || type == null)
      return args;

    Object[] result = new Object[args.length];
    for (int i = 0; i < args.length; i++) {
      Class<?> formal = convertClass(formals[i], type);
      result[i] = convertArgument(args[i], formal);
    }
    return result;
  }

  /**
   * Checked in this order: arrays, classes, lambda-based reloadables, then updated reloadables.
   * Everything else, and anything already an instance of formal, is returned as is.
   */
  public static Object convertArgument(Object obj, Class<?> formal) {
    if (ReloadState.beforeReload() || obj == null || formal == null || formal.isInstance(obj))
      return obj;

    if (obj instanceof Object[]) {
      return convertArray(obj, formal);
    } else if (obj instanceof Class) {
      return convertClass((Class<?>) obj, formal);
    } else if (obj instanceof Reloadable) {
      Reloadable robj = (Reloadable) obj;
      // look if object is based on lambda
      if (robj._jr$iLam()) {
        Object rv = convertToClass(robj, formal);
        return rv;
      } else if (robj._jr$iUpd()) {
        return convertReloaded(robj, formal);
      }
    }
    return obj;
  }

  /**
   * Tries the cheapest resolutions first: the cached current instance, the target in the converted
   * class's module, that target's current version, then the newest module whose mapped class fits
   * formal.
   */
  private static Object convertReloaded(Reloadable robj, Class<?> formal) {
    final Class<?> cls = robj.getClass();

    if (!GetDefiningClass.isReloaded(VersionResolver.getOriginClass(cls)))
      return robj;

    Reloadable current = robj._jr$gICu();
    if (formal.isInstance(current)) {
      // Object already current
      return current;
    }

    Class<?> convertedClass = convertClass(cls, formal);
    Module clsModule = ReloadRegistry.getDefiningModule(convertedClass);
    Reloadable crobj = clsModule.lookupTarget(robj, true, false);
    if (formal.isInstance(crobj)) {
      // Object already correct version
      return crobj;
    }
    // Object might need to be an even later version
    Object latestCur = VersionResolver.getCurrentInstance(crobj);
    if (formal.isInstance(latestCur)) {
      // Object already current
      return latestCur;
    }

    Class<?> convertedClassNewest = convertToNewestMachingClass(cls, formal);
    Module clsModuleNewest = ReloadRegistry.getDefiningModule(convertedClassNewest);
    if (clsModuleNewest == null) {
      // We have class loader that has not been registered
      return crobj;
    }
    crobj = clsModuleNewest.lookupTarget(robj, true, false);
    return crobj;
  }

  /**
   * The object's own module resolves its class before it is mapped to formal's version.
   */
  static Object convertToClass(Reloadable robj, Class<?> formal) {
    Module sourceModule = ReloadRegistry.getDefiningModuleOf(robj);
    Class<?> cls = sourceModule.resolveClass(robj.getClass());
    Class<?> convertedClass = convertClass(cls, formal);
    Module targetModule = ReloadRegistry.getDefiningModule(convertedClass);
    return targetModule.lookupTarget(robj, true, false);
  }

  /**
   * obj must be a Reloadable, or the cast throws ClassCastException.
   */
  public static Object convertToNextClass(Object obj, Class<?> formal) {
    Module sourceModule = ReloadRegistry.getDefiningModule(formal);
    return sourceModule.lookupTarget((Reloadable) obj, true, false);
  }

  static Class<?> convertClassFor(Class<?> cls, Class<?> formal) {
    return convertClass(cls, formal);
  }

  /**
   * Returns the input when classes or formal is null. Otherwise a new array is built.
   */
  static Class<?>[] convertClasses(Class<?>[] classes, Class<?> formal) {
    if (classes == null || formal == null)
      return classes;

    Class<?>[] result = new Class<?>[classes.length];

    for (int i = 0; i < classes.length; i++)
      result[i] = convertClass(classes[i], formal);
    return result;
  }

  /**
   * Returns formal when both share an origin class. Otherwise returns the origin class as loaded
   * in formal's change set, or the bare origin class when formal has no change set.
   */
  public static Class<?> convertClass(Class<?> cls, Class<?> formal) {
    if (cls == null || formal == null) {
      return cls;
    }
    if (ReferenceComparator.compareClass(cls, formal)) {
      return formal;
    }
    Class<?> originClass = VersionResolver.getOriginClass(cls);

    ChangeSet cUp = ReloadRegistry.getClassChangeSet(formal);
    if (cUp == null) {
      return originClass;
    }
    return cUp.getLoadedClass(originClass);
  }

  /**
   * Walks from the module of the current version up through its parents. Returns the first mapped
   * class assignable to formal, or null.
   */
  public static Class<?> convertToNewestMachingClass(Class<?> originClass, Class<?> formal) {
    // Get the class version for the originating version
    Class<?> originVersionClass = VersionResolver.getCurrentClass(originClass);
    Module clsModule = ReloadRegistry.getDefiningModule(originVersionClass);
    if (clsModule == null) {
        return null;
    }
    while (clsModule != null) {
      Class<?> lastClass = clsModule.mapClass(originClass);
      if (lastClass != null && formal.isAssignableFrom(lastClass)) {
        return lastClass;
      }
      clsModule = clsModule.getParent();
    }
    return null;
  }

  /**
   * Includes cls but not Object or any interfaces. Object.class gives an empty set.
   */
  static Set<Class<?>> collectSuperclasses(Class<?> cls) {
    Set<Class<?>> all = new HashSet<Class<?>>();
    Class<?> curCls = cls;
    while (curCls != Object.class) {
      all.add(curCls);
      curCls = curCls.getSuperclass();
    }
    return all;
  }

  /**
   * Diagnostic only. It logs casts that fail because of class versions or a missing reloadable
   * marker, and never throws.
   */
  public static void checkClassCastException(Class<?> type, Object obj) {
    // If we want to see verbose logging and we are not during reload
    if (ReloadState.beforeReload() || !FeatureSettings.isCheckClassCast()) {
      return;
    }

    try {
      type.cast(obj);
      return;
      // If it is the suspicious CCE
    } catch (ClassCastException e) {
      try {
        if (type == null || obj == null) return;

        // check that only versions problems are not visible
        if (obj.getClass().getName().equals(type.getName())) {
          ReloadModuleGroup lmobj = ReloadRegistry.getLoaderModule(obj.getClass().getClassLoader());
          ReloadModuleGroup lmtype = ReloadRegistry.getLoaderModule(type.getClassLoader());
          ReloadModuleGroup.log.info("suspicious failing class cast for {} in module group {} could not be cast to {} in module group {}", obj.getClass().getName(),
              lmobj, type, lmtype);
        } else {
          // check that only versions problems are visible
          if (ReloadRegistry.stripMarker(obj.getClass().getName()).equals(ReloadRegistry.stripMarker(type.getName()))) {
            ReloadModuleGroup lmobj = ReloadRegistry.getLoaderModule(obj.getClass().getClassLoader());
            ReloadModuleGroup lmtype = ReloadRegistry.getLoaderModule(type.getClassLoader());
            ReloadModuleGroup.log.info("suspicious failing class cast for versioned class {} in module group {} could not be cast to {} in module group {}", obj
                .getClass().getName(), lmobj, type, lmtype);
          }
        }

        // check if marker interface was not removed from class but we expect from object to be reloadable
        if (!(obj instanceof Reloadable) || ((Reloadable) obj)._jr$iUpd()) {
          return;
        }

        Module targetModule = ReloadRegistry.findModuleForName(type.getName());
        if (targetModule == null) {
          ReloadModuleGroup lmtype = ReloadRegistry.getLoaderModule(type.getClassLoader());
          if (lmtype == null) {
            // we have  class loader that has not been registered
            return;
          } else {
            targetModule = lmtype.getLatestModule();
          }
        }

        if (targetModule == null) return;

        // Climbs parent modules looking for a version of type that obj's class extends, and logs
        // the first one found.
        while (targetModule != null) {

          if (ReloadRegistry.getDefiningModule(type) == null) {
            // target type does not come from reloads
            return;
          }

          Class<?> mapped = targetModule.mapClass(type);
          if (mapped.isAssignableFrom(obj.getClass())) {
            ReloadModuleGroup lmobj = ReloadRegistry.getLoaderModule(obj.getClass().getClassLoader());

            ReloadModuleGroup.log
                .info(
                    "class {} in module group {} should have been made reloadable, since it is a subclass of reloadable class {} in module group {}",
                    obj.getClass().getName(), lmobj, mapped, targetModule.getContainer());
            return;
          }
          targetModule = targetModule.getParent();
        }
      } catch (Throwable t) {
      }
    }
  }
}
