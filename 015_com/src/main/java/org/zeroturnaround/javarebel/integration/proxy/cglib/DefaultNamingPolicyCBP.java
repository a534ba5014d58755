/*
 * Sends generated class names through StableNameUtil.cglib().handle at two points in getClassName.
 * The first is the first argument of each evaluate call the method makes. The second is the value
 * the method finally returns.
 */
package org.zeroturnaround.javarebel.integration.proxy.cglib;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.proxy.StableNameUtil;

public class DefaultNamingPolicyCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {

    ctClass.getDeclaredMethod("getClassName").instrument(new ExprEditor() {
      @Override
      public void edit(final MethodCall m) throws CannotCompileException {
        if ("evaluate".equals(m.getMethodName())) {
          m.replace("$_ = $proceed(" + StableNameUtil.class.getName() + ".cglib().handle((String) $1));");
        }
      }
    });

    // Runs after the body, so the returned name is handled even when it was not built by an
    // evaluate call.
    ctClass.getDeclaredMethod("getClassName").insertAfter("$_ = " + StableNameUtil.class.getName() + ".cglib().handle($_);");
  }

}
