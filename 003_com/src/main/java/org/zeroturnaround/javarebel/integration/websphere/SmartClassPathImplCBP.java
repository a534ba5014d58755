/*
 * Turns off result caching in three lookup methods of a class-path implementation so every call
 * does a fresh lookup. disableCache rewrites calls to cache read and write methods inside each
 * named method.
 */
package org.zeroturnaround.javarebel.integration.websphere;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class SmartClassPathImplCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws Exception {
    // Prevent caching of class/resource lookups
    disableCache(ctClass, "getResourceURL");
    disableCache(ctClass, "getResourceURLs");
    disableCache(ctClass, "getByteResourceInformation");
  }

  /**
   * getDeclaredMethod picks the method by name alone and throws NotFoundException if it is absent,
   * which aborts the whole process call.
   */
  private static void disableCache(CtClass ctClass, String m1) throws CannotCompileException, NotFoundException {
    final CtMethod m = ctClass.getDeclaredMethod(m1);
    m.instrument(new ExprEditor() {
      public void edit(MethodCall c) throws CannotCompileException {
        if ("getCachedResult".equals(c.getMethodName())) {
          // A cache read yields null, so the method always takes its miss path.
          c.replace("{ $_ = null; return; }");
        } else if ("cacheResult".equals(c.getMethodName())) {
          // A cache write stores nothing and hands the value back.
          c.replace("{ return $_; }");
        } else if ("getCachedResultForByteURLInformation".equals(c.getMethodName())) {
          // The byte-information cache read also yields null, but unlike the first case the method
          // continues without an early return.
          c.replace("{ $_ = null; }");
        } else if ("cacheResultForByteURLInformation".equals(c.getMethodName())) {
          c.replace("{ return $_; }");
        }
      }
    });
  }
}
