package com.talnolio.javarebel;

import com.talnolio.GetDefiningClass;

/**
 * Resolves reloadable objects and classes to their current or origin versions.
 */
public class VersionResolver {
  /**
   * Checks if the specified object is current static version.
   *
   * @param obj
   *          Any object implementing Reloadable interface
   * @return <code>true</code> if the object is in its latest static version,
   *         <code>false</code> otherwise.
   */
  public static boolean isCurrentStatic(Reloadable obj) {
    return !GetDefiningClass.isReloaded(obj.getClass());
  }

  /**
   * Check if the specified class is current version
   *
   * @param cls
   *          Any class implementing Reloadable interface
   * @return <code>true</code> if the class is its latest static version,
   *         <code>false</code> otherwise.
   */
  public static boolean isCurrentClass(Class<?> cls) {
    return !GetDefiningClass.isReloaded(cls);
  }

  /**
   * Returns an instance of the object corresponding to it's current version
   *
   * @param instance
   *          Any object
   * @return Object of the same runtime type as the specified object, (or any
   *         subclass), which has the same state as the specified object, but
   *         belongs to the latest static version of the class in a certain
   *         module (or its subclass). Original object will be returned if it is
   *         not instance of Reloadable.
   */
  public static Object getCurrentInstance(final Object instance) {
    if (instance instanceof Reloadable) {
      return getCurrentVersion((Reloadable) instance);
    }
    return instance;
  }

  /**
   * Returns an instance of the object corresponding to it's current version
   *
   * @param instance
   *          Any object implementing Reloadable interface
   * @return Object of the same runtime type as the specified object, (or any
   *         subclass), which has the same state as the specified object, but
   *         belongs to the latest static version of the class in a certain
   *         module (or its subclass). Original object will be returned if it is
   *         not current or not updated.
   */
  public static Reloadable getCurrentVersion(Reloadable instance) {
    // Returned unchanged when null, already current, never updated, or when its class is not
    // reloaded.
    if (instance == null || instance._jr$iCur() || !instance._jr$iUpd() || !GetDefiningClass.isReloaded(instance.getClass())) {
      return instance;
    }

    // The cached current instance avoids a module lookup.
    if (instance._jr$gICu()._jr$iCur()) {
      return instance._jr$gICu();
    }

    // Without a committed change set there is no newer version to resolve to.
    ChangeSet cUp = ReloadRegistry.getCommittedChangeSet();
    if (cUp == null) {
      return instance;
    }
    Module currentModule = ReloadRegistry.findModuleForName(cUp.getClassName(getOriginClass(instance.getClass())));
    return currentModule.lookupTarget(instance, true, false);
  }

  /**
   * Returns the representative of the specified object.
   */
  public static Object getOrigin(Object instance) {
    if (instance instanceof Reloadable) {
      return ((Reloadable) instance)._jr$gOrg();
    }
    return instance;
  }

  /**
   * Returns the representative of the specified object. Argument must be an
   * instance of Reloadable interface.
   */
  public static Object getOriginFast(Object instance) {
    // No type check. A non-Reloadable argument throws ClassCastException.
    return ((Reloadable) instance)._jr$gOrg();
  }

  /**
   * Returns an instance of the object corresponding to it's previous version
   *
   * @param instance
   *          Any object implementing Reloadable interface
   * @return Object of the same runtime type as the specified object, (or any
   *         subclass), which has the same state as the specified object, but
   *         belongs to the previous static version of the class in a certain
   *         module (or its subclass), null if no previous version could be
   *         found.
   */
  public static Reloadable getPreviousObject(Reloadable instance) {
    // Null when the instance has no defining module or that module has no parent.
    Module clsModule = ReloadRegistry.getDefiningModuleOf(instance);
    if (clsModule != null) {
      Module newModule = clsModule.getParent();
      if (newModule != null) {
        return newModule.lookupTarget(instance, true, false);
      }
    }
    return null;
  }

  /**
   * Returns the current version of the specified class.
   *
   * @param cls
   *          Any kind of class
   * @return <code>cls</code> if the class is in its latest static version, or
   *         resolved class will be returned if a given class is outdated.
   */
  public static Class<?> getCurrentClass(Class<?> cls) {
    // Classes that are not reloaded are already current.
    if (!GetDefiningClass.isReloaded(cls)) {
      return cls;
    }

    try {
      ChangeSet cUp = ReloadRegistry.getCommittedChangeSet();
      String className = cUp.getClassName(getOriginClass(cls));
      // The change set uses '/' separators. For example, "a/b/C" becomes "a.b.C". It loads through
      // cls's own loader and falls back to cls when the class is not found.
      return cls.getClassLoader().loadClass(className.replace('/', '.'));
    } catch (ClassNotFoundException e) {
      return cls;
    }
  }

  /**
   * Cached per class. On a miss, it resolves through the container's first module by original
   * name, falling back to mapClass, and caches the result even when it is cls itself.
   */
  public static Class<?> getOriginClass(Class<?> cls) {
    Class<?> result = GetDefiningClass.getOriginClass(cls);
    if (result != null) return result;

    result = cls;
    Module cm = GetDefiningClass.getDefiningReloadModule(cls);
    if (cm != null) {
      Module m = cm.getContainer().getFirstModule();
      result = m.getCachedClass(ReloadRegistry.getOriginalName(cls));
      if (result == null) {
        result = m.mapClass(cls);
      }
    }
    GetDefiningClass.setOriginClass(cls, result);

    return result;
  }
}
