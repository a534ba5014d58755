/*
 * Static targets that MethodHandleBuilder binds into its handle chains: call-site retargeting,
 * conversion of values to the current class version, receiver unwrapping, reload checks, argument
 * packing and reflective forwarding.
 */
package com.talnolio.jrebelbase.methodhandle;

import com.talnolio.jrebelbase.GetDefiningClass;
import com.talnolio.jrebelbase.VersionedObject;
import com.talnolio.jrebelbase.facade.CastConverter;
import com.talnolio.jrebelbase.facade.ReflectionForwarder;
import com.talnolio.jrebelbase.facade.ReloadVersions;

public class MethodHandleTargets {

  public static void mutateCallSite(ReloadableCallSite call) throws NoSuchMethodException, IllegalAccessException {
    MethodHandleBuilder.retargetCallSite(call);
  }

  /**
   * The value is first swapped for its current instance, then converted to the class given as
   * prev.
   */
  public static Object convertArgument(Class<?> prev, Object ret) {
    return CastConverter.convertArgument(ReloadVersions.getCurrentInstance(ret), prev);
  }

  public static Object getFieldOrigin(Object ret) {
    if (ret instanceof VersionedObject) {
      return ((VersionedObject) ret)._jr$gFOr();
    }
    return ret;
  }

  public static boolean isNotReloadedStatic(Class<?> clazz) {
    return !GetDefiningClass.isReloaded(clazz);
  }

  public static boolean isNotReloaded(VersionedObject obj) {
    return obj._jr$iCur();
  }

  public static void empty() {
  }

  /**
   * Identity; combined with asCollector it packs positional arguments into the array forwardInvoke
   * expects.
   */
  public static Object[] collector(Object[] a) {
    return a;
  }

  /**
   * Forwards through ReflectionForwarder with the target's owner, flags, descriptor-based name and
   * the call's parameter and return types.
   */
  public static Object forwardInvoke(ForwardTarget t, VersionedObject cur, Object[] args) throws Throwable {
    return ReflectionForwarder.invokeWithParams2(t.getOwner(), t.getKind(), cur, args, t.getName(), t.getParameterTypes(), t.getReturnType());
  }
}
