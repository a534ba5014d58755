/*
 * Bytecode processor that adds the private static wrappers jrRedefineClass0 and
 * jrRetransformClasses0, each only when the method it wraps exists. Each wrapper brackets its call
 * with RedefineTracker enter and exit calls. It then instruments the instrument method with
 * RedefineCallEditor. When retransformCallback exists, its return value is passed through
 * JRebelClassFileTransformer.transform together with its first argument.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.util.RedefineTracker;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Adds tracked wrappers for redefineClass0 and retransformClasses0, instruments the instrument method
 * and passes retransformCallback results through JRebelClassFileTransformer.
 */
public class RedefineHookProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass cc) throws Exception {
    // JavassistUtil.getDeclaredMethod is checked against null here, so a missing method skips the
    // wrapper instead of throwing.
    if (JavassistUtil.getDeclaredMethod(cc, "redefineClass0") != null) {
      // exitRedefine is in finally, so tracking ends even if redefineClass0 throws. The wrapper
      // returns redefineClass0's boolean unchanged.
      cc.addMethod(CtNewMethod.make("private static boolean jrRedefineClass0(Class c, byte[] bytes) {" +
          "  " + RedefineTracker.class.getName() + ".enterRedefine(c);" +
          "  try {" +
          "    return redefineClass0(c, bytes);" +
          "  }" +
          "  finally {" +
          "    " + RedefineTracker.class.getName() + ".exitRedefine();" +
          "  }" +
          "}", cc));
    }
    if (JavassistUtil.getDeclaredMethod(cc, "retransformClasses0") != null) {
      // enterTransformLater is entered first and exited last, so the two tracker scopes nest. The
      // finally block runs both exits even if retransformClasses0 throws.
      cc.addMethod(CtNewMethod.make("private static void jrRetransformClasses0(Class[] classes) {" +
          "  " + RedefineTracker.class.getName() + ".enterTransformLater();" +
          "  " + RedefineTracker.class.getName() + ".enterRetransform(classes);" +
          "  try {" +
          "    retransformClasses0(classes);" +
          "  }" +
          "  finally {" +
          "    " + RedefineTracker.class.getName() + ".exitRetransform();" +
          "    " + RedefineTracker.class.getName() + ".exitTransformLater();" +
          "  }" +
          "}", cc));
    }
    // instrument is looked up with CtClass.getDeclaredMethod, so its absence throws
    // NotFoundException out of process.
    cc.getDeclaredMethod("instrument").instrument(new RedefineCallEditor(this));
    CtMethod retransformCallback = JavassistUtil.getDeclaredMethod(cc, "retransformCallback");
    if (retransformCallback != null) {
      // insertAfter runs on normal return with $_ holding the result, which is then replaced by
      // transform's result.
      retransformCallback.insertAfter("$_ = " + JRebelClassFileTransformer.class.getName() + ".transform($1, $_);");
    }
  }

}
