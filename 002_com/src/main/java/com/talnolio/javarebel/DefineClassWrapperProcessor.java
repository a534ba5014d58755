/*
 * Adds a public wrapper method beside defineClass0 and/or defineClass(String, byte[], int, int,
 * ClassLoader, ProtectionDomain) in the processed class. The wrapper is named by
 * NativeMessDetector.jnimMethodName. Before boot, or with a null loader or name, the wrapper
 * simply delegates. Otherwise it runs the ClassTransformHooks sequence around the real define
 * call.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.VmBooted;

import java.security.ProtectionDomain;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Adds wrappers around the defineClass methods that pass the class bytes through the define hooks.
 */
public class DefineClassWrapperProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    // Either lookup may return null, and addDefineClassWrapper ignores null, so a class that
    // declares only one of the two methods gets only one wrapper.
    addDefineClassWrapper(ctClass, JavassistUtil.getDeclaredMethod(ctClass, "defineClass0", String.class, byte[].class, int.class, int.class, ClassLoader.class, ProtectionDomain.class));
    addDefineClassWrapper(ctClass, JavassistUtil.getDeclaredMethod(ctClass, "defineClass", String.class, byte[].class, int.class, int.class, ClassLoader.class, ProtectionDomain.class));
  }

  public void addDefineClassWrapper(CtClass ctClass, CtMethod method) throws Exception {
    if (method == null) return;
    // The Class#method form is Javassist syntax for a static call. If beforeDefineClass or
    // afterTransformClass returns a class, that class is returned and no define happens.
    // Transformed bytes are defined with offset 0 and b.length, because transform yields a new
    // array: with off=10 and len=100, the define sees (0, b.length) and not (10, 100). The finally
    // block reports every outcome to afterDefineClass, with result still null if a hook or the
    // define threw.
    ctClass.addMethod(CtMethod.make("public Class " + NativeMessDetector.jnimMethodName(method.getName()) + "(String name, byte[] b, int off, int len, ClassLoader cl, java.security.ProtectionDomain pd) { " +
      " if (!" + VmBooted.class.getName() + ".booted || cl == null || name == null) {" +
      "   return " + method.getName() + "(name, b, off, len, cl, pd);" +
      " }" +
      " Class result = null;" +
      " try {" +
      "   result = " + ClassTransformHooks.class.getName() + "#beforeDefineClass(cl, name, b, off, len);" +
      "   if (result != null)" +
      "     return result;" +
      "   b = " + ClassTransformHooks.class.getName() + "#transform(cl, name, b, off, len);" +
      "   result = " + ClassTransformHooks.class.getName() + "#afterTransformClass(cl, name);" +
      "   if (result != null)" +
      "     return result;" +
      "   result = " + method.getName() + "(name, b, 0, b.length, cl, pd);" +
      " } finally {" +
      "   " + ClassTransformHooks.class.getName() + "#afterDefineClass(result, cl, name);" +
      " }" +
      " return result;" +
      "}", ctClass));
  }
}
