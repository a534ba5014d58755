package com.talnolio.jrebelbase.facade;

import com.talnolio.javarebel.ClassFilterRegistry;
import com.talnolio.javarebel.ClassChange;
import com.talnolio.javarebel.ClassLoadingHooks;
import com.talnolio.javarebel.Logger2;
import com.talnolio.javarebel.MemberInfo2;
import com.talnolio.javarebel.NameUtil;
import com.talnolio.javarebel.UnsafeHelper;
import com.talnolio.jrebelbase.VmAccess;
import com.talnolio.jrebelbase.meta.ClassMeta;
import com.talnolio.reload.ReloadModuleGroup;
import com.talnolio.reload.ReloadSupport;

@SuppressWarnings("unused")
public class ClassInitSupport {

  /**
   * Initializes the given reloadable class, refreshing it.
   */
  public static boolean classInit(Class<?> target) {
    return checkInit(target, true);
  }

  /**
   * Initializes the given reloadable class without refreshing it.
   */
  public static boolean classInit2(Class<?> target) {
    return checkInit(target, false);
  }

  /**
   * Initializes the given reloadable interface, refreshing it.
   */
  public static void interfaceInit(Class<?> target) {
    checkInit(target, true);
  }

  /**
   * Only reloadable classes are accepted. The return value is computed after the refresh: true if
   * the class is reloaded or has a pending reload.
   */
  private static boolean checkInit(Class<?> target, boolean refresh) {
    if (!ClassMeta.forClass(target).isReloadable()) {
      throw new IllegalStateException("should not be called for non-reloadable class");
    }
    // The current version is initialized only when a reload is active and none is pending.
    if (VmAccess.isReloaded(target) && !isPendingReload(target)) {
      // if the newer is activated, then initialize it
      UnsafeHelper.ensureInitialized(VersionFacade.getCurrentClass(target));
    }
    ReloadSupport.refresh(target, refresh);
    return VmAccess.isReloaded(target) || isPendingReload(target);
  }

  /**
   * True when the class's reload group marks it stale. A class outside any group is never pending.
   */
  private static boolean isPendingReload(Class<?> target) {
    ReloadModuleGroup group = ReloadSupport.forClass(target);
    return group != null && group.isStale(target);
  }

  /**
   * Checks whether a ClassCircularityError may be ignored because the named class is already loaded.
   */
  public static boolean isCheckClassDefinedFailedOK(Throwable t, String targetName, ClassLoader classLoader) {
    // Only ClassCircularityError can be excused, and only if the class, in slash form, is already
    // loaded by classLoader. A null name gives false.
    if (t instanceof ClassCircularityError) {
      return targetName != null ? ClassLoadingHooks.isLoadedBy(targetName.replace('.', '/'), classLoader) : false;
    }
    return false;
  }

  /**
   * Reports a failure in a static field initializer.
   *
   * @param t       the real cause of failure
   * @param clazz   the class whose initializer failed
   * @param fldFrom the index of the field that failed to initialize
   */
  public static void staticFieldInitializerFailure(Throwable t, Class<?> clazz, int fldFrom) {
    ClassChange classInfo = ClassChange.getClassInfo(clazz);
    // fldFrom indexes the ClassInfo field list and must be within its range. The error is printed,
    // not rethrown.
    MemberInfo2 failedAt = classInfo.getFields().getField(fldFrom);
    Logger2.getLogger("Core").errorToConsole("Failed to initialize value for static field {}", failedAt.getName(), t);
  }

  /**
   * Handles an exception thrown out of a static initializer, rethrowing it unless it can be swallowed.
   *
   * @param t the real cause of failure
   * @param originClass the class which static initializer was executed
   * @throws Throwable
   */
  public static void staticInitializerFailure(Throwable t, Class<?> originClass) throws Throwable {
    // ReloadSupport.forClass must return a group here. A stale class with a class filter only logs
    // a warning. An excluded name or stale class logs and prints to the console. Any other case
    // logs and rethrows t.
    ReloadModuleGroup group = ReloadSupport.forClass(originClass);
    boolean rightTwins = group.isStale(originClass);
    if (rightTwins && ClassFilterRegistry.findFilterForClass(originClass) != null) {
      Logger2.getLogger("Core").warn("Caught exception in older versions static initialzier of {}",
          originClass.getName(), t);
    } else if (NameUtil.isExcludedName(originClass.getName()) || group.isStale(originClass)) {
      // swallowed, but reported to the console
      Logger2.getLogger("Core").warn("Caught exception in static initialzier really in {}", originClass.getName());
      Logger2.getLogger("Core").errorToConsole("Caught exception in static initialzier of {}",
          ReloadSupport.getOriginalName(originClass), t);
    } else {
      Logger2.getLogger("Core").warn("Exception in static initialzier of {}", originClass.getName(), t);
      throw t;
    }
  }

}
