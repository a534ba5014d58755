/*
 * Changes JPA application info so that persistence unit processing sees resource lookups with
 * duplicates filtered out. Classes without a declared processModulePUs are left untouched.
 * Otherwise every getResources call inside that method is replaced by
 * DuplicateResourceResolver.getFilterdResources, given the call's target object and first
 * argument, and its result takes the original result's place.
 */
package org.zeroturnaround.javarebel.integration.websphere;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.DuplicateResourceResolver;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Filters duplicate resources out of the getResources lookups in processModulePUs.
 */
public class JPAApplInfoCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass ctClass) throws Exception {
    if (!JavassistUtil.hasDeclaredMethod(ctClass, "processModulePUs"))
      return;

    CtMethod m = ctClass.getDeclaredMethod("processModulePUs");
    m.instrument(new ExprEditor() {

      public void edit(MethodCall m) throws CannotCompileException {
        if ("getResources".equals(m.getMethodName())) {
          m.replace("$_ = " + DuplicateResourceResolver.class.getName() + ".getFilterdResources($0, $1);");
        }
      }
    });
  }

}
