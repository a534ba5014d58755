package com.talnolio.jrebelbase.methodhandle;

import com.talnolio.jrebelbase.VersionedObject;
import com.talnolio.jrebelbase.VmAccess;
import com.talnolio.jrebelbase.facade.ValueConverter;
import com.talnolio.jrebelbase.facade.ReloadVersions;
import com.talnolio.jrebelbase.facade.Forward;

public class MethodHandleHelpers {

  public static void mutateCallSite(CallSiteRef siteRef) throws NoSuchMethodException, IllegalAccessException {
    CallSiteMutator.mutate(siteRef);
  }

  public static Object convertArgument(Class<?> targetClass, Object obj) {
    return ValueConverter.convertArgument(obj, targetClass);
  }

  public static Object getCurrentArgument(Class<?> targetClass, Object obj) {
    // A VersionedObject argument is replaced by its current version before conversion.
    return ValueConverter.convertArgument(obj instanceof VersionedObject ? ReloadVersions.getCurrentVersion((VersionedObject) obj) : obj, targetClass);
  }

  public static Object getFieldOrigin(Object obj) {
    return obj instanceof VersionedObject ? ((VersionedObject) obj)._jr$gFOr() : obj;
  }

  public static boolean isNotReloadedStatic(Class<?> clazz) {
    return !VmAccess.isReloaded(clazz);
  }

  /**
   * A non-VersionedObject target always gives true. When _jr$iCur() is true, the result is a plain
   * instance check. Otherwise the result is true when there is no newer version, when
   * expectedOwner is itself reloaded, or when the newer version is an instance of it.
   */
  public static boolean noFallback(Class<?> expectedOwner, Object target) {
    if (!(target instanceof VersionedObject)) {
      return true; // Let's pretend target is not-reloadable
    }
    VersionedObject r = (VersionedObject) target;
    if (r._jr$iCur()) {
      return expectedOwner.isInstance(r);
    }
    VersionedObject newer = ReloadVersions.getCurrentVersion(r);
    return newer == null || VmAccess.isReloaded(expectedOwner) || expectedOwner.isInstance(newer);
  }

  public static void empty() {
  }

  /**
   * Returns the same array, with no copy.
   */
  public static Object[] collector(Object[] args) {
    return args;
  }

  /**
   * The method meta and access flags come from info.
   */
  public static Object forwardInvoke(MethodInfo info, VersionedObject constructed, Object[] args) throws Throwable {
    return Forward.invokeWithParams2(info.getMeta(), null, null, info.getModifiers(), constructed, args);
  }
}
