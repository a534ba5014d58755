/*
 * Instruments the call method so that matching ComponentBag register calls go to the instance's
 * rebel component bag instead of the original receiver. While boot is true, the arguments are also
 * registered on that bag once more beforehand.
 */
package org.zeroturnaround.jrebel.jersey2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ComponentBagProducerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // These imports let source compiled later by the pool name classes from these packages without
    // full qualification.
    classPool.importPackage("org.zeroturnaround.javarebel");
    classPool.importPackage("org.zeroturnaround.javarebel.integration.util");
    classPool.importPackage("org.zeroturnaround.jrebel.jersey2");

    CtMethod callMethod = ctClass.getDeclaredMethod("call");
    callMethod.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if (("register".equals(m.getMethodName()) &&
            "org.glassfish.jersey.model.internal.ComponentBag".equals(m.getClassName())) ||
            "LoggerFactory.getLogger(\"Jersey2\").warn($$)".equals(m.getMethodName()) &&
            "org.glassfish.jersey.model.internal.ComponentBag".equals(m.getClassName())) {
          // $proceed prefixed by an expression invokes the original method on that expression, so
          // the result comes from the rebel bag. With boot true the same arguments reach that bag
          // twice, and $1, $2 require the matched call to have at least two arguments. boot and
          // instance must be visible inside call.
          m.replace("{  if (boot) instance.getRebelComponentBag().register($1, $2);  $_ = instance.getRebelComponentBag().$proceed($$);}");
        }
      }
    });
  }
}
