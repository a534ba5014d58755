/*
 * Class meta whose own type is toReplace but whose reloader comes from forType, which is kept as
 * targetClass. When the type has been reloaded, computeResolved finds the lambda info for that
 * type, maps it onto the matching lambda in the current version of targetClass and resolves it
 * through LambdaHelper.
 */
package com.talnolio.jrebelbase.meta;

import com.talnolio.javarebel.ClassInfoRegistry;
import com.talnolio.javarebel.LambdaInfo;
import com.talnolio.jrebelbase.VmAccess;
import com.talnolio.jrebelbase.facade.ReloadVersions;
import com.talnolio.jrebelbase.methodhandle.LambdaHelper;
import com.talnolio.reload.ReloaderRegistry;

public class ReloadClassMeta extends DelegatingClassMeta {

  Class<?> targetClass;

  ReloadClassMeta(Class<?> forType, Class<?> toReplace) {
    super(toReplace, ReloaderRegistry.getReloader(forType), null, null);
    this.targetClass = forType;
  }

  public static void register(Class<?> forType, Class<?> toReplace) {
    new ReloadClassMeta(forType, toReplace);
  }

  public Class<?> getTargetClass() {
    return targetClass;
  }

  @Override
  protected ClassMeta2 computeResolved() {
    if (!VmAccess.isReloaded(type)) {
      return newResolved(classNode, type);
    }
    // The lookup starts in targetClass's registry, and findMatching then maps the result to the
    // current version. Either step may give null, which resolveLambda ignores and the check below
    // handles.
    LambdaInfo lambdaInfo = ClassInfoRegistry.forClass(targetClass).getLambdaRegistry().findByLambdaClass(type);
    Class<?> target = ReloadVersions.getCurrentClass(targetClass);
    lambdaInfo = ClassInfoRegistry.forClass(target).getLambdaRegistry().findMatching(lambdaInfo);
    LambdaHelper.resolveLambda(type, target, lambdaInfo);
    // With no match, or a lambda that could not be resolved, the result is a plain resolved meta
    // instead of the linked one.
    if (lambdaInfo == null || lambdaInfo.interfaceMethod == null || lambdaInfo.getLambdaClass() == null) {
      return newResolved(classNode, type);
    }
    return getResolved();
  }

  public void transferTo(DelegatingClassMeta to) {
    // The handover runs both ways: this meta takes over to's resolvedMeta, and to receives this
    // meta's resolved result.
    this.resolvedMeta = to.resolvedMeta;
    to.resolved = getResolved();
  }
}
