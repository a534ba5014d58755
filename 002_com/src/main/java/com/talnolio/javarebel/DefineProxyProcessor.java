/*
 * Rewrites the class's defineProxyClass method. It declares a jrInterfaces local, fills it from
 * the second parameter, and then lets DefineProxyClassEditor replace the defineClass calls that
 * read it.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class DefineProxyProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  public DefineProxyProcessor() {}

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ct) throws Exception {
    // getDeclaredMethod throws NotFoundException when the class has no defineProxyClass.
    CtMethod method = ct.getDeclaredMethod("defineProxyClass");
    method.addLocalVariable("jrInterfaces", cp.get(Class[].class.getName()));
    // The second parameter must be a collection of Class objects, since toArray copies it into the
    // Class[] local.
    method.insertBefore("jrInterfaces = (Class[])$2.toArray(new Class[0]);");
    method.instrument(new DefineProxyClassEditor(this));
  }

  /**
   * Accepts either of the two JavaLangAccess package names, compared against the call's declaring
   * class name.
   */
  static boolean isJavaLangAccessCall(MethodCall call) {
    return "jdk.internal.misc.JavaLangAccess".equals(call.getClassName())
        || "jdk.internal.access.JavaLangAccess".equals(call.getClassName());
  }
}
