package com.talnolio.jrebelbase.methodhandle;

import com.talnolio.jrebelbase.Reloadable;
import com.talnolio.jrebelbase.VmAccess;
import com.talnolio.jrebelbase.facade.ArgumentConverter;
import com.talnolio.jrebelbase.facade.ClassMapping;
import com.talnolio.jrebelbase.facade.Forward;

public class MethodHandleHelpers {

  public static void mutateCallSite(CallSiteRef siteRef) throws NoSuchMethodException, IllegalAccessException {
    CallSiteMutator.mutate(siteRef);
  }

  public static Object convertArgument(Class<?> targetClass, Object obj) {
    return ArgumentConverter.convertArgument(obj, targetClass);
  }

  public static Object getCurrentArgument(Class<?> targetClass, Object obj) {
    // A Reloadable argument is replaced by its current version before conversion.
    return ArgumentConverter.convertArgument(obj instanceof Reloadable ? ClassMapping.getCurrentVersion((Reloadable) obj) : obj, targetClass);
  }

  public static Object getFieldOrigin(Object obj) {
    return obj instanceof Reloadable ? ((Reloadable) obj)._jr$gFOr() : obj;
  }

  public static boolean isNotReloadedStatic(Class<?> clazz) {
    return !VmAccess.isReloaded(clazz);
  }

  /**
   * A non-Reloadable target always gives true. When _jr$iCur() is true, the result is a plain
   * instance check. Otherwise the result is true when there is no newer version, when
   * expectedOwner is itself reloaded, or when the newer version is an instance of it.
   */
  public static boolean noFallback(Class<?> expectedOwner, Object target) {
    if (!(target instanceof Reloadable)) {
      return true; // Let's pretend target is not-reloadable
    }
    Reloadable r = (Reloadable) target;
    if (r._jr$iCur()) {
      return expectedOwner.isInstance(r);
    }
    Reloadable newer = ClassMapping.getCurrentVersion(r);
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
  public static Object forwardInvoke(MethodInfo info, Reloadable constructed, Object[] args) throws Throwable {
    return Forward.invokeWithParams2(info.getMeta(), null, null, info.getModifiers(), constructed, args);
  }
}
