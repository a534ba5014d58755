/*
 * Lets a Kotlin safe-publication lazy value be reset after a reload. getValue no longer writes the
 * initializer field, so the initializer stays available after the first computation. The added
 * jrReinitialize sets _value back to the uninitialized marker, so the next getValue runs the
 * initializer again.
 */
package org.zeroturnaround.javarebel.integration.kotlin;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.integration.generic.Reinitializer;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class SafePublicationLazyImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    ctClass.addInterface(pool.get(Reinitializer.class.getName()));

    ctClass.getDeclaredMethod("getValue").instrument(new ExprEditor() {
      @Override
      public void edit(FieldAccess f) throws CannotCompileException {
        if ("initializer".equals(f.getFieldName()) && f.isWriter()) {
          // Replacing the write with an empty statement drops the assignment; reads of initializer
          // are left unchanged.
          f.replace("");
        }
      }
    });

    ctClass.addMethod(CtNewMethod.make(
        "public void jrReinitialize() {" +
        "  _value = kotlin.UNINITIALIZED_VALUE.INSTANCE;" +
        "}", ctClass));
  }

}
