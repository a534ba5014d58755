package org.zeroturnaround.javarebel.integration.resin;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * SystemClassLoader processor.
 */
public class ResinSystemClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader cl, CtClass cc) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.resin");

    // Set ResinPatchHelper enabled.
    CtConstructor staticInit = cc.makeClassInitializer();
    // The class initializer is created if missing. insertAfter makes setEnabled run whenever
    // SystemClassLoader is initialized.
    String s = "ResinPatchHelper.setEnabled();";
    staticInit.insertAfter(s);

    // Load zeroturnaround classes through the superclass implementation
    String methodName = "loadClassImpl";
    try {
      CtMethod m = cc.getDeclaredMethod(methodName);
      // Names under org.zeroturnaround or com.talnolio go straight to the superclass's
      // loadClassImpl, bypassing this loader's own lookup. Classes without loadClassImpl are left
      // unpatched.
      s = "{" +
          "  if (" +
          "    $1.startsWith(\"org.zeroturnaround\") || $1.startsWith(\"com.talnolio\")" +
          "    )" +
          "    return super.loadClassImpl($$);" +
          "}";
      m.insertBefore(s);
    } catch (NotFoundException e) {
      // The method is optional. Skip attempt to patch it.
    }
  }
}
